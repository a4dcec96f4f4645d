/*
 * Shows DataSourceInterface items in a RecyclerView. Each distinct pair of an item's layout and
 * view holder class gets a view type index, and onCreateViewHolder builds that holder by
 * reflection. When the data is a DataSourceArrayList, the adapter registers as its callback, so
 * the list's inserts, removals and changes become RecyclerView notifications. Holders keep a link
 * back to the adapter and use it to select their item, pass on clicks and ask for a rebind.
 * DataSourceViewHolder adds a second bind with data that is made on another thread.
 */
package ly.img.android.pesdk.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Lists {@link DataSourceInterface} items: each item names its layout and its view holder class,
 * which is created by reflection. It follows the changes of a {@link DataSourceArrayList}, keeps one
 * selected item and hands clicks to its {@link OnItemClickListener}.
 */
public class DataSourceListAdapter extends RecyclerView.Adapter<DataSourceListAdapter.RawDataSourceViewHolder> implements DataSourceArrayList.Callback {

    public interface OnItemClickListener<T extends DataSourceInterface> {
        void onItemClick(T item);
    }

    /**
     * Starts as an empty list, so counts and lookups work before setData is called.
     */
    private List<? extends DataSourceInterface> data = Collections.emptyList();
    @Nullable
    private OnItemClickListener onItemClickListener;
    @Nullable
    private DataSourceInterface selection;
    /** The (layout, holder class) pairs; a pair's index is its view type. */
    private final ArrayList<Object[]> viewTypes = new ArrayList<>();

    public void setData(List<? extends DataSourceInterface> data) {
        // The old list must drop this callback first; otherwise it would keep notifying this
        // adapter about a list it no longer shows.
        if (this.data instanceof DataSourceArrayList) {
            ((DataSourceArrayList<?>) this.data).removeCallback(this);
        }
        // Null is stored as an empty list, which shows nothing.
        this.data = data != null ? data : Collections.<DataSourceInterface>emptyList();
        if (this.data instanceof DataSourceArrayList) {
            ((DataSourceArrayList<?>) this.data).addCallback(this);
        }
        notifyDataSetChanged();
    }

    @NonNull
    public List<? extends DataSourceInterface> getData() {
        return data;
    }

    /** Shows the data again in full. */
    public void revalidateData() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Nullable
    public DataSourceInterface getSelection() {
        return selection;
    }

    public void setSelection(@Nullable DataSourceInterface item) {
        DataSourceInterface oldSelection = selection;
        // A null or non-selectable item clears the selection.
        selection = item != null && item.isSelectable() ? item : null;
        // The old item is rebound to drop its selected look.
        if (oldSelection != null) {
            invalidateItem(oldSelection);
        }
        // When the new item is the same object as the old one, the rebind above already covered
        // it.
        if (selection != null && selection != oldSelection) {
            invalidateItem(selection);
        }
    }

    public void setSelection(int position) {
        setSelection(getEntityAt(position));
    }

    @Nullable
    public DataSourceInterface getEntityAt(int position) {
        // Out-of-range positions give null, so setSelection(-1) clears the selection and
        // dispatchOnItemClick(-1) does nothing.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public int getPosition(@Nullable DataSourceInterface item) {
        // Found by equals; -1 when the item is not in the list.
        return data.indexOf(item);
    }

