/*
 * Event handler that starts the heartbeat when activated. It handles two event codes itself and
 * passes every other code to the base handler. Code 0 tears down the factory, the event engine and
 * logging, then exits the process. Code 13 moves the current activity's task to the background.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;

import app.diag.model.Event;
import app.util.LogManager;

public final class AppEventHandler extends BaseEventHandler {

	private HeartbeatController heartbeatController;

    public AppEventHandler(AppComponents appComponents) {

        super(appComponents);
        // Fetched once at construction. The factory returns a new controller on each call, so this
        // handler keeps its own instance.
        heartbeatController = appComponents.getHeartbeatController();
    }

    @Override
    protected void onActivate()
    {
        heartbeatController.startHeartbeat();
    }

    @Override
    protected void onDeactivate() {
    }

    @Override
    public boolean accept(Event event) {

        switch (event.code) {

		case 0:
            log.info("handleEvent", "Handling SHUTDOWN event");
            // Clearing the factory first means getCurrentActivity and AppFactory.getInstance
            // return null from here on.
            AppFactory.clearInstance();
            log.info("handleEvent", "Stopping Event Engine");

            this.controllerRegistry.stop();

            log.info("handleEvent", "Shutting Down LogManager");
            LogManager.shutdown();
            // System.exit does not return normally, so the return below is not reached in
            // practice.
            System.exit(0);
        	return true;
        	
        case 13:
            log.info("handleEvent", "Sending app to background");
            Activity currentActivity = AppFactory.getCurrentActivity();
            // The activity is null once the factory is cleared or when its context is not an
            // Activity. In that case the event is still reported as handled.
            if ( currentActivity != null )
                currentActivity.moveTaskToBack( true );
            return true;
        default:
            return super.accept(event);
        }
    }
	
}
