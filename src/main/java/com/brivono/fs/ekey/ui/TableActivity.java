package com.brivono.fs.ekey.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;

import java.util.Vector;

/**
 * UI support for data presented as a table
 */
public abstract class TableActivity extends BaseActivity {

	/**
	 * Layout to which table rows are added
	 */
	protected LinearLayout contentTable;

	/**
	 * Zero-based offset of data set to viewing range
	 */
	protected int rowOffset;
	
	/**
	 * The number of records present
	 */
	protected int rowCount;
	
	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.BaseActivity#onLoadContent()
	 */
	@Override
	protected void onLoadContent() {
		super.onLoadContent();

		// initData must be an Object[] with an int[]{offset, count} at index 0 and the row Vector
		// at index 2.
		int[] range =  (int[])((Object[])viewModel.initData)[0];
		rowOffset = range[0];
		rowCount = range[1];
		
		// get data table
		Vector table = (Vector)((Object[])viewModel.initData)[2];
		
		// rowOffset and rowCount are set first because row indexes and the title depend on them.
		populateRows(table);
		
		// title
		setTitleText(R.id.TableHeaderText, getTableTitle());
	}

	/**
	 * Initializes the content table with data
	 * @param contentSrc
	 */
	protected void populateRows(Vector contentSrc) {
		// Clearing first makes repeated calls replace rows instead of appending. A null source
		// leaves the table empty.
		contentTable.removeAllViews();
		
		if (contentSrc != null) {
			// activity-specific data
			View separator;
			RelativeLayout row;
			int np = contentSrc.size();
			for (int pos = 0; pos < np; pos++) {
				// Absolute index in the full data set, e.g. offset 20 and pos 3 give 23. This is
				// the value a row click posts.
				final int rowIndex = rowOffset + pos;
				row = createRowLayout(contentSrc.elementAt(pos), rowIndex);
				// Alternation follows the position on this page, not the absolute index.
				row.setBackgroundResource(pos % 2 == 0 ? R.drawable.table_row_even : R.drawable.table_row_odd);				

				// add event only when button specified
				final int buttonId = getRowButtonId();
				// -1 means no row action. Rows without a TableRowButton get no listener either.
				if (buttonId != -1) {
					final View b = row.findViewById(R.id.TableRowButton);
					if (b != null) {
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								controller.postEvent(new Event(buttonId, new Integer(rowIndex)));
							}
						});
					}
				}
				
				contentTable.addView(row);
				
				// separator
				separator = new View(this);
				// A 1-pixel full-width line follows every row, including the last.
				separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
				separator.setBackgroundResource(R.color.TableRowSeparator);
				contentTable.addView(separator);
			}
		}
	}

	/**
	 * Create a single table row
	 * @param rowObj
	 * @param index
	 * @return
	 */
	protected abstract RelativeLayout createRowLayout(Object rowObj, int index);
	
	/**
	 * Create the text for the current table
	 * @return
	 */
	protected abstract String getTableTitle();
	
	/**
	 * Return an action button ID for each row
	 * @return
	 */
	protected abstract int getRowButtonId();
	
	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.BaseActivity#onSetupView(java.lang.Object)
	 */
	@Override
	protected void onSetupView(Object data) {		
		// inflate the main view for this activity
		setContentView(R.layout.list_view);
		
		// contentTable must be bound before onLoadContent, because populateRows uses it.
		contentTable = (LinearLayout)findViewById(R.id.ContentTable);
		
		// this needs to be last
		onLoadContent();
	}
}
