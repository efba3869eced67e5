/*
 * Fills one row of the heartbeat log list from an EventRecord: its start time without seconds, the
 * name of its exit code, and a blank action label. Tapping the row posts event 72201 carrying the
 * record itself.
 */
package com.brivono.fs.ekey.ui;

import android.widget.RelativeLayout;

import com.brivono.fs.traccess.ekey.R;

import app.diag.codec.EventRecord;
import app.sync.soap.ErrorCodes;
import app.diag.model.Event;
import app.util.DateUtils;

public class DiagnosticHeartbeatLogViewActivity extends DiagnosticLogActivity
{
  @Override
  protected void fillRow(RelativeLayout layout, Object model)
  {
    EventRecord record = (EventRecord)model;

    setTextInGroup(layout, R.id.TimeStampLabel, DateUtils.formatDisplayDateTimeNoSeconds(DateUtils.calendarOf(record.startTime)));
    setTextInGroup(layout, R.id.ExitCodeLabel, ErrorCodes.nameOf(record.exitCode));
    // Heartbeat rows have no action, so this label is set to the empty string for every row.
    setTextInGroup(layout, R.id.ActionLabel, "");

    setClickActionInGroup(layout, R.id.TableRowButton, new Event(72201, record));
  }

  @Override
  protected String getTitleText()
  {
    return "Heartbeat Log";
  }
}
