/*
 * Time picker dialog that snaps the minute to quarter hours, moving in the direction the user
 * stepped.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeStepDialog extends TimePickerDialog {

  private int minute;
  private boolean updating;

  public TimeStepDialog(Activity activity, OnTimeSetListener callback,
      int hour, int minute) {
    super(activity, callback, hour, minute, false);
    this.minute = minute;
    updating = false;
  }

  @Override
  public void onTimeChanged(TimePicker view, int hour, int minute) {
    if (!updating) {
      // A positive delta means the minute went down. Example: from 30 down to 29 snaps to 15, and
      // from 30 up to 31 snaps to 45.
      int delta = this.minute - minute;
      // Rolling from 0 back to 59 counts as a step down, so it lands on 45.
      if (this.minute == 0 && minute == 59) {
        delta = 1;
      }
      if (delta > 0) {
        if (minute >= 15) {
          if (minute < 30) {
            minute = 15;
          } else if (minute < 45) {
            minute = 30;
          } else if (minute < 60) {
            minute = 45;
          }
        } else {
          minute = 0;
        }
      } else if (delta < 0) {
        if (minute <= 45) {
          if (minute > 30) {
            minute = 45;
          } else if (minute > 15) {
            minute = 30;
          } else if (minute > 0) {
            minute = 15;
          }
        } else {
          // Stepping up past 45 wraps to 0, and the hour passed in is kept as it is.
          minute = 0;
        }
      }
      this.minute = minute;

      // The flag stops the callback from updateTime being snapped a second time.
      updating = true;
      updateTime(hour, minute);
      updating = false;
    }
    super.onTimeChanged(view, hour, minute);
  }
}
