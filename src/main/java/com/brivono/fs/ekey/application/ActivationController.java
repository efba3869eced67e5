/*
 * Runs one keybox action at a time over a KeyboxActionRunner session and reports the outcome to a
 * parent controller through messageQueue. Each start method stores its inputs and actionMode, then
 * calls activate(). onActivate resets the shared fields, builds a SyncSettings request, stops
 * early if Bluetooth is off, and shows an input view through updateViews. When that view posts
 * 68608 or 68864, accept reads the event payload according to actionMode and starts the matching
 * session call. Later session events update displayView, pause the session for a device choice,
 * and end in one of the events 268435488, 268435489 or 268435490 posted to the parent.
 */
package com.brivono.fs.ekey.application;

import app.ble.session.DeviceInfo;
import app.ble.session.KeyboxActionRunner;
import app.ble.session.DeviceChoice;
import app.ble.session.ProfileRecord;
import app.ble.session.SessionReport;
import app.diag.model.Event;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.SyncSettings;
import app.diag.model.TrackingRecord;
import app.util.DateUtils;
import app.util.DeviceTools;

import com.brivono.fs.ekey.ui.IntConstants;
import com.brivono.fs.ekey.ui.StringResources;
import com.brivono.fs.ekey.ui.ViewController;
import com.brivono.fs.ekey.ui.ViewFactory;
import com.brivono.fs.ekey.ui.ViewSet;

/**
 * Controller that coordinates the Keybox processing.
 * Events thrown by KeyboxActionRunner are intercepted by this class and passed on to a parent controller.
 */
public class ActivationController extends BaseController
{
	/**
	 * Built in onActivate from settings. In mode 0, and in mode 1 when a device link exists, it is
	 * replaced by the SyncSettings carried in the start event. saveKeyIdCookie reads its lastError
	 * as the code to track.
	 */
	private SyncSettings request;
	protected ViewSet displayView;
	private ViewController cabinetListView;
	protected ViewController shackleCodeView;
	protected ViewController pinAndCbsView;
	protected ViewController chooseDeviceView;
	protected ViewFactory messageView;
	/**
	 * Set by the first cancel event 67328. While it is true, state, frame and failure events from
	 * the session are ignored, so the finishing screen stays. A new start event clears it.
	 */
	protected boolean finishing;
	/**
	 * Set by the public start methods: 0 obtain key, 1 release shackle, 2 read keybox, 3 write
	 * keybox, 4 read showings, 5 flash firmware. It decides which input view updateViews shows and
	 * how the start event payload is read.
	 */
	protected int actionMode;
	protected SessionReport response;
	protected ProfileRecord selectedItem;
	protected Event lastEvent;
	/**
	 * Thread handed over in event 261. It is notified and cleared when result dialog 11 is
	 * answered with parent event 3.
	 */
	private Thread waitThread;

	/**
	 * selectedId through description hold the last values sent to the session. updateViews passes
	 * them back to shackleCodeView, so a repeated action starts from them.
	 */
	protected String selectedId;
	protected String userName;
	protected boolean flag;
	protected String code;
	protected boolean confirmed;
	protected String description;
	protected String firmwareFile;
	/**
	 * Copied from the stored ServerConfig's encrypted flag. When it is true, GPS tracking is
	 * neither started in onActivate nor stopped in onDeactivate.
	 */
	protected boolean done;

