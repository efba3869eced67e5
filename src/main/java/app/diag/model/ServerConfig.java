package app.diag.model;

import app.util.ByteUtils;
import app.util.Record;

/**
 * The stored key config: the values the server sends (KeyConfigParser) plus the local settings
 * (sync host, settings screen, developer tools). Text fields are never null.
 */
public class ServerConfig implements Record {
    private static final int SIZE = 803;

    /** the sync server's host, optionally with ":port" */
    public String serverHost;
    public boolean useHttps;
    public boolean verifyCert;
    /** daylight-saving offset in minutes, taken off the device time before it meets keybox time */
    public int pollInterval;
    public int sessionTimeout;
    public boolean compressed;
    public long lastCheck;
    public String serviceHost;
    public String licenseKey;
    public String accountName;
    public char region;
    public boolean autoRefresh;
    public boolean firstRun;
    public long licenseExpiry;
    public boolean activated;
    public String serverPath;
    public boolean proxyEnabled;
    public String proxyHost;
    public boolean autoSync;
    public boolean offlineMode;
    public String companyName;
    public String deviceName;
    public String activationCode;
    /** when true no location is recorded */
    public boolean encrypted;
    public boolean notifyOnChange;
    public boolean debugMode;
    public boolean cacheEnabled;
    public boolean compressUploads;
    public boolean backupOnExit;
    public boolean allowRemote;
    public boolean ignoreErrors;
    public boolean trustAll;
    public String localPath;
    public long lastUpdate;
    public int version;

    public ServerConfig() {
        reset();
    }

    public void reset() {
        decode(new byte[SIZE], 0);
    }

    /** The URL of the sync service. */
    public String getServiceUrl() {
        return "https://" + serverHost + "/";
    }

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        int o = off;
        serverHost = ByteUtils.decodeString(buf, o, 64); o += 64;
        serviceHost = ByteUtils.decodeString(buf, o, 64); o += 64;
        licenseKey = ByteUtils.decodeString(buf, o, 64); o += 64;
        accountName = ByteUtils.decodeString(buf, o, 64); o += 64;
        serverPath = ByteUtils.decodeString(buf, o, 64); o += 64;
        proxyHost = ByteUtils.decodeString(buf, o, 64); o += 64;
        companyName = ByteUtils.decodeString(buf, o, 64); o += 64;
        deviceName = ByteUtils.decodeString(buf, o, 256); o += 256;
        activationCode = ByteUtils.decodeString(buf, o, 32); o += 32;
        localPath = ByteUtils.decodeString(buf, o, 12); o += 12;
        pollInterval = ByteUtils.readInt32(0, buf, o); o += 4;
        sessionTimeout = ByteUtils.readInt32(0, buf, o); o += 4;
        version = ByteUtils.readInt32(0, buf, o); o += 4;
        lastCheck = ByteUtils.readInt64(0, buf, o); o += 8;
        licenseExpiry = ByteUtils.readInt64(0, buf, o); o += 8;
        lastUpdate = ByteUtils.readInt64(0, buf, o); o += 8;
        region = (char) ByteUtils.readUnsignedByte(buf, o); o += 1;
        useHttps = ByteUtils.readBoolean(buf, o++);
        verifyCert = ByteUtils.readBoolean(buf, o++);
        compressed = ByteUtils.readBoolean(buf, o++);
        autoRefresh = ByteUtils.readBoolean(buf, o++);
        firstRun = ByteUtils.readBoolean(buf, o++);
        activated = ByteUtils.readBoolean(buf, o++);
        proxyEnabled = ByteUtils.readBoolean(buf, o++);
        autoSync = ByteUtils.readBoolean(buf, o++);
        offlineMode = ByteUtils.readBoolean(buf, o++);
        encrypted = ByteUtils.readBoolean(buf, o++);
        notifyOnChange = ByteUtils.readBoolean(buf, o++);
        debugMode = ByteUtils.readBoolean(buf, o++);
        cacheEnabled = ByteUtils.readBoolean(buf, o++);
        compressUploads = ByteUtils.readBoolean(buf, o++);
        backupOnExit = ByteUtils.readBoolean(buf, o++);
        allowRemote = ByteUtils.readBoolean(buf, o++);
        ignoreErrors = ByteUtils.readBoolean(buf, o++);
        trustAll = ByteUtils.readBoolean(buf, o++);
        return o - off;
    }

    @Override
    public int encode(byte[] buf, int off) {
        int o = off;
        o += ByteUtils.writeString(buf, o, serverHost, 64);
        o += ByteUtils.writeString(buf, o, serviceHost, 64);
        o += ByteUtils.writeString(buf, o, licenseKey, 64);
        o += ByteUtils.writeString(buf, o, accountName, 64);
        o += ByteUtils.writeString(buf, o, serverPath, 64);
        o += ByteUtils.writeString(buf, o, proxyHost, 64);
        o += ByteUtils.writeString(buf, o, companyName, 64);
        o += ByteUtils.writeString(buf, o, deviceName, 256);
        o += ByteUtils.writeString(buf, o, activationCode, 32);
        o += ByteUtils.writeString(buf, o, localPath, 12);
        o += ByteUtils.writeInt32(0, buf, o, pollInterval);
        o += ByteUtils.writeInt32(0, buf, o, sessionTimeout);
        o += ByteUtils.writeInt32(0, buf, o, version);
        o += ByteUtils.writeInt64(0, buf, o, lastCheck);
        o += ByteUtils.writeInt64(0, buf, o, licenseExpiry);
        o += ByteUtils.writeInt64(0, buf, o, lastUpdate);
        o += ByteUtils.writeUint8(buf, o, region);
        o += ByteUtils.writeBoolean(buf, o, useHttps);
        o += ByteUtils.writeBoolean(buf, o, verifyCert);
        o += ByteUtils.writeBoolean(buf, o, compressed);
        o += ByteUtils.writeBoolean(buf, o, autoRefresh);
        o += ByteUtils.writeBoolean(buf, o, firstRun);
        o += ByteUtils.writeBoolean(buf, o, activated);
        o += ByteUtils.writeBoolean(buf, o, proxyEnabled);
        o += ByteUtils.writeBoolean(buf, o, autoSync);
        o += ByteUtils.writeBoolean(buf, o, offlineMode);
        o += ByteUtils.writeBoolean(buf, o, encrypted);
        o += ByteUtils.writeBoolean(buf, o, notifyOnChange);
        o += ByteUtils.writeBoolean(buf, o, debugMode);
        o += ByteUtils.writeBoolean(buf, o, cacheEnabled);
        o += ByteUtils.writeBoolean(buf, o, compressUploads);
        o += ByteUtils.writeBoolean(buf, o, backupOnExit);
        o += ByteUtils.writeBoolean(buf, o, allowRemote);
        o += ByteUtils.writeBoolean(buf, o, ignoreErrors);
        o += ByteUtils.writeBoolean(buf, o, trustAll);
        return o - off;
    }

    @Override
    public Record copy() {
        return new ServerConfig();
    }
}
