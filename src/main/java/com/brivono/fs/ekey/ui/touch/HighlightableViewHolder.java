/*
 * ItemMoveCallback calls highlight when a drag starts and unhighlight when the row is released.
 */
package com.brivono.fs.ekey.ui.touch;

/**
 * A row that marks itself while it is being dragged.
 */
public interface HighlightableViewHolder {

    void highlight();

    void unhighlight();
}
