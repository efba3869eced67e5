package com.brivono.fs.ekey.application;

import app.diag.model.Event;
import app.diag.model.EventController;
import app.diag.model.EventHandler;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.LogManager;
import app.util.Logger;

import java.util.Vector;

/**
 * Abstract ActivityController which manages the activity for a specific ViewController.
 */
public abstract class ViewController implements EventHandler {

	/** Reference to the EventController that registers and dispatches system wide Events */
	protected final EventController controllerRegistry;
	/** Reference to the EventSink associated with the enclosing application */
	protected final EventSink messageQueue;
	/** Reference to the KeyboxStore instance associated with the enclosing application */
	protected final KeyboxStore settings;
	/** Reference to the AppComponents instance associated with the enclosing application */
	protected final AppComponents components;
	/** Internal flag indicating controller is active */
	protected boolean active;
	/** Logger for Controller */
	protected final Logger log;
	/** Active views */
	protected final Vector views; 

	/**
	 * Construct activity controller. It is initialized in inactive state.
	 * 
	 * @param components
	 *            ActivityController framework components
	 */
	protected ViewController(AppComponents components) {
		this.views = new Vector();
		this.log = LogManager.getLogger(this.getClass().getName());
		this.components = components;
		
		controllerRegistry = components.getEventEngine();
		messageQueue = components.getEventSink();
		settings = components.getKeyboxStore();
	}

    /**
     * Notifies the ActivityController that it is active and ready to process events.
     */
	@Override
	public void init() {
        log.debug("activate", getClass().getName());
        // The flag is set and the handler registered before onActivate runs, so if onActivate
        // throws, the error is only logged and the controller stays active and registered.
        active = true;
		controllerRegistry.addHandler(this);
		try {
			onActivate();
		} catch (Exception e) {
			log.error("activate", getClass().getName(), e);
		}
	}

    @Override
    public boolean accept(Event event) {
        // Both codes expect a UI view in event.value and cast it directly; any other value type
        // throws ClassCastException. Unknown codes return false so subclasses can fall back to
        // this method.
        switch (event.code) {
            case 65536: {
                ((com.brivono.fs.ekey.ui.ViewController) event.value).hideView();
                return true;
            }
            case 65539: {
                ((com.brivono.fs.ekey.ui.ViewController) event.value).showView();
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies the ActivityController that it is no longer active and should no longer process events.
     */
    public void deactivate() {
        log.debug("deactivate", getClass().getName());
        try {
            // A failing onDeactivate is logged and does not stop the views being hidden or the
            // handler being removed.
            onDeactivate();
        } catch (Exception e) {
            log.error("deactivate-" + this.getClass().getName(),
                    "Error in handleDeactivated", e);
        }

        try {
            // All views share one try block, so an exception while hiding one view skips the views
            // after it.
            int N = this.views.size();
            for (int i = 0; i < N; i++) {
                ((com.brivono.fs.ekey.ui.ViewController) this.views.elementAt(i)).hideView();
            }
        } catch (Exception e) {
            log.error("deactivate-" + this.getClass().getName(),
                    "Error hiding views", e);
        }
        // Removing the handler and clearing the flag always happen, even when onDeactivate or
        // hiding a view threw.
        controllerRegistry.removeHandler(this);
        active = false;
    }

	/**
	 * Notifies the ActivityController that it is active and ready to process messages.
	 */
	protected abstract void onActivate();

    /**
     * Notifies the ActivityController that it is no longer active and should no longer process messages.
     */
    protected abstract void onDeactivate();

	/**
	 * @return boolean indicating whether this ActivityController is active
	 */
	public boolean isActive() {
		return active;
	}
	
    public void onResume() {
	}

    public void onPause() {
	}
    
    protected void refreshAllViews() {
        int N = this.views.size();
        for (int i = 0; i < N; i++) {
        	com.brivono.fs.ekey.ui.ViewController view = (com.brivono.fs.ekey.ui.ViewController) this.views.elementAt(i);
        	// Null entries are logged and skipped, and the remaining views are still refreshed.
        	if (view!=null ) view.refreshView();
            else  log.warn("refreshAllViews", String.valueOf(this.getClass()) + ", view at index " + String.valueOf(i) + " is null!");
        }
    }
}
