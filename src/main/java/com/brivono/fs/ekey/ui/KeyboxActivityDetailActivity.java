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

/**
 * Detail screen for one activity record, shown as a single section of label/value rows.
 */
public class KeyboxActivityDetailActivity extends DetailListActivity {
    private TokenRecord record;

    @Override
    protected Vector<TableSection> buildGroups(Object param) {
        // param is an Object[] holding an int[] date range at [0], a boolean[] of dialog values at
        // [1] and the shown TokenRecord at [2].
        Object[] params = (Object[])param;

        int[] dateRange = (int[])params[0];
        int startDateInt = dateRange[0];
        int endDateInt = dateRange[1];

        boolean[] dialogValues = (boolean[])params[1];

        // Kept for the delete menu action and for the second-token row's tap handler.
        record = (TokenRecord)params[2];

        Vector<TableSection> groups = new Vector<TableSection>();
        TableSection s = new TableSection(StringResources.getString(IntConstants.DETAILS));

        // expiration
        String expiration = record.getTransactionTimeText();
        // A null or empty value adds no row, so the section can end up with fewer rows.
        if(null != expiration && expiration.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.EXPIRATION_LABEL), expiration));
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

        // token 1
        String secret1 = record.getAgentName();
        if(null != secret1 && secret1.length() > 0) {
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.FIRST_TOKEN_LABEL), secret1));

        }

        session.isDeactivated();


        String secret2 = record.getAgentPhone();
        if (null != secret2 && secret2.length() > 0) {
            // The second token is shown formatted as a phone number. Tapping passes the raw token,
            // read from the record field at tap time, to DeviceTools.dialNumber.
            s.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.SECOND_TOKEN_LABEL), SyncHelper.formatPhoneNumber(secret2), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceTools.dialNumber(record.getAgentPhone());
                }
            }));
        }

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
        // This menu exists only in beta builds. Returning false shows no menu.
        if(AppConfig.isBeta()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.keybox_activity_details_menu, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(AppConfig.isBeta()) {
            switch (item.getItemId()) {
                case R.id.DeleteActivityMenuItem:
                    // The event carries the record set in buildGroups.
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
