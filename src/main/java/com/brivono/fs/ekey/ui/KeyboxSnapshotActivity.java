/*
 * Builds the detail list for one keybox from its KeyboxSnapshotView model: a details section whose
 * footer is the model's current message, then an action section. Each action becomes an event
 * posted to the controller. Program carries the working record itself, while Read activity and
 * Delete carry only the keybox id. Done and Back both post the model's done event, so either way
 * the controller learns whether the copy was edited. The options menu adds an undo event.
 */
package com.brivono.fs.ekey.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.ble.session.ProfileRecord;
import app.diag.model.Event;
import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

/**
 * One keybox of the inventory: its details, with rows to program it, read its activity, assign
 * its listing ID and delete it.
 */
public class KeyboxSnapshotActivity extends DetailListActivity {

    @Override
    protected Vector<TableSection> buildGroups(Object param) {
        // The record shown is the view's copy, which holds any edits made here.
        final KeyboxSnapshotView snapshot = (KeyboxSnapshotView)viewModel;
        // The record is read on every rebuild, so a listing ID set through setListingId appears
        // after the next refresh.
        final ProfileRecord record = snapshot.getRecord();

        Vector<TableSection> groups = new Vector<TableSection>();
        TableSection s = new TableSection(StringResources.getString(IntConstants.DETAILS));
        // Null while no message is set, since construction and onReady leave it null.
        s.footer = snapshot.getMessage();

        // Tapping the listing ID opens Assign listing ID, which answers with 72704 or 72705.
        s.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.LISTING_ID), record.title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initView(null) clears the Assign listing ID view's data before that view is
                // shown.
                ViewController listingId = app.getAssignListingIdView();
                listingId.initView(null);
                listingId.showView();
            }
        }));
        s.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.ADDRESS), StringUtils.replaceNewlines(record.owner)));
        s.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.KEYBOX_ID), String.valueOf(record.id)));
        groups.add(s);

        TableSection actions = new TableSection("", true);
        // Program carries the working record, so an assigned listing ID goes with it; the next two
        // actions carry the id boxed as a Long.
        addActionRow(actions, StringResources.getString(IntConstants.PROGRAM), new Event(67842, record));
        addActionRow(actions, StringResources.getString(IntConstants.READ_ACTIVITY), new Event(67841, new Long(record.id)));
        addActionRow(actions, StringResources.getString(IntConstants.DELETE), new Event(67843, new Long(record.id)));
        actions.rows.add(new ButtonRow(this, StringResources.getString(IntConstants.KEYBOX_SNAPSHOT_DONE_PROMPT), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.postEvent(snapshot.buildDoneCommand());
            }
        }));
        groups.add(actions);

        return groups;
    }

    @Override
    protected void onLoadContent() {
        // The argument is unused, because buildGroups takes everything from viewModel.
        populateGroups(null);
    }

    @Override
    protected Event getBackAction() {
        // Back posts the same event as the Done button, so the edited flag is reported either way.
        return ((KeyboxSnapshotView)viewModel).buildDoneCommand();
    }

    @Override
    protected String getHelpKey() {
        return "inventory_help.htm";
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.keybox_snapshot_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the undo item is handled here; every other item falls through to the superclass.
        if (item.getItemId() != R.id.UndoSnapshotMenuItem)
            return super.onOptionsItemSelected(item);
        controller.postEvent(new Event(67844));
        return true;
    }
}
