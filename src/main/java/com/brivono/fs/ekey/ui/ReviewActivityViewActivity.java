/*
 * Shows a Vector of TokenRecords passed as the view model. A header section uses the first
 * record's keybox serial and read time, followed by one row per record with its agent name, time
 * and action label. Tapping a row posts event 68100 with that record.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;

import java.util.Vector;

import app.diag.model.Event;
import app.diag.model.TokenRecord;

public class ReviewActivityViewActivity extends DetailListActivity {

    /***********************************************************************************************
     * CENTRAL BIND METHODS
     **********************************************************************************************/

    @Override
    protected String getTitleText() {
        return StringResources.getString(StringKeys.REVIEW_ACTIVITY);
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
        Vector reg = (Vector) newViewModel;

        // elementAt(0) throws on an empty vector, so the model must hold at least one record.
        final TokenRecord first = (TokenRecord) reg.elementAt(0);

        TableSection about = new TableSection(StringResources.getString(StringKeys.REVIEW_ACTIVITY), true);
        about.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.ISSUED_AT), String.valueOf(first.keyboxSerial)));
        about.rows.add(new LabelValueRow(this, StringResources.getString(StringKeys.PRIMARY_EXPIRY), first.getReadTimeText()));
        sections.add(about);

        TableSection tokens = new TableSection(StringResources.getString(StringKeys.ACTIVITY_LIST), true);

        int size = reg.size();
        for (int i = 0; i < size; i++) {
            // A fresh final local on each iteration lets every row's listener post its own record
            // rather than the last one.
            final TokenRecord record = (TokenRecord) reg.elementAt(i);
            tokens.rows.add(new ThreeLabelValueRow(this, record.getAgentName(), record.getTransactionTimeText(), StringResources.getActionLabel(record.operationCode), new View.OnClickListener() {
                public void onClick(View v) {
                    controller.postEvent(new Event(68100, record));
                }
            }));
        }

        if (tokens.rows.size() > 0) {
            sections.add(tokens);
        }

        return sections;
    }
}
