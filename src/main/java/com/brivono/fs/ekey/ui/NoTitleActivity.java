package com.brivono.fs.ekey.ui;

import android.os.Bundle;
import android.view.Window;

/**
 * Base class for screens that do not display a title bar
 */
public abstract class NoTitleActivity extends BaseActivity {

	/**
	 * Set once onCreate() has completed; until then onSetupView() requests no title.
	 */
	protected boolean created;

	/**
	 * Default constructor
	 */
	public NoTitleActivity() {
		// Stays false until BaseActivity.onCreate has returned, which includes the first
		// onSetupView call.
		created = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.BaseActivity#usesTitleBar()
	 */
	@Override
	protected boolean usesTitleBar() {
		// Returning false keeps BaseActivity from requesting the custom title feature.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.BaseActivity#getTitleText()
	 */
	@Override
	protected String getTitleText() {
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set only after super.onCreate, so setup during creation still sees false.
		created = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.BaseActivity#onSetupView(java.lang.Object)
	 */
	@Override
	protected void onSetupView(Object data) {
		// A window feature can only be requested before content is added, so only the first setup
		// may request it.
		if (!created) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}
}