    public ActivationController(AppComponents components)
	{
		super(components);
	}

    
    /**
     * Save the CBS or device Code that was used in a transaction to the keybox table.
     */
    private void saveKeyIdCookie() {
    	// Runs only for a non-empty request code.
    	String requestCode = this.request.lastError;
    	
    	if ((requestCode != null) && (0 < requestCode.length()) )
    	{
    		// Same 49-byte size that SyncController.storeKeyId writes as the key-ID block.
    		byte[] data = new byte[49];
    		
    		// A positive return means the block was read. Zero or a negative value only logs a
    		// warning, and no tracking entry is added.
    		int debugDbReturn = settings.readBlock(0, data, 0);
    		
    		if(debugDbReturn > 0)
    		{
		        StatusRecord keyInfo = new StatusRecord();
		    	keyInfo.decode(data, 0);
		
		    	TrackingRecord update = new TrackingRecord();
		        // Status 5 and a zero keybox serial are fixed, so only the key serial and the end
		        // date vary between entries.
		        update.status = 5;
		        update.keyboxSerial = 0L;
		        // The new record takes its key serial from the decoded key id and its end
		        // date from the current UTC time.
		        update.keySerial = keyInfo.serialNumber;
		        update.startDate = "";
		        
		        update.endDate = DateUtils.formatCompactDateTime(DateUtils.calendarOf(DateUtils.nowUtcMillis()));
		                
		        settings.addTracking(update);
		        
		        // a code of 10 to 12 characters is also processed as an update code
		        if ((this.request.lastError.length() >= 10) && (this.request.lastError.length() <= 12)) 
		        {
		        	this.settings.processRawUpdateCode(this.request.lastError, false);
		        	// Clearing the code means a later saveKeyIdCookie on the same request finds
		        	// nothing to record. A 9- or 13-character code stays and is only tracked.
		        	this.request.lastError = null;
		        }
    		}
    		else
    		{
    			this.log.warn("handleEvent", "Failed to Key ID Cookie to log CBS Code tracking!.  DBReturnCode="+debugDbReturn);
    		}
    	}                	
    }
    
    
    /**
     * Show a message at the end of an activation.
     */
    private void showResultMessage(int protocolVersion)
    {
        // The prefix text is picked by protocolVersion. For example, 327682 gives the second
        // result text, a space and the suffix. Any value outside 327681 to 327683 falls back to
        // the first text.
        String message = StringResources.getString(IntConstants.TEXT_RESULT_SUFFIX);
        String subject;
        
        switch (protocolVersion)
        {
        case 327681:
            subject = StringResources.getString(IntConstants.TEXT_RESULT_FIRST) + " " + message;
            break;
        case 327682:
            subject = StringResources.getString(IntConstants.TEXT_RESULT_SECOND) +  " " + message;
            break;
        case 327683:
            subject = StringResources.getString(IntConstants.TEXT_RESULT_THIRD) +  " " + message;
            break;
        default:
            subject = StringResources.getString(IntConstants.TEXT_RESULT_FIRST) +  " " + message;
            break;
        }
        
        // Dialog id 11: its answer comes back as event 71424 with 11 as the dialog code and is
        // handled in accept.
        messageView.showDetail( 11, 1, 3, "", subject, "", false );
        messageView.showView();
    }

