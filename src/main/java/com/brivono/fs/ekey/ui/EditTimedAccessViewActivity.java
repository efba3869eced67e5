/*
 * Edits a daily time window, made of an enabled flag plus start and end times, seeded from Intent
 * extras and returned to the caller on Save. onSetupView copies the original values into working
 * fields and builds the checkbox and two time rows before calling super. buildGroups shows the
 * time rows only when enabled, and populateGroups writes the working values into the rows. Each
 * checkbox toggle or picked time updates a working field and then calls populateGroups(null) to
 * refresh. save checks the window and returns all three values in the result Intent; Cancel and
 * back finish without a result.
 */
package com.brivono.fs.ekey.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import app.ble.session.TimeWindow;
import app.util.DateUtils;

import com.brivono.fs.traccess.ekey.R;

import java.util.Calendar;
import java.util.Vector;

public class EditTimedAccessViewActivity extends DetailListActivity {

    private String label;
    private boolean originalEnabled;
    private long originalStartTime;
    private long originalEndTime;
    /**
     * Lower bound for the start time, checked in save; it is 0 when the extra is absent.
     */
    private long minimumStartTime;
    private long defaultStartTime;
    private long defaultEndTime;
    
    private CheckboxRow enabledRow;
    
    /**
     * Working copies changed by the checkbox, the time pickers and populateGroups. save returns
     * these, not the original values.
     */
    private boolean enabled;
    private long startTime;
    private long endTime;
    
    private LabelValueRow startTimeRow;
    private LabelValueRow endTimeRow;
    
    private void save() {
        // An end time equal to or before the start time is refused and the activity stays open.
        // For example, start 17:00 with end 09:00 fails, and so do both at 09:00.
        if (endTime <= startTime) {
            Toast.makeText(this, "End Time must be after Start Time", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Checked after the ordering test, so a window that fails both checks shows only the
        // end-time message.
        if (startTime < minimumStartTime) {
            Toast.makeText(this, "Start Time must be after " + DateUtils.formatTimeOfDay(minimumStartTime), Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent("");
        // The times are returned even when enabled is false. In that case, once populateGroups has
        // run, they hold the default times.
        intent.putExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_ENABLED_EXTRA", enabled);
        intent.putExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_START_TIME_EXTRA", startTime);
        intent.putExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_END_TIME_EXTRA", endTime);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected Vector<TableSection> buildGroups(Object domainData) {
        Vector<TableSection> result = new Vector<TableSection>();
        
        TableSection section = new TableSection(label);

        section.rows.add(enabledRow);
        
        // The start and end rows are added only when enabled. The rows themselves are built once
        // in onSetupView and reused on each rebuild.
        if (enabled) {
            section.rows.add(startTimeRow);
            section.rows.add(endTimeRow);
        }
        
        result.add(section);

        section = new TableSection("");
        section.visible = true;
        
        section.rows.add(new DetailRow(this, R.layout.save_cancel_table_row_item, null) {

            @Override
            protected void populate() {
                rowView.findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View arg0) {
                        save();
                    }
                    
                });
                
                rowView.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View arg0) {
                        EditTimedAccessViewActivity.this.finish();
                    }
                    
                });
            }
            
        });

        result.add(section);
        return result;
    }

    @Override
    protected void populateGroups(Object domainData) {
        super.populateGroups(domainData);
        
        // While disabled, the working times are reset to the defaults, so unticking and ticking
        // again shows the default window. For example, an original 08:00 to 16:00 window becomes
        // defaultStartTime to defaultEndTime, not the earlier edit.
        if (!enabled) {
            startTime = defaultStartTime;
            endTime = defaultEndTime;
        }

        enabledRow.setChecked(enabled);
        startTimeRow.setValue(DateUtils.formatTimeOfDay(startTime));
        endTimeRow.setValue(DateUtils.formatTimeOfDay(endTime));
    }

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected ViewModel getCurrentView() {
        return new ViewModel(65, EditTimedAccessViewActivity.class, app);
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.TITLE_EDIT_KEYBOX);
    }

    @Override
    protected boolean handleBack() {
        finish();
        return true;
    }

    @Override
    protected void onSetupView(Object argument) {
        Intent myIntent = getIntent();
        label = myIntent.getStringExtra("com.uts.fc.ekey.EditTimedAccessViewActivity.LABEL_EXTRA");
        originalEnabled = myIntent.getBooleanExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_ENABLED_EXTRA", false);
        originalStartTime = myIntent.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_START_TIME_EXTRA", 0);
        originalEndTime = myIntent.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_END_TIME_EXTRA", 0);
        defaultStartTime = myIntent.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.DEFAULT_START_TIME_EXTRA", 0);
        defaultEndTime = myIntent.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.DEFAULT_END_TIME_EXTRA", 0);
        minimumStartTime = myIntent.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.MINIMUM_START_TIME_EXTRA", 0);
        
        enabled = originalEnabled;
        startTime = originalStartTime;
        endTime = originalEndTime;

        // Toggling stores the new state and repopulates. Because populateGroups resets the times
        // when disabled, any edited times are lost on untick.
        enabledRow = new CheckboxRow(this, "Enabled", enabled) {

            @Override
            protected void onCheckedChanged(boolean isChecked) {
                EditTimedAccessViewActivity.this.enabled = isChecked;
                EditTimedAccessViewActivity.this.populateGroups(null);
            }
            
        };

        TimePickerDialog.OnTimeSetListener startListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker arg0, int hour, int minute) {
                // Stores the picked hour and minute as a timestamp via TimeWindow.toTimestamp,
                // then repopulates so the row shows the new time.
                startTime = TimeWindow.toTimestamp(hour, minute);
                populateGroups(null);
            }
            
        };

        TimePickerDialog.OnTimeSetListener endListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker arg0, int hour, int minute) {
                endTime = TimeWindow.toTimestamp(hour, minute);
                populateGroups(null);
            }
            
        };
        
        final EditTimedAccessViewActivity me = this;
        // The row is first labelled with the original time, and later refreshes come from
        // populateGroups. Clicking opens a TimeStepDialog at the hour and minute of the current
        // working start time, not the original one.
        startTimeRow = new LabelValueRow(this, StringResources.getString(IntConstants.TIME_ACCESS_START), DateUtils.formatTimeOfDay(originalStartTime), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar cal = DateUtils.calendarOf(startTime);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                TimeStepDialog t = new TimeStepDialog(me, startListener, hour, minute);
                t.show();
            }
            
        });

        // Works like the start row, but the dialog opens at the current working end time and its
        // listener updates endTime.
        endTimeRow = new LabelValueRow(this, StringResources.getString(IntConstants.TIME_ACCESS_END), DateUtils.formatTimeOfDay(originalEndTime), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar cal = DateUtils.calendarOf(endTime);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                TimeStepDialog t = new TimeStepDialog(me, endListener, hour, minute);
                t.show();
            }
            
        });

        // Called last, so the fields and rows above already exist when the base class sets up the
        // view.
        super.onSetupView(argument);
    }

}
