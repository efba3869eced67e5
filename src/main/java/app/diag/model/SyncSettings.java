/*
 * Builds the request the PIN and CBS screen edits. The constructor reads the stored key config
 * once and copies its flags and strings into the fields that decide which optional fields are
 * shown, what they are labelled and whether they are required; the PIN, code and answer fields
 * start empty.
 */
package app.diag.model;

import app.diag.storage.KeyboxStore;

/**
 * An obtain-key or release-shackle request as the PIN and CBS screen edits it. The optional
 * fields (their labels, whether they are shown and required) come from the stored key config.
 */
public class SyncSettings {
    /** the PIN */
    public String lastSyncId = "";
    /** the CBS, update or one-time access code */
    public String lastError = "";
    /** 0 obtain key, 1 release shackle */
    public int syncCount;
    /** the CBS field is shown */
    public boolean cfgMktAreaEnabled;
    /** optional field 0 (yes/no) is shown, labelled keyboxId */
    public boolean autoSyncOn;
    /**
     * Taken from config.serverPath by the constructor.
     */
    public String keyboxId;
    public boolean keyboxRequired;
    /** the yes/no answer, "Y" or "N" */
    public String syncTitle = "";
    /** optional field 1 (text) is shown, labelled mktArea */
    public boolean heartbeatOn;
    /**
     * Taken from config.proxyHost by the constructor.
     */
    public String mktArea;
    public boolean otaOn;
    public String syncDescription = "";
    public boolean nearbyCheck;
    public boolean releaseLaxaSession;
    public boolean releaseHtSession;
    public boolean deviceLinked;

    /**
     * When the store has no config record, readFirst returns before decoding, so the copied values
     * are those of a freshly built ServerConfig.
     */
    public SyncSettings(KeyboxStore store) {
        ServerConfig config = new ServerConfig();
        store.readConfigRecord(config);
        cfgMktAreaEnabled = config.cacheEnabled;
        autoSyncOn = config.activated;
        keyboxId = config.serverPath;
        heartbeatOn = config.proxyEnabled;
        mktArea = config.proxyHost;
        keyboxRequired = config.autoSync;
        otaOn = config.offlineMode;
    }
}
