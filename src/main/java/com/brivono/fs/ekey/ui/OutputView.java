package com.brivono.fs.ekey.ui;

/**
 * Output views display a header, a body text and a progress value.
 */
public interface OutputView
extends ViewController {
	
	/**
	 * ProgressView holds a header or body set before binding and applies it when its views bind.
	 */
	public void setHeaderText(String header);

	public void setProgress(int step);

	public void setBodyText(String detail);

}
