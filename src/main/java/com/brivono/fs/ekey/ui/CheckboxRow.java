/*
 * Table row holding a checkbox whose starting state is kept for comparison. When the box is
 * flipped, the row reports whether the current state differs from that starting value, and
 * subclasses hear about the change through onCheckedChanged.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.brivono.fs.traccess.ekey.R;

class CheckboxRow extends DetailRow {
  private CheckBox checkBox;
  private String text;
  private boolean checked;

  public CheckboxRow(Activity activity, String text, boolean checked) {
    super(activity, R.layout.checkbox_table_row_item, null);
    this.text = StringUtils.stripCarriageReturns(text);
    this.checked = checked;
  }

  @Override
  protected void populate() {
    checkBox = (CheckBox) rowView.findViewById(R.id.CheckboxText);
    checkBox.setText(text);
    checkBox.setChecked(checked);
    // With no listener supplied, a tap flips the box and then passes the new state to
    // onCheckedChanged.
    if (clickListener == null) {
      clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setChecked(!checkBox.isChecked());
          onCheckedChanged(checkBox.isChecked());
        }
      };
    }
  }

  public boolean isChecked() {
    // Before populate has run there is no checkbox, so this reports false and setChecked does
    // nothing.
    return (checkBox != null) ? checkBox.isChecked() : false;
  }

  protected void onCheckedChanged(boolean isChecked) {
    // override in concrete implementation
  }

  public void setChecked(boolean checked) {
    if (checkBox != null) {
      checkBox.setChecked(checked);
      // Passes true while the box differs from the constructor value, e.g. started true and now
      // false.
      hideDirtyImage(this.checked != checkBox.isChecked());
    }
  }
}
