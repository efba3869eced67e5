/*
 * Lists keybox profile records, one inflated row per ProfileRecord showing its title, its owner
 * text with newlines replaced, and its id. Two options-menu items are mapped to controller events.
 * The table title and the screen title are both empty strings.
 */
package com.brivono.fs.ekey.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.session.ProfileRecord;
import app.diag.model.Event;
import app.diag.model.EventSink;
import com.brivono.fs.traccess.ekey.R;

public class KeyboxInventoryViewActivity extends TableActivity {
    @Override
    protected RelativeLayout createRowLayout(Object item, int i) {
        // item must be a ProfileRecord or the cast throws.
        ProfileRecord record = (ProfileRecord)item;

        RelativeLayout row = (RelativeLayout)getLayoutInflater().inflate(R.layout.keybox_inventory_row_item, null);

        // fill in the row labels
        TextView listingIdView = (TextView)row.findViewById(R.id.ListingIdLabel);
        listingIdView.setText(record.title);

        TextView addressView = (TextView)row.findViewById(R.id.ListingAddressLabel);
        addressView.setText(StringUtils.replaceNewlines(record.owner));

        TextView keyboxIdView = (TextView)row.findViewById(R.id.KeyboxIdLabel);
        keyboxIdView.setText(String.valueOf(record.id));

        return row;
    }

    @Override
    protected String getTableTitle() {
        return "";
    }

    @Override
    protected final int getRowButtonId() {
        // Fixed code returned to TableActivity as the row button id.
        return 67589;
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
        inflater.inflate(R.menu.keybox_inventory_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add-keybox and read-activity each post a fixed event code with no payload. Any other
        // item goes to the superclass, and its result is returned.
        EventSink sink = this.controller;
        int eventId;

        switch(item.getItemId()) {
            case R.id.AddKeyboxMenuItem:
                eventId = 67586;
                break;
            case R.id.ReadActivityMenuItem:
                eventId = 67588;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        sink.postEvent(new Event(eventId));
        return true;
    }
}
