package com.brivono.fs.ekey.ui;

import app.ble.session.DeviceInfo;
import app.ble.session.SessionReport;

/**
 * The ViewSet interface groups the operations through which a BLE data
 * transfer session reports its state to the user.
 */
public interface ViewSet
extends ViewController {
	
	/**
	 * KeyboxProgressScreen uses this argument to pick its action label and resets all per-session
	 * state here, so start() comes before the other calls of a session.
	 */
	public void start(int action);
	
	public void setState(int state);
	
	public void showDevice(DeviceInfo deviceInfo);
	
	public void onDiscovering();
	
	public void onFrame(int frameCount);
	
	public void showResult(SessionReport report);
	
	public void showNotFound();

	public void onFailure();

	/**
	 * Shows that the session is being cancelled.
	 */
	public void showFinishing();

}
