package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.application.AppEventHandler;
import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.AppLog;
import app.util.DeviceTools;
import app.util.LogManager;
import app.util.Logger;
import app.util.PermissionHelper;

import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

/**
 * Base class for the application's activities. Contains common
 * event routing so it can be invoked from buttons and keys.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Probes for the asset by opening it; any failure counts as absent. The stream is always
	 * closed.
	 */
	private final boolean assetExists(String assetName) {
		boolean result = false;
		AssetManager am = getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(assetName);
			result = true;
		} catch (Exception ex) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Debug logging of action, categories and extras. Any exception is swallowed so creation
	 * continues.
	 */
	private final void logIntentExtras() {
		try {
			Intent i = getIntent();
			Log.d("eKEY", "Action=" + i.getAction());
			Set<String> cats = i.getCategories();
			if (cats != null) {
				int numCats = cats.size();
				Object[] cl = cats.toArray();
				for (int cc = 0; cc < numCats; cc++) {
					Log.d("eKEY", "Category-" + cc + ": " + cl[cc]);
				}
			}
			Bundle b = i.getExtras();
			if (b != null) {
				Set<String> keys = b.keySet();
				if (keys != null) {
					int numKeys = keys.size();
					Object[] ks = keys.toArray();
					for (int kx = 0; kx < numKeys; kx++) {
						Object o = b.get((String)ks[kx]);
						Log.d("eKEY", "Intent-" + kx + ": " + ks[kx] + " = " + o.toString());
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	// convenience references for derived classes
	protected AppFactory app;
	/**
	 * These references are cleared in onDestroy; viewModel is not.
	 */
	protected EventSink controller;
	protected KeyboxStore session;
	protected Logger logger;
	protected ViewModel viewModel;

	// input-based developer tap detection
	private int tapCount = 0;
	/**
	 * State for the hidden developer-tap gesture.
	 */
	private long lastTapTime = 0L;
	private boolean devToolsEnabled = false;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		logIntentExtras();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The feature must be requested before initApp, whose onSetupView sets content.
		// setFeatureInt must come after the content is set.
		boolean useTitle = usesTitleBar();
		if (useTitle) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		initApp();
		if (useTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		// Title and help button are set after setup because they look up views in the inflated
		// layout.
		setTitleText(R.id.AppTitleLabel, getTitleText());
		setHelpButton(R.id.ContextHelpButton, getHelpKey());
		initDeveloperButtons();
		// A false result detaches the view model from this activity and finishes immediately.
		if (!shouldFinishIfNoView()) {
			if (viewModel != null) {
				viewModel.setActivity(null);
			}
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.log("onDestroy, " + getClass());
		app = null;
		controller = null;
		session = null;
		logger = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (handleBack()) {
				return true;
			}
		}
    	return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		AppLog.log("onNewIntent, " + getClass());
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
   	@Override
	protected void onPause() {
   		super.onPause();
		AppLog.log("onPause, " + getClass());
		// GPS tracking runs only while the activity is in the foreground.
		DeviceTools.pauseGpsTracking();
   	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
   	@Override
	protected void onRestart() {
   		super.onRestart();
		AppLog.log("onRestart, " + getClass());
   	}

   	/**
	 * Called when the activity will start interacting with the user.
	 */    
	@Override
	protected void onResume() {
		super.onResume();
		AppLog.log("onResume, " + getClass());
		DeviceTools.resumeGpsTracking();
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 * Followed by onResume() if the activity invoked by the user, or
	 * onStop() if the activity becomes hidden.
	 */
    @Override
	protected void onStart() {
    	super.onStart();
   		AppLog.log("onStart, " + getClass());
    	// viewModel is set in initApp during onCreate. refresh runs on every start, including
    	// restarts.
    	viewModel.refreshView();
    }

	/**
	 * Called when the activity is no longer visible to the user, because another
	 * activity has been resumed and is covering this one.  Followed either by onRestart() if
	 * the activity returns to the front, or by onDestroy() if this activity is
	 * being destroyed.
	 */
   	@Override
	protected void onStop() {
   		super.onStop();
   		AppLog.log("onStop, " + getClass());
   	}

	/**
	 * Route the back action of the current screen, if it has one.
	 * @return true when the back key is handled by this method.
	 */
	protected boolean handleBack() {
		// A null action lets the system handle back. An event with code -1 consumes the key
		// without posting anything.
		Event backEvent = getBackAction();
		if (backEvent != null) {
			if (backEvent.code != -1) {
				controller.postEvent(backEvent);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Configure the developer tools buttons
	 */
	protected void initDeveloperButtons() {
		// With the default id -1 no layout is found, so no developer buttons are added.
		addDeveloperButtons(getDefaultViewId());
	}
	
    /**
	 * Show the numberpad.
	 */
	protected final void showNumberpad() {
		findViewById(R.id.NumberpadLayout).setVisibility(View.VISIBLE);
    }

	/**
	 * Obtain (creating if needed) the AppFactory instance and set up the current view.
	 */
	protected void initApp() {
		// The first activity to run creates the shared AppFactory; isNew records that this call
		// created it.
		boolean isNew = false;
		app = AppFactory.getInstance();
		if (app == null) {
			AppFactory.initialize(BaseActivity.this);
			StringUtils.hideKeyboard(this);
			app = AppFactory.getInstance();
			isNew = true;
		}
		controller = app.getEventSink();
		session = app.getKeyboxStore();
		logger = LogManager.getLogger(getClass().getName());
		app.getHeartbeatTask();
		app.getSyncTask();
		app.getKeyboxActionRunner();
		
		viewModel = getCurrentView();
		viewModel.setActivity(this);
		// viewData takes precedence over initData.
		onSetupView(viewModel.viewData != null ? viewModel.viewData : viewModel.initData);

		// post the app-related event handler when the app was just created
		if (isNew) {
			// Posted only when this call created the factory, so the handler is posted once per
			// factory.
			app.getEventEngine().post(new AppEventHandler(app));
		}
	}

	/**
	 * Fill the UI elements of the activity with
	 * data required for this activity to operate.
	 * 
	 * @param data The data object to be managed by this view.
	 */
	protected abstract void onSetupView(Object data);
	
	/**
	 * Load any simple content associated with this activity
	 * instance.
	 */
	protected void onLoadContent() {
	}

	/**
	 * Method to handle developer tap
	 */
	protected void onDeveloperTap() {
		// A tap counts only within 2000 ms of the previous one; a longer gap resets the count to
		// 0. From a reset, counts run 0..5, so the sixth quick tap opens the dialog.
		long ct = System.currentTimeMillis();
		long tapDelay = ct - lastTapTime;
		lastTapTime = ct;
		if (tapDelay > 2000) {
			tapCount = 0;
		} else {
			tapCount++;
			if (tapCount > 4) {
				// display developer tools dialog
				final BaseActivity activity = this;
				Vector<String> cv = new Vector<String>();
				// always add DNS option
				cv.add("Edit DNS");
				// Item 1 exists only when the right corner has been toggled on; item 0 is always
				// the DNS entry.
				if (devToolsEnabled) {
					cv.add("Developer Tools");
				}
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				ad.setTitle("Developer Options");
				ad.setItems(cv.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// start input dialog
							Intent i = new Intent(activity, EditSyncDnsViewActivity.class);
							activity.startActivityForResult(i, 61);
							break;
						case 1:
							controller.postEvent(new Event(65537));
							break;
						}
					}
				});
				// reset tap tracking
				tapCount = 0;
				// lastTapTime 0 makes the next tap start a new sequence. Clearing devToolsEnabled
				// means each dialog needs a fresh toggle.
				lastTapTime = 0L;
				devToolsEnabled = false;
				ad.create().show();
			}
		}
	}
	
	/**
	 * Add invisible touch points in the bottom corners of a layout for opening the
	 * developer options dialog.
	 * @param viewId The ID of the RelativeLayout to which to add the developer tools buttons.
	 */
	protected void addDeveloperButtons(int viewId) {
		// Only a RelativeLayout gets the corner buttons; anything else is skipped silently.
		View v = findViewById(viewId);
		if (v == null || !(v instanceof RelativeLayout)) {
			return;
		}
		RelativeLayout layout = (RelativeLayout)v;
		int sz = getResources().getDimensionPixelSize(R.dimen.DevButtonSize);
		// left side
		Button b1 = new Button(this);
		b1.setId(R.id.DeveloperToolsLeftButton);
		// With no background the buttons are invisible but still take touches.
		b1.setBackgroundDrawable(null);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(sz, sz);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		b1.setLayoutParams(lp1);
		layout.addView(b1);

		// right side
		Button b2 = new Button(this);
		b2.setId(R.id.DeveloperToolsRightButton);
		b2.setBackgroundDrawable(null);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(sz, sz);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		b2.setLayoutParams(lp2);
		layout.addView(b2);
		
		b1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// only react to first press
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onDeveloperTap();
				}
				// Returning true consumes every event, so the corners never pass touches to views
				// beneath.
				return true;
			}
		});

		b2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// only react to first press
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Each press flips the flag, so an odd number of presses before the dialog
					// adds the developer tools item.
					devToolsEnabled = !devToolsEnabled;
				}
				return true;
			}
		});
	}
	
	/**
	 * Hide the numberpad.
	 */
	protected final void hideNumberpad() {
		findViewById(R.id.NumberpadLayout).setVisibility(View.INVISIBLE);
    }

    /**
	 * Forces the soft keyboard to hide for the given View.
	 * @param v The view that has focus.
	 */
	protected final void hideKeyboard(final View v) {
		if (v != null) {
			// The keyboard is hidden only when a view is given, but the window is always set to
			// keep it hidden.
			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		// keep the software keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
    
    /**
     * Set an event to route when the back key is pressed by the user.
     * @return The event that this screen will route to when the back
     * button is pressed. Or <code>null</code> if the back key is to
     * be ignored by this screen.
     */
    protected Event getBackAction() {
    	// By default every screen consumes back and posts an event carrying its own ViewModel.
    	return new Event(65536, getCurrentView());
    }
	
    /**
     * Derived classes should indicate if this activity will be displaying
     * a title bar.
     * @return true when the screen should show a title bar.
     */
    protected boolean usesTitleBar() {
    	return true;
    }

    /**
     * IDs the layout to which the developer tools buttons are added.
     * @return The view ID, or -1 for none.
     */
    protected int getDefaultViewId() {
    	return -1;
    }

    /**
     * Used to determine if this screen will finish right after onCreate().
     * @return false when onCreate() should finish this screen.
     */
    protected boolean shouldFinishIfNoView() {
	    // Returning false makes onCreate finish the activity at once.
	    return true;
    }
    
    /**
     * Provide the ViewModel that initiated this activity's navigation request during onCreate().
     * @return The ViewModel that corresponds to this activity instance.
     */
    protected ViewModel getCurrentView() {
    	Intent i = getIntent();
    	// The id is -1 when the extra is absent; it is passed to getCachedView as is.
    	int viewId = i.getIntExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", -1);		
    	return app.getCachedView(viewId);
    }

    /**
     * @return The name of the help asset for this screen, or <code>null</code> for none.
     */
    protected abstract String getHelpKey();

    /**
     * @return The title to display in the title bar.
     */
    protected abstract String getTitleText();

    /**
     * @param assetName The asset name to resolve to a local file.
     * @return The fully-qualified URL to the asset, or <code>null</code> when the asset cannot be resolved.
     */
    protected final String resolveAssetUrl(String assetName) {
    	// prefer the asset in the locale folder, fall back to the default one
    	String resource = DeviceTools.getLocale() + "/" + assetName;
    	// Locale folder first: with locale "fr" and "help.html", "fr/help.html" is tried before
    	// "help.html".
    	if (assetExists(resource)) {
    		assetName = resource;
    	}
    	return assetExists(assetName) ? "file:///android_asset/" + assetName : null;
    }

    /**
	 * Remove any carriage returns in a label string.
	 * @param viewId View ID of the TextView to update.
	 * @param text The TextView's text.
	 */
    protected void setTitleText(int viewId, String text) {
		try {
			TextView t = (TextView)findViewById(viewId);
			// Null text leaves the view unchanged.
			if (t != null && text != null) {
				t.setText(StringUtils.stripCarriageReturns(text));
			}
		} catch (Exception ex) {
		}
	}

    /**
	 * Enable a button's click action.
	 * @param buttonId
	 * @param ev The event posted when the button is clicked
	 */
	protected void setOnClickAction(int buttonId, final Event ev) {
		View b = findViewById(buttonId);
		if (b != null) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.postEvent(ev);
				}
			});
		}
	}
	
	/**
	 * Enable a button's click action.
	 * @param buttonId
	 * @param clickCode The code of the event posted when the button is clicked
	 */
	protected void setClickAction(int buttonId, int clickCode) {
		setOnClickAction(buttonId, new Event(clickCode));
	}
	
	/**
	 * @return The label gathered from the session for this screen.
	 */
	protected String getDataLabel() {
		return StringResources.getDeviceName(session);
	}

	/**
	 * Provides a way to assign a click action to a view in the layout passed in
	 * @param group The layout view
	 * @param buttonId The resource ID of a {@link View} in the passed-in layout
	 * @param ev The event posted when the view is clicked
	 */
	protected void setClickActionInGroup(ViewGroup group, int buttonId, final Event ev) {
		if (group != null) {
			View b = group.findViewById(buttonId);
			if (b != null) {
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						controller.postEvent(ev);
					}
				});
			}
		}
	}
	
	/**
	 * Provides a way to assign text to a view in the layout passed in
	 * @param group The layout view
	 * @param viewId The resource ID of a {@link View} in the passed-in layout
	 * @param text The text to put into the specified view.
	 */
	protected void setTextInGroup(ViewGroup group, int viewId, String text) {
		if (group != null) {
			try {
				TextView t = (TextView)group.findViewById(viewId);
				if (t != null && text != null) {
					t.setText(StringUtils.stripCarriageReturns(text));
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Enable the context help button, or hide it when the help asset cannot be found.
	 */
	protected void setHelpButton(int buttonId, String assetName) {
		try {
			// set value that is used for resolving help asset
			final String resource = resolveAssetUrl(assetName);
			ImageButton b = (ImageButton)findViewById(buttonId);
			if (b != null) {
				// When no asset URL is resolved, the button is hidden instead of getting a
				// listener.
				if (resource != null && resource.length() > 0) {
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The help event carries {asset URL, help screen string key}.
							Object[] data = {resource, new Integer(IntConstants.HELP)};
							controller.postEvent(new Event(17, data));
						}
					});
				} else {
					b.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception ex) {
		}
	}
}
