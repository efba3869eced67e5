/*
 * Runs a sync through the shared sync task and mirrors its progress on syncView. beginSync records
 * the mode and force flag, then activates unless this controller or another sync is already
 * running. onActivate resets the attempt count and starts the first attempt. Events 512 to 520
 * update the view, and 518 carries the final SyncSummary, which leads to a retry, a three-second
 * auto exit, or an immediate finish in mode 4. finishSync deactivates, which cancels any pending
 * timer, and posts 268435504 with the summary.
 */
package com.brivono.fs.ekey.application;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import app.diag.model.BaseRecord;
import app.diag.model.Event;
import app.diag.model.SyncState;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.sync.soap.ErrorCodes;
import app.sync.soap.SyncSummary;
import app.util.PermissionHelper;
import app.util.StringUtils;

import com.brivono.fs.ekey.ui.SyncCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller used for monitoring sync processes.
 */
public class SyncController extends BaseController
{
        /**
         * Mode 4 runs without the sync view: the view is never shown, and the result finishes at
         * once.
         */
        private int syncMode;
	private SyncSummary syncResult;
	private SyncCallback syncView;
	private Timer autoExitTimer;
	private boolean forceSync;

	/**
	 * attemptCount is incremented before the comparison, so a limit of 3 allows 3 attempts.
	 * Failures bring it to 1 and 2, both retried, and then to 3, which stops.
	 */
	private int maxAttempts=3;
	private int attemptCount=0;
	
	/**
	 * Reused buffer that loadSyncState fills in shouldAutoExit.
	 */
	private SyncState syncState;

    public SyncController( AppComponents components )
	{
		super( components );
		syncState = new SyncState();
	}

    private void finishSync()
    {
		// set our form to not active and report the result
        super.deactivate();
        messageQueue.postEvent(new Event(268435504, syncResult));
    }
	
    private void scheduleAutoExit()
    {
		// The report is shown in every case. The timer is only set when shouldAutoExit agrees.
		syncView.setReport( syncResult );
		if (shouldAutoExit( syncResult ))
		{
			autoExitTimer = new Timer();
			TimerTask newTask = new TimerTask()
			{
			  @Override
			  public void run()
			  {
				// Runs on the Timer's own thread after 3000 ms. Exceptions are logged so they do
				// not end that thread.
				try
				{
					log.debug( "autoExitTimer.run", "Auto Exit timer firing.  Deactivating controller" );

					finishSync();
				}
		        catch ( Exception e )
		        {
		        	log.error( "autoExitTimer.run", "", e );
		        }
			  }
			};
			autoExitTimer.schedule( newTask, 3000L );		    	
		}    	    	
    }

	@Override
	public boolean accept( Event event )
	{
		switch ( event.code )
		{
		// 1536 and 1537 are consumed with no change.
		case 1536:
		case 1537:
		    break;
		case 512:
			syncView.setStage( event.asInt() );
			break;
		case 513:
			syncView.setSubState( event.asInt() );
			break;
		case 514:
			long[] sent = (long[])event.value;
			// Both array values are passed to the view in order.
			syncView.setByteProgress(sent[0], sent[1]);
			break;
		case 515:
			syncView.setNote( event.asString() );
			break;
		case 516:
			syncView.setLabel( event.asString() );
			break;
		case 517:
			syncView.setTitle( event.asString() );
			break;
		case 519:
			syncView.setTransferMode( event.asInt() );
			break;
		case 520:
			int[] totals = (int[])event.value;
			syncView.setPartProgress( totals[0], totals[1] );
			break;
		case 518:
			syncResult = (SyncSummary)event.value;

            // A retry returns without showing the report and restarts with resume set to true, so
            // the view keeps its state.
            if( shouldRetry(syncResult) && ( ++attemptCount < maxAttempts ) )
            {
                startSyncAttempt( true );
                return true;
            }
            else if( syncMode != 4 )
            {
                scheduleAutoExit();
            }
            else
            {
                finishSync();
            }
            break;
		case 68352:
            // 68352 finishes at once with whatever syncResult holds.
            finishSync();
            break;
        default:
			return super.accept( event );
		}

		return true;
	}

