/*
 * Holds a pending flag for the view with id 3 that starts true; showView() clears it only once an
 * activity is attached, and both methods lock the instance so the flag is read and cleared
 * consistently across threads.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.application.AppComponents;

public class PendingView
extends ViewModel {
	
	public PendingView(AppComponents components) {
		super(3,PendingView.class,components);		
	}
	
	public synchronized boolean isPending() {
		return pending;
	}
	
	public synchronized void showView() {
		if(activity != null) {
			pending = false;
		}
	}
	
    private boolean pending = true;
}
