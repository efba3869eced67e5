package com.brivono.fs.ekey.ui;

import app.sync.soap.SyncSummary;

/**
 * The SyncCallback interface groups the methods used to report the
 * progress of a synchronization to a view.
 */
public interface SyncCallback
extends ViewController {
	
	public void setTitle(String title);

	public void setLabel(String label);

	public void setNote(String note);
	
	public void setStage(int stage);
	
	public void setMax(int max);
	
	public void setCount(int count);

	public void setTimes(long startTime,long finishTime);
	
	public void setRange(int startDay,int deltaDay);

	public void setReport(SyncSummary report);
	
}
