/*
 * Fills one row of the keybox log list from a SessionReport. The row shows an ok or error icon
 * chosen by exitCode, the start time without seconds, the action label, and a hex exit code only
 * when it is non-zero. Tapping posts event 72199 with the report.
 */
package com.brivono.fs.ekey.ui;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivono.fs.traccess.ekey.R;

import app.ble.session.SessionReport;
import app.diag.model.Event;
import app.util.DateUtils;
import app.util.StringUtils;

public class DiagnosticKeyboxLogViewActivity extends DiagnosticLogActivity
{
  @Override
  protected void fillRow(RelativeLayout layout, Object model)
  {
    SessionReport report = (SessionReport)model;

    ImageView imageView = (ImageView)layout.findViewById(R.id.DiagnosticImage);
    imageView.setImageResource(report.exitCode == 0 ? R.drawable.ok : R.drawable.error);

    setTextInGroup(layout, R.id.TimeStampLabel, DateUtils.formatDisplayDateTimeNoSeconds(DateUtils.calendarOf(report.startTime)));
    setTextInGroup(layout, R.id.ActionLabel, StringResources.getActionLabel(report.action));

    int code = report.exitCode;
    // A zero exit code leaves the label unset here; otherwise only the characters after the first
    // four of intToHex's text are shown.
    if (code != 0) {
      setTextInGroup(layout, R.id.ExitCodeLabel, StringUtils.intToHex(code).substring(4));
    }

    setClickActionInGroup(layout, R.id.TableRowButton, new Event(72199, report));
  }

  @Override
  protected String getTitleText()
  {
    return StringResources.getString(IntConstants.KEYBOX_LOG);
  }
}
