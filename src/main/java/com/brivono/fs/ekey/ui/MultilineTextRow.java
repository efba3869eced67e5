/*
 * Table row showing text that is blue when the row has a click listener and black otherwise,
 * aligned by the given gravity. A watcher compares each edit with the starting text and reports
 * whether the row differs from it.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivono.fs.traccess.ekey.R;

class MultilineTextRow extends DetailRow {
  private String originalText;
  private boolean singleLine;
  private int gravity;
  private TextView textView;

  public MultilineTextRow(Activity activity, String text) {
    // No listener and left alignment, so the text is drawn black.
    this(activity, text, null, Gravity.LEFT);
  }

  public MultilineTextRow(Activity activity, String text, View.OnClickListener clickListener, int gravity) {
    super(activity, R.layout.multiline_text_table_row_item, clickListener);
    this.originalText = StringUtils.stripCarriageReturns(text);
    this.gravity = gravity;
  }

  @Override
  protected void populate() {
    setTextById(R.id.MultilineText, originalText);
    setTextColorById(R.id.MultilineText, hasClickListener() ? Color.BLUE : Color.BLACK);
    textView = (TextView) rowView.findViewById(R.id.MultilineText);
    textView.setGravity(gravity);
    if (singleLine) {
      textView.setMaxLines(1);
    }
    // Typing "ab" into "abc" reports dirty, and deleting back to "ab" reports clean again.
    textView.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {}
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        // The check compares only the full text with the original, not the individual edits.
        boolean isDirty = !originalText.equals(text);
        hideDirtyImage(isDirty);
      }
    });
  }
}
