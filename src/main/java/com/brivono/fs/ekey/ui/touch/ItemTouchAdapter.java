/*
 * ItemMoveCallback passes both adapter positions to onItemMove and treats its return value as
 * whether the move took place.
 */
package com.brivono.fs.ekey.ui.touch;

/**
 * An adapter whose rows can be moved or dismissed by touch.
 */
public interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
