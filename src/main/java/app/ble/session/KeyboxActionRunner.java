/*
 * Runs one keybox session per request on a worker thread: a public start method checks and records
 * the request, then run() discovers the device, connects with up to three handshake attempts, sets
 * up the session and executes the requested action. It then sends the finish frame, disconnects
 * and reports. Every exchange goes through the single shared frame buffer: a build method fills it
 * with a command byte and payload, receiveAndCheck sends it, reads the reply back into the same
 * buffer and checks its status. Three one-shot timers guard discovery, connection and each
 * receive; when one fires it sets a flag, closes the streams and notifies this object, and
 * resolveStatus then turns every later step's result into that timeout's code. Results accumulate
 * in the SessionReport field, are logged to the KeyboxStore at the end and reach the EventSink as
 * event 258.
 */
package app.ble.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.os.Build;

import app.diag.model.AccessCode;
import app.diag.model.BaseRecord;
import app.diag.model.ComplexFrame;
import app.diag.model.DateStamp;
import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.ExtendedFrame;
import app.diag.model.SerialPayload;
import app.diag.model.ServerConfig;
import app.diag.model.ShortFrame;
import app.diag.model.StatusRecord;
import app.diag.model.SyncHelper;
import app.diag.model.SyncSettings;
import app.diag.model.SyncState;
import app.diag.model.TimeWindowRecord;
import app.diag.model.TokenRecord;
import app.diag.model.TrackingRecord;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.ByteUtils;
import app.util.CipherUtil;
import app.util.DateUtils;
import app.util.DeviceTools;
import app.util.FileTools;
import app.util.LogManager;
import app.util.Logger;
import app.util.StringUtils;
import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.ekey.application.AppFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Subclasses supply the transport. openInput and openOutput return the streams used for each
 * frame, discover and performHandshake find and connect to the device, isReadyForSetup decides
 * whether runSetup repeats the handshake, and onWatchdogTimeout reacts to an expired discovery
 * timer. The instance itself is the monitor that the watchdogs, safeNotify and the box-open delay
 * wait and notify on.
 */
public abstract class KeyboxActionRunner implements Runnable {

    /**
     * Only stores the collaborators; the level is set on the static logger, so constructing any
     * runner changes it for every instance.
     */
    public KeyboxActionRunner(EventSink eventListener, KeyboxStore database)
    {
        this.eventListener = eventListener;
        this.database      = database;

        logger.setLevel(0);
    }

    /**
     * Names the keyboxState values passed to setState, for log lines; an unknown value is printed
     * as its number.
     */
    public static final String stateName(int value)
    {
        switch (value)
        {
            case 0  : return "IDLE";
            case 1  : return "DISCOVERY";
            case 2  : return "CONNECT";
            case 3  : return "BEGIN_COMMUNICATION";
            case 4  : return "EXECUTE_ACTION";
            case 5  : return "END_COMMUNICATION";
            case 6  : return "DISCONNECT";
            case 7  : return "STATE_DELAY_BOX_OPEN";
            default : return String.valueOf(value);
        }
    }

    /**
     * Decides whether checkAuthorizationCookies moves on to the next cookie after a refusal. All
     * listed codes lie in the range checkReplyStatus produces, 36864 plus a reply status byte; any
     * other result, including 0, ends the cookie loop.
     */
    protected static boolean isTransientError(int returnCode)
    {
        switch(returnCode)
        {
        case 36902 :
        case 36906 :
        case 36982 :
        case 36984 :
        case 36985 :
        case 36986 :
        case 36989 :
            return true;
        default    :
            return false;
        }
    }

    /**
     * Names the action numbers that startAction receives and runWithRetries dispatches on; used as
     * the worker thread name and in logError.
     */
    public static final String actionName(int value)
    {
        switch (value)
        {
            case 0  : return "OBTAIN_KEY";
            case 1  : return "RELEASE_SHACKLE";
            case 2  : return "READ_KEYBOX";
            case 3  : return "WRITE_KEYBOX";
            case 4  : return "READ_SHOWINGS";
            case 5  : return "ACTION_FLASH_FIRMWARE";
            default : return String.valueOf(value);
        }
    }

    /**
     * Reads a firmware file made of CRLF terminated hex lines.
     */
    public static final Vector readFirmwareFile(String filename)
    {
        // Returns null when the file is missing or reading throws, and an empty Vector when
        // FileTools yields no bytes; each element is one byte array decoded from a hex line.
        if (!FileTools.fileExists(filename))
        {
            logger.debug("processFirmwareFile", "File: "+filename+" DOES NOT EXIST!");
            return null;
        }

        try
        {
            Vector result = new Vector();

            logger.debug("processFirmwareFile", "Reading file: "+filename);

            byte[] data = FileTools.readFileBytes(filename);

            if (data != null)
                logger.debug("processFirmwareFile", "Read "+data.length+" bytes.");

            // The loop stops one byte early so data[ii+1] stays in range. Only text followed by
            // CRLF becomes a line, so bytes after the last CRLF are not added. Example:
            // "0A0B\r\n01\r\n" yields the arrays {0x0A,0x0B} and {0x01}.
            for (int ii=0, length=(data!=null?data.length-1:0), start=0; ii<length; ii++)
            {
                if ((data[ii] == '\r') && (data[ii+1] == '\n'))
                {
                    byte[] line = new byte[ii-start];

                    ByteUtils.copyBytes(data, start, line, 0, line.length);

                    result.addElement(StringUtils.hexToBytes(StringUtils.nullTerminatedString(line, 0, line.length)));

                    // start moves past the CRLF, and ii is set one before it so the loop increment
                    // resumes exactly at the next line's first byte.
                    start = ii + 2;

                    ii = start - 1;
                }
            }

            logger.debug("processFirmwareFile", "Done Processing file, Lines: "+result.size());

            return result;
        }
        catch (Exception ex)
        {
            logger.error("processFirmwareFile", "", ex);
        }

        return null;
    }

    /**
     * Opens the stream a reply is read from; receiveFrame calls it before every frame and treats
     * null as a receive failure.
     */
    protected abstract java.io.InputStream openInput() throws IOException;

    /**
     * Sends the first frameLength bytes of the shared frame as a build method left them. The
     * command is announced as event 257 first, and the output stream is opened anew for each
     * frame. An IOException is stored in result.lastError and reported as 39429; success adds the
     * bytes to result.bytesSent. All returns pass through resolveStatus, so a pending stop or
     * timeout replaces the result.
     */
    protected int sendFrame()
    {
        try
        {
            emitEvent(new Event(257,new Integer(command)));

            if (result.loggingEnabled)
                result.appendTxRxLog(true, StringUtils.bytesToHexRange(frame,0,frameLength));

            logger.debug("sendFrame", "TX: " + frameLength + " bytes");

            outputStream = openOutput();

            if (outputStream == null)
                return resolveStatus(39429);

            outputStream.write(frame,0,frameLength);
            outputStream.flush();

            result.bytesSent += frameLength;
        }
        catch (IOException ex)
        {
            result.lastError = ex;

            logError("sendFrame", ex);

            return resolveStatus(39429);
        }

        return resolveStatus(0);
    }

    /**
     * Kept as fields so disconnect, which the watchdog timer threads also call, can close whatever
     * stream is open.
     */
    private OutputStream    outputStream;

    private InputStream      inputStream;

    /**
     * Builds the session key from the stored value for the active serial and the device serial
     * read by parseSerial, so serial must be set first. Returns null when there is no current
     * activity or readKpin reports a non-zero status. The output starts with the serial written as
     * four bytes, followed by the first 12 bytes of the SyncHelper.encrypt output; any further
     * bytes of the array stay zero.
     */
    public final byte[] deriveSessionKey()
    {
        Activity context = AppFactory.getCurrentActivity();

        if (context == null)
        return null;

        byte[] keyValue = new byte[16];

        if (database.readKpin(PrefsStore.getString(context,KeyboxStore.ACTIVE_SERIAL_KEY,null),keyValue, 0) != 0)
        return null;

        byte[] encrypted = SyncHelper.encrypt(keyValue,serial);

        byte[] result = new byte[encrypted.length];

        ByteUtils.writeUint32(1, result, 0, serial);

        System.arraycopy(encrypted, 0, result, 4, 12);

        return result;
    }

    /**
     * run compares this value with 68608 to refuse release and showings reads without a PIN on the
     * direct-key path.
     */
    public void setDataSourceState(int state)
    {
        this.dataSourceState = state;
    }

    /**
     * Opens the stream a frame is written to; sendFrame calls it for every frame and treats null
     * as a send failure.
     */
    protected abstract java.io.OutputStream openOutput() throws IOException;

    /**
     * Keeps the per-read size inside the 125-byte frame; values outside 0..125 fall back to 125.
     * readMemory and readString request blockSize - 1 data bytes per frame because the reply's
     * first byte is not data.
     */
    public void setBlockSize(int size)
    {
        if (size <= 125 && size >= 0)
            blockSize = size;
        else
            blockSize = 125;
    }

    /**
     * Only the first call has effect. Setting stopRequested makes resolveStatus return 39461 from
     * every later step. For a direct key the broker session is told to stop; otherwise the streams
     * are closed, which breaks a blocked read, and safeNotify wakes run or a box-open delay
     * waiting on this object.
     */
    public void interrupt()
    {
        if (stopRequested)
        return;

        stopRequested = true;

        if (directKey)
        {
            AppFactory.getInstance().getBrokerSession().interruptCommunication();
        }
        else
        {
            disconnect();
            logger.debug("safeNotify", " interrupt IN KEYBOXCLIENT");
            safeNotify();
        }

    }

    /**
     * Out-of-range values fall back to 122. writeMemoryChunks sends chunkSize - 7 data bytes per
     * frame, since buildChunkFrame spends seven bytes on command, address and length; with 122 a
     * frame carries 115 data bytes and totals 122, inside the 125-byte buffer.
     */
    public void setChunkSize(int size)
    {
        if (size <= 122 && size >= 0)
            chunkSize = size;
        else
            chunkSize = 122;
    }

    /**
     * True from the worker's setState(1) until run's finally block sets keyboxState back to 0.
     */
    public boolean isBusy()
    {
        return keyboxState != 0;
    }

    /**
     * Null is stored as empty so pin.length() in buildShackleFrame and run never sees null. A
     * non-empty PIN makes buildShackleFrame send keyB derived from it instead of keyA.
     */
    public void setPin(String value)
    {
        pin = value == null ? "" : value;
    }

    protected boolean isStopped()
    {
        return stopRequested;
    }

    /**
     * Common entry for all start methods. keyId must be non-null and at most 12 characters, since
     * buildAuthCookie writes it into a 14-byte field. accessRequest is kept only for obtain-key
     * and release-shackle so logAction cannot pick up one left from another action. Returns 0 once
     * the worker is started; the outcome arrives later as event 258.
     */
    protected int startAction(String keyId, int targetIndex, int action, boolean readMemory)
    {
        if (keyId == null)
            return 39432;

        if (keyId.length() > 12)
            return 39433;

        if (keyboxState != 0)
            return 39434;

        if (action != 0 && action != 1)
            accessRequest = null;

        this.keyId       = keyId;
        this.targetIndex = targetIndex;
        this.action      = action;
        this.readMemory  = readMemory;

        worker = new Thread(this, actionName(this.action));

        logger.debug("startAction", "Thread.activeCount=" + Thread.activeCount());

        worker.start();

        return 0;
    }