    /** Binds the item again. */
    public void invalidateItem(@Nullable DataSourceInterface item) {
        int position = getPosition(item);
        // Items not in the list are skipped.
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatchOnItemClick(@Nullable DataSourceInterface item) {
        if (onItemClickListener != null && item != null) {
            onItemClickListener.onItemClick(item);
        }
    }

    public void dispatchOnItemClick(int position) {
        dispatchOnItemClick(getEntityAt(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        DataSourceInterface item = data.get(position);
        int layout = item.getLayout();
        Class<?> holderClass = item.getViewHolderClass();
        // This is a linear search; holder classes are compared by identity. For example, items (A,
        // H), (B, H) and (A, H) get the types 0, 1 and 0. Pairs are only ever appended, so an
        // index stays valid for the adapter's whole life.
        for (int i = 0; i < viewTypes.size(); i++) {
            Object[] type = viewTypes.get(i);
            if ((int) type[0] == layout && type[1] == holderClass) {
                return i;
            }
        }
        viewTypes.add(new Object[]{layout, holderClass});
        return viewTypes.size() - 1;
    }

    @NonNull
    @Override
    public RawDataSourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type indexes back into the pair that getItemViewType stored.
        Object[] type = viewTypes.get(viewType);
        LayoutInflater inflater = ImgLyActivity.getInflater(parent.getContext());
        View view = inflater.inflate((int) type[0], parent, false);
        try {
            // getConstructor finds only public constructors, so a holder class needs a public
            // constructor taking its View, and it must not be abstract.
            RawDataSourceViewHolder holder = ((Class<? extends RawDataSourceViewHolder>) type[1]).getConstructor(View.class).newInstance(view);
            // Sets the adapter so that the holder's dispatch methods can reach it.
            holder.adapter = this;
            return holder;
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException("A view holder needs a public constructor taking its View: " + type[1], e);
        } catch (InvocationTargetException e) {
            // Rethrows what the holder's constructor itself threw, without the reflection wrapper.
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RawDataSourceViewHolder holder, int position) {
        DataSourceInterface item = data.get(position);
        // Set again on each bind.
        holder.adapter = this;
        holder.bind(item);
        // Selection is tested with equals here, so an equal item at another place also shows as
        // selected.
        holder.setSelectedState(item.equals(selection));
        // The dirty flag is cleared only after the item has been bound.
        item.setDirtyFlag(false);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RawDataSourceViewHolder holder) {
        holder.onAttached();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RawDataSourceViewHolder holder) {
        holder.onDetached();
    }

    // The list's changes

    @Override
    public void listItemsAdded(@NonNull List<?> source, int start, int end) {
        // end is exclusive: start 2 and end 5 announce three items inserted at position 2.
        notifyItemRangeInserted(start, end - start);
    }

    @Override
    public void listItemAdded(@NonNull List<?> source, int newPos) {
        notifyItemInserted(newPos);
    }

    /**
     * Nothing to do before a removal; notifications are sent once the items are gone.
     */
    @Override
    public void beforeListItemsRemoved(@NonNull List<?> source, int start, int end) {
    }

    @Override
    public void beforeListItemRemoved(@NonNull List<?> source, int pos) {
    }

    @Override
    public void listItemsRemoved(@NonNull List<?> source, int start, int end) {
        notifyItemRangeRemoved(start, end - start);
    }

    @Override
    public void listItemRemoved(@NonNull List<?> source, int pos) {
        notifyItemRemoved(pos);
    }

    @Override
    public void listItemChanged(@NonNull List<?> source, int pos) {
        notifyItemChanged(pos);
    }

    @Override
    public void listInvalid(@NonNull List<?> source) {
        notifyDataSetChanged();
    }

    /**
     * A view holder of the adapter, not yet typed to its item.
     */
    public abstract static class RawDataSourceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by the adapter when it creates or binds the holder; null until then.
         */
        DataSourceListAdapter adapter;

        public RawDataSourceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Package-private, so holders in other packages extend DataSourceViewHolder, which
         * implements this method as final.
         */
        abstract void bind(DataSourceInterface item);

        void onAttached() {
        }

        void onDetached() {
        }

        public abstract void setSelectedState(boolean selected);
    }

    /**
     * A view holder for items of type T. After {@link #bindData(Object)}, the data that
     * {@link #createAsyncData(Object)} makes off the main thread is bound with
     * {@link #bindData(Object, Object)}.
     *
     * @param <T> the item type
     * @param <D> the type of the data made off the main thread
     */
    public abstract static class DataSourceViewHolder<T, D> extends RawDataSourceViewHolder {
        protected final float uiDensity;
        /**
         * True between onAttached and onDetached.
         */
        protected boolean isAttached = false;
        /** True if the item view handles its touches itself. */
        protected boolean receiveTouches = false;
        @Nullable
        private T boundItem;
        /**
         * Counts binds, so async results of an earlier bind can be told apart and dropped.
         */
        private int bindCount = 0;

        public DataSourceViewHolder(@NonNull View itemView) {
            super(itemView);
            uiDensity = itemView.getResources().getDisplayMetrics().density;
        }

        public StateHandler getStateHandler() {
            return StateHandler.findInViewContext(itemView.getContext());
        }

        @SuppressWarnings("unchecked")
        @Override
        final void bind(DataSourceInterface item) {
            // This is an unchecked cast: the holder class an item names must fit that item's type.
            final T typedItem = (T) item;
            // For example, the holder binds item A as bind 1 and is rebound to B as bind 2. When
            // A's async data arrives, 1 is not 2, so it is dropped.
            final int bindId = ++bindCount;
            boundItem = typedItem;
            item.onBind(itemView);
            bindData(typedItem);
            ThreadUtils.runAsync(() -> {
                final D data = createAsyncData(typedItem);
                // Null means there is nothing more to bind, so nothing is posted back.
                if (data != null) {
                    ThreadUtils.runOnMainThread(() -> {
                        // The check runs on the main thread, where bindCount is increased.
                        if (bindId == bindCount) {
                            bindData(typedItem, data);
                        }
                    });
                }
                // runAsync is given a Kotlin function that returns Unit, so the Java lambda must
                // return Unit.
                return kotlin.Unit.INSTANCE;
            });
        }

        @Override
        @CallSuper
        void onAttached() {
            isAttached = true;
            // While attached, the holder receives settings events. Without a state handler in the
            // view's context it stays unregistered.
            try {
                getStateHandler().registerSettingsEventListener(this);
            } catch (StateHandler.StateHandlerNotFoundException ignored) {
            }
        }

        @Override
        @CallSuper
        void onDetached() {
            isAttached = false;
            try {
                getStateHandler().unregisterSettingsEventListener(this);
            } catch (StateHandler.StateHandlerNotFoundException ignored) {
            }
        }

        /** Makes the item's data off the main thread; null for none. */
        @Nullable
        protected D createAsyncData(T item) {
            // The default makes no data, so the second bindData is never called.
            return null;
        }

        protected abstract void bindData(T item);

        protected void bindData(T item, D data) {
        }

        @Override
        public void setSelectedState(boolean selected) {
        }

        /** Selects the bound item in the adapter. */
        protected void dispatchSelection() {
            // This does nothing before the first bind or without an adapter; the same holds for
            // the two methods below.
            if (adapter != null && boundItem != null) {
                adapter.setSelection((DataSourceInterface) boundItem);
            }
        }

        /** Hands the bound item to the adapter's click listener. */
        protected void dispatchOnItemClick() {
            if (adapter != null && boundItem != null) {
                adapter.dispatchOnItemClick((DataSourceInterface) boundItem);
            }
        }

        /** Binds the item again. */
        protected void dispatchInvalidate() {
            if (adapter != null && boundItem != null) {
                adapter.invalidateItem((DataSourceInterface) boundItem);
            }
        }
    }
}
