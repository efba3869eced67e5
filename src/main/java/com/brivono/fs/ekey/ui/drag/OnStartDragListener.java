package com.brivono.fs.ekey.ui.drag;

import com.brivono.fs.ekey.ui.touch.DragStartListener;

/**
 * The same contract as {@link DragStartListener}, under the name the screens implement.
 */
public interface OnStartDragListener extends DragStartListener {
}
