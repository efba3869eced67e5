package com.brivono.fs.ekey.ui;

/**
 * Base class for Activities whose setup data may carry an additional flag
 */
public abstract class ParameterizedScreen extends DetailListActivity {

	/**
	 * Flag passed as the second element of the setup data.
	 */
	protected boolean visible;
	
	/**
	 * Default constructor
	 */
	public ParameterizedScreen() {
		super();
		visible = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailListActivity#getHelpKey()
	 */
	@Override
	protected String getHelpKey() {
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailListActivity#onSetupView(java.lang.Object)
	 */
	@Override
	public void onSetupView(Object prefs) {
		// An Object[] is read as {setup data, Boolean flag}. Any other data passes through
		// unchanged and visible stays true. An array shorter than two or a non-Boolean second
		// element throws.
		if (prefs instanceof Object[]) {
			Object[] params = (Object[])prefs;
			visible = ((Boolean)params[1]).booleanValue();
			prefs = params[0];
		}
		
		super.onSetupView(prefs);
	}
}
