/*
 * Ties the heartbeat to the controller's lifecycle. onActivate arms the first alarm one full
 * AlarmManager.INTERVAL_HOUR (3,600,000 ms) ahead, and onDeactivate hands over to the subclass's
 * stopHeartbeat. From then on, each alarm's event re-arms the next one, so the chain lasts only as
 * long as every alarm produces its event. A sync-complete event reaches onSyncComplete and is
 * still passed on.
 */
package com.brivono.fs.ekey.application;

import android.app.AlarmManager;

import app.diag.model.Event;

/**
 * Runs the heartbeat: each STATUS_UPDATE event (4) sends one heartbeat and schedules the next
 * one. Subclasses own the timer that posts the event.
 */
public abstract class HeartbeatController extends ViewController {

    /** Time from one heartbeat to the next. */
    protected static final long HEARTBEAT_INTERVAL = AlarmManager.INTERVAL_HOUR;

    protected HeartbeatController(AppComponents components) {
        super(components);
    }

    /**
     * Registers this handler and schedules the first heartbeat.
     */
    public void startHeartbeat() {
        init();
    }

    protected abstract void stopHeartbeat();

    protected abstract void onSyncComplete();

    protected abstract void scheduleAlarm(long delay);

    @Override
    protected void onActivate() {
        // The first heartbeat comes one interval after activation, not at once.
        scheduleAlarm(HEARTBEAT_INTERVAL);
    }

    @Override
    protected void onDeactivate() {
        stopHeartbeat();
    }

    /**
     * The end of a sync is only observed, so the event still reaches the other handlers.
     */
    @Override
    public boolean accept(Event event) {
        switch (event.code) {
            case 4:
                components.getHeartbeatTask().sendHeartbeat();
                // Re-arming here keeps the heartbeats going; without it, only one heartbeat would
                // follow each activation.
                scheduleAlarm(HEARTBEAT_INTERVAL);
                return true;
            case 268435504:
                onSyncComplete();
                return false;
        }
        // Codes other than the two above are not consumed.
        return false;
    }
}