	@Override
	public boolean accept(Event event)
	{
		KeyboxActionRunner session = components.getKeyboxActionRunner();
		int protocolVersion;
		
		// Cases that return stop here. The protocol cases that break, and unknown codes, continue
		// to super.accept at the end.
		switch (event.code)
		{
		case 256:
		    // Progress updates are dropped once a cancel is underway.
		    if (finishing)
		        return true;

			displayView.setState(event.asInt());
			return true;
		case 257:
		    if (finishing)
		        return true;
			displayView.onFrame(event.asInt());
			return true;
		case 258:
			// Stored for the later 67329 or 67331 forwarding. Unlike progress events, it is
			// handled even while finishing.
			response = (SessionReport) event.value;
			return processResponse();
		case 259:
		    if (finishing)
		        return true;
			displayView.onFailure();
			// Kept so the device choice events 70144 and 70145 can fill in and wake this same
			// event, which the session waits on.
			lastEvent = event;
			chooseDeviceView.initView(event.value);
			chooseDeviceView.showView();
			
			// The vibration alert is only given before setup is done.
			if( !this.settings.isSetupDone() )
			{
				DeviceTools.vibrate(1000);
			}

			return true;
		case 260:
			displayView.showDevice((DeviceInfo)event.value);
			return true;
		case 261:
			cabinetListView.initView(null);
			cabinetListView.showView();										
			try
			{
				// A value that is not a Thread is printed and leaves waitThread as it was.
				waitThread = (Thread) event.value;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;
		case 67328:
		    if (finishing)
		        return true;
		    // Only the first cancel interrupts the session; repeats return early.
		    finishing = true;
		    displayView.showFinishing();
		    session.interrupt();
		    return true;
		case 67329:
			// 67329 and 67331 both close this controller and hand response to the parent under
			// different event codes. processResponse posts 67331.
			deactivate();
			messageQueue.postEvent(new Event(268435489, response));
			return true;
		case 67330:
    		displayView.hideView();
			// Returns to the input view. updateViews also clears response.
			updateViews();
            return true;
		case 67331:
			deactivate();
			messageQueue.postEvent(new Event(268435488, response));
			return true;
		case 68608:
		case 68864:
			// A start while the session is busy is logged and ignored, with no change to the
			// views.
			if (session.isBusy())
			{
				log.info("handleEvent", "KeyboxClient is active! Cannot start another action!");
				return true;
			}
			// The start event's own code, 68608 or 68864, is passed to the session as its data
			// source state.
			session.setDataSourceState(event.code);
			displayView.start(actionMode);
			finishing = false;
			displayView.showView();
			shackleCodeView.hideView();
			pinAndCbsView.hideView();

			String pin;
            // The payload type depends on actionMode. It is a SyncSettings in mode 0 and in mode 1
            // with a device link; otherwise it is an Object[] whose first two slots are id and
            // flag.
            switch (actionMode)
			{
			case 0:
				request = (SyncSettings) event.value;
				saveKeyIdCookie();
																
				session.startAccess(request);
				break;
			case 1:
                if (settings.hasDeviceLink())
			    {
                    request = (SyncSettings) event.value;
                    // Read before saveKeyIdCookie, which may clear lastError, so the original code
                    // still reaches startReleaseShackle.
                    String accessCode = request.lastError;
                    saveKeyIdCookie();
                    selectedId = request.keyboxId;
                    flag = true;
                    code = "";
                    confirmed = false;
                    description = "";
                    session.startReleaseShackle(selectedId, flag, code, confirmed, description, accessCode);
			    }
                else
                {
                    // Positions are id, flag, code, confirmed and description, then an optional
                    // sixth string. An array shorter than five throws on indexing.
                    Object[] confirmValues = (Object[])event.value;
                    selectedId = (String)confirmValues[0];
                    flag = ((Boolean)confirmValues[1]).booleanValue();
                    code = (String)confirmValues[2];
                    confirmed = ((Boolean)confirmValues[3]).booleanValue();
                    description = (String)confirmValues[4];

                    // Without a sixth element, userName and the session PIN are set empty.
                    if (confirmValues.length == 6)
                    {
                        userName = (String)confirmValues[5];
                        pin = (String)confirmValues[5];
                    }
                    else
                    {
                        userName = "";
                        pin = "";
                    }

                    session.setPin(pin);
                    session.startReleaseShackle(selectedId, flag, code, confirmed, description, "");
                }
			    break;
			case 2:
				Object[] args = (Object[])event.value;
                selectedId = (String)args[0];
                flag = ((Boolean)args[1]).booleanValue();
			    // In mode 2 the flag is stored for updateViews but not passed to the session.
			    session.startReadKeybox(selectedId);
				break;
            case 3:
                Object[] upgrades = (Object[])event.value;
                selectedId = (String)upgrades[0];
                flag = ((Boolean)upgrades[1]).booleanValue();
                // Writes selectedItem, which startWriteKeybox set, not anything from the event.
                session.startWriteKeybox(selectedId, selectedItem);
                break;
            case 4:
                Object[] triggers = (Object[])event.value;
                selectedId = (String)triggers[0];
                flag = ((Boolean)triggers[1]).booleanValue();
                if ( triggers.length == 6 )
                {
                    userName = (String)triggers[5];
                    pin = (String)triggers[5];
                }
                else
                {
                    userName = "";
                    pin = "";
                }

                session.setPin(pin);
                session.startReadShowings(selectedId, flag);
                break;
            case 5:
                selectedId = (String)((Object[])event.value)[0];
                flag = false;
                // Uses firmwareFile from startFlashFirmware. flag is forced false for this mode.
                session.startFlashFirmware(selectedId, firmwareFile);
                break;
			}
			
			return true;
		case 68609:
		case 68865:
			// 68609 and 68865 close this controller and report the current actionMode to the
			// parent in event 268435490.
			deactivate();
			messageQueue.postEvent(new Event(268435490, new Integer(actionMode)));
			return true;
        case 70144:
            chooseDeviceView.hideView();
			// lastEvent must still be the 259 event. The chosen address goes into its DeviceChoice
			// before wake() lets the waiting session continue.
			DeviceChoice result = (DeviceChoice)lastEvent.value;
			result.selectedAddress = (String)event.value;
			lastEvent.wake();
			
			displayView.onDiscovering();
			return true;
		case 70145:
			chooseDeviceView.hideView();
			// Declining the choice posts a cancel 67328, so the normal finishing path runs once
			// the session is woken.
			messageQueue.postEvent(new Event(67328));
			lastEvent.wake();
			return true;
		case 71424:
			// codes[0] is the parent event and codes[1] is the dialog id given to showDetail.
			Integer[] codes = (Integer[])event.value;
			int parentEvent = codes[0].intValue();
			int dialogEvent = codes[1].intValue();
			switch (dialogEvent)
			{
			case 10:
				// Dialog 10 is the Bluetooth-off message from checkConnection. Any answer closes
				// the controller, and parent event 0 also posts event 16 first.
				if (parentEvent == 0)
                    messageQueue.postEvent(new Event(16));
				deactivate();
    			break;
			case 11:
				messageView.hideView();
				// For result dialog 11, parent event 3 releases the thread saved from event 261.
				// Any other answer returns to the cabinet list.
				if (parentEvent == 3)
				{
				    if (waitThread != null)
					{
						try
						{
							// notify() needs the thread's monitor, hence the synchronized block.
							synchronized (waitThread)
							{
								// resume the waiting thread
								waitThread.notify();										
							}
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
						waitThread = null;
					}
				}
				else
				{
					cabinetListView.showView();										
				}
				break;
			default:
				// Other dialog ids return false without reaching super.accept.
				return false;
			}
			return true;
		case 73729:
		    // 73729, 73730 and 73731 map to protocol versions 327681, 327682 and 327683. The
		    // version is set on the session and the result message is shown, and the event still
		    // goes on to super.accept.
		    cabinetListView.hideView();
		    protocolVersion = 327681;
		    session.protocolVersion = protocolVersion;
	        showResultMessage(protocolVersion);
			break;
		case 73730:
		    cabinetListView.hideView();
		    protocolVersion = 327682;
		    session.protocolVersion = protocolVersion;
	        showResultMessage(protocolVersion);
			break;
		case 73731:
		    cabinetListView.hideView();
		    protocolVersion = 327683;
		    session.protocolVersion = protocolVersion;
	        showResultMessage(protocolVersion);
			break;
		default:
			break;
		}
		
		return super.accept(event);
	}

	@Override
	protected void onActivate()
	{
        // Resets the values shown in shackleCodeView. confirmed starts true, and flag is set true
        // below.
        selectedId = "";
		userName = "";
		code = "";
		confirmed = true;
		description = "";		
		
        request = new SyncSettings(settings);
		// syncTitle is "Y" only when autoSyncOn is false.
		request.syncTitle = ! request.autoSyncOn ? "Y" : "";
		// syncCount carries the action mode into the request.
		request.syncCount = actionMode;
		flag = true;
		
		// With Bluetooth off, the message from checkConnection is shown and activation stops
		// before GPS tracking and the input view are started.
		if (checkConnection())
			return;

		final ServerConfig config = new ServerConfig();
		settings.readConfigRecord( config );
		
		done = config.encrypted;
		
        if (! done)
            DeviceTools.startGpsTracking();

		updateViews();
	}

	@Override
	protected void onDeactivate() 
	{
        if (! done)
            DeviceTools.stopGpsTracking();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Views are fetched again on each resume and appended to views.
		displayView = components.getViewSet();
		cabinetListView = components.getCabinetListView();
		shackleCodeView = components.getShackleCodeView();
		pinAndCbsView = components.getPinAndCbsView();
		chooseDeviceView = components.getChooseDeviceView();
		messageView = components.getViewFactory();
		views.addElement(displayView);
		views.addElement(shackleCodeView);
		views.addElement(pinAndCbsView);
        views.addElement(chooseDeviceView);
		views.addElement(messageView);
	}
	
	protected void updateViews()
	{
		// After this, a 67329 or 67331 forwards null until a new result arrives in event 258.
		response = null;
		
		Object[] data;
		ViewController activeView;
		
		// Mode 0, and mode 1 with a device link, use pinAndCbsView with the request. Every other
		// case uses shackleCodeView with the positional array.
		if (actionMode == 0)
		{
			activeView = pinAndCbsView;
			pinAndCbsView.initView(request);
		}
		else if ((actionMode == 1) && (settings.hasDeviceLink()))
		{
			// In mode 1 with a device link, these request flags are forced before the view opens:
			// nearby check, both release sessions and auto sync off, device linked on.
			request.nearbyCheck = false;
			request.releaseLaxaSession = false;
			request.autoSyncOn= false;
			request.releaseHtSession = false;
			request.deviceLinked = true;
		
			activeView = pinAndCbsView;
			pinAndCbsView.initView(request);
		}
		else
		{
			// pinCodeMode is true only in modes 1 and 4 with crash reporting enabled.
			boolean pinCodeMode = ((actionMode == 1) || (actionMode == 4)) &&
			    appConfig.isCrashReportingEnabled();
			// The order is mode, pinCodeMode, id, flag, code, confirmed, description, userName.
			// shackleCodeView reads it by position.
			data = new Object[] {
			        new Integer(actionMode),
			        new Boolean(pinCodeMode),
			        selectedId,
			        new Boolean(flag),
			        code,
			        new Boolean(confirmed),
			        description,
                    userName
                };
						
			shackleCodeView.initView(data);
			activeView = shackleCodeView;
		}

		activeView.showView();
	}

	public void startFlashFirmware(final String file)
	{
		// The file and the mode must be set before activate(), because onActivate and the 68608
		// handler read them.
		firmwareFile = file;
		actionMode = 5;
		activate();
	}
	
	protected boolean processResponse()
	{
        // The result is shown even when null. The follow-up events only fire when response is
        // present and exitCode is 0.
        displayView.showResult(response);

        if ((response != null) && (response.exitCode == 0))
		{
			int action = response.action;
			// Event 3 is posted for actions 0 and 11, and for action 1 only when tracing is
			// disabled. For example, action 1 with tracing on posts nothing here.
			if ((action == 0) || (action == 11) || (! appConfig.isTracEnabled() && (response.action == 1)))
			{
				messageQueue.postEvent(new Event(3));
			}
		}

        if ((response != null)
                && (response.action == 4)
                && (response.exitCode == 0))
        {
            // Action 4 success posts 67331, which closes this controller and forwards the response
            // as 268435488.
            messageQueue.postEvent(new Event(67331));
        }

		return true;
	}

	public void startObtainKey()
	{
		actionMode = 0;
		activate();
	}
	
	/**
	 * Returns true when Bluetooth is off, after showing dialog 10, whose answer comes back as
	 * event 71424. onActivate then stops.
	 */
	protected boolean checkConnection()
	{
		boolean bluetoothOff = DeviceTools.isBluetoothOff();
		if (bluetoothOff)
		{
			messageView.showFullDetail(
					10,
					1, 
					4,
					"",
					StringResources.getString(IntConstants.TEXT_OFFLINE),
					StringResources.getSupportFooter(false),
					false,
					new String[] { StringResources.getString(IntConstants.BLUETOOTH_SETTINGS) }
			);
			messageView.showView();
		}
		
		return bluetoothOff;
	}

	public void startReadKeybox()
	{
		actionMode = 2;
		activate();
	}
	
	public void startReadShowings()
	{
		actionMode = 4;
		activate();
	}
	
	public void startReleaseShackle()
	{
		actionMode = 1;
		activate();
	}
	
	/**
	 * The record must be stored before activate(), since mode 3 writes selectedItem when the start
	 * event arrives.
	 */
	public void startWriteKeybox(final ProfileRecord selection)
	{
		selectedItem = selection;
		actionMode = 3;
		activate();
	}

}
