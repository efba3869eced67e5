package com.brivono.fs.ekey.ui;

/**
 * The ViewController interface gives every view control the same
 * lifecycle operations.
 */
public interface ViewController {
	/**
	 * ViewModel implements these. Its showView() and hideView() post their work through the current
	 * foreground activity.
	 */
	public abstract void showView();
	public abstract void hideView();
	public abstract void initView(Object initData);
	public abstract void beginInitView(Object initData);
	public abstract void refreshView();
}
