/*
 * Runs device self-checks and builds a diagnostic report on a worker thread. Subclasses supply the
 * platform records, the extra check phases, XML serialization and delivery. Each start method sets
 * mode and then starts a new thread on this object. run() resets the shared DiagnosticState and
 * then does one of three things: runs the checks; runs them and waits for a heartbeat-and-sync
 * round; or collects and sends the report. Each check records pass or fail in status and posts a
 * progress event. run() always ends by posting status with event 1024, even after an exception.
 */
package app.diag.report;

import app.diag.codec.BaseHeartbeatTask;
import app.diag.codec.EventRecord;
import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.TimeWindowRecord;
import app.diag.storage.KeyboxStore;
import app.sync.soap.SyncSummary;
import app.sync.soap.SyncTask;
import app.util.AppLog;
import app.util.DateUtils;
import app.util.DeviceTools;
import app.util.StringUtils;
import app.util.XmlBuilder;

import com.brivono.fs.ekey.application.AppComponents;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.Vector;

public abstract class DiagnosticTask implements Runnable
{
    protected EventSink eventSink;
    /**
     * Written by a start method before the thread starts, and read once by run().
     */
    protected int mode;

    protected final KeyboxStore settings;
    protected final BaseHeartbeatTask heartbeatTask;
    protected final SyncTask syncTask;
    /**
     * A single record reused by every run. run() resets it, so the results of the previous run are
     * lost when the next run starts.
     */
    protected final DiagnosticState status;

    protected int postTestDelayMs;
    protected Thread workerThread;
    /**
     * The last progress state posted by updateState. If run() fails, it is copied into
     * status.errorCode.
     */
    protected int state;
    /**
     * Skew is allowed up to and including this many milliseconds.
     */
    protected int maxClockSkewMs;
    /**
     * The battery level must be strictly above this: a level of 10 fails and 11 passes.
     */
    protected int batteryThreshold;
    /**
     * Compared with getFreeStorage() using a strict greater-than.
     */
    protected long storageThreshold;
    /**
     * Cleared before the heartbeat is sent and set by onSyncComplete, under this object's monitor.
     */
    protected boolean syncFinished;

    public DiagnosticTask(AppComponents components)
    {
        state = DiagnosticState.STATE_IDLE;
        status = new DiagnosticState();
        postTestDelayMs = 150;
        // 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
        maxClockSkewMs = 1000 * 60 * 60;
        batteryThreshold = 10;
        // 5 * 1024 * 1000 = 5,120,000.
        storageThreshold = 5 * 1024 * 1000;

        settings = components.getKeyboxStore();
        eventSink = components.getEventSink();
        syncTask = components.getSyncTask();
        heartbeatTask = components.getHeartbeatTask();
    }

    protected abstract void runSecondPhase();

