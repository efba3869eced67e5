package com.brivono.fs.ekey.ui;

/**
 * The MessageView interface lets background message processing show a
 * message on the requesting view.
 */
public interface MessageView
extends ViewController {

	public void showMessage(String body); 
	
	public void onReady();
	
}
