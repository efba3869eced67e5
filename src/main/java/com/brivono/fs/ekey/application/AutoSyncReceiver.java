/*
 * Broadcast receiver for boot-completed, auto-sync and heartbeat broadcasts. If the app factory
 * exists, it reuses the factory's store. Otherwise it sets up only the static backends and a fresh
 * store, handles the action, and tears those backends down again in finally. Auto sync posts event
 * 1 into a running app, or launches the home activity if the app is not running. Heartbeat posts
 * event 4 only into a running app, and boot reschedules auto sync. The app counts as running when
 * some task's base activity is the home or splash activity.
 */
package com.brivono.fs.ekey.application;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.SyncHelper;
import app.diag.storage.KeyboxStore;
import app.diag.storage.SqliteRecordStore;
import app.util.AesCipher;
import app.util.AndroidFileManager;
import app.util.AndroidLogBackend;
import app.util.AndroidPlatform;
import app.util.AppLog;
import app.util.CipherUtil;
import app.util.DeviceTools;
import app.util.FileTools;
import app.util.LogManager;
import app.util.LogSettings;
import app.util.LogWriter;

import com.brivono.fs.ekey.ui.HomeViewActivity;
import com.brivono.fs.ekey.ui.SplashViewActivity;

import java.util.List;
import java.util.ListIterator;

public class AutoSyncReceiver extends BroadcastReceiver
{
    /**
     * Set in onReceive before any handler runs. The handlers read it, so they must not be called
     * any other way.
     */
    private KeyboxStore session;
    private Context context;

    private void handleAutoSync()
    {
        // The running check looks at tasks, not at the factory, so a running task with a null
        // factory is logged and the broadcast is dropped.
        if ( isAppRunning() )
        {
            AppComponents appComponents = AppFactory.getInstance();

            if ( appComponents == null )
            {
                Log.e( "eKEY", "handleAutoSyncNotification, app is running, but factory is NULL!" );
                return;
            }

            EventSink eventListener = appComponents.getEventSink();

            if ( eventListener != null )
            {
                Toast.makeText( context, "Auto Sync Posting Sync Event", Toast.LENGTH_LONG ).show();
                eventListener.postEvent( new Event( 1 ) );
            }
            else
            {
                Log.e( "eKEY", "handleAutoSyncNotification, eventListener is null!" );
            }

        }
        else
        {

            Toast.makeText( context, "Auto Sync Launching eKEY", Toast.LENGTH_LONG ).show();

            // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start one from here.
            Intent launchIntent = new Intent( context, HomeViewActivity.class );
            launchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( launchIntent );
        }
    }

    private void handleBootCompleted()
    {
        // Uses whichever store onReceive chose, either the factory's or the temporary one. The
        // toast appears only when the store is not blocked.
        SyncHelper.scheduleAutoSync( session );
        if ( !session.isBlocked() )
        {
            Toast.makeText( context, "eKEY Auto Sync Scheduled", Toast.LENGTH_LONG ).show();
        }
    }

    private void handleHeartbeat()
    {

        if ( isAppRunning() )
        {
            AppComponents appComponents = AppFactory.getInstance();

            if ( appComponents == null )
            {
                Log.e( "eKEY", "handleHeartbeatNotification, app is running, but factory is NULL!" );
                return;
            }

            EventSink eventListener = appComponents.getEventSink();

            if ( eventListener != null )
            {
                Log.d( "eKEY", "handleHeartbeatNotification, posting event STATUS_UPDATE" );
                eventListener.postEvent( new Event( 4 ) );
            }
            else
            {
                Log.e( "eKEY", "handleHeartbeatNotification, eventListener is null!" );
            }
        }
        else
        {
            // Unlike auto sync, a heartbeat that arrives while the app is not running is dropped
            // and nothing is launched.
            Log.d( "eKEY", "handleHeartbeatNotification, app not running!" );

        }
    }

    private boolean isAppRunning()
    {
        ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        if ( manager == null )
            return false;

        // Integer.MAX_VALUE asks for every task the system will report.
        List<ActivityManager.RunningTaskInfo> processes = manager.getRunningTasks( Integer.MAX_VALUE );
        ListIterator<ActivityManager.RunningTaskInfo> iterator = processes.listIterator();
        while ( iterator.hasNext() )
        {
            ActivityManager.RunningTaskInfo processInfo = iterator.next();

            String activityClassName = processInfo.baseActivity.getClassName();

            // Only each task's base activity is compared, so a task rooted at any other activity
            // does not count as running.
            if ( activityClassName.equals( HomeViewActivity.class.getName() ) || activityClassName.equals( SplashViewActivity.class.getName() ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // True only when this call built the backends itself. finally uses it so an already
        // running app's backends are left in place.
        boolean initializedApp = false;
        try
        {
            String intentAction = intent.getAction();
            Log.d( "eKEY", String.valueOf( getClass() ) + " handled a notification: " + intentAction  );
            this.context = context;
            // Null means initialize() has not run in this process, or clearInstance() has run
            // since.
            AppComponents appComponents = AppFactory.getInstance();
            if ( appComponents == null )
            {
                //INITIALIZE MINIMAL INFRASTRUCTURE NEEDED

                initializedApp = true;
                // Order matters: the file backend must exist before the data directory is set as its
                // base, the store must load its config before the secure key is read into the log
                // settings, and those settings must be filled before LogManager starts.
                AppLog.setLogger( new LogWriter( AppLog.TAG ) );
                FileTools.setBackend( new AndroidFileManager() );
                FileTools.setBaseDirectory( AndroidPlatform.getAppDataPath( context.getApplicationInfo().packageName ) );
                // Built with a null event sink and not owned by any factory. It lives only for
                // this broadcast.
                session = new SqliteRecordStore( null, context );
                session.loadConfigFromDisk();

                LogSettings logSettings = new LogSettings();
                session.loadLogSettings( logSettings );
                LogManager.initialize( new AndroidLogBackend(), logSettings );

                CipherUtil.setEngine( new AesCipher() );
                DeviceTools.setBackend( new AndroidPlatform( context ) );
            }
            else
            {
                session = appComponents.getKeyboxStore();
            }

            // Any other action falls through, and only the backend setup and teardown take place.
            if ( Intent.ACTION_BOOT_COMPLETED.equals( intentAction ) )
            {
                handleBootCompleted();
            }
            else if ( "com.brivono.fs.ekey.AUTO_SYNC".equals( intentAction ) )
            {
                handleAutoSync();
            }
            else if ( "com.brivono.fs.ekey.HEARTBEAT".equals( intentAction ) )
            {
                handleHeartbeat();
            }
        }
        catch( Exception ex )
        {
            // Exceptions are logged and never rethrown, so a failing broadcast does not crash the
            // receiver.
            Log.e( "eKEY", String.valueOf( getClass() ) + ", onReceive, ", ex );
        }
        finally
        {
            try
            {
                // Tear down only what this receiver set up itself
                if ( initializedApp )
                {
                    // Reverses the setup above. Each clear has its own effect, but they share one
                    // try, so a throw stops the ones after it.
                    AppLog.reset();
                    FileTools.clearBackend();
                    LogManager.clearBackend();
                    CipherUtil.reset();
                    DeviceTools.clearBackend();
                    // initializedApp is only true when the factory was null on entry, so this
                    // leaves the factory in its entry state.
                    AppFactory.clearInstance();
                }
            }
            catch( Exception deInitException )
            {
                Log.e( "eKEY", AutoSyncReceiver.class + ", deInit Factory", deInitException );
            }
        }
    }

}
