/*
 * Turns app-wide event codes into actions. accept switches on the code and either starts a sync
 * through beginSync, opens a view through showView, resumes and starts a controller, or changes
 * stored settings and closes a view. Codes with no case go to the inherited accept. Some flows
 * span several events, such as key activation, where each screen's answer arrives as the next
 * code. init also posts the first event of a fresh start, chosen from the stored settings.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import app.diag.model.Event;
import app.diag.model.FeedbackRecord;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.TrackingRecord;
import app.util.DeviceTools;

import com.brivono.fs.ekey.ui.KeyInfo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * App-wide handler, registered at startup before any controller. It routes the home and menu
 * events, help, Bluetooth settings and the sync triggers to the controllers and views of the
 * factory. Controllers started later see each event first.
 */
public abstract class BaseEventHandler extends ViewController {

    protected BaseEventHandler(AppComponents components) {
        super(components);
    }

    /**
     * Once the app handler runs, the home view is no longer pending and its buttons take taps.
     */
    @Override
    public void init() {
        // The inherited setup runs first, and the pending home view is shown before any startup
        // event is posted.
        super.init();
        components.getPendingView().showView();
        // A fresh install starts with the key's activation; a key that is out of date, with the
        // choice of how to update it.
        if (!settings.isSetupDone())
            messageQueue.postEvent(new Event(18));
        else if (!settings.isUpdateAvailable())
            messageQueue.postEvent(new Event(6));
    }