    /**
     * Writes the session report and, for a successful obtain-key, release-shackle, write or
     * showings action, one tracking record. Any failure status, and the read-keybox and firmware
     * actions, map to -1 and add no record. Exceptions are logged and swallowed so run's finally
     * block still emits the final event.
     */
    protected void logAction(int status)
    {
        int             logCode;

        try
        {
            database.addDiagnosticKeybox(result);

            result.saveSession();

            switch (status)
            {
            case 0  :

                switch (action)
                {
                case 0 :

                    logCode = 0;

                    // A successful obtain-key on a profile in its default state is logged as 11
                    // instead of 0.
                    if (result.profile.isDefaultState())
                    {
                        logCode = 11;
                    }

                    break;

                case 1 :

                    logCode = 1;

                    break;

                case 3 :

                    logCode = 3;

                    break;

                case 4 :

                    logCode = 2;

                    break;

                default :

                    logCode = -1;

                    break;
                }

                break;

            default :

                logCode = -1;

                break;
            }

            if (logCode != -1)
            {

                TrackingRecord logRecord = new TrackingRecord();

                logRecord.status = logCode;

                // rawBytes must be at least as long as keyboxData, which parseStartConnectionReply
                // filled.
                System.arraycopy(result.keyboxData,0,logRecord.rawBytes,0,result.keyboxData.length);

                logRecord.keyboxSerial   = result.keyboxSerial;

                logRecord.keySerial = sessionInfo.serialNumber;

                // startDate is the keybox clock from the start-connection reply; endDate, below,
                // is the phone's current UTC time.
                logRecord.startDate = DateUtils.formatCompactDateTime(result.keybox.toCalendar());

                ServerConfig localConfig = new ServerConfig();

                database.readConfigRecord(localConfig);

                logRecord.endDate = DateUtils.formatCompactDateTime(DateUtils.calendarOf(DateUtils.nowUtcMillis()));

                logRecord.timeZoneQuarters = result.timezoneQuarters;

                // For codes 0, 11 and 1, stopTime carries over from the most recent tracking
                // record when that record is for the same keybox, has no extraFlag and holds a
                // 14-character stop time; otherwise this record starts a new span ending at its
                // own endDate. Example: two releases in a row on the same box both keep the first
                // record's stopTime.
                if ((logRecord.status == 0)
                ||  (logRecord.status == 11)
                ||  (logRecord.status == 1))
                {
                    logRecord.extraFlag = false;

                    TrackingRecord topRecord = new TrackingRecord();

                    if (database.readLastTracking(topRecord) != 0)
                    {
                        logRecord.stopTime = logRecord.endDate;
                    }
                    else
                    if ((topRecord.extraFlag)
                    ||  (topRecord.keyboxSerial != logRecord.keyboxSerial)
                    ||  (topRecord.stopTime == null)
                    ||  (topRecord.stopTime.length() != 14))
                    {
                        logRecord.stopTime = logRecord.endDate;
                    }
                    else
                    {
                        logRecord.stopTime = topRecord.stopTime;
                    }
                }

                // Location is attached only when keyConfig.encrypted is false, and in that case
                // GPS tracking is stopped afterwards whether or not a fix was found. geoLoc[3]
                // holds a time in milliseconds that is formatted into sessionId.
                if (!keyConfig.encrypted)
                {
                    double[] geoLoc = DeviceTools.getLastLocation();

                    if (geoLoc != null)
                    {
                        logRecord.latitude   = geoLoc[0];

                        logRecord.longitude  = geoLoc[1];

                        logRecord.altitude   = geoLoc[2];

                        logRecord.sessionId = DateUtils.formatCompactDateTime(DateUtils.calendarOf((long)geoLoc[3]));
                    }

                    DeviceTools.stopGpsTracking();
                }

                // Title and description come from the access request only when its auto-sync or
                // heartbeat flags are on; syncTitle "Y" becomes "Yes", anything else "No".
                if (accessRequest != null)
                {
                    if (accessRequest.autoSyncOn)
                    {
                        logRecord.title =   "Y".equals(accessRequest.syncTitle) ? "Yes" : "No";
                    }

                    if (accessRequest.heartbeatOn)
                    {
                        logRecord.description = accessRequest.syncDescription;
                    }
                }

                // A two-letter locale is recorded; for "AD" with adFlag false, adValue replaces
                // any title set above. adFlag defaults to true in resetState, so the override
                // needs startReleaseShackle to pass false.
                if (locale != null
                &&  locale.length() == 2)
                {
                    logRecord.language = locale;

                    if (locale.equalsIgnoreCase("AD")
                    &&  !adFlag)
                        logRecord.title = adValue;
                }

                database.addTracking(logRecord);
            }
        }
        catch (Exception ex)
        {
            logger.error("logAction", "", ex);
        }
    }

	/**
	 * Arms the one-shot timer around each performHandshake attempt in runWithRetries. When it
	 * fires on the Timer thread it sets connectTimedOut, closes the streams and notifies this
	 * object, so resolveStatus reports 39457. Any previous timer is cancelled first, so at most
	 * one is pending.
	 */
	protected void startConnectWatchdog()
	{
		final Object self = this;
		
		TimerTask discoverWatchdogTask = new TimerTask()
		{
            @Override
			public void run()
			{
				try
				{
					connectTimedOut = true;
					disconnect();

                    synchronized (self) {self.notify();}
				}
				catch (Exception ex)
				{
					logger.error("discoverConnectTimer.run", "", ex);
				}
			}
		};
		
		cancelConnectWatchdog();
		
		connectTimer = new Timer();

		connectTimer.schedule(discoverWatchdogTask, connectWatchdogMs);
	}

	/**
	 * Example: a failing 'K' cookie frame logs "Command=4B", since the command is printed in
	 * upper-case hex.
	 */
	protected void logError(String method, Exception ex)
    {
        StringBuffer log = new StringBuffer();

        log.append("Action="+actionName(action));

        log.append(", State="+stateName(keyboxState));

        log.append(", Command="+Integer.toHexString(command).toUpperCase());

        logger.error(method, log.toString(), ex);
    }