	@Override
	protected void onActivate()
	{
		syncResult = null;
		// attemptCount restarts at 0 for each activation.
		attemptCount=0;
		
		startSyncAttempt(false);
	}

	@Override
	protected void onDeactivate()
	{
		// Stops a pending auto exit so that finishSync does not run later from the timer.
		if (autoExitTimer != null)
		{
			autoExitTimer.cancel();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		syncView = components.getSyncCallback();
		views.addElement( syncView );
	}

	protected boolean shouldAutoExit( final SyncSummary result )
	{
		// A zero sync-state result with verboseOutput set keeps the view open. Otherwise it auto-exits
		// only on exit code 0.
		int readResult = this.settings.loadSyncState(this.syncState);
		
		if ( (readResult == 0) && (this.syncState.verboseOutput) )
			return false;
		else
			return (result.exitCode == 0);
	}

    public void beginSync( final int mode, boolean... values )
    {
        // Only the first optional boolean is read, as forceSync. It is stored even when the call
        // is refused.
        if (( values != null ) && ( values.length > 0 ))
            forceSync = values[ 0 ];
        else
            forceSync = false;

        if (isActive())
        {
            log.info("beginSync", "SyncController is already active");
        }
        else if (components.getSyncTask().isSyncing())
        {
            log.info("beginSync", "A sync is active");
        }
        else
        {
            syncMode = mode;
            activate();
        }
    }

	/**
	 * Makes a new key the active one before its activation sync. Its authorization code begins with
	 * the hex text of the key's key-ID cookie header, which names the key to the server; the rest of
	 * the block comes with the sync's cookies. A forced sync reads this block.
	 */
	public void storeKeyId( String authCode )
	{
		byte[] keyId = new byte[49];
		// hexToBytes must yield at least HEADER_SIZE bytes, or arraycopy throws.
		System.arraycopy( StringUtils.hexToBytes( authCode ), 0, keyId, 0, BaseRecord.HEADER_SIZE );
		settings.prepare();
		settings.writeCookieRecord( 0, keyId );
	}

	protected boolean shouldRetry(SyncSummary summary)
	{
		// A deactivated setup or a null summary never retries. Connect, send, receive and HTTP
		// receive errors retry whenever the setup is still active.
		if(settings.isDeactivated()){
			return false;
		}

		Activity activity;

		if( summary == null )
            return false;

        switch( summary.exitCode )
        {
            case ErrorCodes.CONNECT_IO_ERROR:
            case ErrorCodes.SEND_IO_ERROR:
            case ErrorCodes.RECEIVE_IO_ERROR:
            case ErrorCodes.RECEIVE_HTTP_ERROR:
                return true;
            case 39731:
            {

                // For 39731, a retry first needs the flag stored under
                // KeyboxStore.FIRST_LAUNCH_V15_KEY. READ_PHONE_STATE is then requested, the
                // calling thread pauses one second, and a permission granted on Android M or later
                // records SYNC_RETRY_KEY and retries.
                activity = AppFactory.getCurrentActivity();

                boolean isLegacy = PrefsStore.getBoolean(activity, KeyboxStore.FIRST_LAUNCH_V15_KEY, false);

                if( isLegacy == false ){
                    return false;
                }

                PermissionHelper.getInstance().requestPermissions(activity, new String[]{ Manifest.permission.READ_PHONE_STATE }, null);

                try
                {
                    Thread.sleep( 1000L );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }

                if( activity != null )
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    {
                        if( activity.checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED )
                        {
                            PrefsStore.putBoolean(activity, KeyboxStore.SYNC_RETRY_KEY, true);

                            return true;
                        }

                    }
                }

                return false;
            }
            default:
                return false;
        }
    }
	
	protected void startSyncAttempt(boolean resume)
	{
		log.debug( "startSync", "Starting Sync Attempt "+attemptCount );

		// The view is initialized and shown only on the first attempt and never in mode 4. Retries
		// reuse it.
		if (syncMode != 4 && !resume)
		{
	        syncView.initView( new Integer( syncMode ) );
	        syncView.showView();
	    }
		// The forceSync value from beginSync is passed on every attempt.
		components.getSyncTask().startSync( syncMode, forceSync );
	}

}
