/*
 * Renders each sync-log entry as one row of the diagnostic log list. A row shows the entry's start
 * time, its sync mode name and an ok or error icon, plus the exit code when the sync failed.
 * Tapping a row posts an event that carries that summary.
 */
package com.brivono.fs.ekey.ui;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.diag.model.Event;
import app.sync.soap.SyncSummary;
import app.sync.soap.SyncTask;
import app.util.DateUtils;
import app.util.StringUtils;

import com.brivono.fs.traccess.ekey.R;

import java.util.Calendar;

public class DiagnosticSyncLogViewActivity extends DiagnosticLogActivity {

    @Override
    protected void fillRow(RelativeLayout row, Object rowValue) {
        SyncSummary s = (SyncSummary)rowValue;
        
        ImageView image = (ImageView)row.findViewById(R.id.DiagnosticImage);
        // Exit code 0 is the only success value. Any other code gets the error icon and the
        // exit-code label below.
        image.setImageResource(s.exitCode == 0 ? R.drawable.ok : R.drawable.error);
        
        Calendar cal = DateUtils.calendarOf(s.startTime);

        setTextInGroup(row, R.id.TimeStampLabel, DateUtils.formatDisplayDateTimeNoSeconds(cal));
        setTextInGroup(row, R.id.ActionLabel, SyncTask.syncModeName(s.launchType));
        
        if (s.exitCode != 0) {
            String exitCodeText = StringUtils.intToHex(s.exitCode);
            // Drops the first four characters of the hex text and shows the rest.
            exitCodeText = exitCodeText.substring(4);
            setTextInGroup(row, R.id.ExitCodeLabel, exitCodeText);
        }

        setClickActionInGroup(row, R.id.TableRowButton, new Event(72198, s));
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.SYNC_LOG);
    }

}
