/*
 * Routes developer-tool events to log, database and cookie views, loading each list from the
 * keybox store or the app log and passing event values to detail views. onResume fetches every
 * view from AppComponents and adds it to the inherited views list, so it must run before accept
 * handles an event, and deactivate later hides all of them. init registers the controller and
 * calls onActivate, which shows the main view unless startFromAbout set fromAbout first. Event
 * 72205 clears that flag and deactivates, and codes not handled here go to the base accept.
 */
package com.brivono.fs.ekey.application;

import app.diag.model.Event;
import app.diag.model.SyncHelper;
import app.diag.model.TimeWindowRecord;
import app.util.AppLog;
import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.DeviceTools;

import java.util.Vector;

/**
 * Activity Manager for Developer Tools
 */
public class DeveloperToolsController extends ViewController {
    // Developer Tool views
    private com.brivono.fs.ekey.ui.ViewController mainView;
    private com.brivono.fs.ekey.ui.ViewController syncLogView;
    private com.brivono.fs.ekey.ui.ViewController syncLogDetailView;
    private com.brivono.fs.ekey.ui.ViewController keyboxLogView;
    private com.brivono.fs.ekey.ui.ViewController keyboxLogDetailView;
    private com.brivono.fs.ekey.ui.ViewController databaseLogView;
    private com.brivono.fs.ekey.ui.ViewController databaseSummaryView;
    private com.brivono.fs.ekey.ui.ViewController heartbeatLogView;
    private com.brivono.fs.ekey.ui.ViewController heartbeatLogDetailView;
    private com.brivono.fs.ekey.ui.ViewController databaseBrowserView;
    private com.brivono.fs.ekey.ui.ViewController databaseBrowserSummaryView;
    private com.brivono.fs.ekey.ui.ViewController appLogView;
    private com.brivono.fs.ekey.ui.ViewController appLogDetailView;
    private com.brivono.fs.ekey.ui.ViewController unusedView;
    private com.brivono.fs.ekey.ui.ViewController cookieListView;

    /**
     * fromAbout is true only from startFromAbout until event 72205. While it is set, the main view
     * is not shown on activation, and the two detail views get an array instead of the bare value.
     */
    private boolean fromAbout = false;

    /**
     * Construct activity.
     *
     * @param components
     * ActivityController framework
     */
    public DeveloperToolsController(AppComponents components) {
        super(components);

    }
    @Override
    public boolean accept(Event event) {
        // Handled codes return true; unmatched codes go to ViewController.accept, which only
        // handles hide and show requests that carry a view.
        switch (event.code) {
            // List events hand their Vector to beginInitView and do not call showView here, unlike
            // the detail events below, which call initView and then showView.
            case 72192: {
                Vector boxes = settings.getDiagnosticSyncLog();
                this.syncLogView.beginInitView(boxes);
                return true;
            }
            case 72193: {
                Vector v = settings.getDiagnosticKeyboxLog();
                keyboxLogView.beginInitView(v);
                return true;
            }
            case 72194: {
                Vector v = this.settings.getDiagnosticAccessLog();
                this.databaseLogView.beginInitView(v);
                return  true;
            }
            case 72195: {
                Vector v = this.settings.getDiagnosticHeartbeats();
                this.heartbeatLogView.beginInitView(v);
                return  true;
            }
            case 72196: {
                Vector v = settings.getDatabaseTableNames();
                this.databaseBrowserView.beginInitView(v);
                return true;
            }
            case 72198: {
                if (fromAbout) {
                    // Opened from About, the view receives a two-element array of the event value
                    // and Boolean false.
                    syncLogDetailView.initView(new Object[] {event.value, new Boolean(false)});
                }
                else {
                    syncLogDetailView.initView(event.value);
                }
                syncLogDetailView.showView();
                return true;
            }
            // Same handling as 72198, applied to the keybox log detail view.
            case 72199: {
                if (fromAbout) {
                    keyboxLogDetailView.initView(new Object[] {event.value, new Boolean(false)});
                }
                else {
                    keyboxLogDetailView.initView(event.value);
                }
                keyboxLogDetailView.showView();
                return true;
            }
            // The remaining detail events always pass event.value as is, with no fromAbout
            // variant.
            case 72200: {
                databaseSummaryView.initView(event.value);
                databaseSummaryView.showView();
                return true;
            }
            case 72201: {
                this.heartbeatLogDetailView.initView(event.value);
                heartbeatLogDetailView.showView();
                return true;
            }
            case 72202: {
                databaseBrowserSummaryView.initView(event.value);
                databaseBrowserSummaryView.showView();
                return true;
            }
            // The app log comes from AppLog rather than from the keybox store.
            case 72203: {
                Vector v = AppLog.getEntries();
                appLogView.beginInitView(v);
                return true;
            }
            case 72204: {
                appLogDetailView.initView(event.value);
                appLogDetailView.showView();
                return true;
            }
            case 72205: {
                fromAbout = false;
                // fromAbout is cleared before deactivating, so a later plain init shows the main
                // view again.
                deactivate();
                return true;
            }
            // Consumed without action; the break leads to the final return true.
            case 72207:
                break;
            case 72208: {
                byte[] cookieBytes;
                // Block 1 is read into a 42-byte buffer, and only a positive return code is
                // treated as data to process.
                byte[] blockData = new byte[42];
                int errorCode = settings.readBlock(1,
                        blockData, 0);
                if (errorCode > 0) {
                    TimeWindowRecord timeWindowRecord = new TimeWindowRecord();
                    timeWindowRecord.decode(blockData, 0);
                    // cookieBytes refers to the record's own startCode and endCode arrays, so
                    // clearing them changes the record in place and the encode below writes the
                    // cleared codes.
                    cookieBytes = timeWindowRecord.startCode;
                    ByteUtils.clearBytes(cookieBytes, 0, cookieBytes.length);
                    cookieBytes = timeWindowRecord.endCode;
                    ByteUtils.clearBytes(cookieBytes, 0, cookieBytes.length);
                    // The output buffer is sized from the record itself so encode fills it
                    // exactly, and the bytes are stored under the record's code.
                    cookieBytes = new byte[timeWindowRecord.size()];
                    timeWindowRecord.encode(cookieBytes, 0);
                    settings.writeCookieRecord(timeWindowRecord.code, cookieBytes);
                }
                break;
            }
            case 72209: {
                // The delay is relative: with a delay of 60000 and the clock at T, auto sync is
                // scheduled for T plus one minute, after any pending auto sync is cancelled.
                long delay = event.asLong();
                SyncHelper.cancelAutoSync();
                long time = System.currentTimeMillis();
                time += delay;
                log.debug(
                        "DEVELOPER_TOOLS_FORCE_AUTO_SYNC",
                        "Scheduling Auto Sync for: "
                                + DateUtils
                                .formatIsoTimestamp(DateUtils.calendarOf(time)));
                // The scheduled time is passed both as the trigger time and as a string argument
                // next to the autosync tag.
                DeviceTools.scheduleAutoSync(time, new String[] {"autosync", String.valueOf(time)});
                return true;
            }
            case 72210: {
                // The cookie list is initialised synchronously with initView and shown at once,
                // unlike the other list events.
                Vector v = settings.getAllCookies();
                this.cookieListView.initView(v);
                this.cookieListView.showView();
                return true;
            }
            default:
                return super.accept(event);
        }
        // Reached only by the codes that break out of the switch, 72207 and 72208.
        return true;
    }

