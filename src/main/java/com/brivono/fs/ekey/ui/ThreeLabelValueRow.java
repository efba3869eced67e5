package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.brivono.fs.traccess.ekey.R;

/**
 * Widget containing three labels and one value in a detail record
 */
class ThreeLabelValueRow extends DetailRow {

	/** top left string */
	private String topLeftText;
	
	/** bottom left string */
	private String bottomLeftText;
	
	/** center right string */
	private String centerRightText;
	
	/**
	 * Constructor
	 * @param context
	 * @param label1
	 * @param label2
	 * @param label3
	 * @param clickListener
	 */
	public ThreeLabelValueRow(Activity context, String label1, String label2, String label3, View.OnClickListener clickListener) {
		// The labels are only stored here; populate puts them into the inflated layout.
		super(context, R.layout.three_label_value_table_row_item, clickListener);
		this.topLeftText = label1;
		this.bottomLeftText = label2;
		this.centerRightText = label3;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailRow#populate()
	 */
	@Override
	protected void populate() {
		// All three labels turn blue when the row has a click listener and stay black otherwise,
		// marking clickable rows.
		setTextById(R.id.ThreeLabelValueTopLeftText, topLeftText);
		setTextById(R.id.ThreeLabelValueBottomLeftText, bottomLeftText);
		setTextById(R.id.ThreeLabelValueCenterRightText, centerRightText);

		// set color
		setTextColorById(R.id.ThreeLabelValueTopLeftText, hasClickListener() ? Color.BLUE : Color.BLACK);
		setTextColorById(R.id.ThreeLabelValueBottomLeftText, hasClickListener() ? Color.BLUE : Color.BLACK);
		setTextColorById(R.id.ThreeLabelValueCenterRightText, hasClickListener() ? Color.BLUE : Color.BLACK);
	}
}
