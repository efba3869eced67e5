package com.brivono.fs.ekey.ui;

/**
 * The ViewFactory interface shows detail screens from a title, a subtitle
 * and detail text, optionally with a set of buttons.
 */
public interface ViewFactory
extends ViewController {
	
	public void showDetail(int dialogId,int icon,int mode,String title,String header,String detail,boolean bold);
	
	/**
	 * Takes the same values as showDetail, plus the labels of the buttons to show.
	 */
	public void showFullDetail(int dialogId,int icon,int mode,String title,String header,String detail,boolean bold,String[] allButtons);
	
}
