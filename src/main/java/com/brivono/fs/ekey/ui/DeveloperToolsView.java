package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.diag.model.Event;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.SyncHelper;
import app.diag.model.SyncState;
import app.diag.model.TimeWindowRecord;
import app.util.DateUtils;
import app.util.DeviceTools;
import app.util.FileTools;
import app.util.LogManager;
import app.util.Logger;
import app.util.LogSettings;
import app.util.PermissionHelper;
import app.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * Developer screen built as a list of table sections: Developer Settings, Key, Device, Cookies,
 * Diagnostic Logs, Sync Actions, an optional Firmware Upgrade section, and Actions. Setting rows
 * write to the db as soon as they change. Info rows are read once, when the groups are built.
 */
public class DeveloperToolsView extends DetailListActivity {
	
	// Request codes for the edit text activity
	private static final int REQUEST_MAC_FILTER = 1000;
	private static final int REQUEST_DEMO_KEYBOX_ERROR = 1001;
	private static final int REQUEST_DEMO_SYNC_ERROR = 1002;
	private static final int REQUEST_DEMO_MKT_AREA_ERROR = 1003;
	
	// Rows that are updated when an edit returns
	private LabelValueRow macFilterRow;
	private LabelValueRow demoKeyboxErrorRow;
	private LabelValueRow demoSyncErrorRow;
	private LabelValueRow demoMktAreaErrorRow;
	
	public DeveloperToolsView() {
		super();
	}
	
