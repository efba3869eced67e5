/*
 * Shows a header, a body and an optional progress bar. initView() takes an Object[] of header,
 * body and max. The setters keep pending values until bindViews() has found the widgets, and after
 * that write straight to them.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.fs.ekey.application.AppComponents;
import com.brivono.fs.traccess.ekey.R;

public class ProgressView
extends ViewModel
implements OutputView {

	public ProgressView(int viewId,AppComponents components) {
		super(viewId,GenericProgressViewActivity.class,components);
	}
	
	public void bindViews() {
		this.headerText = (TextView)activity.findViewById(R.id.ProgressHeaderText);
		this.bodyText   = (TextView)activity.findViewById(R.id.ProgressBodyText);
		this.spinner    = (ProgressBar)activity.findViewById(R.id.ProgressSpinner);
		headerText.setText(this.pendingHeader);
		bodyText.setText(this.pendingBody);
		// A max of 0 or less hides the bar; for example, init data of header, body and 0 shows
		// text only.
		if(pendingMax > 0) {
			spinner.setMax(pendingMax);
			spinner.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.GONE);
		}
	}
	public void initView(Object initData) {
		try {
			// Expects a String, a String and an Integer in that order; a bad cast or short array
			// is logged, and the fields assigned before the failure keep their new values.
			Object[] data = (Object[])initData;
			pendingHeader = (String)data[0];
			pendingBody   = (String)data[1];
			pendingMax    = ((Integer)data[2]).intValue();
		} catch(Exception ex) {
			logger.error("init","",ex);
		}
	}
	private TextView    headerText;
	private TextView    bodyText;
	private ProgressBar spinner;
	
	// Pending values are only used when the view has
	// not yet bound its display items.
	private String		pendingHeader;
	private String		pendingBody;
	private int			pendingMax;

	public void setHeaderText(String header) {
		if(headerText == null) pendingHeader = header;
		else setViewText(headerText,header);
	}
	
	public void setBodyText(String body) {
		if(bodyText == null) pendingBody = body;
		else setViewText(bodyText,body);
	}

	/**
	 * Progress is not buffered like the texts, so it goes directly to whatever spinner is bound.
	 */
	public void setProgress(int step) {
		setViewProgress(spinner,step);
	}
}