    /**
     * Guards discover in run, by default for 300000 ms. On expiry it also calls onWatchdogTimeout
     * before notifying, and resolveStatus then reports 39425.
     */
    protected void startDiscoverWatchdog()
    {
        final KeyboxActionRunner self = this;

        TimerTask discoverWatchdogTask = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    discoverTimedOut = true;
                    disconnect();
                    onWatchdogTimeout();

                    synchronized (self) {self.notify();}
                }
                catch (Exception ex)
                {
                    logger.error("discoverWatchdogTimer.run", "", ex);
                }
            }
        };

        cancelDiscoverWatchdog();

        discoverTimer = new Timer();

        discoverTimer.schedule(discoverWatchdogTask, discoverWatchdogMs);
    }

    /**
     * Adds a code 13 tracking record for each unit processPendingUnits sent successfully; duration
     * holds count, which that caller passes as the unit's id. Any other status adds nothing, and
     * errors are logged and swallowed.
     */
    protected void logCounter(int status, long count)
    {
        int             logCode = -1;

        try
        {
            switch (status)
            {
            case 0      :

                 logCode = 13;

                break;
            }

            if (logCode != -1)
            {

                TrackingRecord logRecord = new TrackingRecord();

                logRecord.duration = count;

                logRecord.status = logCode;

                System.arraycopy(result.keyboxData,0,logRecord.rawBytes,0,result.keyboxData.length);

                logRecord.keyboxSerial   = result.keyboxSerial;

                logRecord.keySerial = sessionInfo.serialNumber;

                logRecord.startDate = DateUtils.formatCompactDateTime(result.keybox.toCalendar());

                logRecord.endDate = DateUtils.formatCompactDateTime(DateUtils.now());

                logRecord.timeZoneQuarters = result.timezoneQuarters;

                database.addTracking(logRecord);
            }
        }
        catch (Exception ex)
        {
            logger.error("logAction", "", ex);
        }
    }

    /**
     * Armed by receiveFrame for each reply, by default for 30000 ms. Closing the input stream
     * makes a blocked read fail; the resulting receive error is then replaced by 39442 through
     * resolveStatus.
     */
    protected void startReceiveWatchdog()
    {
        final Object self = this;

        TimerTask receiveWatchdogTask = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    receiveTimedOut = true;
                    disconnect();

                    synchronized (self) {self.notify();}
                }
                catch (Exception ex)
                {
                    logger.error("receiveWatchdogTimer.run", "", ex);
                }
            }
        };

        cancelReceiveWatchdog();

        receiveTimer = new Timer();

        receiveTimer.schedule(receiveWatchdogTask, receiveWatchdogMs);
    }

    /**
     * Asked by runSetup; when true on the first setup pass, performHandshake runs again before the
     * type frame.
     */
    protected abstract boolean isReadyForSetup();

    /**
     * Starts an obtain-key action (0) for the request's lastSyncId with targetIndex 0 and memory
     * reads on. The request's lastError string is packed into the four-byte cardId sent by
     * buildShackleFrame, and the request stays in accessRequest for checkAuthorizationCookies and
     * logAction.
     */
    public int startAccess(SyncSettings request)
    {
        accessRequest = request;

        SyncHelper.packIdIntoBytes(accessRequest.lastError,cardId);

        return startAction(accessRequest.lastSyncId,0,0,true);
    }

	/**
	 * Runs after the shackle frame and sends the stored authorization cookies one by one in 'K'
	 * frames, in the order sendChallengeBlock listed them in the cookie table. It returns 39458
	 * when a box-open delay is required, 39462 if there are no cookies, the first non-transient
	 * result otherwise, or the last transient error if every cookie was refused that way.
	 * authModifier is the duration taken from the first cookie whose third byte is '3'; it feeds
	 * both the one-time code window and the shadow-cookie tolerance.
	 */
	protected int checkAuthorizationCookies()
	{
        AccessCode          targetCode;
        ExtendedFrame       cookie81;
        byte[]              rawCookie;
        ServerConfig        localConfig;
        long                timeMs;
        TimeWindowRecord    securityFlags;

        localConfig = new ServerConfig();

        database.readConfigRecord(localConfig);

        int authModifier = 0;

        targetCode = null;

		if (accessRequest != null)
		{
			// A 13-character code in lastError is tried as a one-time access code; only the first
			// '3' cookie is examined, and the loop breaks after it whether or not the window check
			// passes.
			if (accessRequest.lastError != null && accessRequest.lastError.length() == 13)
			{
				targetCode = AccessCode.fromCode(accessRequest.lastError);

				if (targetCode != null)
				{
					logger.debug("transmitAuthorizationCookie", "One time access code found");
					for (int keyIndex=0, countLimit=cookies.size(); keyIndex<countLimit; keyIndex += 1)
					{
		                rawCookie = (byte[])cookies.elementAt(keyIndex);

		                if (rawCookie[2] == '3')
		                {
		                    cookie81 = new ExtendedFrame();

		                    cookie81.decode(rawCookie,0);

		                    authModifier = cookie81.getPriority();
		                    
		                    logger.debug("transmitAuthorizationCookie", "One time access code matched with duration "+authModifier);

		                    timeMs        = DateUtils.nowUtcMillis();
		                    
		                    securityFlags = new TimeWindowRecord();
		                    
		        			database.readSecurityFlags(securityFlags);
		                    
		        			// securityFlags.offset counts quarter hours, so an offset of 4 moves
		        			// the checked time forward by 4 * 15 = 60 minutes.
		        			Calendar timeCalendar = DateUtils.calendarOf(timeMs + securityFlags.offset * 1000 * 60 * 15);
		        			
		                    if (authModifier != 0
		                    && AccessCode.isWithinWindow(targetCode, (byte)authModifier, localConfig.pollInterval,deriveSessionKey(), timeCalendar))
		                    {
		                    	logger.debug("transmitAuthorizationCookie", "One time access code passed time window, updating cookie");
		                    	
		                    	// On a match the code's serial is written into the cookie's tail
		                    	// and the modified bytes go back into the list, so the send loop
		                    	// below transmits the updated cookie.
		                    	BaseRecord.writeTail(rawCookie, targetCode.serial);

		                    	cookies.setElementAt(rawCookie, keyIndex);
		                    	
		                    	// A non-zero level becomes the delay; clearing lastError stops the
		                    	// same code from causing the delay again when runWithRetries
		                    	// repeats the session.
		                    	if (targetCode.level != 0)
		                    	{
			                    	logger.debug("transmitAuthorizationCookie", "One time access code has found delay of "+targetCode.level);
		                    		boxOpenDelay = targetCode.level;
		                    		accessRequest.lastError = null;
									return 39458;
		                    	}
		                    }
		                    else
		                    	logger.debug("transmitAuthorizationCookie", "One time access code DOES NOT pass time window");
		                    
							break;
		                }
					}
				}
			}
			
		}

        int returnValue = 39462;

        for (int keyIndex=0, countLimit=cookies.size(); keyIndex<countLimit; keyIndex += 1)
        {
            rawCookie = (byte[])cookies.elementAt(keyIndex);

            // Without a one-time code, authModifier still comes from the first '3' cookie met in
            // this loop, so shadow cookies after it use that duration.
            if (authModifier == 0)
            {
            	/*
            	 * Take the duration from a one time access cookie if none was found yet
            	 */
            	 if (rawCookie[2] == '3')
	             {
	                 cookie81 = new ExtendedFrame();

	                 cookie81.decode(rawCookie,0);

	                 authModifier = cookie81.getPriority();
	             }
            }
            
            /*
             * Shadow cookie that may carry a box open delay
             */
            if (boxOpenDelay == -1 && rawCookie[2] == '4')
            {
            	   ComplexFrame                container = new ComplexFrame();
	                   
	                   container.decode(rawCookie,0);
	                   
	                   if (container.hasBlockD()
	                   		&& container.hasLabel()
	                   		&& container.label != null
	                   		&& container.label.startsWith("A")
	                   		&& container.label.length() == 17)
	                   {
	                	   logger.debug("transmitAuthorizationCookie", "Shadow cookie found with one time access enabled");
	                	   
	                	   Calendar cookieTime = DateUtils.calendarOf(DateUtils.parseTimestamp(container.label.substring(1,15)));
	                	   
	                	   if (!AccessCode.isWithinTolerance(cookieTime, authModifier, localConfig.pollInterval, DateUtils.calendarOf(DateUtils.nowUtcMillis())))
	                	   {
	                		   logger.debug("transmitAuthorizationCookie", "Shadow cookie DOES NOT pass time window, skipping this cookie");

	                		   // A shadow cookie outside the tolerance is skipped entirely and
	                		   // never sent.
	                		   continue;
	                	   }

	                       // A level that maps to 0 seconds leaves boxOpenDelay at 0, and this
	                       // cookie is then sent normally.
	                       boxOpenDelay = AccessCode.durationForLevel(Integer.parseInt(container.label.substring(16,17)));
	                        
	                       logger.debug("transmitAuthorizationCookie", "Shadow cookie passes time window, delay with value "+boxOpenDelay +" seconds found");          
	                        	
	                       if (boxOpenDelay > 0)
	                           return 39458;
	                   }
            }

            if ((returnValue = buildCookieFrame(rawCookie)) != 0)
                return returnValue;

            // Success is not transient, so the loop ends on the first accepted cookie; a transient
            // refusal moves on to the next cookie.
            if (!isTransientError(returnValue = receiveAndCheck()))
                break;
        }

        return returnValue;
    }

    /**
     * Needs the 64-byte reply that buildQueryFrame expects: bytes 2 and 3 are read with
     * readBcdByte as major and minor, and a 60-byte description starts at byte 4. Any other length
     * gives 39430; reply may be null to only validate.
     */
    protected final int parseVersionReply(VersionReply reply)
    {
        int returnValue;

        if (frameLength != 64)
        {
            returnValue = 39430;
        }
        else
        {
           int    majorVersion = ByteUtils.readBcdByte(frame,2);
           int    minorVersion = ByteUtils.readBcdByte(frame,3);
           String modDate      = ByteUtils.decodeString(frame,4,60);

           if (reply != null)
           {
               reply.major = majorVersion;
               reply.minor = minorVersion;
               reply.description = modDate;
           }

           returnValue = 0;
        }

        return resolveStatus(returnValue);
    }

    /**
     * Sends the prepared frame, receives the reply and checks its status.
     */
    protected int receiveAndCheck()
    {
        int     returnValue;
        // The time measured covers send, receive and check together and is recorded only when all
        // three succeed.
        long    startTime = System.currentTimeMillis();

        if ((returnValue = sendFrame()) != 0)
            return returnValue;

        if ((returnValue = receiveFrame()) != 0)
            return returnValue;

        if ((returnValue = checkReplyStatus()) != 0)
        {
            return returnValue;
        }

        startTime = System.currentTimeMillis() - startTime;

        // firstFrameTime keeps the first successful round trip; if that took under 1 ms it reads 0
        // and the next one is stored instead. transmitTime and totalFrames accumulate over the
        // whole run, including a repeat after a box-open delay.
        if (result.firstFrameTime == 0)
            result.firstFrameTime = startTime;

        result.transmitTime += startTime;

        result.totalFrames++;

        return resolveStatus(0);
    }

    /**
     * Turns the activity record in the current reply into a TokenRecord; the layout parsed depends
     * on directKey. Only operation codes 0, 1 and 11 are stored, 9 having been mapped to 11 by the
     * parsers. While sentCount is 0 the box's stored activity is removed first, so the first kept
     * record of a download replaces the previous list.
     */
    protected void storeActivityRecord(boolean active)
    {
    	TokenRecord token = new TokenRecord();

        token.readTime.copyFrom(result.keybox);

        token.active = active;

        token.locked = false;

        token.keyboxSerial = result.keyboxSerial;

        token.timezoneQuarters = result.timezoneQuarters;

        if (directKey)
        {
            parseRecordFrameShifted(token,frame);
        }
        else
        {
            parseRecordFrame      (token,frame);
        }

        switch (token.operationCode)
        {
        case 0  :
        case 1  :
        case 11 :

            if (sentCount == 0)
                database.removeKeyboxActivity(result.keyboxSerial);

            database.addKeyboxActivity(token);

            result.pendingCount++;
            sentCount++;

            break;
        }
    }

    /**
     * Builds a 'Y' frame from cookie and sends it up to tries times, stopping early on 0 or 37093;
     * both count as success and return 0. Example with tries 3: three refusals with 36902 return
     * 36902.
     */
    protected int sendCookieAndPoll(byte[] cookie, int tries)
    {
        int returnValue = buildRawFrame(cookie);

        if (returnValue != 0)
            return resolveStatus(returnValue);

        int counter = 0;

        while (counter < tries)
        {
            if (   ((returnValue = receiveAndCheck()) == 0)
                || (returnValue ==  37093))
                break;

            counter += 1;
        }

        return resolveStatus(counter < tries ? 0 : returnValue);
    }

    /**
     * Reads the DateStamp that follows the command and status bytes; with readTimezone the next
     * byte is the keybox timezone in quarter hours, otherwise keyboxTimezone is 0.
     * executeObtainKey passes true only when the query form of the flag frame, whose reply is one
     * byte longer, was accepted.
     */
    protected final int parseClockReply(boolean readTimezone)
    {
        int cursor = 2;

        keyboxClock = new DateStamp();

        cursor   += keyboxClock.decode(frame,cursor);

        if (readTimezone)
        {
            keyboxTimezone = ByteUtils.readByte(frame,cursor);
        }
        else
        {
            keyboxTimezone = 0;
        }

        return resolveStatus(0);
    }

    /**
     * Sends the remote programming units queued for this keybox as '6' frames, skipping units
     * whose isUnflagged is true. An empty queue returns 0 and leaves bulkSent false; otherwise
     * bulkSent is set before sending, which makes runSetup restart its setup once. A refused unit
     * does not stop the loop, only a build failure does, and the last sent unit's result is
     * returned. Each accepted unit gets a code 13 tracking record.
     */
    protected int processPendingUnits()
    {
        Vector batch = database.getRemoteProgrammingCookies(result.keyboxSystemCode,result.keyboxSerial);

        if (batch.size() == 0)
            return 0;

        bulkSent = true;

        ShortFrame current;

        int returnValue = 39462;

        for (int keyIndex=0; keyIndex<batch.size(); keyIndex += 1)
        {
            current = (ShortFrame)batch.elementAt(keyIndex);

            if (!current.isUnflagged())
            {
                returnValue = buildRecordFrame(current.data);

                if (returnValue != 0)
                    return returnValue;

                returnValue = receiveAndCheck();

                if (returnValue == 0)
                    logCounter(returnValue,current.id);

            }
        }

        return returnValue;
    }

    /**
     * Only a 4-byte reply updates family and product codes; any other length is ignored and still
     * returns success.
     */
    protected final int parseProductCodes()
    {
        if (frameLength == 4)
        {
            result.familyCode  = ByteUtils.readUnsignedByte(frame,2);
            result.productCode = ByteUtils.readUnsignedByte(frame,3);
        }

        return resolveStatus(0);
    }

    /**
     * The 6-byte reply to the challenge block carries the device serial at bytes 2 to 5, which
     * deriveSessionKey and buildAuthCookie rely on. Any other length gives 39430.
     */
    protected final int parseSerial()
    {
        int returnValue;

        if (frameLength != 6)
        {
            returnValue = 39430;
        }
        else
        {
            serial      = ByteUtils.readUint32(1,frame,2);

            deriveSessionKey();

            returnValue = 0;
        }

        return resolveStatus(returnValue);
    }

    /**
     * The feature check needs API level 18 (JELLY_BEAN_MR2); older devices report false, and run
     * then ends a direct-key session with 39463.
     */
    boolean hasBluetoothLe()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return AppFactory.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        else
            return false;
    }

    /**
     * Decodes the 50-byte reply to the type frame. Offsets: 2 family, 3 product, 4 firmware, 5 to
     * 8 keybox serial, 9 to 12 system code, 13 to 14 and 15 to 16 crypto versions; from 17 come
     * the keybox clock, keyboxData and the 16-byte challenge, so clock and data together take 17
     * bytes. Any other length gives 39430.
     */
    protected final int parseStartConnectionReply()
    {
        int returnValue;

        if (frameLength != 50)
        {
            returnValue = 39430;
        }
        else
        {
            int     cursor = 2;

            result.familyCode       = ByteUtils.readUnsignedByte(frame,cursor);
            result.productCode      = ByteUtils.readUnsignedByte(frame,cursor+=1);
            result.firmwareVersion  = ByteUtils.readUnsignedByte(frame,cursor+=1);
            result.keyboxSerial     = ByteUtils.readUint32(1,frame,cursor+=1);
            result.keyboxSystemCode = ByteUtils.readUint32(1,frame,cursor+=4);
            result.cryptoVersionSys = ByteUtils.readUint16(1,frame,cursor+=4);
            result.cryptoVersionOld = ByteUtils.readUint16(1,frame,cursor+=2);
            // cursor was left on the first byte of the old crypto version; this skips its two
            // bytes so the clock starts at 17.
            cursor += 2;

            cursor += result.keybox.decode(frame,cursor);

            ByteUtils.copyBytes(frame,cursor,result.keyboxData,0,result.keyboxData.length);

            cursor += result.keyboxData.length;

            ByteUtils.copyBytes(frame,cursor,challenge,0,challenge.length);

            // savedKey keeps the challenge of the first setup pass; the repeat after
            // processPendingUnits has bulkSent set and leaves it alone unless forceKeyUpdate is
            // true.
            if (forceKeyUpdate || !bulkSent)
              ByteUtils.copyBytes(challenge,0,savedKey,0,challenge.length);

            logger.debug("parseStartConnectionReply", "FamilyCode="+result.familyCode);
            logger.debug("parseStartConnectionReply", "ProductCode="+result.productCode);
            logger.debug("parseStartConnectionReply", "FirmwareVersion="+result.firmwareVersion);
            logger.debug("parseStartConnectionReply", "SerialNumber="+result.keyboxSerial);
            logger.debug("parseStartConnectionReply", "SystemCode="+StringUtils.intToHex(result.familyCode));
            logger.debug("parseStartConnectionReply", "SessionTime="+result.keybox.toStringOrDefault(""));
            logger.debug("parseStartConnectionReply", "BatteryStatus="+StringUtils.bytesToHex(result.keyboxData));

            // A write must go to the keybox the profile belongs to; a different serial gives 39446
            // before anything is written.
            if ((action == 3) && (targetConfig.id != result.keyboxSerial))
            {
                returnValue = 39446;
            }
            else
            {
                returnValue = 0;

                if (phase == 6) {

                    keyboxUnlocked = true;
                }
            }
        }

        return resolveStatus(returnValue);
    }

    /**
     * Returns 39441 for a length of -1, 39426 for fewer than two bytes, and 39427 when the first
     * byte matches neither command nor responseCommand. The second byte is read as a status only
     * when the reply command equals responseCommand; for memory reads responseCommand is 66, so an
     * echoed 64 reply is accepted without reading its byte 1, which is data. A non-zero status
     * becomes 36864 plus its value, so status 0x0D yields 36877.
     */
    protected int checkReplyStatus()
    {
        int returnValue;

        if (frameLength == -1)
        {
            returnValue = 39441;
        }
        else
        if (frameLength < 2)
        {
            returnValue = 39426;
        }
        else
        {
            int         replyCommand = ByteUtils.readUnsignedByte(frame,0);

            if ((replyCommand != command) && (replyCommand != responseCommand))
            {
                returnValue = 39427;
            }
            else
            {
                int     returnCode = ByteUtils.readUnsignedByte(frame,1);

                if ((replyCommand != responseCommand) || (returnCode == 0))
                {
                    returnValue = 0;
                }
                else
                {
                    returnValue = 36864 + returnCode;
                }
            }
        }

        return resolveStatus(returnValue);
    }

    /**
     * Listener exceptions are logged and dropped so a failing listener cannot abort the session on
     * the worker thread.
     */
    protected void emitEvent(Event event)
    {
        try
        {
            if (eventListener != null)
                eventListener.postEvent(event);
        }
        catch (Exception ex)
        {
            logger.error("postEvent", "Eating an Exception", ex);
        }
    }

    /**
     * Writes length bytes from source to consecutive device addresses in pieces of chunkSize - 7,
     * waiting for each reply. Example with chunkSize 122: 578 bytes go as five chunks of 115 and
     * one of 3. The first failure returns at once, leaving earlier chunks written.
     */
    protected int writeMemoryChunks(long address, int length, byte[] source, int offset) {

        int returnValue;

        int bytesRemaining  = length;

        long currentAddress = address;

        int currentOffset = offset;

        while (bytesRemaining > 0)
        {
            int sizeToRead = bytesRemaining;
            
            if (sizeToRead > (chunkSize-7))
            {
            	sizeToRead = chunkSize - 7;
            }

            returnValue = buildChunkFrame(currentAddress,sizeToRead,source,currentOffset,sizeToRead);
            if (returnValue != 0)
            return returnValue;

            returnValue = receiveAndCheck();
            if (returnValue != 0)
            return returnValue;

            bytesRemaining -= sizeToRead;
            currentAddress += sizeToRead;
            currentOffset += sizeToRead;
        }

        return resolveStatus(0);
    }

    /**
     * Used by runSetup in phase 1 in place of the status and challenge blocks: a '4' frame
     * carrying the 16 bytes CipherUtil.decryptBlock returns for a block of sixteen 0xFF bytes, a
     * zero block and the device challenge. The reply is the default two bytes.
     */
    protected final int sendKeyExchange()
    {
        beginFrame(52/*'4'*/);

        byte[] allOnes = new byte[16];

        for (int setIndex=0; setIndex<16; setIndex += 1)
        {
            allOnes[setIndex] = (byte)0xFF;
        }

        byte[] keyOut = CipherUtil.decryptBlock(allOnes, new byte[16],challenge);

        ByteUtils.copyBytes(keyOut,0,frame,frameLength,keyOut.length);

        frameLength += keyOut.length;

        return resolveStatus(0);
    }

    /**
     * Starts a write action (3) at targetIndex 2 with memory reads, which executeWriteKeybox needs
     * for virtualMemoryOffset; config must belong to the keybox found.
     */
    public int startWriteKeybox(String keyId, ProfileRecord config)
    {
        targetConfig = config;

        return startAction(keyId,2,3,true);
    }

    /**
     * Every build method calls this first. It restarts the frame at length 0, sets both command
     * and the accepted reply command to the given value and expects a two-byte reply, which
     * callers raise afterwards when the reply is longer.
     */
    protected final int beginFrame(int command)
    {
        frameLength = 0;

        this.command         = command;

        this.responseCommand = command;

        expectedLength       = 2;

        frameLength += ByteUtils.writeUint8(frame,0,this.command);

        return resolveStatus(0);
    }

    /**
     * An 'O' frame with a fixed 0x53 byte, pin, the enable flag and a fixed 1, expecting a 48-byte
     * reply.
     */
    protected final int buildCommandFrame(int pin,boolean enable)
    {
        beginFrame(79);

        frameLength += ByteUtils.writeUint8(frame,frameLength,0x53);

        expectedLength = 48;

        frameLength += ByteUtils.writeUint8(frame,frameLength,pin);

        frameLength += ByteUtils.writeUint8(frame,frameLength,enable?1:0);

        frameLength += ByteUtils.writeUint8(frame,frameLength,1);

        return resolveStatus(0);
    }

    /**
     * The cookie follows the 'Y' command byte and must fit in the remaining 124 bytes of the
     * frame.
     */
    protected final int buildRawFrame(byte[] cookie)
    {
        beginFrame(89);

        ByteUtils.copyBytes(cookie,0,frame,frameLength,cookie.length);

        frameLength += cookie.length;

        return resolveStatus(0);
    }

    /**
     * readVersions asks for 0, 1 and 2 and stores the replies as hardware, firmware and Bluetooth
     * versions.
     */
    protected final int buildQueryFrame(int action)
    {
        beginFrame(102/*'f'*/);

        expectedLength = 64;

        frameLength += ByteUtils.writeUint8(frame,frameLength,action);

        return resolveStatus(0);
    }

    /**
     * Sends one authorization cookie; the reply is the default two bytes, so only its status
     * matters.
     */
    protected final int buildCookieFrame(byte[] cookie)
    {
        beginFrame(75/*'K'*/);

        ByteUtils.copyBytes(cookie,0,frame,frameLength,cookie.length);

        frameLength += cookie.length;

        return resolveStatus(0);
    }

    /**
     * Layout after 'J': 16 key bytes, the four cardId bytes, then the time offset computed by
     * executeObtainKey (0 for release). With a PIN the key is keyB, built here from the PIN;
     * without one it is keyA, built during runSetup.
     */
    protected final int buildShackleFrame(byte timeOffset)
    {
        beginFrame(74/*'J'*/);

        if (pin.length() > 0)
        {
            buildAuthCookie(true);

            ByteUtils.copyBytes(keyB,0,frame,frameLength,keyB.length);

            frameLength += keyB.length;
        }
        else
        {
            ByteUtils.copyBytes(keyA,0,frame,frameLength,keyA.length);

            frameLength += keyA.length;
        }
        
        ByteUtils.copyBytes(cardId,0,frame,frameLength,cardId.length);
        
        frameLength += cardId.length;

        frameLength += ByteUtils.writeByte(frame, frameLength, timeOffset);

        return resolveStatus(0);
    }

    /**
     * Wraps one remote programming unit from processPendingUnits in a '6' frame.
     */
    protected final int buildRecordFrame(byte[] buffer)
    {
        beginFrame(54/*'6'*/);

        ByteUtils.copyBytes(buffer,0,frame,frameLength,buffer.length);

        frameLength += buffer.length;

        return resolveStatus(0);
    }

    /**
     * Used by pollKeyboxUntilReady, which sets enable only on its first request; the 48-byte reply
     * holds one activity record.
     */
    protected final int buildStatusFrame(int pin, boolean enable)
    {
        beginFrame(87/*'W'*/);

        expectedLength = 48;

        frameLength += ByteUtils.writeUint8(frame,frameLength,pin);

        frameLength += ByteUtils.writeUint8(frame,frameLength,enable?1:0);

        ByteUtils.copyBytes(keyA,0,frame,frameLength,keyA.length);

        frameLength += keyA.length;

        return resolveStatus(0);
    }

    /**
     * The reply is one leading byte plus the data, hence length + 1. Setting responseCommand to 66
     * lets checkReplyStatus accept a 66 reply, whose byte 1 it then reads as a status.
     */
    protected final int buildMemoryReadFrame(long address,int length)
    {
        beginFrame(64/*'@'*/);

        expectedLength  = length + 1;

        responseCommand = 66;

        frameLength += ByteUtils.writeUint32(1,frame,frameLength,address);

        frameLength += ByteUtils.writeUint16(1,frame,frameLength,length);

        return resolveStatus(0);
    }

    /**
     * Establishes the session after the handshake. It sends the type frame with the phase, reads
     * the connection reply, then authenticates either with one key exchange (phase 1) or with the
     * status block, challenge block, serial, queued units and keyA. Optional memory reads record
     * the memory versions and lock caps. It may restart itself once after queued units are sent;
     * the second pass skips the handshake, the units and the savedKey update because bulkSent is
     * then true.
     */
    protected int runSetup()
    {
        int         returnValue;

        if (isReadyForSetup() && !bulkSent)
        {
            if ((returnValue = performHandshake()) != 0)
                return returnValue;
        }

        if ((returnValue = buildTypeFrame()) != 0)
            return returnValue;

        if ((returnValue = receiveAndCheck()) != 0)
            return returnValue;

        if ((returnValue = parseStartConnectionReply()) != 0) {

            return returnValue;
        }

        // For a release on family 'C' product 52, event 261 hands the worker thread to the
        // listener, which must call notify on that thread object for setup to continue; an
        // InterruptedException also lets it continue.
        if (action == 1 && result.familyCode == 'C' && result.productCode == 52 && !bulkSent)
        {
            emitEvent(new Event(261,worker));

            /*
             * Wait until the listener releases the worker thread
             */
            try
            {
                synchronized (worker) { worker.wait(); }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (phase == 1)
        {
            if ((returnValue = sendKeyExchange()) != 0) {

                return returnValue;
            }

            if ((returnValue = receiveAndCheck()) != 0) {

                return returnValue;
            }
        }
        else {

            if ((returnValue = readStatusBlock()) != 0)
                return returnValue;

            if ((returnValue = receiveAndCheck()) != 0) {

                 return returnValue;
            }

            if ((returnValue = sendChallengeBlock()) != 0) {

                 return returnValue;
            }

            if ((returnValue = receiveAndCheck()) != 0) {

                 return returnValue;
            }

            if ((returnValue = parseSerial()) != 0) {

                 return returnValue;
            }

            if (!bulkSent)
            {
                // Its return value is not used; only whether bulkSent became true decides the
                // restart.
                processPendingUnits();

                if (bulkSent)
                {
                    return runSetup();
                }
            }

            if ((returnValue = buildAuthCookie()) != 0)
            {
                return returnValue;
            }

            if ((returnValue = buildKeyBFrame()) != 0)
            {
                return returnValue;
            }

            if ((returnValue = receiveAndCheck()) != 0) {

                 return returnValue;
            }
        }

        // Actions started with readMemory false, which is only firmware flashing, leave
        // virtualMemoryOffset and the memory versions at -1, so code that adds virtualMemoryOffset
        // must only run after these reads.
        if (readMemory)
        {
            byte[] value = new byte[2];

            if ((returnValue = readMemory(0xF2,2,value,0)) != 0) {

                return returnValue;
            }

            virtualMemoryOffset = ByteUtils.readUint16(0,value,0);

            logger.debug("beginKeyboxCommunication", "VirtualMemoryOffset="+StringUtils.intToHex(virtualMemoryOffset));

            if ((returnValue = readMemory(0x1400,2,value,0)) != 0) {

                return returnValue;
            }

            secureMemoryMajor = ByteUtils.readUnsignedByte(value,0);

            secureMemoryMinor = ByteUtils.readUnsignedByte(value,1);

            logger.debug("beginKeyboxCommunication", "SecureMemoryVersion="+secureMemoryMajor+"."+secureMemoryMinor);

            // The public memory version sits at the start of the area virtualMemoryOffset points
            // to; secureMemoryMinor and publicMemoryMinor later decide which optional blocks
            // executeReadKeybox and readSecureMemoryDetails read.
            if ((returnValue = readMemory(virtualMemoryOffset+0x0000,2,value,0)) != 0) {

                return returnValue;
            }

            publicMemoryMajor = ByteUtils.readUnsignedByte(value,0);

            publicMemoryMinor = ByteUtils.readUnsignedByte(value,1);

            logger.debug("beginKeyboxCommunication", "PublicMemoryVersion="+publicMemoryMajor+"."+publicMemoryMinor);
        }

        if (AppConfig.isLockCapsEnabled())
        {
            byte[] buffer=new byte[4];

            if ((returnValue = readMemory(0xFFFF005AL,4,buffer,0)) != 0) {

                 return returnValue;
            }

            result.lockCaps = ByteUtils.readUint32(0,buffer,0);

            logger.debug("beginKeyboxCommunication", "LockCaps="+result.lockCaps+", "+StringUtils.longToBinary(result.lockCaps));
        }

        if (flags.verboseOutput)
        {
            if ((returnValue = readVersions()) != 0)
            {
                return returnValue;
            }
        }

        return resolveStatus(0);
    }

    /**
     * The value flag goes to bit position 1 and the query flag to position 2 of one byte; a query
     * reply is one byte longer, 9 instead of 8.
     */
    protected final int buildFlagFrame(boolean value, boolean query)
    {
        beginFrame(72/*'H'*/);

        expectedLength = query?9:8;

        int flags = 0;

        flags = ByteUtils.setFlag(flags,1,value);
        flags = ByteUtils.setFlag(flags,2,query);

        frameLength += ByteUtils.writeUint8(frame,frameLength,(byte)flags);

        return resolveStatus(0);
    }

    /**
     * With no timer pending this does nothing, and the field is cleared even if cancel throws, so
     * the next arm starts from null.
     */
    protected void cancelConnectWatchdog()
    {
        try
        {
            if (connectTimer != null)
                connectTimer.cancel();
        }
        catch (Exception ex)
        {
            logger.error("cancelConnectWatchdog", "", ex);
        }
        finally
        {
            connectTimer = null;
        }
    }

    /**
     * An 'S' frame asking for one activity record; the third byte is present only when withGps is
     * true and then carries whether AppConfig reports a network. pollRecords drops that byte after
     * a 36904 reply.
     */
    protected final int buildActivityRequestFrame(int cookieCount,boolean withBattery,boolean withGps)
    {
        beginFrame(83/*'S'*/);

        expectedLength = 48;

        frameLength += ByteUtils.writeUint8(frame,frameLength,cookieCount);

        frameLength += ByteUtils.writeUint8(frame,frameLength,withBattery?1:0);

        if (withGps)
            frameLength += ByteUtils.writeUint8(frame,frameLength,AppConfig.isNetworkAvailable()?1:0);

        return resolveStatus(0);
    }

    /**
     * Same contract as cancelConnectWatchdog, for the discovery timer; run calls it after discover
     * and again in its finally block.
     */
    protected void cancelDiscoverWatchdog()
    {
        try
        {
            if (discoverTimer != null) {

                discoverTimer.cancel();
            }
        }
        catch (Exception ex)
        {
            logger.error("cancelDiscoverWatchdog", "", ex);
        }
        finally
        {
            discoverTimer = null;
        }
    }

    /**
     * Sends the keyA built by buildAuthCookie; executeReleaseShackle then lets parseProductCodes
     * read the reply.
     */
    protected final int buildKeyAFrame()
    {
        beginFrame(77/*'M'*/);

        ByteUtils.copyBytes(keyA,0,frame,frameLength,keyA.length);

        frameLength += keyA.length;

        return resolveStatus(0);
    }

    /**
     * Called if the discoverWatchdog gets triggered
     */
    protected abstract void onWatchdogTimeout();

    /**
     * Family 'C' product 52 gets two extra bytes chosen by protocolVersion; each of the three
     * listed values has its own pair, and any other value, including the default 0, uses the same
     * pair as the first. Other devices get the bare 'N' command.
     */
    protected final int buildAccessFrame()
    {
        beginFrame(78/*'N'*/);

        if (result.familyCode == 'C' && result.productCode == 52)
        {
        	 switch (protocolVersion)
        	 {
	         case 327681:
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0x1E);
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0);
	         	break;
	         case 327682:
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0x58);
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0x7);
	         	break;
	         case 327683:
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0x58);
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0x3C);
	         	break;
	         default:
	         	frameLength += ByteUtils.writeUint8(frame,frameLength,0x1E);
	        	frameLength += ByteUtils.writeUint8(frame,frameLength,0);
	        	break;
	         }
        }

        return resolveStatus(0);
    }

    /**
     * Same contract as cancelConnectWatchdog, for the receive timer; receiveFrame calls it in its
     * finally block after every frame.
     */
    protected void cancelReceiveWatchdog()
    {
        try
        {
            if (receiveTimer != null)
                receiveTimer.cancel();
        }
        catch (Exception ex)
        {
            logger.error("cancelReceiveWatchdog", "", ex);
        }
        finally
        {
            receiveTimer = null;
        }
    }

    /**
     * Sends stored block 1 followed by the cookie table and expects the 6-byte serial reply. The
     * cookie list is reloaded from the store unless a positive boxOpenDelay is pending, and
     * checkAuthorizationCookies later walks this same list, so both use one order. A failed block
     * read gives 39435 and a missing table 39443.
     */
    protected final int sendChallengeBlock()
    {
        beginFrame(50/*'2'*/);

        expectedLength = 6;

        int byteCount = database.readBlock(1,frame,frameLength);

        if (byteCount < 0)
            return resolveStatus(39435);

        frameLength += byteCount;

        if ((boxOpenDelay ==-1 || boxOpenDelay == 0))
            cookies = database.getAuthorizationCookies(result.keyboxSystemCode,result.keyboxSerial);

        byte[] cookieTable = database.getCookieTable(cookies);

        if (cookieTable == null)
            return resolveStatus(39443);

        ByteUtils.copyBytes(cookieTable,0,frame,frameLength,cookieTable.length);

        frameLength += cookieTable.length;

        return resolveStatus(0);
    }

    /**
     * Emits event 256 only when the value changes. run's finally block resets keyboxState to 0
     * directly, without this event.
     */
    protected void setState(int value)
    {
        if (keyboxState != value)
        {
            keyboxState = value;

            emitEvent(new Event(256,new Integer(keyboxState)));
        }
    }

    /**
     * sessionInfo is decoded from the block bytes just copied in, starting at offset 1, before
     * frameLength moves past them; logAction later takes the key serial from it.
     */
    protected final int readStatusBlock()
    {
        beginFrame(49/*'1'*/);

        int byteCount = database.readBlock(0,frame,frameLength);

        if (byteCount < 0)
            return 39435;

        sessionInfo.decode(frame,frameLength);

        frameLength += byteCount;

        return resolveStatus(0);
    }

    /**
     * Stop requests and expired watchdogs take precedence over the given return code.
     */
    protected int resolveStatus(int returnCode)
    {
        // Example: a receive timeout closes the stream, the read throws and receiveFrame would
        // return 39428, but this check turns it into 39442. A stop request outranks every timeout.
        if (stopRequested   ) return 39461;
        if (receiveTimedOut ) return 39442;
        if (discoverTimedOut) return 39425;
        if (connectTimedOut ) return 39457;
        if (cancelled       ) return 39456;
        if (stopped         ) return 39462;

        return returnCode;
    }

    /**
     * Carries the phase chosen in run from the stored sync flags; the reply must be the 50 bytes
     * parseStartConnectionReply decodes.
     */
    protected int buildTypeFrame()
    {
        beginFrame(48/*'0'*/);

        expectedLength = 50;

        frameLength += ByteUtils.writeUint8(frame,frameLength,phase);

        return resolveStatus(0);
    }

    /**
     * Called at the start of run, so it clears only session results and protocol state; request
     * inputs set by the start methods before the worker starts, such as keyId, pin, action and
     * cardId, are kept and are cleared by resetState after the run. boxOpenDelay becomes -1,
     * meaning no delay has been decided yet and shadow cookies are checked.
     */
    protected void resetSession()
    {
        command           = -1;
        responseCommand   = -1;
        stopRequested     = false;
        receiveTimedOut   = false;
        discoverTimedOut  = false;
        connectTimedOut   = false;
        cancelled         = false;
        stopped           = false;

        ByteUtils.clearBytes(keyA,0,keyA.length);
        ByteUtils.clearBytes(keyB,0,keyB.length);

        virtualMemoryOffset = -1;
        secureMemoryMajor   = -1;
        secureMemoryMinor   = -1;
        publicMemoryMajor   = -1;
        publicMemoryMinor   = -1;
        serial              = -1;

        ByteUtils.clearBytes(challenge,0,challenge.length);

        result.reset();

        firmwareLines = null;
        cookies       = null;
        keyboxClock   = null;
        keyboxTimezone = 0;
        bulkSent      = false;
        boxOpenDelay  = -1;
    }

    /**
     * Sends targetIndex and the keyA built just before it in runSetup.
     */
    protected final int buildKeyBFrame()
    {
        beginFrame(88/*'X'*/);

        frameLength += ByteUtils.writeUint8(frame,frameLength,targetIndex);

        ByteUtils.copyBytes(keyA,0,frame,frameLength,keyA.length);

        frameLength += keyA.length;

        return resolveStatus(0);
    }

    /**
     * Clears the request inputs after run has reported, so the next start method begins from
     * defaults; adFlag true means no "AD" title override.
     */
    protected void resetState()
    {
        keyId       = "";
        pin         = "";
        targetIndex = -1 ;
        action      = -1 ;
        readMemory  = false;
        directMode  = false;

        locale  = "";
        adFlag  = true;
        adValue = "";

        ByteUtils.clearBytes(cardId,0,cardId.length);

    }

    /**
     * Builds an 'O' frame from stored block 0. Byte 3 of the block is a length L and remaining is
     * L - 16; the frame gets block bytes 4 to 7, then remaining bytes from offset 12. The four
     * block bytes from offset 8 are placed at (7 + remaining) + (97 - remaining) = frame index 104
     * whatever remaining is, and the frame is zeroed first so any gap is zero. Example: L = 40
     * gives remaining 24 and a final frameLength of 35. A block read returning 0 or less gives
     * 39435.
     */
    protected final int readUserData(int status)
    {
        ByteUtils.clearBytes(frame,0,frame.length);

        beginFrame(79/*'O'*/);

        frameLength += ByteUtils.writeUint8(frame,frameLength,1);

        frameLength += ByteUtils.writeUint8(frame,frameLength,status);

        byte[] userData = new byte[49];

        if (database.readBlock(0,userData,0) > 0)
        {
            int remaining = ByteUtils.readUnsignedByte(userData,3);

            remaining -= 16;

            ByteUtils.copyBytes(userData,4,frame,frameLength,4);

            frameLength += 4;

            ByteUtils.copyBytes(userData,12,frame,frameLength,remaining);

            frameLength += remaining;

            /*
             * These four bytes land at a fixed position in the frame
             */
            ByteUtils.copyBytes(userData,8,frame,frameLength + (97 - remaining), 4);

            frameLength += 4;

            return resolveStatus(0);
        }

        return 39435;
    }

    /**
     * Connects to the discovered device; runWithRetries calls it up to three times under the
     * connect watchdog, and runSetup may call it again.
     */
    protected abstract int performHandshake();

    /**
     * The header is the 'D' command, four address bytes and two length bytes, seven in all, which
     * is why writeMemoryChunks keeps chunks to chunkSize - 7.
     */
    protected final int buildChunkFrame(long address,int length, byte[] buffer, int offset,int chunkDataLength)
    {
        beginFrame(68/*'D'*/);

        frameLength += ByteUtils.writeUint32(1,frame,frameLength,address);

        frameLength += ByteUtils.writeUint16(1,frame,frameLength,length);

        ByteUtils.copyBytes(buffer,offset,frame,frameLength,chunkDataLength);

        frameLength += chunkDataLength;

        return resolveStatus(0);
    }

    /**
     * Drives connect, setup, action and finish on the stream path. The connect step is tried up to
     * three times, each under its own watchdog, and stops early once a stop or timeout is pending.
     * A setup error returns before the action; the finish frame is sent after the action whatever
     * its result, and its own result is not kept. The time of each phase goes into result.
     */
    protected int runWithRetries() throws InterruptedException
    {
        long startTime;

        int returnCode = 0;

        int tries = 0;


        do
        {
            if ((returnCode = resolveStatus(0)) != 0)
            {
                return returnCode;
            }
            

            startTime = System.currentTimeMillis();
           
            setState(2);

            startConnectWatchdog();

            returnCode = performHandshake();

            cancelConnectWatchdog();

            result.connectTime = System.currentTimeMillis() - startTime;

            tries += 1;

        }
        while ((returnCode != 0) && (tries < 3));

        if (returnCode != 0)
            return returnCode;

        startTime = System.currentTimeMillis();

        setState(3);

        returnCode = runSetup();

        result.beginSessionTime = System.currentTimeMillis() - startTime;

        if (returnCode != 0)
            return returnCode;

        startTime = System.currentTimeMillis();

        setState(4);

        switch (action)
        {
        case 0 : returnCode = executeObtainKey     (); break;
        case 1 : returnCode = executeReleaseShackle(); break;
        case 2 : returnCode = executeReadKeybox    (); break;
        case 3 : returnCode = executeWriteKeybox   (); break;
        case 4 : returnCode = executeReadShowings  (); break;
        case 5 : returnCode = executeFlashFirmware (); break;
        }

        result.executeActionTime = System.currentTimeMillis() - startTime;

        startTime = System.currentTimeMillis();

        setState(5);

        sendFinish();

        result.endSessionTime = System.currentTimeMillis() - startTime;

        // 39458 with a positive boxOpenDelay means checkAuthorizationCookies found a delay: the
        // link is dropped, the worker waits on this object for boxOpenDelay seconds (safeNotify or
        // a watchdog can end it sooner), pauses ten more seconds and runs the whole sequence
        // again. Setting boxOpenDelay to 0 first keeps the repeat from finding the same
        // shadow-cookie delay.
        if ((returnCode == 39458) && (boxOpenDelay > 0))
        {
        	logger.debug("run","Box open delay detected, sleeping for "+boxOpenDelay+" seconds");
        	
        	setState(6);
        	
        	disconnect();
        	
        	setState(7);
        	
        	synchronized(this){this.wait(boxOpenDelay*1000);}
        	
        	boxOpenDelay = 0;
        	
        	setState(1);
        	
        	Thread.sleep(10000);
        	
        	returnCode = runWithRetries();
        }

        return returnCode;
    }

    /**
     * Sends a fixed 1, six packed time bytes from DateUtils.toPackedBytes, then keyA.
     */
    protected final int buildTimeFrame(long time)
    {
        beginFrame(73/*'I'*/);

        frameLength += ByteUtils.writeUint8(frame,frameLength,1);

        byte[] outTime = DateUtils.toPackedBytes(time);

        ByteUtils.copyBytes(outTime,0,frame,frameLength,6);

        frameLength += 6;

        ByteUtils.copyBytes(keyA,0,frame,frameLength,keyA.length);

        frameLength += keyA.length;

        return resolveStatus(0);
    }

    /**
     * Called from the worker and from watchdog timer threads. Each stream is closed on its own and
     * its field nulled even if close fails, so the next frame opens fresh streams.
     */
    protected void disconnect()
    {
        try
        { if (inputStream != null) inputStream.close(); }
        catch (IOException ex)
        {
            logger.error("disconnect", "Error Closing inputStream",ex);
        }
        finally
        { inputStream = null; }

        try
        { if (outputStream != null) outputStream.close(); }
        catch (IOException ex)
        {
            logger.error("disconnect", "Error Closing outputStream",ex);
        }
        finally
        { outputStream = null; }
    }

    /**
     * run calls it under the discovery watchdog and skips connecting on any non-zero result.
     */
    protected abstract int discover();

    /**
     * Reads records with 'W' status frames until the device answers 36990, which ends the loop as
     * success; any other error is returned. There is no count limit, so otherwise only an error
     * reply, a stop request or a receive timeout ends it.
     */
    protected int pollKeyboxUntilReady()
    {
        int returnValue = readKeyboxTimezone();

        int counter = -1;

        for (;;)
        {
            counter += 1;

            if ((returnValue = buildStatusFrame(0,counter == 0)) != 0)
                return returnValue;

            if ((returnValue = receiveAndCheck()) != 0)
            {
                if (returnValue == 36990)
                    return resolveStatus(0);
                else
                    return returnValue;
            }

            storeActivityRecord(false);
        }
    }

    /**
     * Derives a 16-byte key into keyA or, when called with true, into keyB. The challenge is
     * rotated by the sum of all challenge and session-key bytes masked to 0..127, then XORed with
     * the session key and with an ID block: a zero byte, the length, and up to 14 bytes of keyId
     * or, for keyB, the PIN. Java bytes are signed, so values 0x80 and above lower the sum; a sum
     * of -5 gives a rotation of 123. Returns 39431 when no session key is available.
     */
    protected final int buildAuthCookie(boolean... useKeyB)
    {
        byte[] key = deriveSessionKey();

        if (key == null)
            return resolveStatus(39431);

        int counter = 0;

        for (int ii=0, limit=challenge.length; ii<limit; ii++)
            counter += challenge[ii];

        for (byte keyByte : key)
            counter += keyByte;

        // This local result shadows the SessionReport field of the same name.
        byte[] result = ByteUtils.rotateBits(challenge,counter & 0x7f);

        byte[] idBlock = new byte[16];

        counter = 0;

        counter += ByteUtils.writeUint8(idBlock,counter,0);

        if ((useKeyB != null)
                && (useKeyB.length > 0)
                && (useKeyB[0]))
        {
            counter += ByteUtils.writeUint8(idBlock,counter,pin.length());
            ByteUtils.writeString(idBlock,counter,pin,14);
        }
        else
        {
            counter += ByteUtils.writeUint8(idBlock,counter,keyId.length());
            ByteUtils.writeString(idBlock,counter,keyId,14);
        }

        for (int ii=0, limit=challenge.length; ii<limit; ii++)
        {
            result[ii] ^= key   [ii];
            result[ii] ^= idBlock[ii];
        }

        if ((useKeyB != null)
                && (useKeyB.length > 0)
                && (useKeyB[0]))
        {
            System.arraycopy(result,0,keyB,0,keyB.length);
        }
        else
        {
            System.arraycopy(result,0,keyA,0,keyA.length);
        }


        return resolveStatus(0);
    }

    /**
     * Reads length bytes from address into target in pieces of at most blockSize - 1. Each piece
     * advances by what actually arrived, the smaller of the reply's data bytes and the request, so
     * after a short reply the next request continues where it stopped. Example with blockSize 125:
     * 200 bytes are read as 124 and 76.
     */
    protected int readMemory(long address, int length, byte[] target, int offset)
    {
        int returnValue;

        int bytesRemaining  = length;

        long currentAddress = address;

        int currentOffset   = offset;

        while (bytesRemaining > 0) {
            /** Data length for current frame */
            int sizeToRead = bytesRemaining;

            if (sizeToRead >= (blockSize - 1))
                sizeToRead = blockSize - 1;

            if ((returnValue = buildMemoryReadFrame(currentAddress,sizeToRead)) != 0)
                return returnValue;

            returnValue = receiveAndCheck();
            if (returnValue != 0)
                return returnValue;

            int consumed = Math.min(frameLength - 1, sizeToRead);

            /**
             * Copy over the requested data part of the frame to the target
             */
            System.arraycopy(frame, 1, target, currentOffset, consumed);

            bytesRemaining -= consumed;

            currentAddress += consumed;

            currentOffset  += consumed;
        }

        return resolveStatus(0);
    }

    /**
     * The '5' frame is sent without reading a reply.
     */
    protected int sendFinish()
    {
        int returnValue = beginFrame(53);

        if (returnValue != 0)
            return returnValue;

        return sendFrame();
    }

    /**
     * Reads a zero-terminated string of up to maxLength bytes, in the same piece size as
     * readMemory. Characters before the first zero are appended and reading stops after the piece
     * containing it; without a zero, whole replies are appended until maxLength bytes have been
     * covered.
     */
    protected int readString(long address, int maxLength, StringBuffer result)
    {
        int returnValue;

        int  charactersRemaining = maxLength;

        long currentAddress      = address;

        boolean found = false;

        while (charactersRemaining > 0 && !found) {

            /** Data length for current frame */
            int sizeToRead = charactersRemaining;

            if (sizeToRead >= (blockSize - 1))
                sizeToRead = blockSize - 1;

            if ((returnValue = buildMemoryReadFrame(currentAddress,sizeToRead)) != 0)
                return returnValue;

            returnValue = receiveAndCheck();
            if (returnValue != 0)
                return returnValue;

            /**
             * Append the characters of the frame up to a terminating zero
             */
            for (int index=1; (index<frameLength) && !found; index++)
            {
                if (frame[index] == 0)
                    found = true;
                else
                    result.append((char)frame[index]);
            }

            int consumed = frameLength - 1;

            charactersRemaining -= consumed;

            currentAddress      += consumed;

        }

        return resolveStatus(0);
    }

    /**
     * Sends each firmware line as a 'Y' frame with up to three tries and stops at the first line
     * that fails. A missing or unreadable file gives 39455 before anything is sent.
     */
    protected int executeFlashFirmware()
    {
        firmwareLines = readFirmwareFile(firmwarePath);

        if (firmwareLines == null)
            return resolveStatus(39455);

        int returnValue = 0;

        for (int keyIndex=0, countLimit=firmwareLines.size(); keyIndex<countLimit; keyIndex += 1)
        {
            byte[] cookie = (byte[])firmwareLines.elementAt(keyIndex);

            if ((returnValue = sendCookieAndPoll(cookie,3)) != 0)
                return resolveStatus(returnValue);
        }

        return resolveStatus(0);
    }

    /**
     * Starts a read action (2) at targetIndex 2 with memory reads, which executeReadKeybox needs
     * for its optional blocks.
     */
    public int startReadKeybox(String keyId)
    {
        return startAction(keyId,2,2,true);
    }

    /**
     * Worker body. It resets the session, loads the key config (defaults if the read fails) and
     * the sync flags that choose the phase, and discovers the device under its watchdog. It then
     * either runs the stream path through runWithRetries or, for a direct key, hands the session
     * to the broker and waits on this object until safeNotify sets notified. The finally block
     * always cancels all timers, disconnects, marks the runner idle, logs the action, emits event
     * 258 with the report and clears the request.
     */
    @Override
    public void run()
    {
        int     returnValue;

        long    startTime;

        startTime = System.currentTimeMillis();

        returnValue = 39462;

        try
        {
            logger.debug("run","ThreadHashCode="+Thread.currentThread().hashCode()
                            +", Name="+Thread.currentThread().getName());

            resetSession();

            result.startTime = startTime;

            if ((returnValue = database.readConfigRecord(keyConfig)) != 0)
            {
                logger.info("run", "Failed to read Key Config from DB.  Using Defaults!");
                keyConfig.reset();
            }

            phase = 0;

            database.createActiveFilter();

            if (database.loadSyncState(flags) == 0)
            {
                result.loggingEnabled = flags.saveKeyboxSession;

                // flagJ selects phase 1, in which runSetup uses the key exchange and the
                // obtain-key and release actions skip their phase-0 steps.
                phase = flags.flagJ ? 1 : 0;
            }

            startTime = System.currentTimeMillis();

            setState(1);

            startDiscoverWatchdog();

            logger.debug("timeout_check","keybox before discover");

            returnValue = discover();

            logger.debug("timeout_check","keybox after discover");

            cancelDiscoverWatchdog();

            result.discoveryTime = System.currentTimeMillis() - startTime;

            // A discover failure or a pending stop or timeout skips connecting; the finally block
            // still reports.
            if (returnValue != 0)
                return;

            if ((returnValue = resolveStatus(0)) != 0)
            {
                return;
            }

            if (!directKey)
            {

                returnValue = runWithRetries();

                return;
            }
            else
            {
                if (!hasBluetoothLe())
                {
                    returnValue = 39463;
                }
                else
                if ((dataSourceState == 68608) && (action == 1 || action == 4) && pin.length() <= 0)
                {
                    result.exitCode = 39448;
                }
                else
                {

                    logger.debug("timeout_check","keybox before cac");

                    // notified is cleared before prepareCac so a safeNotify arriving during it is
                    // not lost; the while loop also absorbs spurious wake-ups.
                    notified = false;

                    returnValue = AppFactory.getInstance().getBrokerSession().prepareCac();

                    logger.debug("timeout_check","keybox after cac");

                    if (returnValue == 0) {

                        logger.debug("timeout_check","keybox before wait");
                        synchronized (this)
                        {
                            while (!notified)
                                this.wait();
                        }
                        logger.debug("timeout_check","keybox run - the end");


                    }

                }
            }

        }
        catch (Exception ex)
        {
            result.lastError = ex;

            result.exitState = keyboxState;

            returnValue      = resolveStatus(39462);

            if (directKey)
                result.exitCode  = returnValue;

            logError("run", ex);
        }

        finally
        {
            cancelDiscoverWatchdog();

            cancelConnectWatchdog();

            cancelReceiveWatchdog();

            startTime = System.currentTimeMillis();

            setState(6);

            disconnect();

            keyboxUnlocked = false;

            result.disconnectTime = System.currentTimeMillis() - startTime;

            keyboxState = 0;

            result.action = action;

            logger.debug("run", "skipping if not direct key returnCode = " + returnValue);

            // For a direct key the outcome is whatever result.exitCode holds; otherwise the local
            // result is copied into it, so logAction and the listener see the same code.
            if (directKey)
                returnValue = result.exitCode;
            else
                result.exitCode = returnValue;

            result.lastCommand   = command;
            result.endTime       = System.currentTimeMillis();
            result.locale        = locale;
            result.adFlag        = adFlag;
            result.adValue       = adValue;

            logAction(returnValue);

            emitEvent(new Event(258,result));

            resetState();
        }

        return;
    }

    /**
     * Collects details from the device, sends the shackle frame with a clock-based time offset and
     * the authorization cookies, reads activity records and then sends the 'L' frame. With
     * heartbeat enabled the profile is saved as a snapshot, and a failed write gives 39439.
     */
    protected int executeObtainKey()
    {
        byte                timeOffset;
        int                 returnValue;
        boolean             lockAccess;
        TimeWindowRecord    securityFlags;
        long                timeNow;

        timeOffset = 0;

        if (AppConfig.isLogEnabled())
        {
            if ((returnValue = readSecureMemoryDetails()) != 0)
                return returnValue;
        }

        // The time offset is computed only when keyConfig.compressed is set and, in release
        // builds, the keybox's system code matches the one in sessionInfo; otherwise it stays 0.
        if (keyConfig.compressed && (!AppConfig.isRelease() || result.keyboxSystemCode == sessionInfo.systemCode))
        {
            lockAccess = true;

            if ((returnValue = buildFlagFrame(true,true)) != 0)
                return returnValue;

            // If the query form is refused with 36908, the plain form is sent; its reply carries
            // no timezone, and lockAccess false then adds the stored quarter-hour offset to the
            // phone time.
            if ((returnValue = receiveAndCheck()) == 36908)
            {
                if ((returnValue = buildFlagFrame(true,false)) != 0)
                    return returnValue;

                lockAccess = false;

                returnValue = receiveAndCheck();
            }

            if (returnValue != 0)
                return returnValue;

            if ((returnValue = parseClockReply(lockAccess)) != 0)
                return returnValue;

            timeNow = DateUtils.nowUtcMillis();

            if (!lockAccess)
            {
                securityFlags = new TimeWindowRecord();

                database.readSecurityFlags(securityFlags);

                timeNow += (long)(securityFlags.offset * 1000 * 60 * 15);
            }

            // The value is in whole minutes: now, minus the poll interval in minutes, minus the
            // keybox clock, divided by 60000 with truncation toward zero. Within ±7 minutes it is
            // scaled by 16, so 3 minutes gives 48 and -7 gives -112; beyond that it is clamped to
            // -127 or 127.
            long seconds = (timeNow - keyConfig.pollInterval*60*1000 - keyboxClock.toCalendar().getTime().getTime()) / 60000;

            if ((seconds >= -7) && (seconds <= 7))
            {
                timeOffset = (byte)(seconds * 16);
            }
            else
            if (seconds < -7)
            {
                timeOffset = -127;
            }
            else
            if (seconds >  7)
            {
                timeOffset =  127;
            }
            else
            {
                timeOffset =    0;
            }
        }

        if (phase == 0)
        {
           // For region 'B' the card ID stored for this keybox replaces the one packed by
           // startAccess, if the store has one.
           if (keyConfig.region == 'B')
            {
                SerialPayload meta = new SerialPayload();

                if (database.readCookieMeta(meta,result.keyboxSerial) == 0)
                {
                    ByteUtils.copyBytes(meta.payload,0,cardId,0,meta.payload.length);
                }
            }

            if ((returnValue = buildShackleFrame(timeOffset)) != 0)
                return returnValue;

            if ((returnValue = receiveAndCheck()) != 0)
                return returnValue;

            if ((returnValue = checkAuthorizationCookies()) != 0)
                return returnValue;

       }

       if (AppConfig.isSyncEnabled())
       {
            byte[] buffer = new byte[1];

            if ((returnValue = readMemory(212,1,buffer,0)) != 0)
                return returnValue;

            result.lockStatus = ByteUtils.readUnsignedByte(buffer,0);

            logger.debug("beginKeyboxCommunication", "LockStatus="+result.lockStatus+", "+StringUtils.intToBinary(result.lockStatus));
        }

        // Up to keyConfig.sessionTimeout records are read and stored as active.
        if ((returnValue = pollRecords(keyConfig.sessionTimeout,true)) != 0)
        {
            return returnValue;
        }

        if ((returnValue = beginFrame(76/*'L'*/)) != 0)
            return returnValue;

        if ((returnValue = receiveAndCheck()) != 0)
            return returnValue;

        // Heartbeat mode marks the profile enabled and fills it from the report before saving.
        if (AppConfig.isHeartbeatEnabled())
        {
            result.profile.enabled = true;

            result.profile.loadFrom(result);

            if (database.writeKeyboxSnapshot(result.profile) != 0)
                return resolveStatus(39439);
            else
                return resolveStatus(0);
        }

        return resolveStatus(0);
    }

    /**
     * Reads the kind byte and, when the memory versions allow, the note, nested block and memo, at
     * the addresses executeWriteKeybox writes: 5298 is 5220 plus the 78 bytes of contact fields,
     * 4058 is 4002 plus the 56 bytes of title and owner, and 4235 is 4002 plus 233.
     */
    protected int readSecureMemoryDetails()
    {
        byte[]  buffer;
        int     returnValue;

        buffer = new byte[1];

        if ((returnValue = readMemory(5122,1,buffer,0)) != 0)
            return returnValue;

        result.profile.kind = ByteUtils.readUnsignedByte(buffer,0);

        if (secureMemoryMinor != 0)
        {
            StringBuffer output = new StringBuffer();

            if ((returnValue = readString(5298,500,output)) != 0)
                return returnValue;

            result.profile.note = output.toString();
        }

        if (publicMemoryMinor != 0)
        {
            buffer = new byte[177];

            if ((returnValue = readMemory(virtualMemoryOffset+4058,177,buffer,0)) != 0)
                return returnValue;

            result.profile.nested.readFrom(buffer,0);

            StringBuffer output = new StringBuffer();

            if ((returnValue = readString(virtualMemoryOffset+4235,500,output)) != 0)
                return returnValue;

            result.profile.memo = output.toString();
        }

        return resolveStatus(0);
    }

    /**
     * Fills result.profile from device memory and saves it as a snapshot, giving 39439 if that
     * write fails. With a device link the read starts at 20 and covers 18 bytes, skipping
     * timestamp, prefix and suffix, which are then cleared; otherwise 30 bytes from 8 are read and
     * the category starts at buffer offset 12. In both cases category (2) and tag (4) leave 12
     * bytes for the four window decodes.
     */
    protected int executeReadKeybox()
    {
        byte[]  buffer;
        int     cursor;
        int     returnValue;
        long    startFrom;
        int     byteCount;
        boolean hasDeviceLink;

        result.profile.loadFrom(result);

        hasDeviceLink = database.hasDeviceLink();

        if (hasDeviceLink)
        {
            startFrom = 8 + 12;

            byteCount = 18;
        }
        else
        {
            startFrom = 8;

            byteCount = 30;
        }

        buffer = new byte[byteCount];

        if ((returnValue = readMemory(startFrom,byteCount,buffer,0)) != 0)
            return returnValue;

        if (hasDeviceLink)
        {
            cursor = 0;

            result.profile.updatedAt = 0;
            result.profile.prefix    = "";
            result.profile.suffix    = "";
        }
        else
        {
            cursor = 12;

            result.profile.updatedAt = ByteUtils.readUint32(1,buffer,0);
            result.profile.prefix    = ByteUtils.decodeString(buffer,4,4);
            result.profile.suffix    = ByteUtils.decodeString(buffer,8,4);
        }

        result.profile.category  = ByteUtils.readUint16(0,buffer,cursor);

        cursor += 2;

        byte[] token = new byte[4];

        ByteUtils.copyBytes(buffer,cursor,token,0,4);

        cursor += 4;

        // The tag is kept as hex text; executeWriteKeybox packs it back into four bytes with
        // SyncHelper.packIdIntoBytes.
        result.profile.tag = StringUtils.bytesToHex(token);

        cursor += result.profile.accessWindowOne  .decode(buffer,cursor);
        cursor += result.profile.accessWindowTwo  .decode(buffer,cursor);
        cursor += result.profile.accessWindowThree.decode(buffer,cursor);
        cursor += result.profile.accessWindowFour .decode(buffer,cursor);

        buffer = new byte[1];

        if ((returnValue = readMemory(5122,1,buffer,0)) != 0)
            return returnValue;

        result.profile.kind = ByteUtils.readUnsignedByte(buffer,0);

        // Contact fields and the note are read only when the secure memory minor version is
        // non-zero; the 78 bytes at 5220 hold email 20, phone 20, code 8 and city 30.
        if (secureMemoryMinor != 0)
        {
            buffer = new byte[78];

            if ((returnValue = readMemory(5220,78,buffer,0)) != 0)
                return returnValue;

            result.profile.email = ByteUtils.decodeString(buffer,0,20);
            result.profile.phone = ByteUtils.decodeString(buffer,20,20);
            result.profile.code  = ByteUtils.decodeString(buffer,40,8);
            result.profile.city  = ByteUtils.decodeString(buffer,48,30);

            StringBuffer output = new StringBuffer();

            if ((returnValue = readString(5298,500,output)) != 0)
                return returnValue;

            result.profile.note = output.toString();
        }

        // The 233 bytes at virtualMemoryOffset + 4002 hold title 16, owner 40 and the nested block
        // from 56; the memo string follows at 4235.
        if (publicMemoryMinor != 0)
        {
            buffer = new byte[233];

            if ((returnValue = readMemory(virtualMemoryOffset+4002,233,buffer,0)) != 0)
                return returnValue;

            result.profile.title = ByteUtils.decodeString(buffer,0,16);
            result.profile.owner = ByteUtils.decodeString(buffer,16,40);

            result.profile.nested.readFrom(buffer,56);

            StringBuffer output = new StringBuffer();

            if ((returnValue = readString(virtualMemoryOffset+4235,500,output)) != 0)
                return returnValue;

            result.profile.memo = output.toString();
        }

        if (AppConfig.isPolicyAllowed())
        {
            if ((returnValue = readMemory(0x0300,26,result.profile.lockOptions,0)) != 0)
                return returnValue;
        }

        if (database.writeKeyboxSnapshot(result.profile) != 0)
            return resolveStatus(39439);

        return resolveStatus(0);

    }

    /**
     * Starts a showings read (4); with keybox info the profile is read too, at targetIndex 2,
     * otherwise targetIndex 1 is used without memory reads.
     */
    public int startReadShowings(String keyId, boolean withKeyboxInfo)
    {
        directMode = withKeyboxInfo;

        return startAction(keyId,withKeyboxInfo?2:1,4,withKeyboxInfo);
    }

    /**
     * Resets sentCount so the first stored record replaces the box's activity list. Debug mode
     * uses the status-frame loop; otherwise up to 200 activity records are read.
     */
    protected int executeReadShowings()
    {
        if (directMode)
        {
            int returnValue;

            if ((returnValue = executeReadKeybox()) != 0)
                return returnValue;
        }

        sentCount = 0;

        if (AppConfig.isDebugMode())
        {
            return pollKeyboxUntilReady();
        }

        return pollRecords(200,false);
    }

    /**
     * Reads up to limit records with 'S' frames after refreshing the timezone used by
     * storeActivityRecord. The battery byte is set only on the first request. If a request
     * carrying the network byte is refused with 36904, that byte is dropped and the same record is
     * asked for again; 36990 ends the loop as success.
     */
    protected int pollRecords(int limit, boolean withKeyboxInfo)
    {
        if (limit <= 0)
            return resolveStatus(0);

        int returnValue = readKeyboxTimezone();

        for (int pullIndex=0, withBattery=1; pullIndex<(limit); )
        {
            if ((returnValue = buildActivityRequestFrame(0,pullIndex==0,withBattery==1)) != 0)
                return returnValue;

            if ((returnValue = receiveAndCheck()) != 0)
            {
                if (returnValue == 36990)
                {
                    return resolveStatus(0);
                }
                else
                if ((withBattery == 1) && (returnValue == 36904))
                {
                    withBattery = 0;

                    continue;
                }
                else
                {
                    return returnValue;
                }
            }
            else
            {
                storeActivityRecord(withKeyboxInfo);

                pullIndex += 1;
            }
        }

        return resolveStatus(0);
    }

    /**
     * Reads activity records first, then in phase 0 sends the shackle frame and cookies when a
     * device link exists (37005 from the cookies is tolerated) and the 'M' keyA frame. The product
     * bytes at 0xFFFF0038 then replace family and product codes, the profile may be read and the
     * keybox time set, and the access frame is sent. For family 'C' product 52 battery values are
     * read, and the snapshot is written for that device or in heartbeat mode without direct mode.
     */
    protected int executeReleaseShackle()
    {
        byte[]              buffer;
        int                 returnValue;
        Calendar            timeCalendar;

        if ((returnValue = pollRecords(keyConfig.sessionTimeout,true)) != 0)
            return returnValue;

        if (phase == 0)
        {
            if (database.hasDeviceLink())
            {
                if ((returnValue = buildShackleFrame((byte)0)) != 0)
                    return returnValue;

                if ((returnValue = receiveAndCheck()) != 0)
                    return returnValue;

                if ((returnValue = checkAuthorizationCookies()) == 37005)
                {
                    logger.debug("executeReleaseShackle", "908d found, ignoring");
                }
                else if (returnValue != 0) {
                    return returnValue;
                }
            }

            if ((returnValue = buildKeyAFrame()) != 0)
                return returnValue;

            if ((returnValue = receiveAndCheck()) != 0)
                return returnValue;

            if ((returnValue = parseProductCodes()) != 0)
                return returnValue;
        }

        if (AppConfig.isPolicyAllowed())
        {
            if ((returnValue = readMemory(0x0300,26,result.profile.lockOptions,0)) != 0)
                return returnValue;
        }

        buffer = new byte[2];

        if ((returnValue = readMemory(0xFFFF0038L,2,buffer,0)) != 0)
            return returnValue;

        result.familyCode  = buffer[0];

        result.productCode = buffer[1];

        if (directMode)
        {
            if ((returnValue = executeReadKeybox()) != 0)
                return returnValue;
        }

        if (keyConfig.compressed)
        {
            long startValue = DateUtils.nowUtcMillis();

            TimeWindowRecord securityFlags = new TimeWindowRecord();

            database.readSecurityFlags(securityFlags);

            startValue += securityFlags.offset * 1000 * 60 * 15;

            if ((returnValue = buildTimeFrame(startValue)) != 0)
                return returnValue;

            returnValue = receiveAndCheck();
            
            // 36978 and 36979 leave the keybox clock unchanged without failing; only a success
            // stores the phone's current UTC time, with the offset removed again, as the keybox
            // time.
            if ((returnValue != 36978) && (returnValue != 36979))
            {
            	if (returnValue != 0) {
            		return returnValue;
            	} else {
            		timeCalendar = DateUtils.calendarOf(startValue - securityFlags.offset * 1000 * 60 * 15);
            	
            		result.keybox.copyFrom(new DateStamp(timeCalendar));
            	}
            }
        }

        if ((returnValue = buildAccessFrame()) != 0) {
            return returnValue;
        }

        if ((returnValue = receiveAndCheck()) != 0) {
            return returnValue;
        }

        if ((result.familyCode == 'C' && result.productCode == 52))
        {
            buffer = new byte[2];

            if ((returnValue = readMemory(0xFFFF003EL,2,buffer,0)) != 0)
                return returnValue;

            result.profile.batteryVoltage = ByteUtils.readUint16(0,buffer,0);

            buffer = new byte[1];

            if ((returnValue = readMemory(0xFFFF0040L,1,buffer,0)) != 0)
                return returnValue;

            result.profile.batteryHoldTime = buffer[0];
        }

        if ((!directMode && AppConfig.isHeartbeatEnabled()) || (result.familyCode == 'C' && result.productCode == 52))
        {
            result.profile.loadFrom(result);

            if (database.writeKeyboxSnapshot(result.profile) != 0)
            {
                return resolveStatus(39439);
            }
        }

        return resolveStatus(0);
    }

    /**
     * Three 'f' queries, each needing a 64-byte reply, fill the hardware, firmware and Bluetooth
     * versions in that order; the first failure returns.
     */
    protected int readVersions()
    {
        int                 returnValue;
        VersionReply verHw;
        VersionReply verFw;
        VersionReply verBt;

        if ((returnValue = buildQueryFrame(0)) != 0)
            return resolveStatus(returnValue);

        if ((returnValue = receiveAndCheck()) != 0)
            return resolveStatus(returnValue);

        verHw = new VersionReply();

        if ((returnValue = parseVersionReply(verHw)) != 0)
            return resolveStatus(returnValue);

        result.hardwareMajor = verHw.major;
        result.hardwareMinor = verHw.minor;
        result.hardwareDescription = verHw.description;

        logger.debug("readVersion", "Hardware Version: "+verHw.major+"."+verHw.minor+" ("+verHw.description+")");

        if ((returnValue = buildQueryFrame(1)) != 0)
            return resolveStatus(returnValue);

        if ((returnValue = receiveAndCheck()) != 0)
            return resolveStatus(returnValue);

        verFw = new VersionReply();

        if ((returnValue = parseVersionReply(verFw)) != 0)
            return resolveStatus(returnValue);

        result.firmwareMajor = verFw.major;
        result.firmwareMinor = verFw.minor;
        result.firmwareDescription = verFw.description;

        logger.debug("readVersion", "Firmware Version: "+verFw.major+"."+verFw.minor+" ("+verFw.description+")");

        if ((returnValue = buildQueryFrame(2)) != 0)
            return resolveStatus(returnValue);

        if ((returnValue = receiveAndCheck()) != 0)
            return resolveStatus(returnValue);

        verBt = new VersionReply();

        if ((returnValue = parseVersionReply(verBt)) != 0)
            return resolveStatus(returnValue);

        result.bluetoothMajor = verBt.major;
        result.bluetoothMinor = verBt.minor;
        result.bluetoothDescription = verBt.description;

        logger.debug("readVersion", "Bluetooth Firmware Version: "+verBt.major+"."+verBt.minor+" ("+verBt.description+")");

        return resolveStatus(0);
    }


    /**
     * Writes targetConfig to the keybox in this order: 26 bytes at 12, the kind byte at 5122, 578
     * bytes at 5220, a 1 at 5121, 733 bytes at virtualMemoryOffset + 4002 and a 1 at
     * virtualMemoryOffset + 1. It then saves the snapshot, a title record if the title changed,
     * and copies the profile into result. A failure returns at once, leaving earlier blocks
     * written.
     */
    protected int executeWriteKeybox()
    {
        byte[]      buffer,section;
        String      title;
        boolean     repair;
        int         cursor,returnValue;

        targetConfig.loadFrom(result);

        buffer = new byte[16];

        if ((returnValue = readMemory(virtualMemoryOffset+4002,buffer.length,buffer,0)) != 0)
            return returnValue;

        title  = ByteUtils.decodeString(buffer,0,16);

        // repair is true when the title on the device differs from the new one; only then is a
        // title record with the current time written after the snapshot, giving 39440 if that
        // fails.
        repair = !targetConfig.title.equals(title);

        buffer = new byte[26];

        cursor  = 0                               ;

        // The 26-byte block written at 12 covers the slots executeReadKeybox reads from 12: four
        // 0xFF bytes in the prefix slot, suffix 4, category 2, tag 4 and the four windows.
        cursor += ByteUtils.writeUint32(0, buffer, cursor, 0xFFFFFFFFL);

        ByteUtils.writeString(buffer, cursor, targetConfig.suffix, 4);

        cursor += 4;

        cursor += ByteUtils.writeUint16(0, buffer, cursor, targetConfig.category);

        byte[] token = new byte[4];

        SyncHelper.packIdIntoBytes(targetConfig.tag,token);

        ByteUtils.copyBytes(token, 0, buffer, cursor, token.length);

        cursor += token.length;

        cursor += targetConfig.accessWindowOne  .encode(buffer, cursor);
        cursor += targetConfig.accessWindowTwo  .encode(buffer, cursor);
        cursor += targetConfig.accessWindowThree.encode(buffer, cursor);
        cursor += targetConfig.accessWindowFour .encode(buffer, cursor);

        if ((returnValue = writeMemoryChunks(12,26,buffer,0)) != 0)
            return returnValue;

        section  = new byte[1];

        ByteUtils.writeUint8(section,0,targetConfig.kind);

        if ((returnValue = writeMemoryChunks(5122,1,section,0)) != 0)
            return returnValue;

        buffer = new byte[578];

        ByteUtils.writeString(buffer,  0, targetConfig.email, 20);
        ByteUtils.writeString(buffer, 20, targetConfig.phone, 20);
        ByteUtils.writeString(buffer, 40, targetConfig.code  ,  8);
        ByteUtils.writeString(buffer, 48, targetConfig.city  , 30);
        ByteUtils.writeString(buffer, 78, targetConfig.note  ,500);

        if ((returnValue = writeMemoryChunks(5220,578,buffer,0)) != 0)
            return returnValue;

        section  = new byte[1];

        ByteUtils.writeUint8(section,0,1);

        if ((returnValue = writeMemoryChunks(5121,1,section,0)) != 0)
            return returnValue;

        buffer = new byte[733];

        ByteUtils.writeString(buffer,  0, targetConfig.title, 16);
        ByteUtils.writeString(buffer, 16, targetConfig.owner, 40);

        // The memo follows the nested block, at 56 plus the byte count writeTo returns; with a
        // 177-byte nested block it starts at 233, filling the 733-byte buffer exactly and matching
        // the read at 4235.
        ByteUtils.writeString(buffer, 56 + targetConfig.nested.writeTo(buffer, 56), targetConfig.memo ,500);

        if ((returnValue = writeMemoryChunks(virtualMemoryOffset+4002,733,buffer,0)) != 0)
            return returnValue;

        section = new byte[1];

        ByteUtils.writeUint8(section,0,1);

        if ((returnValue = writeMemoryChunks(virtualMemoryOffset+1,1,section,0)) != 0)
            return returnValue;

        if (database.writeKeyboxSnapshot(targetConfig) != 0)
            return resolveStatus(39439);

        if (repair)
        {
            KeyboxTitleRecord item = new KeyboxTitleRecord();

            item.id     = result.keyboxSerial;
            item.name   = targetConfig.title ;
            item.changeTime = System.currentTimeMillis();

            if (database.writeKeyboxInfo(item) != 0)
                return resolveStatus(39440);
        }

        result.profile.copyFrom(targetConfig);

        return resolveStatus(0);
    }

    /**
     * Reads until expectedLength bytes have arrived or an early status check fails. The receive
     * watchdog covers the whole frame; a read returning 0 or less just retries, so only that
     * watchdog ends a silent link. Bytes beyond the 125-byte frame are dropped. Any exception is
     * stored in result.lastError and reported as 39428 unless resolveStatus has a stop or timeout
     * to report.
     */
    protected int receiveFrame()
    {
        try
        {
            startReceiveWatchdog();

            inputStream = openInput();

            if (inputStream == null)
                return resolveStatus(39428);


            for (frameLength=0; frameLength<expectedLength; )
            {
                byte[] buff = new byte[frame.length];

                int    numberRead = inputStream.read(buff,0,buff.length);

                if (numberRead <= 0)
                {
                    logger.warn("receiveFrame", "inputStream.read returned " + numberRead + ", frameBufferLength: " + frameLength + ", expectedResponseLength: " + expectedLength );
                    continue;
                }
                else
                {
                    int frameBufferRemainingBytes = frame.length - frameLength;

                    if (numberRead > frameBufferRemainingBytes)
                    {
                        logger.warn("receiveFrame", "Read " + numberRead + " bytes, but there are only " + frameBufferRemainingBytes + " bytes available in the frameBuffer." );

                        numberRead = frameBufferRemainingBytes;

                    }
                }

                ByteUtils.copyBytes(buff,0,frame,frameLength,numberRead);

                frameLength += numberRead;

                /*
                 * Stop reading once the reply carries an error status
                 */
                if (frameLength >= 2)
                {
                    // Checking from the second byte on lets a short error reply end the read
                    // instead of waiting for the full expected length.
                    int returnCode = checkReplyStatus();

                    if (returnCode !=  0)
                    {
                        break;
                    }

                }

            }

            if (result.loggingEnabled)
                result.appendTxRxLog(false, StringUtils.bytesToHexRange(frame,0,frameLength));

            result.bytesReceived += frameLength;

            logger.debug("recieveFrame", "RX: " + frameLength + " bytes");

        }
        catch (Exception ex)
        {
            result.lastError = ex;

            logError("receiveFrame", ex);

            return resolveStatus(39428);
        }
        finally
        {
            cancelReceiveWatchdog();
        }

        return resolveStatus(0);
    }

    /**
     * Layout from byte 2: operation code, four-byte key serial, one skipped byte, the transaction
     * time, one more skipped byte, then a 33-byte agent name and phone. Operation 9 is stored as
     * 11 so storeActivityRecord keeps it.
     */
    protected void parseRecordFrame(TokenRecord item,byte[] buffer)
    {
        int cursor = 2;

        item.operationCode = ByteUtils.readUnsignedByte(buffer,cursor);

        if (item.operationCode == 9)
        {
            item.operationCode = 11;
        }

        cursor += 1;

        item.keySerial = ByteUtils.readUint32(1,buffer,cursor);

        cursor += 5;

        cursor += item.transactionTime.decode(buffer,cursor);

        cursor += 1;

        item.agentNameAndPhone = ByteUtils.decodeString(buffer,cursor,33);
    }

    /**
     * Starts a release (1). stub, mode and text go to locale, adFlag and adValue for logAction.
     * With a device link targetIndex is 0; otherwise it is 2 for a direct session and 1 for a
     * normal one. accessCode is kept in lastError of a new SyncSettings, where
     * checkAuthorizationCookies reads it as a one-time code when it has 13 characters.
     */
    public int startReleaseShackle(String keyId, boolean directSession, String stub, boolean mode, String text, String accessCode)
    {
    	
        directMode = directSession;

        locale  = stub;

        adFlag  = mode;

        adValue = text;

        int     action = directMode ? 2 : 1;

        int     index  = database.hasDeviceLink() ? 0 : action;

        accessRequest = new SyncSettings(database);

        accessRequest.lastError = accessCode;

        return startAction(keyId,index,1,directMode);
    }

    /**
     * The direct-key layout: operation code at byte 4, the key serial right after, then the time
     * read with decodeLength and the 33-byte agent field directly after it, with no skipped bytes.
     * Operation 9 is again stored as 11.
     */
    protected void parseRecordFrameShifted(TokenRecord item,byte[] buffer)
    {
        int cursor = 4;

        item.operationCode = ByteUtils.readUnsignedByte(buffer,cursor);

        if (item.operationCode == 9)
        {
            item.operationCode = 11;
        }

        cursor += 1;

        item.keySerial = ByteUtils.readUint32(1,buffer,cursor);

        cursor += 4;

        cursor += item.transactionTime.decodeLength(buffer,cursor);

        item.agentNameAndPhone = ByteUtils.decodeString(buffer,cursor,33);
    }

    /**
     * Wakes whatever waits on this object: run's wait for the broker and the box-open delay in
     * runWithRetries. notified is set inside the lock, so run's loop sees it even if the notify
     * comes before the wait starts.
     */
    protected void safeNotify()
    {
        try
        {
            logger.debug("safeNotify", "safeNotify");

            synchronized(this)
            {
                notified = true;

                notify();
            }
        }
        catch (Exception ex)
        {
            logger.error("safeNotify", "", ex);
        }
    }

    /**
     * Starts a firmware flash (5) at targetIndex 2 without memory reads, so virtualMemoryOffset
     * stays -1 during this action.
     */
    public int startFlashFirmware(String keyId, String filename)
    {
        firmwarePath = filename;

        return startAction(keyId,2,5,false);
    }

    /**
     * Stores reply byte 8 of the flag query as the timezone in quarter hours. It always returns
     * resolveStatus(0), so a refused query leaves timezoneQuarters unchanged and only a stop or
     * timeout stops the caller.
     */
    protected int readKeyboxTimezone() {

        int returnValue = 0;

        if (buildFlagFrame(true,true) == 0) {

            if ((returnValue = receiveAndCheck()) == 0) {

                result.timezoneQuarters = ByteUtils.readByte(frame, 8);
            }
        }

        return resolveStatus(0);
    }

    /***************
     ** Variables **
     ***************/

    private static final Logger logger = LogManager.getLogger(KeyboxActionRunner.class.getName());

    //------------------
    //  Timers
    //------------------

    protected Timer receiveTimer;

    /**
     * Each timer is created when armed and set back to null by its cancel method.
     */
    protected Timer discoverTimer;

    protected Timer connectTimer;

    protected DeviceInfo selectedDevice;

    /**
     * May be null; emitEvent then drops every event.
     */
    protected final EventSink eventListener;

    protected final KeyboxStore database;

    //------------------
    //  Communication
    //------------------

    protected int    action           ;
    /**
     * Set by beginFrame and compared by checkReplyStatus; resetSession sets both to -1.
     */
    protected int    command          ;
    protected int    responseCommand  ;
    protected String firmwarePath     ;
    protected Vector firmwareLines    ;
    /**
     * Bytes receiveFrame waits for; beginFrame sets 2 and build methods raise it.
     */
    protected int    expectedLength   ;
    /**
     * 0 means idle; isBusy and logError read it.
     */
    protected int    keyboxState      = 0;
    protected boolean    readMemory       ;
    protected String keyId            ;
    /**
     * Selects the broker path in run and interrupt and the shifted record layout in
     * storeActivityRecord.
     */
    protected Boolean    directKey      = false;
    protected boolean    directMode       ;
    private   int    dataSourceState  ;
    /**
     * runSetup waits on this thread object while the listener of event 261 holds it.
     */
    protected Thread worker           ;
    /**
     * Records stored in the current download; while it is zero storeActivityRecord clears the
     * box's previous list.
     */
    int              sentCount        ;
    protected ProfileRecord targetConfig;

    // State flags
    protected boolean    stopRequested    ;    // True if requesting cancelation.

    protected boolean    receiveTimedOut  ;    // True if a receive timer is expired.

    protected boolean    discoverTimedOut ;    // True if a discover timer is expired.

    /**
     * Set by the connect watchdog; resolveStatus reports it as 39457.
     */
    protected boolean    connectTimedOut  ;

    /**
     * cancelled and stopped are cleared by resetSession and rank after the timeouts in
     * resolveStatus.
     */
    protected boolean    cancelled        ;

    protected boolean    stopped          ;

    protected boolean    notified         ;    // True once safeNotify has run since it was last cleared.

    /**
     * Chooses the access-frame bytes for family 'C' product 52.
     */
    public int    protocolVersion = 0;

    //------------------
    //  Sizes and timeout values in ms
    //------------------

    protected int chunkSize         = 0x7A;	// Number of bytes to send in each frameSize chunk.

    protected int blockSize         = 0x7D;	// The maximum amount of data to read per command.

    protected int discoverWatchdogMs  = 300000;	// Maximum Discover Phase Timeout

    protected int connectWatchdogMs = 60000;	// Maximum Connect Phase Timeout

    protected int receiveWatchdogMs = 30000;	// Maximum Receive Phase Timeout

    //------------------
    //  KeyboxClient Info
    //------------------

    protected final byte[] frame            = new byte[ 0x7D];

    /**
     * The 125-byte frame is shared by request and reply, so a reply overwrites the request;
     * frameLength counts the valid bytes of whichever it holds.
     */
    protected int    frameLength        = 0;

    /**
     * Loaded in run; compressed, encrypted, region, pollInterval and sessionTimeout steer
     * obtain-key, release and logging.
     */
    protected final ServerConfig      keyConfig        = new ServerConfig ();

    /**
     * Decoded from block 0 by readStatusBlock; logAction and executeObtainKey read it.
     */
    protected final StatusRecord       sessionInfo      = new StatusRecord ();

    /**
     * Loaded in run; saveKeyboxSession turns on the TX/RX log and flagJ selects phase 1.
     */
    private final SyncState         flags            = new SyncState    ();

    protected String pin                 =  "";

    protected final SessionReport  result = new SessionReport();   // Cummulative results and flags
    /**
     * Sent by buildKeyBFrame; set by the start methods and -1 after resetState.
     */
    protected int    targetIndex         =  0;
    /**
     * Sent in the shackle frame; filled by startAccess or, for region 'B', from the stored card
     * ID.
     */
    protected final byte[]  cardId              =  new byte[4];
    /**
     * keyA and keyB are filled by buildAuthCookie and zeroed by resetSession.
     */
    protected byte[]  keyA                =  new byte[16];
    protected byte[]  keyB                =  new byte[16];
    /**
     * Set by parseSerial and used by deriveSessionKey; -1 after resetSession.
     */
    protected long   serial              ;
    /**
     * Filled from the start-connection reply and used by buildAuthCookie and sendKeyExchange.
     */
    protected final byte[]  challenge           = new byte[16];
    /**
     * Loaded by sendChallengeBlock and walked in the same order by checkAuthorizationCookies.
     */
    protected Vector cookies             ;
    protected DateStamp keyboxClock      ;
    protected int keyboxTimezone         ;   // in quarter hours, set by parseClockReply
    protected SyncSettings accessRequest        ;
    protected boolean      bulkSent             ;

    /**
     * -1 means not yet decided, 0 means no delay or already waited, a positive value is the
     * seconds to wait; resetSession sets -1 at each run.
     */
    protected int boxOpenDelay       = 0;

    /**
     * -1 until runSetup reads the memory details.
     */
    protected int virtualMemoryOffset;
    protected int secureMemoryMajor;
    protected int secureMemoryMinor;
    protected int publicMemoryMajor;
    protected int publicMemoryMinor;

    /**
     * 0 or 1 from flagJ; parseStartConnectionReply also checks for 6.
     */
    protected int    phase          =  0;

    /**
     * Copy of the first setup pass's challenge, kept across the restart after queued units.
     */
    protected byte[]  savedKey        = new byte[16];

    /**
     * Set by startReleaseShackle, copied into result and used by logAction for language and title.
     */
    protected String        locale;
    protected boolean	        adFlag;
    protected String        adValue;

    /**
     * Set in phase 6 by parseStartConnectionReply and cleared in run's finally block.
     */
    protected boolean keyboxUnlocked = false;

    protected BroadcastReceiver receiver = null;

    /**
     * When true, savedKey takes the challenge on every setup pass, not only the first.
     */
    public boolean forceKeyUpdate = false;

}
