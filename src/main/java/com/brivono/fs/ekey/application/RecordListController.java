/*
 * Manages the keybox snapshot list and the actions offered from a snapshot or its activity list.
 * Paging comes from PagedListController with fixed event codes, and read, write and showings
 * requests go to ActivationController. Deletions and other confirmations store their target, open
 * a messageView dialog with an id from 256 to 261, and act when the answer returns as event 71424
 * with parent event 3. Activation results come back as 268435488 and can reselect a record or open
 * its activity list. onResume must run before events arrive, since it wires the views and
 * sub-controllers.
 */
package com.brivono.fs.ekey.application;

import app.ble.session.ProfileRecord;
import app.ble.session.SessionReport;
import app.diag.model.Event;
import app.diag.model.TokenRecord;
import app.util.DeviceTools;

import com.brivono.fs.ekey.ui.IntConstants;
import com.brivono.fs.ekey.ui.KeyboxSnapshotView;
import com.brivono.fs.ekey.ui.MessageView;
import com.brivono.fs.ekey.ui.StringResources;
import com.brivono.fs.ekey.ui.ViewController;
import com.brivono.fs.ekey.ui.ViewFactory;

import java.util.Vector;

public class RecordListController extends PagedListController
{
	/**
	 * The itemView given to the parent constructor, cast in onResume.
	 */
	private MessageView snapshotView;
	private ViewController editShackleView;
	private ViewFactory messageView;
	private ActivationController activationController;
	private KeyboxActivityListController activityList;
	/**
	 * pendingRecord, pendingId and currentRecordId hold the target of an open confirmation dialog
	 * until its answer arrives. onActivate clears them.
	 */
	private TokenRecord pendingRecord;
	private long currentRecordId;
	private long pendingId;
	/**
	 * Record to reselect on the next activation. onActivate consumes it and sets it to -1.
	 */
	private long selectedRecordId;
	
	public RecordListController(AppComponents components)
	{
		// Positional arguments: page size from DeviceTools, then next page 67590, previous page
		// 67591, next item 67592, previous item 67593 and select 67589.
		super(
				components,
				DeviceTools.getListPageSize(),
				67590,
				67591,
				67592,
				67593,
				67589,
				components.getKeyboxInventoryView(),
				components.getKeyboxSnapshotView());
		currentRecordId = 0;
	}

	private void showRecords()
	{
		// Reloads the snapshots and redraws from the first page with no initial selection, without
		// activating.
		setItemsAndShow(settings.getKeyboxSnapshots(), -1);
	}
	
