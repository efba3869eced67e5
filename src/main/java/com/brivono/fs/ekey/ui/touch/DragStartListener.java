/*
 * Implementations start a drag for the given row, since ItemMoveCallback turns long-press drags
 * off.
 */
package com.brivono.fs.ekey.ui.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Receives the request to start dragging a row, e.g. when its drag handle is pressed.
 */
public interface DragStartListener {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
