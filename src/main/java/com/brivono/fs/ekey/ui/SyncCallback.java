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
	
	public void setTransferMode(int mode);
	
	public void setSubState(int subState);

	public void setByteProgress(long done,long total);
	
	public void setPartProgress(int index,int count);

	public void setReport(SyncSummary report);
	
}
