package android.support.v7.widget.util;

import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A helper implementation of the {@link SortedList.Callback} that proxies changes directly
 * to an Adapter. This class may be used to avoid the boiler plate code while using the
 * {@link SortedList} class with a RecyclerView Adapter.
 */
public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {

    /**
     * Positions and counts are passed on unchanged, so SortedList indices must match adapter
     * positions one-to-one.
     */
    final RecyclerView.Adapter mAdapter;

    /**
     * Creates a {@link SortedList.Callback} that will forward data change events to the provided
     * Adapter.
     *
     * @param adapter The Adapter instance which should receive events from the SortedList.
     */
    public SortedListAdapterCallback(RecyclerView.Adapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        mAdapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        mAdapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        // A move always covers a single item, so only its two positions are given.
        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        mAdapter.notifyItemRangeChanged(position, count);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        // The payload is passed through so the adapter can do a partial rebind instead of a full
        // rebind.
        mAdapter.notifyItemRangeChanged(position, count, payload);
    }
}
