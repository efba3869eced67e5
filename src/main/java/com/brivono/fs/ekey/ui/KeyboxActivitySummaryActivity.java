/*
 * Shows activity records in a table, one inflated row per TokenRecord with agent name, transaction
 * time and action label. The first record laid out is kept so getTableTitle can put a start line
 * ahead of the count label. Back navigation and the beta-only delete-all action both read the view
 * model as a SessionSummaryView.
 */
package com.brivono.fs.ekey.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.diag.model.Event;
import app.diag.model.TokenRecord;
import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.traccess.ekey.R;

/**
 * List of activity records. Its title shows the start from the first laid-out record and a
 * count label built from the row count.
 */
public class KeyboxActivitySummaryActivity extends TableActivity {
    /**
     * Set by the first createRowLayout call and never replaced, so it stays the record of
     * whichever row was built first.
     */
    private TokenRecord firstRecord;

    @Override
    protected RelativeLayout createRowLayout(Object item, int i) {
        TokenRecord record = (TokenRecord)item;

        if(null == firstRecord) firstRecord = record;

        RelativeLayout row = (RelativeLayout)getLayoutInflater().inflate(R.layout.keybox_activity_row_item, null);

        // fill in the row labels
        TextView agentView = (TextView)row.findViewById(R.id.AgentNameLabel);
        agentView.setText(record.getAgentName());

        TextView dateView = (TextView)row.findViewById(R.id.DateLabel);
        dateView.setText(record.getTransactionTimeText());

        TextView operationView = (TextView)row.findViewById(R.id.OperationLabel);
        operationView.setText(StringResources.getActionLabel(record.operationCode));

        return row;
    }

    @Override
    protected String getTableTitle() {
        StringBuffer buf = new StringBuffer();

        // Before any row is laid out, firstRecord is null and the title is the count label alone.
        // Otherwise the title is the start line, a newline, then the count.
        if(null != firstRecord) {
            String start = firstRecord.getReadTimeText();
            buf.append(StringResources.formatMessage(StringKeys.START_FORMAT, start));
            buf.append("\n");
        }

        buf.append(StringResources.getActivityCountLabel(rowCount));

        return buf.toString();
    }

    @Override
    protected final int getRowButtonId() {
        // Fixed code returned to TableActivity as the row button id.
        return 67594;
    }

    @Override
    protected Event getBackAction() {
        // Back navigation comes from the view model, which must be a SessionSummaryView or the cast
        // throws.
        return ((SessionSummaryView)viewModel).buildSummaryCommand();
    }

    @Override
    protected String getHelpKey() {
        return "keybox_activity_help.htm";
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.KEYBOX_ACTIVITY_TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only in beta builds; elsewhere false is returned and nothing is
        // inflated.
        if(AppConfig.isBeta()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.keybox_activity_menu, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(AppConfig.isBeta()) {
            switch (item.getItemId()) {
                case R.id.DeleteAllActivityMenuItem:
                    // The session id from the view model is boxed as a Long payload, and a view
                    // model of any other type makes the cast throw.
                    controller.postEvent(new Event(68099, new Long(((SessionSummaryView) viewModel).getSessionId())));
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
