/*
 * Shows one job's details and an editable note, and sends the note to the controller when Save is
 * pressed. onSetupView receives a TrackingRecord as its argument; buildGroups reads it to fill the
 * detail rows, captures the job id and parsed start time, and creates the note row.
 * createNoteRequest later packs those captured values and the note text into a FeedbackRecord that
 * Save posts as event 65804. Cancel delegates to handleBack.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.diag.model.Event;
import app.diag.model.FeedbackRecord;
import app.diag.model.TrackingRecord;
import app.util.DateUtils;

import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

public class EnterJobNoteView extends DetailListActivity {
	private TrackingRecord jobInfo;

	private EditTextRow noteField;

	/**
	 * Set in buildGroups so createNoteRequest can build the request without reading jobInfo again.
	 */
	private long jobId, jobDate;

	/**
	 * The save request is built in a FeedbackRecord: keyboxSerial holds the job id and startTime the
	 * parsed start date, both captured in buildGroups. password, machineId and username are sent
	 * empty.
	 */
	private FeedbackRecord createNoteRequest() {
		FeedbackRecord record = new FeedbackRecord();
		record.keyboxSerial = jobId;
		record.startTime = jobDate;
		record.comment = noteField.getText();
		record.password = "";
		record.machineId = "";
		record.username = "";
		return record;
	}

	@Override
	protected Vector<TableSection> buildGroups(Object args) {
		// The job id is the record's keyboxSerial; the start date string is parsed into a long
		// timestamp for the request.
		jobId = jobInfo.keyboxSerial;
		jobDate = DateUtils.parseTimestamp(jobInfo.startDate);
		final Vector<TableSection> groups = new Vector<TableSection>();
		{
			final TableSection section = new TableSection(StringResources.getString(StringKeys.jobDetailsHeader));
			section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.jobIdLabel), String.valueOf(jobId)));
			section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.startDateLabel), jobInfo.getStartDateText()));
			section.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.statusLabel), StringResources.getActionLabel(jobInfo.status)));
			groups.add(section);
		}
		{
			final TableSection section = new TableSection(StringResources.getString(StringKeys.jobNoteTitle));
			// The row is created anew whenever buildGroups runs, so Save reads the latest
			// instance.
			noteField = new EditTextRow(this, "", 60, FeedbackRecord.defaultValue, -1, 2);
			section.rows.add(noteField);
			groups.add(section);
		}
		return groups;
	}

	@Override
	protected Event getBackAction() {
		return new Event(65819);
	}

	@Override
	protected String getHelpKey() {
		return "enter_job_note_help.htm";
	}

	@Override
	protected String getTitleText() {
		return StringResources.getString(StringKeys.jobNoteTitle);
	}

	@Override
	protected void onSetupView(Object args) {
		// Assigned before super.onSetupView runs because buildGroups dereferences jobInfo.
		jobInfo = (TrackingRecord) args;
		super.onSetupView(args);
		// Inflated with no parent and then added through attachBottomLayout below the list.
		final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.settings_button_row, null);
		{
			final Button button = (Button) layout.findViewById(R.id.SaveButton);
			button.setText(StringResources.getString(IntConstants.SAVE));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (noteField == null || noteField.getText() == null || noteField.getText().length() > 0) controller.postEvent(new Event(65804, createNoteRequest()));
					else controller.postEvent(new Event(65821));
				}
			});
		}
		{
			final Button button = (Button) layout.findViewById(R.id.CancelButton);
			button.setText(StringResources.getString(IntConstants.CANCEL));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel posts no event of its own and leaves through handleBack.
					handleBack();
				}
			});
		}
		attachBottomLayout(layout);
	}
}
