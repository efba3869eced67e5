package com.brivono.fs.ekey.ui;

/**
 * The ViewController interface gives every view control the same
 * lifecycle operations.
 */
public interface ViewController {
	/**
	 * SyncManager implements these. Its show() and hide() post their work through the current
	 * foreground activity.
	 */
	public abstract void show();
	public abstract void hide();
	public abstract void init(Object initData);
	public abstract void beginInit(Object initData);
	public abstract void refresh();
}
