/*
 * Generic single-field text editor, configured through Intent extras for title, label, starting
 * value, length limits, allowed characters and input type. buildGroups reads the extras and builds
 * an edit row plus a Save/Cancel row. Save runs validateInput, which returns the text through
 * returnResult when it passes the minimum-length check. onValueChanged, getValue, cancel and
 * returnResult are protected hooks. onValueChanged is called on every text change and again on
 * resume.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

public class EditTextViewActivity extends DetailListActivity {
    
    private EditTextRow editRow;
    private String label;
    private String originalValue;
    private String title;
    private int minLength;
    /**
     * Set only when the Save/Cancel row is populated, so it is null before then.
     */
    protected View saveButton;
    
    private void validateInput() {
        boolean ok = true;
        
        // check min length
        if (minLength != -1) {
            String value = editRow.getText();
            // With minLength 5 and the text "abc", this fails and the toast reads "<label> must be
            // 5 characters." The activity stays open with nothing returned.
            if (value.length() < minLength) {
                ok = false;
            }
        }

        if (ok) {
            returnResult();
        } else {
            Toast.makeText(this, label + " must be " + minLength + " characters.", Toast.LENGTH_LONG).show();            
        }
    }
    
    @Override
    protected Vector<TableSection> buildGroups(Object domainData) {
        Intent myIntent = getIntent();
        title = myIntent.getStringExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA");
        originalValue = myIntent.getStringExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA");
        // The label extra is read under a key with a different package prefix from the other
        // extras, so callers must put it under that exact string.
        label = myIntent.getStringExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA");
        // When the caller omits these extras, maximum length defaults to 255, input type to -1 and
        // minimum length to -1, which turns the length check off.
        int maxLength = myIntent.getIntExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA", 255);
        String validChars = myIntent.getStringExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA");
        int inputType = myIntent.getIntExtra("com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", -1);
        minLength = myIntent.getIntExtra("com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", -1);
        
        Vector<TableSection> groups = new Vector<TableSection>();

        TableSection section = new TableSection(label);
        section.visible = true;

        editRow = new EditTextRow(this, originalValue, maxLength, validChars, inputType);
        editRow.setTextWatcher(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Forwards every text change to the onValueChanged hook, which does nothing in
                // this class.
                EditTextViewActivity.this.onValueChanged();
            }});
        
        section.rows.add(editRow);
        groups.add(section);

        section = new TableSection("");
        section.visible = true;
        section.enabled = true;
        
        section.rows.add(new DetailRow(this, R.layout.save_cancel_table_row_item, null) {
            @Override
            protected void populate() {
                saveButton = rowView.findViewById(R.id.SaveButton);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validateInput();
                    }
                });
                
                rowView.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
            }
            
            
        });
        
        groups.add(section);
        
        return groups;
    }

    protected void cancel() {
        // There is no setResult call, so the caller receives RESULT_CANCELED, which is Android's
        // default result.
        finish(); // consider this cancelled
    }

    protected String getValue() {
        return editRow.getText();
    }

    protected void onValueChanged() {
    }

    protected void returnResult() {
        Intent intent = new Intent("");
        // Takes the text from getValue, so a subclass that overrides getValue changes what is
        // returned.
        intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA", this.getValue());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        // Hides the keyboard on every exit path, since cancel, back and returnResult all end in
        // finish. editRow must already exist by this point.
        this.hideKeyboard(editRow.getInputView());
        super.finish();
    }

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected ViewModel getCurrentView() {
        // getClass() lets a subclass report its own class rather than this one.
        return new ViewModel(64, getClass(), app);
    }

    @Override
    protected String getTitleText() {
        return title;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the hook again after resume, so a subclass can bring its state in line with the
        // current text.
        onValueChanged();
    }

    @Override
    protected boolean handleBack() {
        cancel();
        return true;
    }
}
