/*
 * Supplies one fixed application configuration to AppConfig: most hooks return constant flags and
 * values, while a few build objects or read stored state. addModules fills a RecordRegistry with
 * the sync handlers for one sync in a fixed order, and getIntArrayConfig reads the config record
 * from the session to choose between two code lists.
 */
package com.brivono.fs.ekey.application;

import app.diag.model.ServerConfig;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.sync.soap.CookieDataParser;
import app.sync.soap.DeviceInfoUpload;
import app.sync.soap.FeedbackUpload;
import app.sync.soap.GenericDataParser;
import app.sync.soap.KeyConfigParser;
import app.sync.soap.KeyConfigUpload;
import app.sync.soap.KeyboxInfoUpload;
import app.sync.soap.KeyboxReadUpload;
import app.sync.soap.KeyboxSnapshotUpload;
import app.sync.soap.RecordRegistry;
import app.sync.soap.RegistrationUpload;
import app.sync.soap.RemoteProgrammingParser;
import app.sync.soap.SyncInfoUpload;
import app.sync.soap.SyncTask;
import app.sync.soap.TrackingSender;

/**
 * This class represents a customized eKey application configuration.
 * It defines the various configuration parameters for the eKey application.
 */
public class TracesEkeyApplication extends AppConfig {

	public TracesEkeyApplication(KeyboxStore store) {
		super(store);
	}

	@Override
	protected boolean isAutoRefresh() { return true; }

	@Override
	protected boolean isTimeoutEnabled() { return true; }

    @Override
    protected final boolean isSecureTransport() { return true; }

    @Override
    protected final boolean isLoggingEnabled() { return true; }

    @Override
    protected boolean isDebugBuild() { return false; }

    @Override
    protected boolean isOfflineAllowed() { return true; }

    @Override
    protected boolean isCacheDisabled() { return false; }

    @Override
    protected boolean isRetryEnabled() { return true; }

    @Override
    protected boolean isCompressionEnabled() { return true; }

    @Override
    protected final boolean isLegacyMode() { return false; }

    @Override
    protected boolean isNotificationsEnabled() { return true; }

    @Override
    protected boolean isHeadless() { return false; }

    @Override
    protected final boolean isEncryptedStore() { return true; }


    // option configuration

    @Override
    protected int getCodeFieldMaxLengthValue() { return 13; }

    @Override
    protected boolean checkOptionA() { return true; }

    @Override
    protected boolean checkOptionB() { return false; }

    @Override
    protected boolean checkOptionC() { return false; }

    @Override
    protected boolean checkOptionD() { return false; }

    /**
     * Return the application name.
     *
     */
    @Override
    protected final String getAppNameValue() {
        return "tracces_ekey";
    }

    @Override
    protected final int getLowBatteryLevelValue() { return 2; }

    @Override
    protected ServerConfig getDeviceProfile() {
        // A new ServerConfig is built on each call with only cacheEnabled and region set; other
        // fields keep their defaults.
        ServerConfig result = new ServerConfig();
        result.cacheEnabled = true;
        result.region = 'A';

        return result;
    }

    @Override
    protected void addModules(RecordRegistry reg, KeyboxStore store, ServerConfig cfg, int syncType) {

        // The registry name and description are set before clear() is called.
        reg.setName("AE3Rev44");
        reg.setDescription("4.40");

        // add all supported modules
        reg.clear();
        reg.addHandler(store.createClientInfoRequest());
        SyncInfoUpload syncInfo = new SyncInfoUpload(store);
        // The numeric sync type is turned into its name by SyncTask before the upload is
        // registered.
        syncInfo.setSyncType(SyncTask.syncTypeName(syncType));
        reg.addHandler(syncInfo);
        reg.addHandler(new DeviceInfoUpload(store));
        // The registration upload is included only when the passed config has autoRefresh set.
        if (cfg.autoRefresh) {
            reg.addHandler(new RegistrationUpload(store));
        }
        reg.addHandler(new TrackingSender(store));
        reg.addHandler(new KeyboxInfoUpload(store));
        reg.addHandler(new FeedbackUpload(store));
        reg.addHandler(new GenericDataParser(store));
        // For sync type 4 only the common handlers are registered: seven, or eight when
        // autoRefresh is set.
        if (syncType == 4)
            return;

        reg.addHandler(new KeyConfigUpload(store));
        reg.addHandler(new KeyboxSnapshotUpload(store));
        reg.addHandler(new KeyboxReadUpload(store));
        reg.addHandler(new CookieDataParser(store));
        reg.addHandler(new KeyConfigParser(store));
        //If Mode6 is responding then add the module.
        if (PrefsStore.getBoolean(AppFactory.getCurrentActivity(),
                "isMode6Communication", false)) {
            reg.addHandler(new RemoteProgrammingParser(store));
        }
    }

    @Override
    protected int[] getIntArrayConfig() {
        ServerConfig cfg = new ServerConfig();
        // Any nonzero result is treated as a failed read, and debugMode is forced false so the
        // shorter list is returned.
        int errorCode = session.readConfigRecord(cfg);
        if (errorCode != 0) {
            cfg.debugMode = false;
        }
        if (cfg.debugMode) {
            // The debug list has eleven codes, the same ten as the normal list plus 65797 before
            // the last entry.
            return new int[] {
                    65796,
                    65818,
                    65820,
                    65822,
                    65815,
                    65795,
                    65808,
                    65793,
                    65829,
                    65797,
                    65794
            };
        }

        return new int[] {
                65796,
                65818,
                65820,
                65822,
                65815,
                65795,
                65808,
                65793,
                65829,
                65794
        };
    }

    @Override
    protected boolean isFlagSet() {
        return true;
    }

    @Override
    protected boolean checkFeatureEnabled(int code) {
        // Only codes 1 and 2 report the feature as enabled; every other code, including 0 and
        // negatives, returns false.
        return (code == 1) || (code == 2);
    }

    @Override
    protected int getFeatureLevelValue() {
        return 1;
    }
}
