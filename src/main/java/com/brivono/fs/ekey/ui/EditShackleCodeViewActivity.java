/*
 * Collects a new shackle code twice, in numeric fields, and hands it back to the calling activity
 * only when both entries agree. Save runs codesMatch. If it passes, the code is returned in the
 * result Intent and the activity finishes; if not, a toast is shown and the view stays open.
 * Cancel and back finish with no result. finish hides the first field's keyboard, so buildGroups
 * must have created the fields before finish can run.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

public class EditShackleCodeViewActivity extends DetailListActivity {

    private EditTextRow firstCodeField;
    private EditTextRow confirmCodeField;
    
    private void save() {
        if (codesMatch()) {
            Intent intent = new Intent("");
            // Uses EditTextViewActivity's return key, so callers read this result the same way as
            // a plain text edit.
            intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA", firstCodeField.getText());
            setResult(RESULT_OK, intent);

            finish();
        } else {
            Toast.makeText(this, "Shackle codes do not match!", Toast.LENGTH_LONG).show();
        }
    }
    
    private boolean codesMatch() {
        String first = firstCodeField.getText();
        String second = confirmCodeField.getText();
        // Null text or fewer than 4 characters in either field fails the check. So "123" typed
        // twice is rejected even though the two entries are equal.
        if (first == null || second == null ||
            first.length() < 4 || second.length() < 4) {
            return false;
        }
        return first.equals(second);
    }

    @Override
    protected Vector<TableSection> buildGroups(Object domainData) {
        Vector<TableSection> result = new Vector<TableSection>();
        
        TableSection section = new TableSection(StringResources.getString(IntConstants.EDIT_SHACKLE_GROUP_HEADER_LABEL));
        section.visible = true;
        // Both fields are rebuilt on every buildGroups call, replacing the references that save,
        // codesMatch and finish read.
        firstCodeField = new EditTextRow(this, "", 4, null, InputType.TYPE_CLASS_NUMBER, true);
        confirmCodeField = new EditTextRow(this, "", 4, null, InputType.TYPE_CLASS_NUMBER, true);
        section.rows.add(firstCodeField);
        section.rows.add(confirmCodeField);
        result.add(section);
        
        section = new TableSection("");
        section.visible = true;
        section.enabled = true;
        
        section.rows.add(new MultilineTextRow(this, StringResources.getString(IntConstants.EDIT_SHACKLE_HELP_TEXT), null, Gravity.CENTER_HORIZONTAL));
        
        section.rows.add(new DetailRow(this, R.layout.save_cancel_table_row_item, null) {

            @Override
            protected void populate() {
                rowView.findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View arg0) {
                        save();
                    }
                    
                });
                
                rowView.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View arg0) {
                        // Finishes without calling setResult, so the caller receives
                        // RESULT_CANCELED, which is Android's default result.
                        EditShackleCodeViewActivity.this.finish();
                    }
                    
                });
            }
            
        });

        result.add(section);
        return result;
    }
    
    @Override
    public void finish() {
        this.hideKeyboard(firstCodeField.getInputView());
        super.finish();
    }

    @Override
    protected String getHelpKey() {
        return null;
    }


    @Override
    protected ViewModel getCurrentView() {
        return new ViewModel(34, EditShackleCodeViewActivity.class, app);
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.TITLE_EDIT_KEYBOX);
    }

    @Override
    protected boolean handleBack() {
        finish();
        return true;
    }

}
