package com.melveto.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder the bookshelves of the navigation drawer. Dragging starts with a long press and
 * only in the drawer's EDIT state. Row 0, the default shelf, never moves and nothing can be dropped
 * on it. Each step of a drag swaps rows through NaviDrawAdapter.onItemMove; when the row is let go
 * after at least one swap, the new order is stored (onItemMoved) and the drawer list is rebuilt
 * (NaviDrawFragment.moveBookshelfItem). Rows are not swiped away.
 */
public class BookListTouchHelperCallback extends ItemTouchHelper.Callback {

    private NaviDrawFragment naviDrawFragment;
    private NaviDrawAdapter adapter;

    /**
     * Set once a drag has swapped rows, and cleared when the order has been stored.
     */
    private boolean moved = false;

    public BookListTouchHelperCallback(NaviDrawFragment naviDrawFragment, NaviDrawAdapter adapter) {
        this.naviDrawFragment = naviDrawFragment;
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return naviDrawFragment.getNaviDrawState() == NaviDrawFragment.EDIT;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (naviDrawFragment.getNaviDrawState() != NaviDrawFragment.EDIT
                || viewHolder.getAdapterPosition() <= 0) {
            return makeMovementFlags(0, 0);
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                               RecyclerView.ViewHolder target) {
        return target.getAdapterPosition() > 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from <= 0 || to <= 0) {
            return false;
        }
        if (adapter.onItemMove(from, to)) {
            moved = true;
            return true;
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof NaviDrawAdapter.NaviDrawViewHolder) {
            ((NaviDrawAdapter.NaviDrawViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof NaviDrawAdapter.NaviDrawViewHolder) {
            ((NaviDrawAdapter.NaviDrawViewHolder) viewHolder).onItemClear();
        }

        if (moved) {
            moved = false;
            // Store the new order, then rebuild the drawer list from it.
            adapter.onItemMoved();
            naviDrawFragment.moveBookshelfItem();
        }
    }
}
