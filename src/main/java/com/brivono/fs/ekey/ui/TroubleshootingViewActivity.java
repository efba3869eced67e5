package com.brivono.fs.ekey.ui;

import app.diag.model.Event;
import app.diag.report.DiagnosticState;

import java.util.Vector;

/**
 * Troubleshooting screen of DiagnosticsController (view 39): starts the simple or the full
 * diagnostics and shows the result of the last run, given as Object[]{DiagnosticState}.
 */
public class TroubleshootingViewActivity extends DetailListActivity {

	/**
	 * Result flags with the progress state shown while each check ran (DiagnosticTask): the
	 * heartbeat settings check runs in state 9, the sync check is awaited in state 8.
	 */
	private static final int[][] CHECKS = {
		{DiagnosticState.EF_CLOCK_SKEW_FLAG, DiagnosticState.STATE_CHECK_CLOCK_SKEW},
		{DiagnosticState.EF_BATTERY_CHECK_FLAG, DiagnosticState.STATE_CHECK_BATTERY},
		{DiagnosticState.EF_FLASH_STORAGE_FLAG, DiagnosticState.STATE_CHECK_FLASH_STORAGE},
		{DiagnosticState.EF_DATABASE_CHECK_FLAG, DiagnosticState.STATE_CHECK_DATABASE},
		{DiagnosticState.EF_GPS_FLAG, DiagnosticState.STATE_CHECK_SENSORS},
		{DiagnosticState.EF_SETTINGS_FLAG, DiagnosticState.STATE_UPDATE_SETTINGS},
		{DiagnosticState.EF_SYNC_FLAG, DiagnosticState.STATE_ID_WAIT_FOR_DIAGNOSTIC_REQUEST}
	};

	@Override
	protected Vector<TableSection> buildGroups(Object data) {
		Vector<TableSection> groups = new Vector<TableSection>();

		TableSection actions = new TableSection(StringResources.getString(IntConstants.TROUBLESHOOTING_CONTEXT));
		addButtonRow(actions, StringResources.getString(IntConstants.TROUBLESHOOTING_MENU_SIMPLE_DIAGNOSTIC), 71937);
		addButtonRow(actions, StringResources.getString(IntConstants.TROUBLESHOOTING_MENU_FULL_DIAGNOSTIC), 71938);
		groups.add(actions);

		if (data instanceof Object[]) {
			DiagnosticState result = (DiagnosticState) ((Object[]) data)[0];
			TableSection checks = new TableSection("");
			for (int i = 0; i < CHECKS.length; i++) {
				Boolean passed = result.getFlag(CHECKS[i][0]);
				if (passed != null) {
					checks.rows.add(new DetailRow2(this, StringResources.getSignalLabel(CHECKS[i][1]),
							StringResources.getString(passed.booleanValue() ? IntConstants.YES : IntConstants.NO)));
				}
			}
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