    @Override
    public boolean accept(Event event) {
        // Every case returns true, even where nothing is shown, so a handled code never reaches
        // the inherited accept.
        switch (event.code) {
            // Sync triggers; the modes are those of SyncTask.syncTypeName.
            case 1:
                return beginSync(2, false);
            case 2:
                return beginSync(3, false);
            case 3:
                return beginSync(4, false);
            case 7:
                return beginSync(1, false);
            case 65795:
                // Not forced: a forced sync reads the key-ID block, which a switch of the active key
                // has cleared; the sync finds the chosen key by its new serial number instead.
                return beginSync(0, false);
            case 6:
                return showView(components.getUpdateKeyPromptView(), null);
            case 66816:
                // The update-key prompt, if open, closes on its choice.
                components.getUpdateKeyPromptView().hideView();
                // Choosing the prompt's sync runs the plain, unforced mode-0 sync.
                return beginSync(0, false);
            case 16: {
                Activity activity = AppFactory.getCurrentActivity();
                // With no current activity the settings screen does not open, yet the event still
                // counts as handled.
                if (activity != null)
                    activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                return true;
            }
            case 17:
                // The event's value becomes the help view's data.
                return showView(components.getContextHelpView(), event.value);
            case 65792:
                // Answered by posting code 0, which the queue delivers as a new event rather than
                // within this call.
                messageQueue.postEvent(new Event(0));
                return true;
            case 65793: {
                ServerConfig config = new ServerConfig();
                settings.readConfigRecord(config);
                // The settings view takes its data as a one-element array holding a freshly read
                // config.
                return showView(components.getSettingsView(), new Object[] { config });
            }
            case 65794: {
                StatusRecord keyInfo = new StatusRecord();
                settings.readStatusRecord(keyInfo);
                return showView(components.getAboutView(), keyInfo);
            }
            case 65796:
                // activationController resumes the controller before each start call.
                activationController().startObtainKey();
                return true;
            case 65797:
                activationController().startReleaseShackle();
                return true;
            case 65798: {
                RecordListController inventory = components.getRecordListController();
                // The controller is resumed before init, the same order the helper methods keep
                // for other controllers.
                inventory.onResume();
                inventory.init();
                return true;
            }
            case 65808:
                return showView(components.getFlashlightView(), null);
            case 65814:
                activationController().startReadKeybox();
                return true;
            case 65815:
                activationController().startReadShowings();
                return true;
            case 65816:
                activationController().startFlashFirmware((String) event.value);
                return true;
            case 65818: {
                // The note belongs to the newest keybox action; with none there is nothing to note.
                TrackingRecord job = new TrackingRecord();
                // A result of 0 is taken to mean a record was read into job.
                if (settings.readLastTracking(job) == 0)
                    showView(components.getJobNoteView(), job);
                return true;
            }
            case 65820: {
                // The review screen needs at least one record.
                Vector activity = settings.getKeyboxActivity();
                if (activity != null && activity.size() > 0)
                    showView(components.getReviewActivityView(), activity);
                return true;
            }
            case 68100:
                return showView(components.getReviewDetailsView(), event.value);
            case 65829:
                return showView(components.getManageKeysView(), null);
            case 66817:
                components.getUpdateKeyPromptView().hideView();
                // The prompt closes before the update code screen opens.
                return showView(components.getUpdateCodeView(), null);
            case 65537: {
                DeveloperToolsController tools = components.getDeveloperToolsController();
                tools.onResume();
                tools.init();
                return true;
            }
            case 69376:
            case 69381: {
                DiagnosticsController diagnostics = components.getDiagnosticsController();
                diagnostics.onResume();
                // 69381 starts the emailed diagnostics and 69376 the full run.
                if (event.code == 69381)
                    diagnostics.startEmailDiagnostics();
                else
                    diagnostics.startFullDiagnostics();
                return true;
            }
            case 69377:
            case 69378: {
                // About's support rows: the dialer with the license key's number, a view of the
                // activation code's address.
                ServerConfig config = new ServerConfig();
                settings.readConfigRecord(config);
                if (event.code == 69377)
                    DeviceTools.dialNumber(config.licenseKey);
                else
                    DeviceTools.openUrl(config.activationCode);
                return true;
            }
            case 69382:
            case 69383: {
                // The logs open without the developer tools screen; back on About ends them.
                DeveloperToolsController tools = components.getDeveloperToolsController();
                tools.onResume();
                tools.startFromAbout();
                // After startFromAbout, a follow-up event is posted: 72192 for 69382 and 72193 for
                // 69383.
                messageQueue.postEvent(new Event(event.code == 69382 ? 72192 : 72193));
                return true;
            }
            case 73732:
                // Add a key: the authorization code screen, opened with data so that it knows it
                // comes from Manage keys.
                return showView(components.getAuthCodeView(), Boolean.TRUE);
            case 73733: {
                // The value must be a String array with the serial at index 0 and the nickname at
                // index 1, else the cast or the index fails.
                String[] serialAndNickname = (String[]) event.value;
                settings.updateKeyNickname(serialAndNickname[0], serialAndNickname[1]);
                return true;
            }
            case 73734:
                // The key's row goes, and with it the key's sync tokens.
                settings.deleteKey((String) event.value);
                settings.deleteSyncTokens((String) event.value);
                return true;
            case 73735:
                // This is an unchecked cast; the element type of the list is not tested here.
                settings.updateKeyOrder((ArrayList<KeyInfo>) event.value);
                return true;
            case 73737:
                // The only key is not deleted; the list is reloaded instead.
                components.getManageKeysView().refreshView();
                return true;
            case 65804:
                // The feedback is stored before the note screen closes.
                settings.addFeedback((FeedbackRecord) event.value);
                components.getJobNoteView().hideView();
                return true;
            case 65819:
                components.getJobNoteView().hideView();
                return true;
            case 65821:
                // An empty note is not saved and the screen stays open.
                return true;
            case 5:
                // The value must be a ServerConfig; it is handed to writeConfig.
                settings.writeConfig((ServerConfig) event.value);
                return true;
            case 65809:
                components.getFlashlightView().hideView();
                return true;
            case 65543:
                components.getEditSyncDnsView().hideView();
                return true;
            case 69120:
                // After the code is applied and its screen closes, the pending view is refreshed
                // so home shows the result.
                settings.processRawUpdateCode((String) event.value, true);
                components.getUpdateCodeView().hideView();
                components.getPendingView().refreshView();
                return true;
            case 69121:
                components.getUpdateCodeView().hideView();
                return true;
            case 66818:
                components.getUpdateKeyPromptView().hideView();
                return true;
            case 66048:
                // Accepted: the activation it came before goes on.
                components.getDataPlanView().hideView();
                // Accepting the data plan leads to the authorize screen opened with no data, the
                // new-install order.
                return showView(components.getAuthorizeView(), null);
            case 66049:
                components.getDataPlanView().hideView();
                return true;
            case 72705:
                components.getAssignListingIdView().hideView();
                return true;
            case 65822: {
                // Leaving the site marks the newest key action as left; it stays the newest.
                if (settings.isLeaveSiteEnabled()) {
                    TrackingRecord site = new TrackingRecord();
                    settings.readLastTracking(site);
                    // The stored record is removed and added again with extraFlag set, so it is
                    // replaced rather than duplicated.
                    settings.removeTracking(site);
                    site.extraFlag = true;
                    settings.addTracking(site);
                    // Refreshed only when the record was rewritten.
                    components.getPendingView().refreshView();
                }
                return true;
            }
            case 18:
                // Where the build warns of data use, the data plan prompt comes first.
                if (AppConfig.isDataPlanEnabled())
                    return showView(components.getDataPlanView(), null);
                return showView(components.getAuthorizeView(), null);
            // Key activation. A new install: the authorize screen (nickname), the authorization
            // code, then the activation sync. A key added from Manage keys: the code, the
            // authorize screen (opened with data), then the sync.
            case 66304: {
                // Trace: a new install sends a one-element array, so the key id is stored and the
                // forced mode-0 sync starts. From Manage keys the array is longer, so the
                // authorize screen opens with TRUE and its answer comes back as 66561.
                String[] code = (String[]) event.value;
                components.getAuthCodeView().hideView();
                components.getSyncController().storeKeyId(code[0]);
                if (code.length > 1)
                    return showView(components.getAuthorizeView(), Boolean.TRUE);
                // Only the activation paths start a sync with force set.
                return beginSync(0, true);
            }
            case 66561:
                components.getAuthorizeView().hideView();
                // A null value goes on to the authorization code screen; any other value starts
                // the forced sync.
                if (event.value == null)
                    return showView(components.getAuthCodeView(), null);
                return beginSync(0, true);
            case 66305:
                components.getAuthCodeView().hideView();
                return true;
            case 66560:
                components.getAuthorizeView().hideView();
                return true;
            case 66562:
                // Reposted as 65793, so the settings view opens through that case.
                messageQueue.postEvent(new Event(65793));
                return true;
            case 268435488:
            case 268435489:
            case 268435490:
            case 268435504:
                // A controller started from home has finished.
                components.getPendingView().refreshView();
                return true;
        }
        return super.accept(event);
    }

    private ActivationController activationController() {
        // Resumes the controller before returning it, so every start call reaches a resumed
        // controller.
        ActivationController controller = components.getActivationController();
        controller.onResume();
        return controller;
    }

    private boolean beginSync(int mode, boolean force) {
        SyncController controller = components.getSyncController();
        controller.onResume();
        // Reports the event as handled whatever the sync goes on to do.
        controller.beginSync(mode, force);
        return true;
    }

    /**
     * The parameter type is fully qualified because the superclass here, this package's
     * ViewController, has the same simple name. initView runs first so the view has its data when
     * shown.
     */
    private boolean showView(com.brivono.fs.ekey.ui.ViewController view, Object data) {
        view.initView(data);
        view.showView();
        return true;
    }
}
