/*
 * Lets home list rows be reordered by dragging them left or right. Each step over another row
 * passes both adapter positions to onItemMove. When the row is let go, clearView restores the row
 * first and then calls onFinish.
 */
package com.sylelia.feltcards.itemtouchhelper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag along the horizontal home list, with no swipe. Moves go to the adapter, and the
 * drop tells it the drag is over.
 */
public class HomeItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;

    public HomeItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The first flag set allows dragging, the second allows swiping; 0 turns swipe off, so
        // onSwiped never fires.
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's answer is passed back to ItemTouchHelper, which treats false as a move
        // that did not happen.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The framework also calls clearView when a drag ends without any move, so onFinish can
        // run for an unchanged order.
        adapter.onFinish();
    }
}
