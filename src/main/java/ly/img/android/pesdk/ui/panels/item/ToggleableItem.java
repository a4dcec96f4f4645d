package ly.img.android.pesdk.ui.panels.item;

import java.util.Set;

/**
 * An item that stands for one of several items, switched through in turn.
 */
public interface ToggleableItem<T> {
    /** Switches to the next item. */
    void next();

    /**
     * The item it stands for now. next and setById change it.
     */
    T getCurrentItem();

    /** The ids of all items it stands for. */
    Set<String> getIds();

    boolean includesId(String id);

    /** Switches to the item with the id. */
    void setById(String id);
}
