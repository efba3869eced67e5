/*
 * Holds the developer and sync switches as one fixed 26-byte row that KeyboxStore keeps through
 * loadSyncState and saveSyncState. The row has four 4-byte integers followed by ten one-byte
 * booleans. decode and encode walk the same field order with a running offset, so the two must be
 * changed together whenever a field is added, removed or moved. copy only supplies a blank
 * instance; KeyboxStore fills it by decoding a stored row into it.
 */
package app.diag.model;

import app.util.ByteUtils;
import app.util.Record;

/**
 * The developer and sync switches: demo error codes, what is saved to files, and protocol
 * options.
 */
public class SyncState implements Record {
    /**
     * 26 = 4 integers × 4 bytes + 10 booleans × 1 byte; it must follow any change to the field
     * list.
     */
    private static final int SIZE = 26;

    /** the demo sync's exit code */
    public int demoSyncError;
    public int demoKeyboxError;
    public int demoMktAreaError;
    public int syncOption;
    /** count the demo sync's exit code up after each demo sync */
    public boolean autoIncrementDemoError;
    /** read the keybox versions and keep the sync result open */
    public boolean verboseOutput;
    public boolean saveSyncSession;
    public boolean saveSyncXml;
    /** log the keybox session with its TX/RX frames */
    public boolean saveKeyboxSession;
    public boolean saveHeartbeatSession;
    public boolean saveMktAreaSession;
    public boolean saveMktAreaXml;
    /** keybox protocol phase 1 */
    public boolean flagJ;
    public boolean skipCoverageCheck;

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        // Reads in the same order encode writes; each boolean takes one byte, so a full read
        // returns 26.
        int o = off;
        demoSyncError = ByteUtils.readInt32(0, buf, o); o += 4;
        demoKeyboxError = ByteUtils.readInt32(0, buf, o); o += 4;
        demoMktAreaError = ByteUtils.readInt32(0, buf, o); o += 4;
        syncOption = ByteUtils.readInt32(0, buf, o); o += 4;
        autoIncrementDemoError = ByteUtils.readBoolean(buf, o++);
        verboseOutput = ByteUtils.readBoolean(buf, o++);
        saveSyncSession = ByteUtils.readBoolean(buf, o++);
        saveSyncXml = ByteUtils.readBoolean(buf, o++);
        saveKeyboxSession = ByteUtils.readBoolean(buf, o++);
        saveHeartbeatSession = ByteUtils.readBoolean(buf, o++);
        saveMktAreaSession = ByteUtils.readBoolean(buf, o++);
        saveMktAreaXml = ByteUtils.readBoolean(buf, o++);
        flagJ = ByteUtils.readBoolean(buf, o++);
        skipCoverageCheck = ByteUtils.readBoolean(buf, o++);
        return o - off;
    }

    @Override
    public int encode(byte[] buf, int off) {
        // Adds up the byte counts the writers return, so the result is the number of bytes
        // actually written.
        int o = off;
        o += ByteUtils.writeInt32(0, buf, o, demoSyncError);
        o += ByteUtils.writeInt32(0, buf, o, demoKeyboxError);
        o += ByteUtils.writeInt32(0, buf, o, demoMktAreaError);
        o += ByteUtils.writeInt32(0, buf, o, syncOption);
        o += ByteUtils.writeBoolean(buf, o, autoIncrementDemoError);
        o += ByteUtils.writeBoolean(buf, o, verboseOutput);
        o += ByteUtils.writeBoolean(buf, o, saveSyncSession);
        o += ByteUtils.writeBoolean(buf, o, saveSyncXml);
        o += ByteUtils.writeBoolean(buf, o, saveKeyboxSession);
        o += ByteUtils.writeBoolean(buf, o, saveHeartbeatSession);
        o += ByteUtils.writeBoolean(buf, o, saveMktAreaSession);
        o += ByteUtils.writeBoolean(buf, o, saveMktAreaXml);
        o += ByteUtils.writeBoolean(buf, o, flagJ);
        o += ByteUtils.writeBoolean(buf, o, skipCoverageCheck);
        return o - off;
    }

    /**
     * Returns a new default instance, not a copy of these fields; KeyboxStore.decode uses it as a
     * blank template to decode a row into.
     */
    @Override
    public Record copy() {
        return new SyncState();
    }
}
