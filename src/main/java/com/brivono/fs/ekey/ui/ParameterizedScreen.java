package com.brivono.fs.ekey.ui;

/**
 * Base class for Activities whose setup data may carry an additional flag
 */
public abstract class ParameterizedScreen extends DetailListActivity {

	/**
	 * Flag passed as the second element of the setup data.
	 */
	protected boolean detailed;
	
	/**
	 * Default constructor
	 */
	public ParameterizedScreen() {
		super();
		detailed = true;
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
	public void onSetupView(Object data) {
		// An Object[] is read as {setup data, Boolean flag}. Any other data passes through
		// unchanged and detailed stays true. An array shorter than two or a non-Boolean second
		// element throws.
		if (data instanceof Object[]) {
			Object[] params = (Object[])data;
			detailed = ((Boolean)params[1]).booleanValue();
			data = params[0];
		}
		
		super.onSetupView(data);
	}
}
