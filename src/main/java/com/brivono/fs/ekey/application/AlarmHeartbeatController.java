/*
 * Schedules and cancels a one-shot wakeup alarm that broadcasts the heartbeat action to
 * AutoSyncReceiver, and tags crash reports with a serial number decoded from the inherited
 * settings store. The alarm and its cancellation build matching intents (same receiver class, same
 * action, request code 0), so stopHeartbeat reaches the pending intent that scheduleAlarm
 * registered. setupCrashlytics runs once at construction and again after every completed sync.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.diag.model.StatusRecord;

import com.crashlytics.android.Crashlytics;

public class AlarmHeartbeatController extends HeartbeatController
{

    public AlarmHeartbeatController( AppComponents appComponents )
    {
        super( appComponents );
        setupCrashlytics();
    }

    @Override
    protected void stopHeartbeat()
    {
        Activity currentActivity = AppFactory.getCurrentActivity();
        Intent intent = new Intent( currentActivity, AutoSyncReceiver.class );
        intent.setAction( "com.brivono.fs.ekey.HEARTBEAT" );
        // The component, action and request code match scheduleAlarm, so this returns the same
        // pending intent the alarm holds.
        PendingIntent sender = PendingIntent.getBroadcast( currentActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE );
        sender.cancel();
    }

    @Override
    protected void onSyncComplete()
    {
        setupCrashlytics();
    }

    @Override
    protected void scheduleAlarm( long delay )
    {
        {
            log.debug("heart_beat", "heart beat triggered in AAC");
        }

        Activity currentActivity = AppFactory.getCurrentActivity();
        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService( Context.ALARM_SERVICE );
        Intent intent = new Intent( currentActivity, AutoSyncReceiver.class );
        intent.setAction( "com.brivono.fs.ekey.HEARTBEAT" );
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same identity, so at
        // most one heartbeat broadcast is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( currentActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The delay is in milliseconds from the current wall-clock time, so a delay of 60000 fires
        // one minute from now. set() is one-shot, so each heartbeat must be scheduled again.
        alarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent );
    }

    protected void setupCrashlytics()
    {
        try
        {
            if ( settings != null )
            {
                byte []keyInfoData = new byte[ 49 ];
                // Only decodes when the read returned data. A read of zero or fewer bytes leaves
                // the identifier unchanged.
                int bytesRead = settings.readBlock( 0, keyInfoData, 0 );
                if ( bytesRead > 0 )
                {
                    StatusRecord statusRecord = new StatusRecord();
                    statusRecord.decode( keyInfoData, 0 );

                    //PUT VERSION ONTO CRASHLYTICS REPORT

                    Crashlytics.setUserIdentifier( Integer.toString( statusRecord.serialNumber ) );
                }

            }

        }
        catch( Exception ex )
        {
            // Every failure is logged and swallowed, so neither the constructor nor onSyncComplete
            // throws from here.
            log.error( "setupCrashlytics", "", ex );
        }

    }
}
