/*
 * Table row that shows one text, with carriage returns removed, in a button layout, and hands its
 * click listener to the base row.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;

import com.brivono.fs.traccess.ekey.R;

class ButtonRow extends DetailRow {
  private String text;

  public ButtonRow(Activity activity, String text,
      View.OnClickListener clickListener) {
    super(activity, R.layout.button_table_row, clickListener);
    this.text = StringUtils.stripCarriageReturns(text);
  }

  @Override
  protected void populate() {
    setTextById(R.id.ButtonText, text);
  }
}
