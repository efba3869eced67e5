/*
 * Shows one activity record as a single Details section of label/value rows and, in beta builds,
 * offers a menu item that posts a delete event carrying that record. buildGroups stores the record
 * in a field that the delete action and the phone row's tap handler read later, so neither has a
 * record until buildGroups has run.
 */
package com.brivono.fs.ekey.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.diag.model.Event;
import app.diag.model.SyncHelper;
import app.diag.model.TokenRecord;
import app.util.DeviceTools;
import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

public class KeyboxActivityDetailActivity extends DetailListActivity {
    private TokenRecord record;

    @Override
    protected Vector<TableSection> buildGroups(Object param) {
        // param must be an Object[] holding an int[] of at least two entries at index 0, a
        // boolean[] at index 1 and the TokenRecord at index 2. Any other shape throws a cast or
        // index exception.
        Object[] params = (Object[])param;

        int[] dateRange = (int[])params[0];
        int startDateInt = dateRange[0];
        int endDateInt = dateRange[1];

        boolean[] dialogValues = (boolean[])params[1];

        // Kept for the delete menu action and for the agent phone row's tap handler.
        record = (TokenRecord)params[2];

        Vector<TableSection> groups = new Vector<TableSection>();
        TableSection s = new TableSection(StringResources.getString(IntConstants.DETAILS));

        // transaction time
        String transactionTime = record.getTransactionTimeText();
        // Each row is added only when its text is non-null and non-empty, so rows keep this fixed
        // order with blank ones left out.
        if(null != transactionTime && transactionTime.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.EXPIRATION_LABEL), transactionTime));
        }

        // issued
        String issued = String.valueOf(record.keyboxSerial);
        if(null != issued && issued.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.ISSUED_LABEL), issued));
        }

        // action
        String action = StringResources.getActionLabel(record.operationCode);
        if(null != action && action.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.ACTION), action));
        }

        // synced date
        String synced = String.valueOf(record.keySerial);
        if(null != synced && synced.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.SYNCED_LABEL), synced));
        }

        // agent name
        String agentName = record.getAgentName();
        if(null != agentName && agentName.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.FIRST_TOKEN_LABEL), agentName));

        }

        session.isDeactivated();


        String agentPhone = record.getAgentPhone();
        if (null != agentPhone && agentPhone.length() > 0) {
            // The agent's phone is shown formatted as a phone number. Tapping passes the raw number,
            // read from the record field at tap time, to DeviceTools.dialNumber.
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.SECOND_TOKEN_LABEL), SyncHelper.formatPhoneNumber(agentPhone), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceTools.dialNumber(record.getAgentPhone());
                }
            }));
        }

        // Exactly one section is returned.
        groups.add(s);

        return groups;
    }

    @Override
    protected String getHelpKey() {
        return "keybox_activity_details_help.htm";
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.KEYBOX_ACTIVITY_DETAILS_TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Outside beta builds nothing is inflated and false is returned, so no options menu is
        // shown.
        if(AppConfig.isBeta()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.keybox_activity_details_menu, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Outside beta this returns false without consulting the superclass. In beta the delete
        // item posts the record stored by buildGroups.
        if(AppConfig.isBeta()) {
            switch (item.getItemId()) {
                case R.id.DeleteActivityMenuItem:
                    controller.postEvent(new Event(68098, record));
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        else {
            return false;
        }

        return true;
    }
}
