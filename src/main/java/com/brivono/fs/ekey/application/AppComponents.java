/*
 * Serves as the single source from which controllers obtain shared services, background tasks and
 * views. ViewController's constructor reads the event engine, event sink and keybox store, so
 * those three must be available when a controller is built, while subclasses fetch their views
 * later from onResume. A controller only sees views through this interface, so the implementation
 * decides which concrete view is returned.
 */
package com.brivono.fs.ekey.application;

import app.ble.session.KeyboxActionRunner;
import app.diag.codec.BaseHeartbeatTask;
import app.diag.model.EventController;
import app.diag.model.EventSink;
import app.diag.report.DiagnosticTask;
import app.diag.storage.KeyboxStore;
import app.sync.soap.SyncTask;
import com.brivono.fs.ekey.ui.OutputView;
import com.brivono.fs.ekey.ui.SyncCallback;
import com.brivono.fs.ekey.ui.ViewController;
import com.brivono.fs.ekey.ui.ViewFactory;
import com.brivono.fs.ekey.ui.ViewSet;

/**
 * Component Factory Interface defines methods for returning objects for
 * various application services
 */
public interface AppComponents {

    // Shared Services
    ViewFactory getViewFactory();
	ViewSet getViewSet();
    ActivationController getActivationController();
    DeveloperToolsController getDeveloperToolsController();
    DiagnosticsController getDiagnosticsController();
    RecordListController getRecordListController();
    SyncController getSyncController();
    HeartbeatController getHeartbeatController();
    void resetServices();
    /**
     * Read once in every ViewController constructor; init registers the controller with it and
     * deactivate removes it again.
     */
    EventController getEventEngine();
    /**
     * Controllers post events through this sink, for example DiagnosticsController queuing its
     * start event from onActivate.
     */
    EventSink getEventSink();
    KeyboxStore getKeyboxStore();

    // System Tasks
    BaseHeartbeatTask getHeartbeatTask();
    /**
     * DiagnosticsController drives its runs through this task and feeds it sync and heartbeat
     * results.
     */
    DiagnosticTask getDiagnosticTask();
    KeyboxActionRunner getKeyboxActionRunner();
    SyncTask getSyncTask();

    // Application Views
    ViewController getAboutView();
    ViewController getPendingView();
    ViewController getPinAndCbsView();
    ViewController getAuthCodeView();
    ViewController getCabinetListView();
    ViewController getChooseDeviceView();
    ViewController getContextHelpView();
    /**
     * Main view of DeveloperToolsController, shown on activation unless it was started from About.
     */
    ViewController getDeveloperToolsView();
    ViewController getKeyboxInventoryView();
	ViewController getKeyboxSnapshotView();
	ViewController getOtaUpdatePromptView();
    ViewController getFlashlightView();
    ViewController getJobNoteView();
    ViewController getKeyboxLogDetailView();
    ViewController getKeyboxLogView();
    ViewController getManageKeysView();
    /**
     * DiagnosticsController uses the troubleshooting view as its main diagnostics view.
     */
    ViewController getTroubleshootingView();
    ViewController getEditSyncDnsView();
    ViewController getSplashView();
    ViewController getSettingsView();
    ViewController getSyncLogDetailView();
    ViewController getSyncLogView();
    ViewController getDatabaseSummaryView();
    ViewController getUpdateKeyPromptView();
	ViewController getAssignListingIdView();
	ViewController getAuthorizeView();
	ViewController getDataPlanView();
	ViewController getReviewDetailsView();
	ViewController getEditShackleView();
	ViewController getReviewActivityView();
	ViewController getUpdateCodeView();
	ViewController getShackleCodeView();
    ViewController getHeartbeatLogDetailView();
    ViewController getHeartbeatLogView();
    ViewController getDatabaseBrowserSummaryView();
    /**
     * KeyboxActivityListController's constructor takes the keybox activity view and its detail view
     * and passes them to PagedListController.
     */
    ViewController getKeyboxActivityView();
	ViewController getDatabaseBrowserView();
    ViewController getDatabaseLogView();
    ViewController getKeyboxActivityDetailView();
    ViewController getCookieListView();
    ViewController getAppLogDetailView();
    ViewController getAppLogView();
	SyncCallback getSyncCallback();

    /**
     * Shared by DiagnosticsController for run headers and progress text; it is hidden when a
     * result arrives.
     */
    OutputView getOutputView();
}
