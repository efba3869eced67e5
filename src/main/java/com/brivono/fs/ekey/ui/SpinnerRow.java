/*
 * Table row pairing a label with a dropdown of fixed string options. It sets a starting selection
 * and forwards picks to the caller's listener.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brivono.fs.traccess.ekey.R;

class SpinnerRow extends DetailRow {
  private String label, options[];
  private AdapterView.OnItemSelectedListener selectionListener;
  private int selection;
  private Spinner spinner;

  public SpinnerRow(Activity activity, String label, String options[],
      int selection, AdapterView.OnItemSelectedListener selectionListener) {
    super(activity, R.layout.spinner_table_row, null);
    // Colons are removed and whitespace trimmed, and the result serves as both the visible label
    // and the dropdown prompt.
    this.label = StringUtils.stripColons(label);
    this.options = options;
    this.selection = selection;
    this.selectionListener = selectionListener;
  }

  @Override
  protected void populate() {
    setTextById(R.id.LabelText, label);
    spinner = (Spinner) rowView.findViewById(R.id.Spinner);
    spinner.setPrompt(label);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_item, options);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // A selection of -1 leaves the spinner at its default item. Any other value must be a valid
    // index into options.
    if (selection != -1) {
      spinner.setSelection(selection);
    }
    // A null listener leaves picks unobserved.
    if (selectionListener != null) {
      spinner.setOnItemSelectedListener(selectionListener);
    }
  }
}
