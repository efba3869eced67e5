/*
 * Builds a single details section for one TokenRecord passed as the view model. It shows the
 * transaction time, the keybox and key serials, and the action label. When present, it also shows
 * the agent name and phone, and the phone row dials the number when tapped.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;

import java.util.Vector;

import app.diag.model.SyncHelper;
import app.diag.model.TokenRecord;
import app.util.DeviceTools;

public class ReviewActivityDetailsViewActivity extends DetailListActivity {

    /***********************************************************************************************
     * CENTRAL BIND METHODS
     **********************************************************************************************/

    @Override
    protected String getTitleText() {
        return StringResources.getString(StringKeys.ACTIVITY_LIST);
    }

    @Override
    protected String getHelpKey() {
        return "review_keybox_activity_help.htm";
    }

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    protected Vector<TableSection> buildGroups(Object newViewModel) {
        Vector<TableSection> sections = new Vector<>();
        // The view model must be a TokenRecord; the record is final so the phone row's click
        // listener can read it later.
        final TokenRecord record = (TokenRecord) newViewModel;

        TableSection section = new TableSection(StringResources.getString(StringKeys.REVIEW_ACTIVITY), true);
        section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.SECONDARY_EXPIRY), record.getTransactionTimeText()));
        // keyboxSerial and keySerial are shown as raw String.valueOf text, without formatting.
        section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.ISSUED_AT), String.valueOf(record.keyboxSerial)));
        // The operation code is shown as the label from StringResources.getActionLabel, not as a
        // number.
        section.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.ACTION), StringResources.getActionLabel(record.operationCode)));
        section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.LAST_SYNC), String.valueOf(record.keySerial)));
        // Optional rows are added only for non-null, non-empty values, so a record without agent
        // data shows four rows.
        if (record.getAgentName() != null && record.getAgentName().length() > 0) {
            section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.FIRST_TOKEN), record.getAgentName()));
        }
        if (record.getAgentPhone() != null && record.getAgentPhone().length() > 0) {
            // The row shows the formatted number, but the click passes the unformatted token to
            // DeviceTools.dialNumber.
            section.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.SECOND_TOKEN), SyncHelper.formatPhoneNumber(record.getAgentPhone()), new View.OnClickListener() {
                public void onClick(View v) {
                    DeviceTools.dialNumber(record.getAgentPhone());
                }
            }));
        }
        sections.add(section);

        return sections;
    }
}
