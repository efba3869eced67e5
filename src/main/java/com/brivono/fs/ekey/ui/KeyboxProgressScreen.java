/*
 * Drives the screen for one keybox session using a phase value. start() resets the session state
 * and takes a wake lock. setState(), showDevice() and onFrame() then update the header text and
 * sounds while the phase is 0. showResult() releases the wake lock, moves the phase to 1 or 2,
 * fills the summary texts and calls updateLayout() to swap the waiting widgets for the result
 * widgets. The four players made in the constructor are shared by every method. The two looping
 * ones are stopped and re-prepared through restartSound() so that they can be started again later
 * in the same or a later session.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.session.DeviceInfo;
import app.ble.session.SessionReport;
import app.diag.model.Event;
import app.util.DeviceTools;
import app.util.StringUtils;

import com.brivono.fs.ekey.application.AppComponents;
import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

/**
 * The KeyboxProgressScreen shows the progress and the result of a
 * keybox bluetooth session to the Ekey user.
 */
public class KeyboxProgressScreen
extends ViewModel
implements ViewSet {

	public KeyboxProgressScreen(int viewId,AppComponents components) {
		super(viewId,KeyboxProgressViewActivity.class,components);
		// All players are built against the current activity; discovery and progress loop until
		// restartSound() stops them, while success and error play once per call.
		Activity activity = AppFactory.getCurrentActivity();
		successSound   = MediaPlayer.create(activity,R.raw.keybox_success);
		errorSound     = MediaPlayer.create(activity,R.raw.keybox_error);
		discoverySound = MediaPlayer.create(activity,R.raw.keybox_discovery);
		discoverySound.setLooping(true);
		progressSound  = MediaPlayer.create(activity,R.raw.keybox_progress);
		progressSound.setLooping(true);
	}
	
	/**
	 * Plays only while soundEnabled is set, which showView() reads from the store. Errors are logged,
	 * not thrown.
	 */
	private void playSound(MediaPlayer player) {
		try {
			// MediaPlayer.create returns null when creation fails, so a missing player is skipped
			// instead of started.
			if(player != null && soundEnabled) {
				player.start();
			}
		} catch(Exception ex) {
			logger.error("playSound","",ex);
		}
	}
	

	/**
	 * Each group of widgets is tied to one phase: the waiting widgets show only in phase 0, the
	 * done button only in phase 1, retry and finish-cancel only in phase 2, and the summary in
	 * either 1 or 2. For example, phase 2 with details true shows retry, finish-cancel, the
	 * summary and both detail containers, while in phase 0 the mask below forces details off.
	 */
	private void updateLayout(boolean details)
	{
		boolean waiting = (phase == 0);
		setViewVisibility(headerText,waiting);
		setViewVisibility(bodyText,waiting);
		setViewVisibility(helpText,waiting);
		setViewVisibility(spinner,waiting);
		setViewVisibility(cancelButton,waiting);
		boolean done = (phase == 1);
		setViewVisibility(doneButton,done);
		boolean finish = (phase == 2);
		setViewVisibility(retryButton,finish);
		setViewVisibility(finishCancelButton,finish);
		boolean report = (done || finish);
		setViewVisibility(doneImage,report);
		setViewVisibility(summaryHeader,report);
		setViewVisibility(summaryTitle,report);
		setViewVisibility(headerSpacer,report);
		setViewVisibility(doneHeader,report);
		details &= report;
		setViewVisibility(groupHeader,details);
		setViewVisibility(summaryDetail,details);
		setViewVisibility(doneDetail,details);
	}

	/**
	 * A stopped MediaPlayer must be prepared again before start() works, so stop and prepare are
	 * done as a pair; this leaves the player ready for the next playSound().
	 */
	private void restartSound(MediaPlayer player)
	{
		if(player != null) {
			try {
				player.stop();
				player.prepare();
			} catch(Exception ex) {
				logger.error("playSound","",ex);
			}
		}
	}
	
	/**
	 * The command depends only on the current phase; any phase outside 0, 1 and 2 yields null.
	 */
	public Event buildCommand() {
		switch(phase) {
			case 0 :
				return new Event(67328);
			case 1 :
				return new Event(67331);
			case 2 :
				return new Event(67329);
			default :
				return null;				
		}
	}

	public String getActionLabel() {
		return StringResources.getActionLabel(action);
	}
	
	/**
	 * Runs once the activity exists, looking up every widget. The header is built from statusCode
	 * and deviceInfo, which start(), setState() or showDevice() may already have set before
	 * binding. The other texts are cleared, and updateLayout(false) applies the current phase
	 * without details.
	 */
	public void bindViews()
	{
		this.headerText 	     = (TextView)activity.findViewById(R.id.ProgressHeaderText);
		this.bodyText  		     = (TextView)activity.findViewById(R.id.ProgressBodyText);
		this.helpText  		     = (TextView)activity.findViewById(R.id.PairingHelpLabel);
		this.cancelButton 	     = (Button)activity.findViewById(R.id.ProgressCancelButton);
		this.doneButton    		 = (Button)activity.findViewById(R.id.DoneButton);
		this.retryButton   		 = (Button)activity.findViewById(R.id.FinishRetryButton);
		this.finishCancelButton  = (Button)activity.findViewById(R.id.FinishCancelButton);
		this.doneImage	   		 = (ImageView)activity.findViewById(R.id.DoneImage);
		this.summaryTitle  		 = (TextView)activity.findViewById(R.id.SummaryTitleText);
		this.summaryHeader 		 = (TextView)activity.findViewById(R.id.SummaryHeaderText);
		this.groupHeader   		 = (TextView)activity.findViewById(R.id.GroupHeaderText);    
		this.summaryDetail 		 = (TextView)activity.findViewById(R.id.SummaryDetailText);
		this.spinner	   		 = (ProgressBar)activity.findViewById(R.id.ProgressSpinner);
		this.doneHeader			 = (RelativeLayout)activity.findViewById(R.id.DoneHeaderContainer);
		this.doneDetail			 = (RelativeLayout)activity.findViewById(R.id.DoneDetailContainer);
		this.headerSpacer        = activity.findViewById(R.id.HeaderSpacerBar);
		this.discoverImage       = (ImageView)activity.findViewById(R.id.DiscoverPromptImage);
		setViewText(headerText,StringResources.getStatusText(statusCode,deviceInfo));
		setViewText(bodyText,"");
		setViewText(helpText,"");
		setViewText(summaryHeader,"");
		setViewText(summaryDetail,"");
		setViewText(summaryTitle,"");
		setViewVisibility(discoverImage,false);
		updateLayout(false);
	}
	/**
	 * The status is stored so that bindViews() and showDevice() rebuild the same header. Only
	 * status 1 keeps the help text and restarts the discovery loop; status 7 stops and re-prepares
	 * the progress loop.
	 */
	public void setState(int status) {
		statusCode = status;
		setViewText(headerText,StringResources.getStatusText(status,deviceInfo));
		if(status != 1) setViewText(helpText,"");
		setViewVisibility(discoverImage,false);
		if(status == 7) {
			restartSound(progressSound);
		} else if(status == 1) {
			playSound(discoverySound);
		}
	}

	/**
	 * An exitCode of 0 gives phase 1, and any other value gives phase 2. Both looping sounds are
	 * stopped before the result sound plays. appendDetails fills four buffers, and only a
	 * non-empty detail buffer turns on the detail widgets. For example, exitCode 3 with an empty
	 * detail shows the error image, retry and finish-cancel, but no detail containers. The device
	 * vibrates only on failure while setup is not done.
	 */
	public void showResult(SessionReport report) {
		DeviceTools.releaseWakeLock();
		boolean success = (report.exitCode == 0);
		phase = success ? 1 : 2;
		restartSound(discoverySound);
		restartSound(progressSound);
		setViewVisibility(discoverImage,false);
		StringBuffer heading = new StringBuffer();
		StringBuffer title   = new StringBuffer();
		StringBuffer group   = new StringBuffer();		
		StringBuffer detail  = new StringBuffer();
		StringResources.appendDetails(report,heading,title,group,detail);
		setViewText(summaryTitle,heading.toString());
		setViewText(summaryHeader,title.toString());
		setViewText(groupHeader,group.toString());
		setViewText(summaryDetail,detail.toString());
		boolean details = (detail.length() > 0);
		playSound(success ? successSound : errorSound);
		setViewText(headerText,"");
		setViewText(bodyText,"");
		setViewText(helpText,"");
		setViewVisibility(spinner,false);
		int resultImage = success ? R.drawable.ok : R.drawable.error;
		setViewImage(doneImage,resultImage);
		updateLayout(details);    						
		if(!success && !appPrefs.isSetupDone()) {
			DeviceTools.vibrate(1000);
		}
	}

	public void setBodyTextLine(String line) {
		setViewText(bodyText,line);
	}

	/**
	 * The device is kept so that later setState() headers include it; an unbonded device also gets
	 * the pairing prompt in the help text.
	 */
	public void showDevice(DeviceInfo device) {
		this.deviceInfo = device;
		setViewText(headerText,StringResources.getStatusText(statusCode,device));
		if(!device.isBonded()) {
			setViewText(helpText,StringResources.getString(IntConstants.KEYBOX_PROGRESS_PAIRING_PROMPT));
		}
		setViewVisibility(discoverImage,false);
	}
	
	/**
	 * Resets the per-session state so that onFrame()'s second-frame check and the header status
	 * start fresh; statusCode 1 is the value that setState() treats as discovery. The wake lock
	 * taken here is released in showResult().
	 */
	public void start(int command) {
		action = command;
		phase = 0;
		statusCode = 1;
		deviceInfo = null;
		frameCount = 0;
		DeviceTools.acquireWakeLock();
	}
	
	/**
	 * Only the discovery loop is stopped here; the progress sound is left as it is.
	 */
	public void onFailure() {
		restartSound(discoverySound);
		playSound(errorSound);
	}

	/**
	 * The sound setting is read on every show, before the discovery sound starts. super.showView()
	 * only posts the launch, so the sound may start before the activity appears.
	 */
	public void showView() {
		super.showView();
		logger.debug("showView","SHOWING KEYBOX PROGRESS VIEW");
		soundEnabled = (!appPrefs.isSoundOff());
		playSound(discoverySound);
	}
	
	public void showFinishing() {
		setViewText(headerText,StringResources.getString(IntConstants.CANCEL_KEYBOX_OPERATION_PROGRESS_TEXT));
	}
	
	public void onDiscovering() {
		playSound(discoverySound);
	}
	
	public void showNotFound() {
		setViewText(headerText,StringResources.getString(IntConstants.KEYBOX_ERROR_NO_DEVICES_IN_RANGE));
	}
	
	/**
	 * Called for each frame of the session; the second frame switches
	 * from the discovery sound to the progress sound.
	 * @param command
	 */
	public void onFrame(int command) {
		// frameCount is reset by start(), so the switch from discovery to progress happens once
		// per session, on its second frame.
		frameCount += 1;
		// Once initiated, stop the discovery sound and show some progress
		if(frameCount == 2) {
			setViewText(headerText,StringResources.getString(IntConstants.TRANSFER_IN_PROGRESS));
			restartSound(discoverySound);
			playSound(progressSound);
		}
		// For diagnostics, show some overlay information
		if(showDebug) {
			StringBuffer bodyText = new StringBuffer()
			.append("FrameCount: " + frameCount + "\r\n")
            .append("Command: " + StringUtils.intToHex(command) + "\r\n");
			setBodyTextLine(bodyText.toString());
		}		
	}
	
	/// Layout-specific components
	private TextView 	headerText;
	private TextView 	bodyText;
	private TextView    helpText;
	private Button		cancelButton;
	private Button      doneButton;
	private Button		retryButton;
	private Button		finishCancelButton;
	private ImageView	doneImage;	
	private TextView	summaryTitle;
	private TextView	summaryHeader;
	private TextView    groupHeader;
	private TextView	summaryDetail;
	private ProgressBar spinner;
	private RelativeLayout doneHeader;
	private RelativeLayout doneDetail;
	private View	    headerSpacer;
	private ImageView   discoverImage;	
	
	private int		    phase = 0; 		 // 0 = starting or pending, 1 = finished, succeeded, 2 = finished, failed
	private int			action = -1; 	 // selects the action label
	private int			frameCount = 0;  // frames received in this session
	private boolean     showDebug = false;
	/**
	 * Defaults to true until showView() reads the stored setting.
	 */
	private boolean     soundEnabled = true;
	private int			statusCode = 0;  // last state change code
	/**
	 * Stays null until showDevice(); it is passed as-is to getStatusText.
	 */
	private DeviceInfo  deviceInfo = null;
	
	private MediaPlayer successSound;
	private MediaPlayer errorSound;
	private MediaPlayer discoverySound;
	private MediaPlayer progressSound;

}
