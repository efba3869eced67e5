/*
 * Gives a pressed TextView one background color and restores another on release or cancel. It
 * returns false so the touch still reaches click handling, and it must only be attached to
 * TextViews because of the cast.
 */
package com.brivono.fs.ekey.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class TouchHighlightListener implements View.OnTouchListener {
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      ((TextView) v).setBackgroundColor(0xff89abd5);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      ((TextView) v).setBackgroundColor(0xff3b73b9);
      break;
    default:
      return false;
    }
    return false;
  }
}
