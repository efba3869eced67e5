/*
 * Central service locator for the app. initialize() sets the static backends, then builds one
 * static instance that holds the context and lazily creates and caches the event engine, the
 * keybox store, the connection services, the controllers and the views. Cached views live in a
 * Hashtable keyed by an integer id, so each id yields one view object for the factory's life. Some
 * getters instead return a new DummyView or controller on every call. The three connection
 * services choose a demo or real implementation from the store's deactivated state and stay fixed
 * until resetServices(). The event engine doubles as the event sink handed to each service.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;
import android.content.Context;

import app.ble.session.AndroidBluetoothClient;
import app.ble.session.BrokerSession;
import app.ble.session.KeyboxActionRunner;
import app.ble.session.DemoKeyboxRunner;
import app.diag.codec.BaseHeartbeatTask;
import app.diag.codec.HttpHeartbeatTask;
import app.diag.codec.SleepHeartbeatTask;
import app.diag.model.EventController;
import app.diag.model.EventEngine;
import app.diag.model.EventSink;
import app.diag.report.DiagnosticTask;
import app.diag.report.EmailDiagnosticReport;
import app.diag.storage.KeyboxStore;
import app.diag.storage.SqliteRecordStore;
import app.sync.soap.SoapConnection;
import app.sync.soap.SyncRunner;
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

import com.brivono.fs.ekey.ui.AboutViewActivity;
import com.brivono.fs.ekey.ui.AssignListingIdViewActivity;
import com.brivono.fs.ekey.ui.AuthorizeViewActivity;
import com.brivono.fs.ekey.ui.ChooseDeviceViewActivity;
import com.brivono.fs.ekey.ui.ContextHelpViewActivity;
import com.brivono.fs.ekey.ui.CookieListViewActivity;
import com.brivono.fs.ekey.ui.DataPlanViewActivity;
import com.brivono.fs.ekey.ui.DeveloperToolsView;
import com.brivono.fs.ekey.ui.DiagnosticHeartbeatLogDetailViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticHeartbeatLogViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticKeyboxLogDetailViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticKeyboxLogViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticSyncLogDetailViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticSyncLogViewActivity;
import com.brivono.fs.ekey.ui.EditSyncDnsViewActivity;
import com.brivono.fs.ekey.ui.EnterAuthCodeViewActivity;
import com.brivono.fs.ekey.ui.EnterJobNoteView;
import com.brivono.fs.ekey.ui.EnterPinAndCBSViewActivity;
import com.brivono.fs.ekey.ui.EnterShackleCodeViewActivity;
import com.brivono.fs.ekey.ui.EnterUpdateCodeViewActivity;
import com.brivono.fs.ekey.ui.FlashlightViewActivity;
import com.brivono.fs.ekey.ui.KeyMessage;
import com.brivono.fs.ekey.ui.KeyboxProgressScreen;
import com.brivono.fs.ekey.ui.KeyboxActivityDetailActivity;
import com.brivono.fs.ekey.ui.KeyboxInventoryViewActivity;
import com.brivono.fs.ekey.ui.KeyboxSnapshotView;
import com.brivono.fs.ekey.ui.ManageKeysActivity;
import com.brivono.fs.ekey.ui.OutputView;
import com.brivono.fs.ekey.ui.PendingView;
import com.brivono.fs.ekey.ui.ProgressView;
import com.brivono.fs.ekey.ui.ReviewActivityDetailsViewActivity;
import com.brivono.fs.ekey.ui.ReviewActivityViewActivity;
import com.brivono.fs.ekey.ui.ResourceStringProvider;
import com.brivono.fs.ekey.ui.SessionSummaryView;
import com.brivono.fs.ekey.ui.SettingsViewActivity;
import com.brivono.fs.ekey.ui.StringResources;
import com.brivono.fs.ekey.ui.SyncCallback;
import com.brivono.fs.ekey.ui.ViewModel;
import com.brivono.fs.ekey.ui.SyncViewController;
import com.brivono.fs.ekey.ui.TroubleshootingViewActivity;
import com.brivono.fs.ekey.ui.TracCabinetListPromptView;
import com.brivono.fs.ekey.ui.UpdateKeyPromptView;
import com.brivono.fs.ekey.ui.ViewController;
import com.brivono.fs.ekey.ui.ViewFactory;
import com.brivono.fs.ekey.ui.ViewSet;

import java.util.Hashtable;

public class AppFactory implements AppComponents
{
    /**
     * Null until initialize() runs and again after clearInstance(). AutoSyncReceiver treats null
     * as an app that is not set up.
     */
    private static AppFactory instance;
    /**
     * getCurrentActivity returns this only when it is an Activity.
     */
    protected Context context;
    protected EventEngine eventEngine;
    protected KeyboxStore session;
    protected SyncController syncController;
    public BrokerSession brokerSession;
    public KeyboxActionRunner keyboxActionRunner;
    protected app.sync.soap.SyncTask syncTask;
    protected BaseHeartbeatTask heartbeatTask;
    protected ActivationController activationController;
    protected DiagnosticTask diagnosticTask;
    /**
     * Shared by every caching view getter. The cached keys used in this class are all distinct
     * (13, 3, 7, 8, 14, 42, 59 for the custom views, and the others through getOrCreateView), so
     * no two getters overwrite each other.
     */
    protected Hashtable<Integer, ViewController> viewCache = new Hashtable<Integer, ViewController>();

    /**
     * Order matters: the event engine must exist before the store, which is built with it. The
     * store must exist before the three service getters, which read the session field directly
     * rather than through getKeyboxStore().
     */
    public AppFactory(Context context)
    {
        this.context = context;
        eventEngine = new EventEngine();

        // The return values are discarded. These calls only fill the fields, so the runner, sync
        // task and heartbeat task are chosen here from the deactivated state loaded from disk.
        getKeyboxStore();
        getKeyboxActionRunner();
        getSyncTask();
        getHeartbeatTask();
    }

    /**
     * Always creates a plain ViewModel; the other getters cache ViewModel subclasses.
     */
    private ViewController getOrCreateView(int cacheKey, Class activityClass)
    {
        // The int key is boxed to an Integer for the lookup. A miss creates the view and caches
        // it, and later calls return that same object.
        ViewController view = viewCache.get(cacheKey);
        if (view == null)
        {
            view = new ViewModel(cacheKey, activityClass, this);
            viewCache.put(cacheKey, view);
        }
        return view;
    }

    public static void clearInstance()
    {
        // Only the static reference is dropped. The old instance's services and cached views are
        // not touched.
        instance = null;
    }

    public static Activity getCurrentActivity()
    {
        Activity currentActivity = null;
        // The instanceof test means the cast below cannot fail. The result is null when the
        // factory is uninitialized or its context is not an Activity.
        if(instance != null && instance.context != null && instance.context instanceof Activity)
        {
            try
            {
                currentActivity = (Activity) instance.context;
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        return currentActivity;
    }

    public static AppFactory getInstance()
    {
        return instance;
    }

    /**
     * Sets the static backends first, since the factory and services built afterwards use them.
     * The file backend must be set before the data directory is set as its base, and the store's config
     * must load before its secure key fills the log settings. AppConfig is set last and receives
     * this local store, a separate instance from the factory's own session.
     */
    public static void initialize(Context context)
    {
        StringResources.setInstance( new ResourceStringProvider( context.getResources() ) );
        AppLog.setLogger( new LogWriter( AppLog.TAG ) );
        FileTools.setBackend( new AndroidFileManager() );
        FileTools.setBaseDirectory( AndroidPlatform.getAppDataPath( context.getApplicationInfo().packageName ) );
        // Built with a null event sink, unlike the factory's own store, which getKeyboxStore()
        // builds with the engine as its sink.
        KeyboxStore session = new SqliteRecordStore( null, context );
        session.loadConfigFromDisk();

        LogSettings logSettings = new LogSettings();
        session.loadLogSettings( logSettings );
        LogManager.initialize( new AndroidLogBackend(), logSettings );

        CipherUtil.setEngine( new AesCipher() );
        DeviceTools.setBackend( new AndroidPlatform( context ) );
        // Runs after the file, log, cipher and device backends are set, because the constructor
        // builds the store and services that use them.
        AppFactory.instance = new AppFactory( context );
        AppConfig.setInstance( new TracesEkeyApplication( session ) );
    }

    @Override
    public ViewController getManageKeysView() {

        return getOrCreateView(77, ManageKeysActivity.class );
    }

    @Override
    public ViewController getSettingsView()
    {

        return getOrCreateView(12, SettingsViewActivity.class );
    }

    @Override
    public ViewController getEditSyncDnsView()
    {
        return getOrCreateView( 61, EditSyncDnsViewActivity.class );
    }

    @Override
    public ViewFactory getViewFactory()
    {
        // The cache is typed as ViewController, so the cached KeyMessage is cast back to
        // ViewFactory on each call.
        Integer key = 13;
        ViewController ret = viewCache.get(key);
        if (ret == null)
        {
            ret = new KeyMessage(this);
            viewCache.put(key, ret);
        }
        return (ViewFactory ) ret;
    }

    @Override
    public ViewController getSyncLogDetailView()
    {
        return getOrCreateView( 20, DiagnosticSyncLogDetailViewActivity.class );
    }

    @Override
    public ViewController getPendingView()
    {
        ViewController ret = viewCache.get(3);
        if (ret == null)
        {
            ret = new PendingView(this);
            viewCache.put(3, ret);
        }
        return ret;
    }

    @Override
    public ViewController getKeyboxLogView()
    {
        return getOrCreateView( 21, DiagnosticKeyboxLogViewActivity.class );
    }

    @Override
    public ViewSet getViewSet()
    {
        Integer key = 7;
        ViewController view = viewCache.get(key);
        if (view == null)
        {
            view = new KeyboxProgressScreen(7, this);
            viewCache.put(key, view);
        }
        return (ViewSet) view;
    }

    @Override
    public EventController getEventEngine()
    {
        // The constructor already sets the engine. This fallback keeps getEventSink() working if
        // the field is ever null.
        if( eventEngine == null )
            eventEngine = new EventEngine();
        return eventEngine;
    }

    @Override
    public ViewController getOtaUpdatePromptView()
    {
        // Not cached: every call returns a fresh DummyView. The same holds for the other DummyView
        // getters.
        return new DummyView( 43 );
    }

    @Override
    public ViewController getFlashlightView()
    {
        return getOrCreateView( 60, FlashlightViewActivity.class );
    }

    @Override
    public ViewController getUpdateCodeView()
    {
        return getOrCreateView( 16, EnterUpdateCodeViewActivity.class );
    }

    /**
     * The implementation is chosen once, from the session's deactivated state at the first call. A
     * later change takes effect only after resetServices().
     */
    @Override
    public KeyboxActionRunner getKeyboxActionRunner()
    {
        if( keyboxActionRunner == null )
        {

            // Reads the session field directly, which is why the constructor builds the store
            // before calling this.
            if ( session.isDeactivated() )
            {
                keyboxActionRunner = new DemoKeyboxRunner( getEventSink(), getKeyboxStore() );
            }
            else
                {
                AndroidBluetoothClient service = new AndroidBluetoothClient( getEventSink(), getKeyboxStore(), context );
                // These sizes are set only on the Bluetooth client; the demo runner gets neither.
                service.setBlockSize( 50 );
                service.setChunkSize( 40 );

                keyboxActionRunner = service;
            }

        }
        return keyboxActionRunner;
    }

    @Override
    public ViewController getChooseDeviceView()
    {
        return getOrCreateView( 36, ChooseDeviceViewActivity.class );
    }

    @Override
    public ViewController getDataPlanView()
    {
        return getOrCreateView( 2, DataPlanViewActivity.class );
    }

    @Override
    public ViewController getShackleCodeView()
    {
        return getOrCreateView( 11, EnterShackleCodeViewActivity.class );
    }

    @Override
    public ViewController getAboutView()
    {
        return getOrCreateView( 6, AboutViewActivity.class );
    }

    @Override
    public DiagnosticTask getDiagnosticTask() {
        if (diagnosticTask == null) {
            // Created once and kept for the factory's life. resetServices() does not clear it.
            diagnosticTask = new EmailDiagnosticReport(this);
        }
        return diagnosticTask;
    }

    @Override
    public ViewController getDatabaseLogView()
    {
        return new DummyView( 23 );
    }

    @Override
    public SyncCallback getSyncCallback()
    {
        Integer key = 8;
        ViewController ret = viewCache.get(key);
        if (ret == null)
        {
            ret = new SyncViewController(8, this);
            viewCache.put(key, ret);
        }
        return (SyncCallback) ret;
    }

    @Override
    public ViewController getKeyboxActivityDetailView()
    {
        return getOrCreateView( 33, KeyboxActivityDetailActivity.class );
    }

    @Override
    public ViewController getContextHelpView()
    {
        return getOrCreateView( 62, ContextHelpViewActivity.class );
    }

    @Override
    public ViewController getDatabaseSummaryView()
    {
        return new DummyView( 24 );
    }

    @Override
    public ViewController getKeyboxInventoryView()
    {
        return getOrCreateView( 15, KeyboxInventoryViewActivity.class );
    }

    @Override
    public ViewController getKeyboxSnapshotView()
    {
        Integer key = 59;
        ViewController ret = viewCache.get(key);
        if (ret == null)
        {
            ret = new KeyboxSnapshotView(this);
            viewCache.put(key, ret);
        }
        return ret;
    }

    @Override
    public ViewController getEditShackleView()
    {
        return new DummyView( 34 );
    }

    @Override
    public ViewController getKeyboxLogDetailView()
    {
        return getOrCreateView( 22, DiagnosticKeyboxLogDetailViewActivity.class );
    }

    @Override
    public ViewController getUpdateKeyPromptView()
    {
        return getOrCreateView( 35, UpdateKeyPromptView.class);
    }

    @Override
    public ViewController getSplashView()
    {
        return new DummyView( 1 );
    }

    @Override
    public KeyboxStore getKeyboxStore()
    {
        if( session == null )
        {
            // The store's config is loaded right after creation, so the deactivated check in the
            // service getters sees stored state.
            session = new SqliteRecordStore( getEventSink(), context );
            session.loadConfigFromDisk();
        }
        return session;
    }

    @Override
    public ViewController getDatabaseBrowserSummaryView()
    {
        return new DummyView( 28 );
    }

    @Override
    public OutputView getOutputView()
    {
        Integer key = 42;
        ViewController ret = viewCache.get(key);
        if (ret == null)
        {
            ret = new ProgressView(42, this);
            viewCache.put(key, ret);
        }
        return (OutputView) ret;
    }

    @Override
    public ViewController getAppLogDetailView()
    {
        return new DummyView( 30 );
    }

    @Override
    public ViewController getHeartbeatLogView()
    {

        return getOrCreateView( 25, DiagnosticHeartbeatLogViewActivity.class );
    }

    @Override
    public ViewController getKeyboxActivityView()
    {
        Integer key = 14;
        ViewController ret = viewCache.get(key);
        if (ret == null)
        {
            ret = new SessionSummaryView(this);
            viewCache.put(key, ret);
        }
        return ret;
    }

    @Override
    public DeveloperToolsController getDeveloperToolsController()
    {
        // A new controller on each call, so callers share no controller state through this
        // factory.
        return new DeveloperToolsController( this );
    }

    @Override
    public ViewController getHeartbeatLogDetailView()
    {

        return getOrCreateView( 26, DiagnosticHeartbeatLogDetailViewActivity.class );
    }

    @Override
    public ViewController getAppLogView()
    {
        return new DummyView( 29 );
    }

    @Override
    public SyncController getSyncController()
    {
        if( syncController == null )
        {
            // Created lazily once and kept across resetServices().
            syncController = new SyncController( this );
        }
        return syncController;
    }

    /**
     * Drops the three services whose implementation depends on the deactivated state, so the next
     * getter calls rebuild them. The session, broker session, controllers and view cache are kept.
     */
    @Override
    public void resetServices()
    {
        keyboxActionRunner = null;
        syncTask = null;
        heartbeatTask = null;
    }

    @Override
    public ViewController getJobNoteView()
    {
        return getOrCreateView( 71, EnterJobNoteView.class );
    }

    @Override
    public ViewController getCookieListView()
    {

        return getOrCreateView( 75, CookieListViewActivity.class );
    }

    @Override
    public ViewController getAuthCodeView()
    {
        return getOrCreateView( 4, EnterAuthCodeViewActivity.class );
    }

    @Override
    public ViewController getCabinetListView()
    {
        return getOrCreateView( 76, TracCabinetListPromptView.class );
    }

    @Override
    public ViewController getPinAndCbsView()
    {
        return getOrCreateView( 10, EnterPinAndCBSViewActivity.class );
    }

    public Context getContext() {
        return context;
    }

    @Override
    public ViewController getReviewActivityView()
    {
        return getOrCreateView( 72, ReviewActivityViewActivity.class );
    }

    /**
     * Unlike the connection services, this one is not cleared by resetServices().
     */
    public BrokerSession getBrokerSession()
    {
        if( brokerSession == null )
        {
            brokerSession = new BrokerSession( getEventSink(), getKeyboxStore(), context );
        }
        return brokerSession;
    }

    @Override
    public ViewController getTroubleshootingView()
    {
        return getOrCreateView( 39, TroubleshootingViewActivity.class );
    }

    @Override
    public ViewController getDeveloperToolsView()
    {
        return getOrCreateView( 18, DeveloperToolsView.class );
    }

    /**
     * Every cached view is a ViewModel. Returns null for keys never created.
     */
    public ViewModel getCachedView(int key)
    {
        return (ViewModel) viewCache.get(key);
    }

    @Override
    public DiagnosticsController getDiagnosticsController()
    {
        // A new controller on each call, like getDeveloperToolsController and
        // getRecordListController.
        return new DiagnosticsController( this );
    }

    @Override
    public ActivationController getActivationController()
    {
        if( activationController == null )
        {
            activationController = new ActivationController( this );
        }
        return activationController;
    }

    /**
     * Fixed at the first call, like getKeyboxActionRunner(), until resetServices() clears it.
     */
    @Override
    public app.sync.soap.SyncTask getSyncTask()
    {
        if( syncTask == null )
        {

            // The same deactivated check as the action runner, so the two stay consistent only if
            // both are rebuilt after resetServices().
            if ( session.isDeactivated() )
            {
                syncTask = new SyncRunner( getEventSink(), getKeyboxStore() );
            }
            else
            {
                syncTask = new SoapConnection( getEventSink(), getKeyboxStore() );
            }

        }
        return syncTask;
    }

    /**
     * Fixed at the first call, like getKeyboxActionRunner(), until resetServices() clears it.
     */
    @Override
    public BaseHeartbeatTask getHeartbeatTask()
    {
        if( heartbeatTask == null )
        {

            if ( session.isDeactivated() )
            {
                heartbeatTask = new SleepHeartbeatTask( getEventSink(), getKeyboxStore() );
            }
            else
            {
                heartbeatTask = new HttpHeartbeatTask( getEventSink(), getKeyboxStore() );
            }
        }
        return heartbeatTask;
    }

    @Override
    public ViewController getReviewDetailsView()
    {
        return getOrCreateView( 73, ReviewActivityDetailsViewActivity.class );
    }

    @Override
    public RecordListController getRecordListController()
    {
        return new RecordListController( this );
    }

    @Override
    public ViewController getAssignListingIdView()
    {
        return getOrCreateView( 66, AssignListingIdViewActivity.class );
    }

    @Override
    public ViewController getAuthorizeView()
    {
        return getOrCreateView( 5, AuthorizeViewActivity.class );
    }

    @Override
    public ViewController getDatabaseBrowserView()
    {
        return new DummyView( 27 );
    }

    @Override
    public HeartbeatController getHeartbeatController()
    {
        // A new controller on every call. Its constructor reads the settings block for the
        // crash-report identifier each time.
        return new AlarmHeartbeatController( this );
    }

    @Override
    public ViewController getSyncLogView()
    {
        return getOrCreateView( 19, DiagnosticSyncLogViewActivity.class );
    }

    @Override
    public EventSink getEventSink() {
        // The engine serves as both controller and sink. The cast relies on EventEngine
        // implementing EventSink, and every service built here receives this same object.
        return (EventSink) getEventEngine();

    }
}
