package com.brivono.fs.ekey.ui;

import app.diag.model.Event;

import com.brivono.fs.ekey.application.AppComponents;

public class SessionSummaryView extends ViewModel {

	
	public SessionSummaryView(AppComponents components) {
		super(14,KeyboxActivitySummaryActivity.class,components);
	}
	
	/**
	 * The event carries the session id boxed as a Long. The id stays 0 until beginInitView() receives
	 * data.
	 */
	protected Event buildSummaryCommand() {
		return new Event(68096,new Long(sessionId));
	}
	
    protected long getSessionId() {
    	return sessionId;
    }
    
	/// Takes the session id out of the init data before passing
	/// the rest on.
	public void beginInitView(Object initData) {
		// Null is passed on unchanged and keeps the previous session id. Otherwise initData needs
		// at least three entries, the third being Object[]{inner, Long sessionId}. The caller's
		// array is changed in place, with the third entry replaced by inner.
		if(initData == null) super.beginInitView(initData);
		else {
			Object[] initParams = (Object[])initData;
			Object[] params = (Object[])initParams[2];
			sessionId = ((Long)params[1]).longValue();
			// repackage the data:
			initParams[2] = params[0];
			super.beginInitView(initParams); 
		}
	}
	
	private long sessionId;

}
