/*
 * A list of layer settings whose for-each iterators come from one static pool shared by every
 * LayerList. An iterator goes back to the pool when hasNext first returns false, and
 * obtainIterator later rebinds it to another list. An iteration stopped before that point leaves
 * its iterator out of the pool.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

public final class LayerList extends ArrayList<AbsLayerSettings> {

  private static final int REUSE_COUNT = 1000;
  private static final Itr[] reusePool = new Itr[REUSE_COUNT];

  @NonNull
  @Override
  public Iterator<AbsLayerSettings> iterator() {
    return obtainIterator();
  }

  // Takes a recycled iterator from the shared pool, or creates a new one if none is available.
  public Itr obtainIterator() {
    // The pool is static, so this lock guards it across all lists and threads.
    synchronized (reusePool) {
      for (int i = 0; i < REUSE_COUNT; i++) {
        Itr iterator = reusePool[i];
        if (iterator != null) {
          reusePool[i] = null;
          if (iterator.isRecycled) {
            iterator.init(this);
            return iterator;
          }
        }
      }
    }
    return new Itr(this);
  }

  public LayerList(LayerListSettings stateLayerList) {
  }

  private static class Itr implements Iterator<AbsLayerSettings> {

    private volatile boolean isRecycled = false;
    private int cursor;
    private int limit;
    private LayerList layerList;

    Itr(LayerList list) {
      layerList = null;
      limit = 0;
      cursor = 0;
      init(list);
    }

    @Override
    public boolean hasNext() {
      if (cursor < limit) {
        return true;
      } else {
        recycle();
        return false;
      }
    }

    public void init(LayerList layerList) {
      this.layerList = layerList;
      // The size is captured here, so elements appended during iteration are not visited.
      this.limit = layerList.size();
      this.cursor = 0;
    }

    public void recycle() {
      if (!isRecycled) synchronized (reusePool) {
        isRecycled = true;
        layerList = null;
        // With all 1000 slots taken, the iterator is simply dropped.
        for (int i = 0; i < REUSE_COUNT; i++) {
          if (reusePool[i] == null) {
            reusePool[i] = this;
            return;
          }
        }
      }
    }

    @Override
    public AbsLayerSettings next() {
      // Returns null once the iterator has been detached from its list.
      return layerList != null ? layerList.get(cursor++) : null;
    }
  }


  /**
   * Yields -1 for an empty list.
   */
  public int topLayerIndex() {
    return super.size() - 1;
  }

}