	/**
	 * Asks for WRITE_EXTERNAL_STORAGE. The callback looks up the result under that same permission
	 * name, so the two strings must stay identical.
	 */
	private void requestStoragePermission() {
		PermissionHelper.getInstance().requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
			@Override
			public void onResult(HashMap<String, Integer> permissionsResult) {
				// Check for denial
				Integer result = permissionsResult.get("android.permission.WRITE_EXTERNAL_STORAGE");
				// Result codes are 1 for granted, 0 for denied but can be asked again, and -1 for
				// denied where only system settings can change it. Any other value falls through
				// every branch, so no dialog appears.
				if (result.intValue() == 1) {
					// Granted, nothing to do
					
					// Check for denied but we can still ask again
				} else if (result.intValue() == 0) {
					// Ask again or bail
					new AlertDialog.Builder(DeveloperToolsView.this)
						.setMessage("Storage permission is required to perform required action.")
						.setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry calls this method again, so the request and this dialog
								// repeat until the user grants the permission or picks Cancel.
								requestStoragePermission();
							}
						})
						.setNegativeButton(StringResources.getString(IntConstants.CANCEL), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel leaves the screen rather than letting it run without
								// storage access. The dialog is not cancelable, so one of the two
								// buttons must be chosen.
								handleBack();
							}
						})
						.setCancelable(false)
						.show();
					
					// Denied and we need to change system settings
				} else if(result.intValue() == -1) {
					// Tell how to switch to app settings screen
					new AlertDialog.Builder(DeveloperToolsView.this)
						.setMessage("Storage permission is required to perform required action.")
						.setPositiveButton("Launch App Settings", new DialogInterface.OnClickListener() {
							// The view is popped right after the settings screen is launched, so
							// this screen is not left open behind it.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Launch app settings page
								PermissionHelper.openAppSettings(DeveloperToolsView.this);
								// Pop the activity
								handleBack();
							}
						})
						.setNegativeButton(StringResources.getString(IntConstants.CANCEL), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handleBack();
							}
						})
						.setCancelable(false)
						.show();
				}
			}
		});
	}
	
	/**
	 * The permission request runs every time the view is set up, after the base setup has
	 * finished.
	 */
	@Override
	protected void onSetupView(Object param) {
		super.onSetupView(param);
		
		// Ask the user for the storage permission
		requestStoragePermission();
	}

	@Override
	protected String getTitleText() {
		return "Developer Tools";
	}

	@Override
	protected Vector<TableSection> buildGroups(Object param) {
		// Create the sections
		Vector<TableSection> groups = new Vector<TableSection>();
		
		// Create the developer settings
		TableSection developerSection = new TableSection("Developer Settings");
		// Inner listeners use this reference because inside them "this" means the listener, not
		// the activity.
		final DeveloperToolsView activity = this;
		
		// Names of the logging levels
		final String[] DEBUG_LEVEL_ITEMS = {Logger.levelName(0), Logger.levelName(1), Logger.levelName(2), Logger.levelName(3), Logger.levelName(4), Logger.levelName(5), Logger.levelName(6), Logger.levelName(7)};
		
		// Load the default debug logging level from the log manager
		int logLevel = LogManager.getDefaultLevel();
		
		// Listener that changes the logging level
		AdapterView.OnItemSelectedListener levelListener = new AdapterView.OnItemSelectedListener() {
			// The guard skips positions that are not valid levels and the level that is already
			// the default. Android spinners report their initial selection, so without the guard
			// the level would be saved and the toast shown whenever the screen opens.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (Logger.isValidLevel(position) && position != LogManager.getDefaultLevel()) {
					LogSettings logSettings = new LogSettings();
					session.loadLogSettings(logSettings);
					// The spinner position is used directly as the level, which only holds because
					// the item names above are built for levels 0 to 7 in order.
					logSettings.level = position;
					session.saveLogSettings(logSettings);
					Toast.makeText(activity, "New Logging Level is " + Logger.levelName(position), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		
		// Display the spinner row in the section
		SpinnerRow levelSpinner = new SpinnerRow(this, "Logging Level: ", DEBUG_LEVEL_ITEMS, logLevel, levelListener);
		developerSection.rows.add(levelSpinner);
		
		// Load the server config
		final ServerConfig serverConfig = new ServerConfig();
		session.readConfigRecord(serverConfig);
		
		// Show the mac filter and allow editing it
		{
			String macFilterText = serverConfig.localPath;
			
			// Set click handler to display edit window for updates
			View.OnClickListener macFilterClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Launch the edit view
					Intent intent = new Intent(activity, EditTextViewActivity.class);
					intent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 1000);
					intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", "Edit Mac Filter");
					intent.putExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", "Mac Filter");
					
					// Load the current value
					ServerConfig serverConfigEdit = new ServerConfig();
					session.readConfigRecord(serverConfigEdit);
					intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", serverConfigEdit.localPath);
					// Lengths 0 to 12 are allowed, so an empty entry is accepted and saved as an
					// empty filter.
					intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", 0);
					intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA",  12);
					intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA",  "0123456789ABCDEFGabcdefg");
					intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", -1);
					startActivityForResult(intent, REQUEST_MAC_FILTER);
				}
			};
			
			// Create a row for this value
			macFilterRow = new LabelValueRow(this, "Mac Filter", macFilterText, macFilterClick);
			developerSection.rows.add(macFilterRow);
		}
		
		// Build the sync state
		SyncState syncState = new SyncState();
		session.loadSyncState(syncState);
		
		// Only provide the demo errors when needed
		if (session.isDeactivated()) {
			// Show the current setting for demo keybox error, and allow to change
			{
				String demoKeyboxError = StringUtils.intToHex(syncState.demoKeyboxError);
				
				// Set click handler to display edit window for updates
				View.OnClickListener demoKeyboxErrorClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch the edit view
						Intent intent = new Intent(activity, EditTextViewActivity.class);
						intent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 1000);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", "Edit Demo Keybox Error");
						intent.putExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", "Demo Keybox Error");
						
						// Load the current value
						SyncState syncStateEdit = new SyncState();
						session.loadSyncState(syncStateEdit);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", StringUtils.intToHex(syncStateEdit.demoKeyboxError));
						// Minimum and maximum are both 4, so the editor accepts exactly 4
						// characters for each demo error value.
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", 4);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA",  4);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA",  "0123456789ABCDEFGabcdefg");
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", -1);
						startActivityForResult(intent, REQUEST_DEMO_KEYBOX_ERROR);
					}
				};
				
				// Create a row for this value
				demoKeyboxErrorRow = new LabelValueRow(this, "Demo Keybox Error", demoKeyboxError, demoKeyboxErrorClick);
				developerSection.rows.add(demoKeyboxErrorRow);
			}
			
			// Show the current setting for demo sync error, and allow to change
			{
				String demoSyncError = StringUtils.intToHex(syncState.demoSyncError);
				
				// Set click handler to display edit window for updates
				View.OnClickListener demoSyncErrorClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch the edit view
						Intent intent = new Intent(activity, EditTextViewActivity.class);
						intent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 1000);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", "Edit Demo Sync Error");
						intent.putExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", "Demo Sync Error");
						
						// Load the current value
						SyncState syncStateEdit = new SyncState();
						session.loadSyncState(syncStateEdit);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", StringUtils.intToHex(syncStateEdit.demoSyncError));
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", 4);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA",  4);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA",  "0123456789ABCDEFGabcdefg");
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", -1);
						startActivityForResult(intent, REQUEST_DEMO_SYNC_ERROR);
					}
				};
				
				// Create a row for this value
				demoSyncErrorRow = new LabelValueRow(this, "Demo Sync Error", demoSyncError, demoSyncErrorClick);
				developerSection.rows.add(demoSyncErrorRow);
			}
			
			// Show the current setting for demo mkt area error, and allow to change
			{
				String demoMktAreaError = StringUtils.intToHex(syncState.demoMktAreaError);
				
				// Set click handler to display edit window for updates
				View.OnClickListener demoMktAreaErrorClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch the edit view
						Intent intent = new Intent(activity, EditTextViewActivity.class);
						intent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 1000);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", "Edit Demo Mkt Area Error");
						intent.putExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", "Demo Mkt Area Error");
						
						// Load the current value
						SyncState syncStateEdit = new SyncState();
						session.loadSyncState(syncStateEdit);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", StringUtils.intToHex(syncStateEdit.demoMktAreaError));
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", 4);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA",  4);
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA",  "0123456789ABCDEFGabcdefg");
						intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", -1);
						startActivityForResult(intent, REQUEST_DEMO_MKT_AREA_ERROR);
					}
				};
				
				// Create a row for this value
				demoMktAreaErrorRow = new LabelValueRow(this, "Demo Mkt Area Error", demoMktAreaError, demoMktAreaErrorClick);
				developerSection.rows.add(demoMktAreaErrorRow);
			}
			
			// Create a new checkbox row that connects to the setting to auto increment the demo error
			{
				// Retrieve the initial state
				boolean autoIncrement = syncState.autoIncrementDemoError;
				CheckboxRow autoIncrementRow = new CheckboxRow(this, "Auto Incrment Demo Error", autoIncrement) {
					// Each checkbox reloads the persisted sync state and changes just its own
					// field before saving. Saving the snapshot taken when the screen was built
					// would undo changes made by the other rows.
					@Override
					protected void onCheckedChanged(boolean isChecked) {
						// Get the current sync state persisted
						SyncState curState = new SyncState();
						session.loadSyncState(curState);
						curState.autoIncrementDemoError = isChecked;
						session.saveSyncState(curState);
					}
				};
				developerSection.rows.add(autoIncrementRow);
			}
			
			// Create a new checkbox row that controls the verbose output
			{
				// Retrieve the initial state
				boolean verbose = syncState.verboseOutput;
				CheckboxRow verboseRow = new CheckboxRow(this, "Verbose Output", verbose) {
					@Override
					protected void onCheckedChanged(boolean isChecked) {
						// Get the current sync state persisted
						SyncState curState = new SyncState();
						session.loadSyncState(curState);
						curState.verboseOutput = isChecked;
						session.saveSyncState(curState);
					}
				};
				developerSection.rows.add(verboseRow);
			}
		}
		
		// Create a new checkbox row that controls saving the sync sessions
		{
			// Retrieve the initial state
			boolean saveSyncSession = syncState.saveSyncSession;
			CheckboxRow saveSyncSessionRow = new CheckboxRow(this, "Save Sync Session", saveSyncSession) {
				@Override
				protected void onCheckedChanged(boolean isChecked) {
					// Get the current sync state persisted
					SyncState curState = new SyncState();
					session.loadSyncState(curState);
					curState.saveSyncSession = isChecked;
					session.saveSyncState(curState);
				}
			};
			developerSection.rows.add(saveSyncSessionRow);
		}
		
		// Create a new checkbox row that controls saving the sync xml
		{
			// Retrieve the initial state
			boolean saveSyncXml = syncState.saveSyncXml;
			CheckboxRow saveSyncXmlRow = new CheckboxRow(this, "Save Sync XML", saveSyncXml) {
				@Override
				protected void onCheckedChanged(boolean isChecked) {
					// Get the current sync state persisted
					SyncState curState = new SyncState();
					session.loadSyncState(curState);
					curState.saveSyncXml = isChecked;
					session.saveSyncState(curState);
				}
			};
			developerSection.rows.add(saveSyncXmlRow);
		}
		
		// Create a new checkbox row that controls saving the keybox sessions
		{
			// Retrieve the initial state
			boolean saveKeyboxSession = syncState.saveKeyboxSession;
			CheckboxRow keyboxSessionRow = new CheckboxRow(this, "Save Keybox Session", saveKeyboxSession) {
				@Override
				protected void onCheckedChanged(boolean isChecked) {
					// Get the current sync state persisted
					SyncState curState = new SyncState();
					session.loadSyncState(curState);
					curState.saveKeyboxSession = isChecked;
					session.saveSyncState(curState);
				}
			};
			developerSection.rows.add(keyboxSessionRow);
		}
		
		// Create a new checkbox row that controls saving the heartbeat sessions
		{
			// Retrieve the initial state
			boolean saveHeartbeat = syncState.saveHeartbeatSession;
			CheckboxRow heartbeatRow = new CheckboxRow(this, "Save Heartbeat Session", saveHeartbeat) {
				@Override
				protected void onCheckedChanged(boolean isChecked) {
					// Get the current sync state persisted
					SyncState curState = new SyncState();
					session.loadSyncState(curState);
					curState.saveHeartbeatSession = isChecked;
					session.saveSyncState(curState);
				}
			};
			developerSection.rows.add(heartbeatRow);
		}
		
		// Create a new checkbox row that controls saving the mkt area sessions
		{
			// Retrieve the initial state
			boolean saveMktArea = syncState.saveMktAreaSession;
			CheckboxRow mktAreaSessionRow = new CheckboxRow(this, "Save Mkt Area Session", saveMktArea) {
				@Override
				protected void onCheckedChanged(boolean isChecked) {
					// Get the current sync state persisted
					SyncState curState = new SyncState();
					session.loadSyncState(curState);
					curState.saveMktAreaSession = isChecked;
					session.saveSyncState(curState);
				}
			};
			developerSection.rows.add(mktAreaSessionRow);
		}
		
		// Create a new checkbox row that controls saving the mkt area xml
		{
			// Retrieve the initial state
			boolean saveMktAreaXml = syncState.saveMktAreaXml;
			CheckboxRow mktAreaXmlRow = new CheckboxRow(this, "Save Mkt Area XML", saveMktAreaXml) {
				@Override
				protected void onCheckedChanged(boolean isChecked) {
					// Get the current sync state persisted
					SyncState curState = new SyncState();
					session.loadSyncState(curState);
					curState.saveMktAreaXml = isChecked;
					session.saveSyncState(curState);
				}
			};
			developerSection.rows.add(mktAreaXmlRow);
		}
		
		// Add the developer settings to the view controller
		groups.add(developerSection);
		
		// Load the status record for the key section
		StatusRecord statusRecord = new StatusRecord();
		// A result of 0 means the record loaded. Otherwise the serial, system code and auto sync
		// time stay "Unavailable".
		int statusRes = session.readStatusRecord(statusRecord);
		
		// Display the current system information and time
		String sysSer = "Unavailable";
		String sysCode = "Unavailable";
		String sysAutoTime = "Unavailable";
		
		// Ready the time information
		String timeStart = "Unavailable";
		String timeEnd = "Unavailable";
		String rawTimeStart = "Unavailable";
		String rawTimeEnd = "Unavailable";
		String timeUpdate = "Unavailable";
		
		String pod = "Unavailable";
		String dns = "Unavailable";
		String service = "Unavailable";
		String kbList = "Unavailable";
		String updateCodeTime = "Unavailable";
		String dstModified = "Unavailable";
		String dstOffset = "Unavailable";
		
		// Load the status details
		if (statusRes == 0) {
			// Show the serial number
			sysSer = String.valueOf(statusRecord.serialNumber);
			
			// Compute the next sync time in the hour, minute, second format
			long nextSync = SyncHelper.computeNextSyncMillis(statusRecord.serialNumber);
			Calendar syncCal = DateUtils.calendarOf(nextSync);
			// Calendar.HOUR runs from 0 to 11, and AM_PM supplies the suffix.
			int hr = syncCal.get(Calendar.HOUR);
			int min = syncCal.get(Calendar.MINUTE);
			int sec = syncCal.get(Calendar.SECOND);
			boolean am = (syncCal.get(Calendar.AM_PM) == Calendar.AM);
			// Each field is padded to two digits. For example, 14:05:09 shows as "02:05:09 PM",
			// and 12:05:09 shows as "00:05:09 PM".
			sysAutoTime = new StringBuffer().append(StringUtils.padInt(hr, 2)).append(":").append(StringUtils.padInt(min, 2)).append(":").append(StringUtils.padInt(sec, 2)).append(" ").append((am ? "AM" : "PM")).toString(); 
			
			// Build the system code in hex
			sysCode = statusRecord.getSystemCodeHex();
		}
		
		// Get the time window record information
		TimeWindowRecord timeWindowRecord = new TimeWindowRecord();
		int timeWindowRes = session.readSecurityFlags(timeWindowRecord);
		// The cookie start, end, raw slots and active flag are filled only when the time window
		// record loads with result 0.
		if (timeWindowRes == 0) {
			timeStart = DateUtils.formatIsoTimestamp(DateUtils.calendarOf(timeWindowRecord.getStartMillis()));
			timeEnd = DateUtils.formatIsoTimestamp(DateUtils.calendarOf(timeWindowRecord.getEndMillis()));
			rawTimeStart = String.valueOf(timeWindowRecord.getStartSlot());
			rawTimeEnd = String.valueOf(timeWindowRecord.getEndSlot());
			timeUpdate = String.valueOf(timeWindowRecord.isActiveNow());
		}
		
		// Get the configuration information
		ServerConfig srvCfg = new ServerConfig();
		// The config is loaded again here so that its result code can decide which config values
		// are shown. The earlier load's result is not checked.
		int srvCfgRes = session.readConfigRecord(srvCfg);
		if (srvCfgRes == 0) {
			// Display level of service
			char level = srvCfg.region;
			// Only the region codes 'A', 'I' and 'B' map to a service name. Any other code leaves
			// "Unavailable".
			if (level == 'A') {
				service = "Basic";
			} else if ( level == 'I' ) {
				service = "Professional";
			} else if ( level == 'B' ) {
				service = "Single Box";
			}
			
			// Show the key box assign list date
			kbList = DateUtils.formatIsoTimestamp(DateUtils.calendarOf(srvCfg.lastCheck));
			
			// Show the daylight savings settings
			dstModified = String.valueOf(srvCfg.verifyCert);
			dstOffset = String.valueOf(srvCfg.pollInterval);
			
			// Show the update code time, POD and DNS
			updateCodeTime = DateUtils.formatIsoTimestamp(DateUtils.calendarOf(srvCfg.lastUpdate));
			pod = String.valueOf(srvCfg.version);
			dns = srvCfg.serverHost;
		}
		
		// Display the fixed information view
		TableSection keySection = new TableSection("Key");
		keySection.rows.add(new LabelValueRow(this, "Version: ", DeviceTools.getAppVersionName()));
		keySection.rows.add(new LabelValueRow(this, "Serial #: ", sysSer));	
		keySection.rows.add(new LabelValueRow(this, "System Code: ", sysCode));
		keySection.rows.add(new LabelValueRow(this, "POD: ", pod));
		keySection.rows.add(new LabelValueRow(this, "DNS: ", dns));
		// This row and the timezone offset row read their fields even when the loads above failed,
		// showing whatever the freshly constructed objects hold.
		keySection.rows.add(new LabelValueRow(this, "Trust Key Time: ", String.valueOf(srvCfg.compressed)));
		keySection.rows.add(new LabelValueRow(this, "Keyholder Timezone Offset 15 mins: ", String.valueOf(timeWindowRecord.offset)));
		keySection.rows.add(new LabelValueRow(this, "Service Level: ", service));
		keySection.rows.add(new LabelValueRow(this, "Auto Sync Time: ", sysAutoTime));
		keySection.rows.add(new LabelValueRow(this, "KB Assign List Date: ", kbList));
		keySection.rows.add(new LabelValueRow(this, "Update Code Time: ", updateCodeTime));
		keySection.rows.add(new LabelValueRow(this, "Day Savings Enabled: ", dstModified));
		keySection.rows.add(new LabelValueRow(this, "Day Savings Offset: ", dstOffset));
		keySection.rows.add(new LabelValueRow(this, "Showing Count: ", String.valueOf(session.getShowingCount())));
		keySection.rows.add(new LabelValueRow(this, "Message Count: ", String.valueOf(session.getMessageCount())));
		keySection.rows.add(new LabelValueRow(this, "Last Heartbeat: ", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(session.getLastHeartbeatTime()))));
		keySection.rows.add(new LabelValueRow(this, "Cookie Start: ", timeStart));
		keySection.rows.add(new LabelValueRow(this, "Cookie End: ", timeEnd));
		keySection.rows.add(new LabelValueRow(this, "Cookie Start (Raw): ", rawTimeStart));
		keySection.rows.add(new LabelValueRow(this, "Cookie End (Raw): ", rawTimeEnd));
		keySection.rows.add(new LabelValueRow(this, "Cookie Updated: ", timeUpdate));
		keySection.rows.add(new LabelValueRow(this, "Jan2000Millis: ", String.valueOf(SyncHelper.epochMillis)));
		
		groups.add(keySection);
		
		// Create the device information
		TableSection deviceSection = new TableSection("Device");
		deviceSection.rows.add(new LabelValueRow(this, "Model: ", DeviceTools.getDeviceModel()));
		deviceSection.rows.add(new LabelValueRow(this, "Platform: ", DeviceTools.getOsArch()));
		deviceSection.rows.add(new LabelValueRow(this, "Software: ", DeviceTools.getOsVersion()));
		// The value is shown as uppercase hex, so 255 appears as "FF".
		deviceSection.rows.add(new LabelValueRow(this, "Device ID: ", Integer.toHexString(DeviceTools.getAppVersionCode()).toUpperCase()));
		deviceSection.rows.add(new LabelValueRow(this, "Battery: ", DeviceTools.getBatteryLevel() + "%"));
		deviceSection.rows.add(new LabelValueRow(this, "Free RAM: ", String.valueOf(DeviceTools.getFreeRam())));
		deviceSection.rows.add(new LabelValueRow(this, "Free Storage: ", String.valueOf(DeviceTools.getFreeStorage())));
		deviceSection.rows.add(new LabelValueRow(this, "Free Memory Card: ", String.valueOf(DeviceTools.getFreeExternalStorage())));
		
		// Capture the device time; the network time is shown as -1
		long deviceTime = System.currentTimeMillis();
		deviceSection.rows.add(new LabelValueRow(this, "Device Time: ", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(deviceTime))));
		deviceSection.rows.add(new LabelValueRow(this, "Network Time: ", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(-1L))));
		deviceSection.rows.add(new LabelValueRow(this, "Time Diff (Raw): ", (deviceTime - -1L) + " ms"));
		deviceSection.rows.add(new LabelValueRow(this, "Screen", String.valueOf(getWindowManager().getDefaultDisplay().getWidth()) + "x" + String.valueOf(getWindowManager().getDefaultDisplay().getHeight())));
		
		groups.add(deviceSection);
		
		// Allow the operation on cookies
		TableSection cookieSection = new TableSection("Cookies");
		cookieSection.rows.add(new LabelValueRow(this, "Total: ", String.valueOf(session.getCookieCount())));
		addButtonRow(cookieSection, "Cookie List", 72210);
		
		groups.add(cookieSection);
		
		// Create a button row for each of the logs
		TableSection logSection = new TableSection("Diagnostic Logs");
		addButtonRow(logSection, "Sync Log", 72192);
		addButtonRow(logSection, "Keybox Log", 72193);
		addButtonRow(logSection, "Heartbeat Log", 72195);
		groups.add(logSection);
		
		// Add the sync actions
		TableSection actionSection = new TableSection("Sync Actions");
		// The event carries a delay of 60000 ms, which is 60 seconds.
		addActionRow(actionSection, "Auto Sync in 1 Minute", new Event(72209, new Long(60000L)));
		addActionRow(actionSection, "Auto Sync Now", new Event(1));
		addActionRow(actionSection, "Manual Update Sync", new Event(66816));
		addActionRow(actionSection, "Manual Full Sync", new Event(7));
        addActionRow(actionSection, "Opportunistic Sync", new Event(3));
        addActionRow(actionSection, "Force Heartbeat", new Event(4));
        
		// Launch a sync followed by a heartbeat
		{
			View.OnClickListener heartbeatSyncClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The update sync event is handled first, then there is a 10 ms pause, then
					// the heartbeat is sent. Any exception in the sequence, including an
					// interrupted sleep, is logged, and the rest of the sequence is skipped.
					try {
						// Launch the sync now
						controller.postEvent(new Event(66816));
						
						// Short pause before the heartbeat
						Thread.sleep(10);
						
						// Get the heartbeat provider and launch a heart beat
						app.getHeartbeatTask().sendHeartbeat();
						
					} catch (Exception e) {
						logger.error("heartbeatThenOppSync", "", e);
					}
				}
			};
			
			actionSection.rows.add(new ButtonRow(this, "Manual Sync + Heartbeat", heartbeatSyncClick));
		}
		
		groups.add(actionSection);
		
		// Allow the operation of flashing the firmware via a button that executes it
		{
			String fwPath = FileTools.getSubDirectory("firmware");
			// When there is no firmware directory, or it holds no matching files, the Firmware
			// Upgrade section is left out entirely.
			if (fwPath != null) {
				// List the firmware files found in the directory and provide a button for each
				File refDir = new File(fwPath);
				
				// Check if the reference is a directory
				if (refDir.exists() && refDir.isDirectory()) {
					// Create a list of all files into the array
					String[] files = refDir.list(new FilenameFilter() {
						// The match is on the name ending alone, so any name ending in "s37"
						// qualifies, with or without a dot. list may return null, which is checked
						// below.
						@Override
						public boolean accept(File dir, String filename) {
							// Qualify only for s37 files
							return (filename.endsWith("s37"));
						}
					});
					
					// Only when there are files
					if (files != null && files.length > 0) {
						TableSection firmwareSection = new TableSection("Firmware Upgrade");
						
						// Add each of the files
						for (int i = 0; i < files.length; ++i) {
							// Create a button event handler for this file in question and add the row to the section
							String fileName = fwPath + "/" + files[i];
							// The event carries the full path, directory plus "/" plus file name,
							// while the button shows only the file name.
							addActionRow(firmwareSection, "Flash " + files[i], new Event(65816, fileName));
						}
						
						// Add the section as needed
						groups.add(firmwareSection);
					}
				}
			}
		}
		
		{
			// Add a new style for dealing with actions that need to be performed
			TableSection actionGroup = new TableSection("Actions");
			addButtonRow(actionGroup, "View Messages", 65800);
			addButtonRow(actionGroup, "Invalidate Cookie Expiration", 72208);
			
			// Button that turns the app into an FF key after confirmation
			{
				View.OnClickListener makeFfClick = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The destructive action only runs from the Yes button of a non-cancelable
						// confirmation dialog. Errors while building or showing the dialog are
						// logged.
						try {
							AlertDialog.Builder bld = new AlertDialog.Builder(activity);
							bld.setMessage("Make FF Box Key?\n\nThis will erase all data in eKEY!");
							bld.setCancelable(false);
							
							bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Run the command to make the application FF Key conscious
									session.makeFFKey();
									
									// Show the message we need to shutdown
									Toast.makeText(activity, "App will now shut down. Please relaunch to use FF Keybox mode!", Toast.LENGTH_SHORT).show();
									// The dialog is closed before Event(0) is handed to the
									// controller.
									dialog.cancel();
									
									// Make sure to finish this task
									controller.postEvent(new Event(0));
								}
							});
							
							bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							
							AlertDialog dlg = bld.create();
							dlg.show();
						} catch(Exception e) {
							logger.error("makeFFKey.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Make FF Key", makeFfClick));
			}
			
			{
				View.OnClickListener deleteTrackingsClick = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// Delete all of the tracking records
							session.deleteAllTrackings();
						} catch(Exception e) {
							logger.error("deleteAllTrackings.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Delete Tracking Table", deleteTrackingsClick));
			}
			
			{
				View.OnClickListener deleteKeyboxActivityClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Delete all of the keybox activity records
							session.deleteAllKeyboxActivity();
						} catch(Exception e) {
							logger.error("deleteAllKeyboxActivity.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Delete Keybox Activity Table", deleteKeyboxActivityClick));
			}
			
			{
				View.OnClickListener deleteKeyboxSessionsClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Delete the saved keybox sessions
							FileTools.deleteDirectory(FileTools.getSubDirectory(SyncHelper.keyboxSessionsDir));
						} catch(Exception e) {
							logger.error("deleteKeyboxSessions.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Delete Keybox Sessions", deleteKeyboxSessionsClick));
			}
			
			{
				View.OnClickListener deleteSyncSessionsClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Delete the saved sync sessions
							FileTools.deleteDirectory(FileTools.getSubDirectory(SyncHelper.savedSyncsDir));
						} catch(Exception e) {
							logger.error("deleteSyncSessions.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Delete Sync Sessions", deleteSyncSessionsClick));
			}
			
			{
				View.OnClickListener deleteMkrAreaSessionsClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Delete the saved market area sessions
							FileTools.deleteDirectory(FileTools.getSubDirectory(SyncHelper.savedCfgMktAreaDir));
						} catch(Exception e) {
							logger.error("deleteMarketAreaSessions.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Delete Mkt Area Sessions", deleteMkrAreaSessionsClick));
			}
			
			{
				View.OnClickListener deleteHeartbeatSessionsClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Delete the saved heartbeat sessions
							FileTools.deleteDirectory(FileTools.getSubDirectory(SyncHelper.savedHeartbeatsDir));
						} catch(Exception e) {
							logger.error("deleteHeartbeatSessions.onClick", "", e);
						}
					}
				};
				
				actionGroup.rows.add(new ButtonRow(this, "Delete Heartbeat Sessions", deleteHeartbeatSessionsClick));
			}
			
			groups.add(actionGroup);
		}
		
		return groups;
	}

	@Override
	protected Event getBackAction() {
		return new Event(72205);
	}

	@Override
	protected String getHelpKey() {
		return null;
	}
	
	/**
	 * For RESULT_OK, the value for the matching request code is saved, its row is updated, and all
	 * groups are rebuilt. Every result, including a cancel, is then passed to the base class.
	 */
	@Override
	protected void onActivityResult(int reqId, int resId, Intent intent) {
		// Extract the returned string if there is one
		String retString = "";
		// When there is no intent or no return extra, the text stays empty. An OK result then
		// saves an empty mac filter, or a parsed hex value built from empty text.
		if (intent != null && intent.hasExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA"))
			retString = intent.getStringExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA");
		
		// Apply the action only when the activity results are positive
		if (resId == Activity.RESULT_OK) {
			// Only the four request codes started from this screen are handled. Any other code
			// changes nothing here, but still triggers the rebuild.
			switch(reqId) {
				case REQUEST_MAC_FILTER:
				{
					// Get the server config and update the mac filter
					ServerConfig serverConfig = new ServerConfig();
					// The config is reloaded so that only the mac filter field changes and the
					// other stored config values are kept.
					session.readConfigRecord(serverConfig);
					
					serverConfig.localPath = retString;
					session.writeConfig(serverConfig);
					
					// Update the row
					macFilterRow.onValueChanged(retString, true);
				} break;
				
				// Demo keybox error is saved as a sync state value
				case REQUEST_DEMO_KEYBOX_ERROR:
				{
					// Get the sync state for the application
					SyncState syncState = new SyncState();
					// The reloaded state keeps every other field. The returned text is parsed in
					// base 16 with 0 passed as the fallback, so "01A3" is stored as 419.
					session.loadSyncState(syncState);
					
					// Parse the hex value
					syncState.demoKeyboxError = StringUtils.parseIntOr(retString, 16, 0);

					// Save the updated sync state
					session.saveSyncState(syncState);
					
					// Update the row
					demoKeyboxErrorRow.onValueChanged(retString, true);
				} break;
				
				// Demo sync error is saved as a sync state value
				case REQUEST_DEMO_SYNC_ERROR:
				{
					// Get the sync state for the application
					SyncState syncState = new SyncState();
					session.loadSyncState(syncState);
					
					// Parse the hex value
					syncState.demoSyncError = StringUtils.parseIntOr(retString, 16, 0);

					// Save the updated sync state
					session.saveSyncState(syncState);
					
					// Update the row
					demoSyncErrorRow.onValueChanged(retString, true);
				} break;
				
				// Demo mkt area error is saved as a sync state value
				case REQUEST_DEMO_MKT_AREA_ERROR:
				{
					// Get the sync state for the application
					SyncState syncState = new SyncState();
					session.loadSyncState(syncState);
					
					// Parse the hex value
					syncState.demoMktAreaError = StringUtils.parseIntOr(retString, 16, 0);

					// Save the updated sync state
					session.saveSyncState(syncState);
					
					// Update the row
					demoMktAreaErrorRow.onValueChanged(retString, true);
				} break;
			}
			
			// Refresh the context of the page
			populateGroups(null);
		}
		
		// Pass on to the base handler
		super.onActivityResult(reqId, resId, intent);
	}
}
