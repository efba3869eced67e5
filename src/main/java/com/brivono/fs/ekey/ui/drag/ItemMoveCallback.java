/*
 * Connects ItemTouchHelper to an ItemTouchAdapter for vertical reordering. ItemTouchHelper asks
 * getMovementFlags what a row may do and calls onMove while a dragged row passes another. It
 * brackets each drag with onSelectedChanged and clearView, which switch the highlight on and off
 * for rows that implement HighlightableViewHolder.
 */
package com.brivono.fs.ekey.ui.drag;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brivono.fs.ekey.ui.touch.HighlightableViewHolder;
import com.brivono.fs.ekey.ui.touch.ItemTouchAdapter;

/**
 * Moves rows up and down by drag and hands each move to the adapter. Drags start from a row's
 * handle (ItemTouchHelper.startDrag), not from a long press; rows are not swiped away.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public ItemMoveCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag begins only when code calls ItemTouchHelper.startDrag,
        // for example through a DragStartListener.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows move up and down only; the zero swipe flags match the disabled swipe.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The adapter's answer is returned as is: true tells ItemTouchHelper the row moved, and
        // false keeps the dragged row where it was.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Runs when a drag starts (any non-idle state); rows without the interface simply get no
        // highlight.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof HighlightableViewHolder) {
            ((HighlightableViewHolder) viewHolder).highlight();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the interaction ends; super restores the view's default state before
        // the highlight is removed.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof HighlightableViewHolder) {
            ((HighlightableViewHolder) viewHolder).unhighlight();
        }
    }
}
