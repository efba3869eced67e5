/*
 * Shows a plain Vector of log records as a table, with no paging range. onLoadContent reads
 * viewModel.initData as the Vector itself, sets rowCount from its size, and passes it to
 * populateRows. populateRows calls createRowLayout once per record, which inflates a row and lets
 * the subclass fill it through fillRow.
 */
package com.brivono.fs.ekey.ui;

import android.widget.RelativeLayout;

import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

/**
 * Activity used to display log records as a table
 */
public abstract class DiagnosticLogActivity extends TableActivity {

	@Override
	protected RelativeLayout createRowLayout(Object record, int index) {
		RelativeLayout row = (RelativeLayout)getLayoutInflater().inflate(R.layout.diagnostic_log_table_row, null);
		
		fillRow(row, record);
		
		return row;
	}
	
	/**
	 * Implementation-specific row configuration
	 * @param row
	 * @param record
	 */
	protected abstract void fillRow(RelativeLayout row, Object record);
	
	@Override
	protected String getTableTitle() {
		return StringResources.getCountLabel(rowCount);
	}
	
	@Override
	protected int getRowButtonId() {
		// Returning -1 makes populateRows attach no click handler to any row.
		return -1;
	}

	@Override
	protected String getHelpKey() {
		return null;
	}
	
	@Override
	protected void onLoadContent() {
		// get data table
		Vector table = (Vector)viewModel.initData;
		
		// A null table leaves rowCount at zero, so the title shows a zero count.
		rowCount = 0;
		if (table != null) {
			rowCount = table.size();
		}
		populateRows(table);
		
		// title
		setTitleText(R.id.TableHeaderText, getTableTitle());
	}
}
