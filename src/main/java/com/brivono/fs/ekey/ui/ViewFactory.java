package com.brivono.fs.ekey.ui;

/**
 * The ViewFactory interface shows detail screens from a title, a subtitle
 * and detail text, optionally with a set of buttons.
 */
public interface ViewFactory
extends ViewController {
	
	public void showDetail(int viewId,int labelId,int backId,String title,String title2,String detail,boolean multiline);
	
	/**
	 * Takes the same values as showDetail, plus the labels of the buttons to show.
	 */
	public void showFullDetail(int viewId,int labelId,int backId,String title,String title2,String detail,boolean multiline,String[] allButtons);
	
}
