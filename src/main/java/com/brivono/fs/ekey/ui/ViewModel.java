/*
 * Controls one screen for the rest of the app and drives its activity from any thread. showView
 * starts activityClass through the current foreground activity, passing the view id as an intent
 * extra. refreshView, hideView and the setView helpers work on the activity bound through
 * setActivity, and every UI change goes through runOnUiThread. Data arrives in two steps:
 * beginInitView stores initData and posts an event, and initView stores viewData. Failures are
 * logged and never thrown to the caller.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.LogManager;
import app.util.Logger;

import com.brivono.fs.ekey.application.AppComponents;
import com.brivono.fs.ekey.application.AppFactory;

/// Base controller that ties a view id to the activity class that displays it.
public class ViewModel
implements ViewController {
	
	/**
	 * Components must be non-null, because both the store and the event sink are read from it
	 * here.
	 */
	public ViewModel(int viewId,Class activityClass,AppComponents components) {
		super();
		this.viewId = viewId;
		this.activityClass = activityClass;
		// getClass() gives the runtime subclass, so each subclass logs under its own class name.
		this.logger = LogManager.getLogger(getClass().getName());
		// The keybox store and the event sink are fetched once here and kept for this controller's
		// whole life.
		this.appPrefs   = components.getKeyboxStore();
		this.eventQueue = components.getEventSink();
	}
	
	public Class getActivityClass() {
		return activityClass;
	}
	
	public int getViewId() {
		return viewId;
	}
	
	/**
	 * Passing null unbinds; the view helpers then do nothing until another activity is set.
	 */
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
    /**
     * This and the other setView helpers post to the UI thread and do nothing while no activity is
     * bound or the view is null. Errors are logged, not thrown.
     */
    protected void setViewVisibility(final View view,final boolean visible) {
        try {
            if(activity != null && view != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Hidden views become INVISIBLE, not GONE, so they keep their layout
                            // space.
                            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        } catch(Exception ex) {
                            logger.error("updateViewVisibility.run","",ex);
                        }
                    }
                });
            }
        } catch(Exception ex) {
            logger.error("updateViewVisibility","",ex);
        }
    }
    /**
     * Set inside showView's UI runnable just before the start request; cleared only by hideView or
     * a failed start.
     */
    public boolean isLaunching() {
    	return launching;
    }
    /**
     * Same pattern as setViewVisibility: the image resource id is applied on the UI thread, and
     * errors are logged.
     */
    protected void setViewImage(final ImageView view,final int image) {
        try {
            if(activity != null && view != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            view.setImageResource(image);
                        } catch(Exception ex) {
                            logger.error("updateImageView.run","",ex);
                        }
                    }
                });
            }
        } catch(Exception ex) {
            logger.error("updateImageView","",ex);
        }
    }
    /**
     * Same pattern; ProgressBar.setProgress clamps the value to the bar's range.
     */
    protected void setViewProgress(final ProgressBar view,final int progress) {
        try {
            if(activity != null && view != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            view.setProgress(progress);
                        } catch(Exception ex) {
                            logger.error("updateProgressBar.run","",ex);
                        }
                    }
                });
            }
        } catch(Exception ex) {
            logger.error("updateProgressBar","",ex);
        }
    }
	protected void setViewText(final TextView view,final String text) {
		try {
			// A null text is ignored rather than clearing the view. Pass "" to clear it.
			if(activity != null && view != null && text != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							view.setText(StringUtils.stripCarriageReturns(text));
						} catch(Exception ex) {
							logger.error("updateTextView.run","",ex);
						}
					}
				});
			}
		} catch(Exception ex) {
			logger.error("updateTextView","",ex);
		}
	}

	/**
	 * This finishes the activity bound to this controller, but posts through the foreground
	 * activity. With no foreground activity, the bound activity stays set. The launching flag is
	 * cleared in every case, even when nothing was posted.
	 */
	public void hideView() {
		try {
			logger.debug("hideView","View " + viewId + ", " + ViewIdNames.nameOf(viewId));
			// The foreground activity may differ from the bound one; it is used only to get onto
			// the UI thread.
			Activity foreground = AppFactory.getCurrentActivity();
			if(foreground == null) {
				// no foreground activity to run the hide on
			} else {
				foreground.runOnUiThread(new Runnable() {
					public void run() {
						// The field is read once, so the null check and finish() use the same
						// reference.
						BaseActivity baseActivity = activity; 
						if(baseActivity != null) {
							baseActivity.finish();
						}
						// The binding is dropped even when no activity was bound, so later helper
						// calls skip their work until setActivity runs again.
						activity = null;
					}
				});
			}
		} catch(Exception ex) {
			logger.error("hideView",ex.toString());
		} finally {
			launching = false;
		}
	}

	/**
	 * Nothing is redrawn here; TroubleshootingViewActivity, for one, reads viewData when it loads
	 * its content.
	 */
	public void initView(Object initData) {
		logger.debug("initView","View " + viewId + ", " + ViewIdNames.nameOf(viewId));
		this.viewData = initData;
	}
	/**
	 * Only stores the data and posts an event with this controller as its source. viewData is left
	 * unchanged until initView() is called.
	 */
	public void beginInitView(Object initData) {
		logger.debug("beginInitView","View " + viewId + ", " + ViewIdNames.nameOf(viewId));
		this.initData = initData;		
		eventQueue.postEvent(new Event(65539,this));
	}

	/**
	 * Does nothing while no activity is bound. onLoadContent() runs on the UI thread, and its
	 * errors are only logged.
	 */
	public void refreshView() {
		logger.debug("refreshView","View " + viewId + ", " + ViewIdNames.nameOf(viewId));
		try {
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Each activity rebuilds its content in onLoadContent, as
							// KeyboxSnapshotActivity and TroubleshootingViewActivity do.
							activity.onLoadContent();
						} catch(Exception ex) {
							logger.error("refreshView.run",ex.toString());
						}
					}
				});
			}
		} catch(Exception ex) {
			logger.error("refreshView",ex.toString());
		}
	}

	/**
	 * Launches activityClass with this view id in the extra. launching is set just before the
	 * request and cleared only on failure here or in hideView().
	 */
	public void showView() {
		logger.debug("showView","View " + viewId + ", " + ViewIdNames.nameOf(viewId));
		try {
			Activity foreground = AppFactory.getCurrentActivity();
			if(foreground == null) {
				// no sense in trying to show a view if the app isn't in the foreground
			} else {
				foreground.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Intent intent = new Intent(foreground,getActivityClass());
							// The launched activity must read this same fixed key to get the view
							// id.
							intent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA",getViewId());
							logger.debug("showView","requesting Android OS to launch activity, " + getActivityClass().getName());
							// Set before startActivity, so isLaunching() is already true while the
							// request is pending.
							launching = true;
							// If startActivity throws, the catch clears launching again, so
							// isLaunching() does not stay true.
							foreground.startActivity(intent);
						} catch(Exception ex) {
							launching = false;
							logger.error("showView.run",ex.toString());
						}
					}
				});
			}
		} catch(Exception ex) {
			logger.error("showView",ex.toString());
		}
	}

	protected final int 			viewId;
	protected final Class			activityClass;
	protected final Logger			logger;
	protected final KeyboxStore		  appPrefs;
	protected final EventSink		eventQueue;
	/**
	 * Null until setActivity is called, and null again once hideView's runnable has run; every UI
	 * helper checks it first.
	 */
	protected BaseActivity			activity;
	protected boolean				launching;
	protected Object				viewData; 	// set by initView()
	protected Object				initData;	// set by beginInitView()
}