    /**
     * Check 4 passes when GPS is available. As in the other checks, the progress event goes out
     * before the check itself runs.
     */
    protected void checkSensors()
    {
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_CHECK_SENSORS)));
        status.setFlag(DiagnosticState.EF_GPS_FLAG, DeviceTools.isGpsAvailable());
        postTestSleep();
    }

    /**
     * Sleeps for postTestDelayMs. An interrupt is printed and swallowed, so the remaining checks
     * still run.
     */
    protected void postTestSleep()
    {
        try
        {
            Thread.sleep(postTestDelayMs);
        }
        catch (InterruptedException e)
        {
            System.err.println("Eating InterruptedException in postTestSleep: " + e);
        }
    }

    /**
     * Runs the checks and then waits for a heartbeat-and-sync round. mode is written before
     * start(), so the new thread sees the value.
     */
    public void startTest()
    {
        mode = DiagnosticState.MODE_RUN_TESTS;
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Runs the checks once, with no heartbeat-and-sync round.
     */
    public void startIdle()
    {
        mode = DiagnosticState.MODE_INITIALIZE;
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Adds an AppInfo section holding the app version name. Any failure is logged and the section
     * is left out, but the report carries on.
     */
    protected void appendAppInfo(Element diagnostics)
    {
        try
        {
            String namespace = diagnostics.getNamespace();
            Node appInfoSection = XmlBuilder.createElement(namespace, "AppInfo");

            appInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                  "Version",
                                                                  DeviceTools.getAppVersionName()));
            diagnostics.addChild(2, appInfoSection);
        }
        catch (Exception e)
        {
            AppLog.logError(getClass(), "appendAppInformation", e);
        }
    }

    /**
     * Key configuration records are table 2 and cookie records are table 1. collectDiagnostics
     * skips both tables in its full dump because they are written here.
     */
    protected void appendKeyConfigRecords(Element diagnostics)
    {
        appendRawRecords(diagnostics, 2);
    }

    protected void appendCookieRecords(Element diagnostics)
    {
        appendRawRecords(diagnostics, 1);
    }

    /**
     * Builds a DeviceInfo section from model, platform, OS version, battery, memory and storage
     * readings, and both clocks. Every child is built before the section is attached, so an
     * exception anywhere leaves the whole section out of the report.
     */
    protected void appendDeviceInfo(Element diagnostics)
    {
        try
        {
            String namespace = diagnostics.getNamespace();
            Node deviceInfoSection = XmlBuilder.createElement(namespace, "DeviceInfo");

            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "Model",
                                                                     DeviceTools.getDeviceModel()));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "Platform",
                                                                     DeviceTools.getOsArch()));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "Software",
                                                                     DeviceTools.getOsVersion()));
            // DeviceID holds the app version code in upper-case hex; for example, 255 gives FF.
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "DeviceID",
                                                                     Integer.toHexString(DeviceTools.getAppVersionCode()).toUpperCase()));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "Battery",
                                                                     String.valueOf(DeviceTools.getBatteryLevel())));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "FreeRAM",
                                                                     String.valueOf(DeviceTools.getFreeRam())));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "FreeStorage",
                                                                     String.valueOf(DeviceTools.getFreeStorage())));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "FreeMemoryCard",
                                                                     String.valueOf(DeviceTools.getFreeExternalStorage())));
            // The device clock and the network clock appear side by side, showing the same gap
            // that checkClockSkew measures.
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "DeviceTime",
                                                                     DateUtils.formatIsoTimestamp(DateUtils.calendarOf(System.currentTimeMillis()))));
            deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace,
                                                                     "NetworkTime",
                                                                     DateUtils.formatIsoTimestamp(DateUtils.calendarOf(DeviceTools.getNetworkTime()))));

            diagnostics.addChild(2, deviceInfoSection);
        }
        catch (Exception e)
        {
            AppLog.logError(getClass(), "appendDeviceInformation", e);
        }
    }

    /**
     * Subclass hook, called in phase ten on the root element before the logs section is attached.
     */
    protected void appendExtra(Element diagnostics)
    {
    }

    /**
     * The sync log is table 0, the database log 14, the heartbeat log 13 and the keybox log 12.
     * collectDiagnostics leaves these out of its full dump.
     */
    protected void appendSyncLog(Element diagnostics)
    {
        appendRawRecords(diagnostics, 0);
    }

    protected void appendDatabaseLog(Element diagnostics)
    {
        appendRawRecords(diagnostics, 14);
    }

    protected void appendHeartbeatLog(Element diagnostics)
    {
        appendRawRecords(diagnostics, 13);
    }

    protected void appendKeyboxLog(Element diagnostics)
    {
        appendRawRecords(diagnostics, 12);
    }

    protected abstract void appendPlatformRecords(Element diagnostics);

    /**
     * Adds one element named after the table, with one hex Data child per raw record; a table of
     * three records gives three Data children. A null record list still adds the empty element. An
     * exception, for example from an element that is not a byte[], is logged and the whole table
     * section is dropped.
     */
    protected void appendRawRecords(Element diagnostics, int tableId)
    {
        Vector tableCopy = null;

        try
        {
            String namespace = diagnostics.getNamespace();
            Node tableSection = XmlBuilder.createElement(namespace, KeyboxStore.getTableName(tableId));

            tableCopy = settings.getAllRawRecords(tableId);

            if (tableCopy != null)
            {
                int entryCount = tableCopy.size();

                for (int ii = 0; ii < entryCount; ii++)
                    tableSection.addChild(2,
                                   XmlBuilder.createElementWithValue(namespace, "Data", StringUtils.bytesToHex((byte[]) tableCopy.elementAt(ii))));
            }

            diagnostics.addChild(2, tableSection);
        }
        catch (Exception e)
        {
            AppLog.logError(getClass(), "appendRawRecords", e);
        }
    }

    /**
     * Posts event 1025 only when the state actually changes, so repeated calls with the same value
     * are silent. Each change is followed by a 50 ms pause that spaces out the progress events; an
     * interrupt during the pause is ignored.
     */
    protected void updateState(int nextState)
    {
        if (state != nextState)
        {
            state = nextState;
            eventSink.postEvent(new Event(1025, new Integer(state)));

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException i)
            {
            }
        }
    }

    protected abstract byte[] serializeXml(Element diagnostics);

    /**
     * Check 3 passes only when readSecurityFlags returns 0 and the time window it filled is active
     * now. Any non-zero result fails without looking at the window.
     */
    protected void checkDatabase()
    {
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_CHECK_DATABASE)));

        TimeWindowRecord timeWindow = new TimeWindowRecord();
        boolean databaseCheckSuccessful = (settings.readSecurityFlags(timeWindow) == 0 ? timeWindow.isActiveNow() : false);

        status.setFlag(DiagnosticState.EF_DATABASE_CHECK_FLAG, databaseCheckSuccessful);
        postTestSleep();
    }

    /**
     * Check 1 stores the level in status.batteryLevel as well as judging it.
     */
    protected void checkBattery()
    {
        status.batteryLevel = DeviceTools.getBatteryLevel();
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_CHECK_BATTERY)));
        status.setFlag(DiagnosticState.EF_BATTERY_CHECK_FLAG, (status.batteryLevel > batteryThreshold));
        postTestSleep();
    }

    protected void checkStorage()
    {
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_CHECK_FLASH_STORAGE)));
        status.setFlag(DiagnosticState.EF_FLASH_STORAGE_FLAG, (DeviceTools.getFreeStorage() > storageThreshold));
        postTestSleep();
    }

    /**
     * Check 0 compares the network clock with the device clock in either direction. If the network
     * clock is 2 hours behind, the difference is -7,200,000; it is made positive, exceeds
     * 3,600,000 and fails. A gap of exactly one hour still passes.
     */
    protected void checkClockSkew()
    {
        long difference = (DeviceTools.getNetworkTime() - System.currentTimeMillis());

        if (difference < 0)
            difference *= -1;

        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_CHECK_CLOCK_SKEW)));
        status.setFlag(DiagnosticState.EF_CLOCK_SKEW_FLAG, (difference <= maxClockSkewMs));
        postTestSleep();
    }

    /**
     * Stores the heartbeat and sets its flag to passed when exitCode is 0, then starts a sync. A
     * thread blocked in waitForRequest resumes only after onSyncComplete runs.
     */
    public void onHeartbeatComplete(EventRecord heartbeat)
    {
        status.heartbeat = heartbeat;
        boolean heartbeatSuccessful = (heartbeat.exitCode == 0);
        status.setFlag(DiagnosticState.EF_HEARTBEAT_FLAG, heartbeatSuccessful);
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_UPDATE_SETTINGS)));
        syncTask.startSync(0);
    }

    /**
     * Resets status first, so each run begins with all flags unchecked. Any exception stores the
     * last posted state in status.errorCode. The finally block always publishes status and the
     * mode that ran with event 1024, so listeners also learn of failures.
     */
    @Override
    public void run()
    {
        try
        {
            byte[] diagnostics = null;

            status.reset();

            switch (mode)
            {
            case DiagnosticState.MODE_INITIALIZE:
                runAllChecks();
                break;

            case DiagnosticState.MODE_RUN_TESTS:
                waitForRequest();
                break;

            case DiagnosticState.MODE_SEND_REPORT:
                // The report is fully built before the two state updates and before it is sent.
                diagnostics = collectDiagnostics();
                updateState(DiagnosticState.STATE_IDLE);
                // updateState posts only on change, so after building ends at phase twelve both
                // IDLE and ID_IDLE go out.
                updateState(DiagnosticState.STATE_ID_IDLE);
                sendReport(diagnostics);
                break;
            }
        }
        catch (Exception e)
        {
            status.errorCode = state;
            AppLog.logError(getClass(), "run", e);
        }
        finally
        {
            status.mode = mode;
            eventSink.postEvent(new Event(1024, status));
        }
    }

    /**
     * Expects a non-null summary and sets the sync flag to passed when exitCode is 0. syncFinished
     * and notify() are set under the same monitor that waitForRequest waits on, so the wake-up
     * cannot slip in between its test and its wait.
     */
    public void onSyncComplete(SyncSummary syncStatus)
    {
        status.syncSummary = syncStatus;
        boolean syncSuccessful = (status.syncSummary.exitCode == 0);

        status.setFlag(DiagnosticState.EF_SYNC_FLAG, syncSuccessful);

        synchronized (this)
        {
            syncFinished = true;
            notify();
        }
    }

    /**
     * Blocks the worker thread until a sync completes after the heartbeat. There is no timeout. An
     * interrupt ends the wait with InterruptedException, which run() catches.
     */
    protected void waitForRequest()
        throws InterruptedException
    {
        runAllChecks();
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_ID_WAIT_FOR_DIAGNOSTIC_REQUEST)));

        // Cleared before sendHeartbeat, so a completion that arrives quickly is not wiped out
        // afterwards. The while loop below rechecks the flag after every wake-up.
        syncFinished = false;
        heartbeatTask.sendHeartbeat();
        
        synchronized (this)
        {
            while (!syncFinished)
                wait();
        }
    }

    /**
     * The call order fixes the progress indices: checks 0 to 4 run here, then the subclass phases
     * post 5, 6 and 7. The reset repeats run()'s, so a direct call also starts clean, and the
     * timestamp marks when checking began.
     */
    protected void runAllChecks()
    {
        status.reset();
        status.timestamp = System.currentTimeMillis();

        checkClockSkew();
        checkBattery();
        checkStorage();
        checkDatabase();
        checkSensors();
        runPhaseFive();
        runSecondPhase();
        runPhaseSeven();
    }

    protected abstract void sendReport(byte[] diagnostics);

    public void startDiagnostics()
    {
        mode = DiagnosticState.MODE_SEND_REPORT;
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Builds the report tree in posted steps: app, device and platform sections; the key config
     * and cookie tables; the four log tables under DiagnosticLogs; any extra content; then every
     * remaining table under LocalDatabase. Each append logs its own failures, so a bad section is
     * dropped instead of aborting the report.
     */
    public byte[] collectDiagnostics()
    {
        byte[] reportBuffer = null;

        Element diagnostics = XmlBuilder.createElement("", "eKEYDiagnostics");
        Element localLogs = null;
        Element databaseSection = null;

        updateState(DiagnosticState.STATE_RUN_PHASE_ONE);
        appendAppInfo(diagnostics);

        updateState(DiagnosticState.STATE_RUN_PHASE_TWO);
        appendDeviceInfo(diagnostics);

        updateState(DiagnosticState.STATE_RUN_PHASE_THREE);
        appendPlatformRecords(diagnostics);

        updateState(DiagnosticState.STATE_RUN_PHASE_FOUR);
        appendKeyConfigRecords(diagnostics);

        updateState(DiagnosticState.STATE_RUN_PHASE_FIVE);
        appendCookieRecords(diagnostics);

        localLogs = XmlBuilder.createElement("", "DiagnosticLogs");

        updateState(DiagnosticState.STATE_RUN_PHASE_SIX);
        appendKeyboxLog(localLogs);

        updateState(DiagnosticState.STATE_RUN_PHASE_SEVEN);
        appendHeartbeatLog(localLogs);

        updateState(DiagnosticState.STATE_RUN_PHASE_EIGHT);
        appendDatabaseLog(localLogs);

        updateState(DiagnosticState.STATE_RUN_PHASE_NINE);
        appendSyncLog(localLogs);

        updateState(DiagnosticState.STATE_RUN_PHASE_TEN);
        appendExtra(diagnostics);
        // The logs are attached after appendExtra, so any extra content comes before them in the
        // document.
        diagnostics.addChild(2, localLogs);

        databaseSection = XmlBuilder.createElement("", "LocalDatabase");

        // Walks tables 0 to 34 but skips 0, 1, 2, 12, 13 and 14, which were written earlier, and
        // also 25. That leaves 28 tables under LocalDatabase.
        for (int ii = 0; ii < 35; ii++)
        {
            switch (ii)
            {
            case 0:
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 25:
                // already appended above, or left out
                break;

            default:
                appendRawRecords(databaseSection, ii);
            }
        }

        diagnostics.addChild(2, databaseSection);

        updateState(DiagnosticState.STATE_RUN_PHASE_TWELVE);
        // May be null if the subclass serializer fails; the value is returned as it is.
        reportBuffer = serializeXml(diagnostics);

        return reportBuffer;
    }

    protected abstract void runPhaseSeven();

    protected abstract void runPhaseFive();
}
