/*
 * Builds two buttons that post 71937 or 71938, plus a second section with a Yes or No row for each
 * check that the last result reports. The order of the checks is fixed by the labels table.
 * onLoadContent rebuilds everything from the view model's viewData on each load.
 */
package com.brivono.fs.ekey.ui;

import app.diag.model.Event;
import app.diag.report.DiagnosticState;

import java.util.Vector;

/**
 * Troubleshooting screen of DiagnosticsController (view 39): starts the simple or the full
 * diagnostics and shows the result of the last run, given as Object[]{DiagnosticState}.
 */
public class TroubleshootingViewActivity extends DetailListActivity {

	@Override
	protected Vector<TableSection> buildGroups(Object data) {
		Vector<TableSection> groups = new Vector<TableSection>();

		TableSection actions = new TableSection(StringResources.getString(IntConstants.TROUBLESHOOTING_CONTEXT));
		addButtonRow(actions, StringResources.getString(IntConstants.TROUBLESHOOTING_MENU_SIMPLE_DIAGNOSTIC), 71937);
		addButtonRow(actions, StringResources.getString(IntConstants.TROUBLESHOOTING_MENU_FULL_DIAGNOSTIC), 71938);
		groups.add(actions);

		// Before any run, the data is not an array (null, for instance), so only the buttons
		// appear.
		if (data instanceof Object[]) {
			DiagnosticState result = (DiagnosticState) ((Object[]) data)[0];
			// Result flags with the label of the check each one reports; the labels are loaded
			// with the app's strings.
			int[][] labels = {
				{DiagnosticState.EF_CLOCK_SKEW_FLAG, IntConstants.DIAGNOSTIC_TEST_DEVICE_TIME},
				{DiagnosticState.EF_BATTERY_CHECK_FLAG, IntConstants.DIAGNOSTIC_TEST_DEVICE_BATTERY},
				{DiagnosticState.EF_FLASH_STORAGE_FLAG, IntConstants.DIAGNOSTIC_TEST_DEVICE_MEMORY},
				{DiagnosticState.EF_DATABASE_CHECK_FLAG, StringKeys.SIGNAL_3},
				{DiagnosticState.EF_GPS_FLAG, StringKeys.SIGNAL_4},
				{DiagnosticState.EF_HEARTBEAT_FLAG, IntConstants.DIAGNOSTIC_TEST_HEARTBEAT},
				{DiagnosticState.EF_SYNC_FLAG, IntConstants.DIAGNOSTIC_TEST_MANUAL_SYNC}
			};
			TableSection checks = new TableSection("");
			for (int i = 0; i < labels.length; i++) {
				// A null flag means the result has no value for that check, so no row is made for
				// it.
				Boolean passed = result.getFlag(labels[i][0]);
				if (passed != null) {
					checks.rows.add(new LabelValueRow(this, StringResources.getString(labels[i][1]),
							StringResources.getString(passed.booleanValue() ? IntConstants.YES : IntConstants.NO)));
				}
			}
			// An empty section is left out, so no blank header shows.
			if (checks.rows.size() > 0) {
				groups.add(checks);
			}
		}
		return groups;
	}

	/**
	 * The result arrives while the screen is open, so each return to it shows the latest data.
	 */
	@Override
	protected void onLoadContent() {
		super.onLoadContent();
		// viewData is whatever the view model's initView last stored.
		populateGroups(viewModel.viewData);
	}

	@Override
	protected Event getBackAction() {
		return new Event(71936);
	}

	@Override
	protected String getHelpKey() {
		return null;
	}

	@Override
	protected String getTitleText() {
		return StringResources.getString(IntConstants.TROUBLESHOOTING_CONTEXT);
	}
}
