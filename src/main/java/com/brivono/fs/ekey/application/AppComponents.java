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
    SyncEventHandler getSyncEventHandler();
    void resetServices();
    /**
     * The ViewController constructor reads the event engine, event sink and keybox store once, so
     * these must be ready before any controller is constructed.
     */
    EventController getEventEngine();
    EventSink getEventSink();
    KeyboxStore getKeyboxStore();

    // System Tasks
    BaseHeartbeatTask getHeartbeatTask();
    DiagnosticTask getDiagnosticTask();
    KeyboxActionRunner getSyncService();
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
     * DeveloperToolsController fetches its views through these getters in onResume, so each getter
     * must return a usable view by then.
     */
    ViewController getDeveloperToolsView();
    ViewController getKeyboxInventoryView();
	ViewController getDialogView();
	ViewController getDummyView43();
    ViewController getFlashlightView();
    ViewController getJobNoteView();
    ViewController getKeyboxLogDetailView();
    ViewController getKeyboxLogView();
    ViewController getManageKeysView();
    /**
     * DiagnosticsController uses the notes view as its main diagnostics view.
     */
    ViewController getNotesView();
    ViewController getEditSyncDnsView();
    ViewController getSetupView();
    ViewController getSettingsView();
    ViewController getSyncLogDetailView();
    ViewController getSyncLogView();
    ViewController getSyncStatusView();
    ViewController getUpdateKeyPromptView();
	ViewController getAuthorizeView();
	ViewController getAuthorizeView2();
	ViewController getDataPlanView();
	ViewController getReviewDetailsView();
	ViewController getDummyView34();
	ViewController getReviewActivityView();
	ViewController getUpdateCodeView();
	ViewController getShackleCodeView();
    ViewController getHeartbeatLogDetailView();
    ViewController getHeartbeatLogView();
    ViewController getHeartbeatSetupView();
    /**
     * TimedSyncController's constructor takes the cookie view and the keybox activity detail view
     * and passes them to PagedListController.
     */
    ViewController getCookieView();
	ViewController getDeviceView();
    ViewController getJobView();
    ViewController getKeyboxActivityDetailView();
    ViewController getCookieListView();
    ViewController getPinView();
    ViewController getTimeView();
	SyncCallback getSyncCallback();

    /**
     * The output view has its own type because DiagnosticsController sets its header and body
     * text, which the plain view interface does not offer.
     */
    OutputView getOutputView();
}
