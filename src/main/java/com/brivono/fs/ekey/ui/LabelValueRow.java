/*
 * A detail row that shows a label and a value using the label_value_table_row_item layout.
 * populate writes both texts and colours them blue when a click listener was given, black
 * otherwise. setValue and onValueChanged change the value later and push it to the row's view only
 * once that view exists.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.brivono.fs.traccess.ekey.R;

/**
 * Widget showing a label and its value in a detail record, optionally clickable
 */
class LabelValueRow extends DetailRow {

	/** label string */
	private String label;

	/** value string */
	private String value;

	public LabelValueRow(Activity context, String label, String value) {
		// Without a listener, the row is not clickable and is drawn in black.
		this(context, label, value, null);
	}

	public LabelValueRow(Activity context, String label, String value, View.OnClickListener clickListener) {
		super(context, R.layout.label_value_table_row_item, clickListener);
		this.label = label;
		this.value = value;
	}

	@Override
	protected void populate() {
		setTextById(R.id.LabelValueLabelText, label);
		setTextById(R.id.LabelValueValueText, value);
		// clickable rows are drawn in blue, as in ThreeLabelValueRow
		setTextColorById(R.id.LabelValueLabelText, hasClickListener() ? Color.BLUE : Color.BLACK);
		setTextColorById(R.id.LabelValueValueText, hasClickListener() ? Color.BLUE : Color.BLACK);
	}

	/**
	 * Replaces the value, also on the row's view once it exists.
	 */
	public void setValue(String value) {
		this.value = value;
		// Before the view exists, only the field changes; populate shows the new value when it
		// runs.
		if (rowView != null) {
			setTextById(R.id.LabelValueValueText, value);
		}
	}

	/**
	 * Replaces the value after an edit and records whether it needs persisting.
	 */
	public void onValueChanged(String value, boolean dirty) {
		// The flag is set before the text, so it holds even while rowView is still null.
		this.dirty = dirty;
		setValue(value);
	}
}