    //----------------------------------------------------
    // Event Handler Interface
    //----------------------------------------------------


    @Override
    protected void onActivate()  {
        if (!fromAbout) {
            this.mainView.initView(null);
            mainView.showView();
        }
    }

    @Override
    protected void onDeactivate() {

    }

    @Override
    public void onResume() {
        // Views are looked up again on every resume, and this must happen before events arrive,
        // since accept uses these fields without null checks.
        super.onResume();
        this.mainView = components.getDeveloperToolsView();
        this.syncLogView = components.getSyncLogView();
        this.syncLogDetailView = components.getSyncLogDetailView();
        this.keyboxLogView = components.getKeyboxLogView();
        this.keyboxLogDetailView = components.getKeyboxLogDetailView();
        this.databaseLogView = components.getDatabaseLogView();
        this.databaseSummaryView = components.getDatabaseSummaryView();
        this.heartbeatLogView = components.getHeartbeatLogView();
        this.heartbeatLogDetailView = components.getHeartbeatLogDetailView();
        this.databaseBrowserView = components.getDatabaseBrowserView();
        this.databaseBrowserSummaryView = components.getDatabaseBrowserSummaryView();
        this.appLogView = components.getAppLogView();
        this.appLogDetailView = components.getAppLogDetailView();
        this.cookieListView = components.getCookieListView();

        // Adding the views here lets the inherited deactivate hide them all and lets
        // refreshAllViews refresh them.
        views.addElement(mainView);
        views.addElement(syncLogView);
        views.addElement(syncLogDetailView);
        views.addElement(keyboxLogView);
        views.addElement(keyboxLogDetailView);
        views.addElement(databaseLogView);
        views.addElement(databaseSummaryView);
        views.addElement(heartbeatLogView);
        views.addElement(heartbeatLogDetailView);
        views.addElement(databaseBrowserView);
        views.addElement(databaseBrowserSummaryView);
        views.addElement(appLogView);
        views.addElement(appLogDetailView);
        views.addElement(unusedView);
        views.addElement(cookieListView);
    }

    @Override
    public void onPause() {
    }

    /**
     * The flag is set before init because init calls onActivate, which reads it to decide whether
     * to show the main view.
     */
    public void startFromAbout() {
        fromAbout = true;
        init();
    }

}