	@Override
	public boolean accept(Event event)
	{
		Vector changes;

		switch (event.code)
		{
		case 67585:
		case 67841:
		    // A null or empty listing shows the no-changes message (dialog 261) instead of opening
		    // the activity list.
		    long keyboxSerial = event.asLong();
		    changes = settings.getKeyboxActivityOf(keyboxSerial);

		    if (changes != null && changes.size() > 0)
		    {
	            // The serial is stored on the activity list before setItems activates it.
	            activityList.setKeyboxSerial(keyboxSerial);
			    activityList.setItems(changes, -1);
			    return true;
		    }

	    	messageView.showDetail(
			    261,
			    0, 
				0,
				"",
				StringResources.getString(IntConstants.TEXT_NO_CHANGES),
				"",
				false
		    );
		    messageView.showView();
		    return true;
		case 67586:
			// Reading and showings run as ActivationController actions in modes 2 and 4.
			activationController.startReadKeybox();
			return true;
		case 67588:
            activationController.startReadShowings();
            return true;
		case 67840:
			boolean eligible = event.asBoolean();
			// Only an eligible result asks for confirmation (dialog 258). Otherwise the snapshot
			// view is closed.
			if (eligible)
			{
				messageView.showDetail(
						258,  
						1,
						3,
						"",
					    StringResources.getString( IntConstants.TEXT_CONFIRM_SETUP ),
					    "",
					    false
				);
	            messageView.showView();
			}
			else
				snapshotView.hideView();
			return true;
		case 67842:
			ProfileRecord selection = (ProfileRecord)event.value;
			// Hands the chosen ProfileRecord to ActivationController, which writes it in mode 3.
			activationController.startWriteKeybox(selection);
			return true;
		case 67843:
			// Held until dialog 256 is answered.
			currentRecordId = event.asLong();
			messageView.showDetail(
					256,
					1,
					3,
					"",
					StringResources.getString( IntConstants.DELETE_KEYBOX_ACTIVITY_PROMPT ),
					"",
					false
			);
			messageView.showView();
			return true;
		case 67844:
			messageView.showDetail(
					257,
					1, 
					3,
					"",
					StringResources.getString( IntConstants.TEXT_CONFIRM_RETRY ),
					"",
					false
			);
            messageView.showView();
			return true;
		case 67845:
			editShackleView.initView(null);
			editShackleView.showView();
			return true;
		case 68096:
			long removedKey = event.asLong();
			// Records are removed only when the keybox is not in use. The activity list closes either
			// way.
			if (! settings.isKeyboxInUse(removedKey))
				settings.removeKeyboxRecords(removedKey);

			activityList.deactivate();
			// This list controller only closes itself when crash reporting is disabled.
			if (! appConfig.isCrashReportingEnabled())
				deactivate();
			return true;
		case 68098:
			// Stored until dialog 259 is answered. Its keyboxSerial is then used to rebuild the
			// activity list after removal.
			pendingRecord = (TokenRecord)event.value;
			messageView.showDetail(
					259,
					1, 
					3,
					"",
					StringResources.getString( IntConstants.TEXT_CONFIRM_REMOVE_RECORD ),
					"",
					false
			);
            messageView.showView();
			return true;
		case 68099:
			// Stored until dialog 260 is answered.
			pendingId = event.asLong();
			messageView.showDetail(
					260,
					1, 
					3,
					"",
					StringResources.getString( IntConstants.TEXT_CONFIRM_REMOVE_KEYBOX ),
					"",
					false
			);
            messageView.showView();
			return true;
		case 69632:
		    String message = (String)event.value;
            // Showing a message on the snapshot also closes the shackle editor.
            snapshotView.showMessage( message );
			editShackleView.hideView();
			return true;
		case 72704:
			// The listing ID assigned from the snapshot goes into its record.
			components.getAssignListingIdView().hideView();
			((KeyboxSnapshotView)snapshotView).setListingId(event.asString());
			return true;
        case 69633:
            editShackleView.hideView();
            return true;
		case 71424:
			// codes[0] is the parent event, where 3 carries out the stored action, and codes[1] is
			// the dialog id from showDetail.
			Integer[] codes = (Integer[])event.value;
			int parentEvent = codes[0].intValue();
			
            switch (codes[1].intValue())
            {
            case 256:
                // Deleting the activity also reloads the snapshot list and closes the snapshot
                // view. The dialog closes on any answer.
                if (parentEvent == 3)
                {
	                settings.removeKeyboxActivity(currentRecordId);
	                showRecords();
	                snapshotView.hideView();
                }
                messageView.hideView();
                return true;
            case 257:
                if (parentEvent == 3)
                {
	                snapshotView.onReady();
                }
                messageView.hideView();
                return true;
            case 258:
                if (parentEvent == 3)
                {
	                snapshotView.onReady();
	                snapshotView.hideView();
                }
                messageView.hideView();
                return true;
            case 259:
                if (parentEvent == 3)
                {
	                settings.removeRecord(pendingRecord);

	                // The list is rebuilt from the removed record's key, so the activity list reflects
	                // the deletion.
	                changes = settings.getKeyboxActivityOf(pendingRecord.keyboxSerial);
	    
	                activityList.clearItem();
	                activityList.setItems(changes, -1);
                }
                messageView.hideView();
                return true;
			case 260:
                if (parentEvent == 3)
                {
					settings.removeKeyboxRecords(pendingId);
					// Removing all records for the keybox also closes the activity list.
					activityList.deactivate();
                }
                messageView.hideView();
				return true;
			case 261:
                messageView.hideView();
                return true;
			default:
				// Unknown dialog ids return false without reaching super.accept.
				return false;
            }
		case 268435488:
			// Result forwarded by ActivationController. With crash reporting on, the list is
			// reloaded before the report is read.
			if (appConfig.isCrashReportingEnabled())
				showRecords();

            SessionReport resp = (SessionReport)event.value;
			switch (resp.action)
            {
            case 2:
            case 3:
                // Actions 2 and 3 reselect the record named in the report's profile, when the list
                // holds it.
                int reportedIndex = (items != null) ? indexOfRecord(items, resp.profile.id) : -1;
                if (reportedIndex != -1)
                    selectItem(reportedIndex);
                return true;
            case 4:
				// Action 4 reopens the keybox's activity list by posting 67841 with the reported
				// serial, which the 67585/67841 case handles.
				messageQueue.postEvent(new Event(67841, new Long(resp.keyboxSerial)));
				return true;
			default:
				return false;
			}
		case 268435489:
		// These other activation outcomes are consumed without change.
		case 268435490:
			return true;
		default:
			return super.accept(event);
		}
	}

	@Override
	protected void onActivate()
	{
		currentRecordId = 0;
		pendingRecord = null;
		pendingId = 0;
		
		// The stored selectedRecordId becomes an index in the reloaded list. An id that is not
		// found gives -1, meaning no initial selection.
		Vector changes = settings.getKeyboxSnapshots();
        int changeSelection = -1;
        if (selectedRecordId != -1)
            changeSelection = indexOfRecord(changes, selectedRecordId);
		// The list is only shown when crash reporting is enabled; the stored selection is dropped
		// either way.
		if (appConfig.isCrashReportingEnabled())
			setItemsAndShow(changes, changeSelection);
        selectedRecordId = -1;
	}
	
	@Override
	protected void onDeactivate()
	{
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		activationController = components.getActivationController();
		activationController.onResume();

		// A new activity list controller is created on each resume.
		activityList = new KeyboxActivityListController(components);
		activityList.onResume();
		
		snapshotView = (MessageView)itemView;
		messageView = components.getViewFactory();
		editShackleView = components.getEditShackleView();
		views.addElement(messageView);
		views.addElement(editShackleView);
	}

    protected int indexOfRecord(final Vector records, final long id)
    {
        // Linear search that returns the first index whose ProfileRecord id matches, or -1. Each
        // element must be a ProfileRecord.
        int count = records.size();
        int index = -1;
        for (int ii=0; ((ii < count) && (index == -1)); ii++)
        {
            ProfileRecord item = (ProfileRecord)records.elementAt(ii);
            if (item.id == id)
                index = ii;
        }

        return index;
    }

    public void selectRecord(long id)
    {
        // Stored for onActivate, which turns it into the initial selection.
        selectedRecordId = id;
        activate();
    }
}
