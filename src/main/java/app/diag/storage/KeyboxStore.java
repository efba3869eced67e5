/*
 * Provides the app's record store as an abstract base class. Subclasses implement raw row access
 * per table index, and this class turns fixed-size Record objects into byte rows and back. Filters
 * are ByteValidator lambdas that decode each stored row and compare one field. Mode flags live in
 * a single limits row that is re-read on every query, and log tables are trimmed to limits taken
 * from that row after each add. The activity upload keeps a count in uploadedActivity, so its
 * calls must run in order: getKeyboxActivity, then getKeyboxActivityToKeep or
 * removeUploadedKeyboxActivity, then commitKeyboxActivity.
 */
package app.diag.storage;

import app.ble.session.KeyboxTitleRecord;
import app.ble.session.RemoteProgrammingRecord;
import app.ble.session.ProfileRecord;
import app.ble.session.SessionReport;
import app.diag.codec.EventRecord;
import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.FeedbackRecord;
import app.diag.model.SerialNumber;
import app.diag.model.SerialPayload;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.SyncState;
import app.diag.model.TextRecord;
import app.diag.model.TimeWindowRecord;
import app.diag.model.TokenRecord;
import app.diag.model.TrackingRecord;
import app.sync.soap.RecordRegistry;
import app.sync.soap.SyncSummary;
import app.sync.soap.VersionRequest;
import app.util.LogSettings;
import app.util.Record;
import app.util.StringUtils;

import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.ekey.ui.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * The app's store. Subclasses supply the primitives below; the operations callers use are built
 * on them here. Each record kind lives in its own Id/Data table, chosen by index: table 1 holds the
 * cookies, 32 the sync tokens and 33 the eKEY keys. Result codes: 0 ok, a byte count for raw
 * reads, -1 exception, -7 not found, -8 insert failed, -9 nothing updated.
 */
public abstract class KeyboxStore {
    // Each pair shares one value: the first name writes the preference, the second reads it.
    public static final String ACTIVE_SERIAL_KEY = "LastSerialNumber";
    public static final String PREFS_LAST_SERIAL_NUMBER = ACTIVE_SERIAL_KEY;
    public static final String EKEY_SERIAL_MANAGE_KEYS_SCREEN_KEY = "NewSerialNumber";
    public static final String PREFS_NEW_SERIAL_NUMBER = EKEY_SERIAL_MANAGE_KEYS_SCREEN_KEY;
    public static final String NICKNAME_AUTHORIZE_SCREEN_KEY = "ActivationNickname";
    public static final String PREFS_ACTIVATION_KEY = NICKNAME_AUTHORIZE_SCREEN_KEY;
    public static final String SYNC_RETRY_KEY = "Reactivate";
    public static final String PREFS_REACTIVE = SYNC_RETRY_KEY;
    public static final String FIRST_LAUNCH_V15_KEY = "FirstLaunchV15";
    public static final String VERSION_CODE_KEY = "VersionCode";
    public static final String PREFS_ALL_SYNCED_SUCCESSFUL = "AllSyncedSuccessful";

    /**
     * The position in this array is the table index, 0 to 34. Each constant below must name the
     * matching entry; for example, TRACKING 6 is "Tracking".
     */
    private static final String[] TABLE_NAMES = {
        "SyncLog", "Cookies", "KeyConfig", "LogSettings", "SyncState", "Limits", "Tracking",
        "KeyboxActivity", "KeyboxSnapshots", "Reserved09", "KeyboxInfo", "Messages", "KeyboxLog",
        "HeartbeatLog", "DatabaseLog", "Feedback", "UpdateCodes", "Reserved17", "Reserved18",
        "Reserved19", "Reserved20", "Reserved21", "Reserved22", "Reserved23", "Reserved24",
        "SyncCode", "Reserved26", "Reserved27", "Reserved28", "Reserved29", "Reserved30",
        "Reserved31", "sync_tokens", "ekey_keys", "RemoteProgramming"
    };

    /**
     * Indexes 9, 17–24 and 26–33 have no constant here; the class comment gives the roles of 32
     * and 33.
     */
    private static final int SYNC_LOG = 0;
    private static final int COOKIES = 1;
    private static final int KEY_CONFIG = 2;
    private static final int LOG_SETTINGS = 3;
    private static final int SYNC_STATE = 4;
    private static final int LIMITS = 5;
    private static final int TRACKING = 6;
    private static final int ACTIVITY = 7;
    private static final int SNAPSHOTS = 8;
    private static final int KEYBOX_INFO = 10;
    private static final int MESSAGES = 11;
    private static final int KEYBOX_LOG = 12;
    private static final int HEARTBEAT_LOG = 13;
    private static final int DATABASE_LOG = 14;
    private static final int FEEDBACK = 15;
    private static final int UPDATE_CODES = 16;
    private static final int SYNC_CODE = 25;
    private static final int REMOTE = 34;

    // Bits of LimitsRecord.mode; isEnabled(bit) tests any of them (bit 1: reload the modes).
    private static final int MODE_DEMO = 2;
    private static final int MODE_BLOCKED = 4;
    private static final int MODE_NMA = 8;
    private static final int MODE_DEVICE_LINK = 16;
    private static final int MODE_SOUND_OFF = 32;
    private static final int MODE_TEN_DIGIT_CODES = 64;
    /**
     * setDiagnosticsEnabled stores the opposite of its argument, so this bit is set when
     * diagnostics are off.
     */
    private static final int MODE_NO_DIAGNOSTICS = 128;

    // Every comparison is a tie, so getRecords puts each row before the earlier ones.
    private static final ByteComparer NEWEST_FIRST = (item1, item2) -> 0;

    /** Logging mode of logOperation: 0 never, 2 failed reads only, else reads that were retried. */
    protected int retryCount = 2;
    /**
     * May be null; addBulkCookies posts progress only when it is set. setEventListener replaces
     * it.
     */
    protected EventSink eventSink;
    /**
     * Rows handed out by the last getKeyboxActivity; commitKeyboxActivity sets it back to 0.
     */
    private int uploadedActivity;

    protected KeyboxStore(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public static String getTableName(int index) {
        // An index outside 0..34 throws ArrayIndexOutOfBoundsException.
        return TABLE_NAMES[index];
    }

    public static String[] getTableNames() {
        // Returns a clone, so callers cannot change the shared table of names.
        return TABLE_NAMES.clone();
    }

    // ---- primitives -----------------------------------------------------------------------

    public abstract Vector getAllCookies();

    protected abstract int handleException(Exception ex);

    /** Drops and recreates the cookies table inside the transaction beginAddingCookies() started. */
    protected abstract void deleteBulkCookies();

    /** Commits the bulk cookie transaction that beginAddingCookies() started. */
    public abstract void finishAddingCookies();

    protected abstract int addCookieData(byte[] data);

    public abstract int writeCookieRecord(int recordNumber, byte[] recordData);

    public abstract int readCookie(int recordNumber, byte[] buffer, int bufferOffset);

    /** Deletes the eKEY with this serial. */
    public abstract int deleteKey(String eKeySerial);

    /** Drops and recreates one table, emptying it. */
    protected abstract void clearTable(int tableIndex);

    protected abstract int getRecordCount(int tableIndex);

    /** Deletes the authorization cookies. */
    public abstract int deleteAuthorizationCookies();

    public abstract String getDeviceUdid(String eKeySerial);

    public abstract int getDnsUrl(String eKeySerial, StringBuffer buffer);

    public abstract boolean hasKpinTokenLocation(String eKeySerial);

    public abstract boolean hasMultipleKeys();

    public abstract int getKpinLocation(String serial);

    public abstract boolean hasCookie(int type);

    public abstract String[] getOneTimeAccessSystemCodes();

    /** Sets the eKEY serial on every sync token. */
    public abstract int updateSyncTokenSerial(String serial);

    /** Copies the first cookie of this type; returns its length, or -7 when there is none. */
    public abstract int readBlock(int type, byte[] buffer, int offset);

    public abstract byte[] getCookieTable(Vector records);

    public abstract Vector getDatabaseTableNames();

    protected abstract boolean hasRecords(int tableIndex, ByteValidator byteValidator, ByteComparer byteComparer);

    /** Copies the eKEY's KPIN; 0 when found. */
    public abstract int readKpin(String eKeySerial, byte[] buffer, int offset);

    /** Deletes every eKEY. */
    public abstract void deleteAllKeys();

    /** Deletes every sync token. */
    public abstract void deleteAllSyncTokens();

    /** True when another eKEY (any eKEY when eKeySerial is null) has this nickname. */
    public abstract boolean isNicknameTaken(String nickname, String eKeySerial);

    public abstract ArrayList<KeyInfo> getKeys(String filterString);

    /** Renames an eKEY. */
    public abstract int updateKeyNickname(String eKeySerial, String nickname);

    public abstract void setCounter(int first, int second);

    public abstract void reset();

    /** Keeps only the newest sync token of the eKEY. */
    public abstract void deleteOldSyncTokens(String eKeySerial);

    /** Deletes the eKEY's sync tokens. */
    public abstract void deleteSyncTokens(String eKeySerial);

    /** Empties every table but the keys and sync tokens, keeping the server host in the config. */
    public abstract void prepare();

    protected abstract int writeRaw(int recordType, byte[] dataBuffer, int dataOffset, int length);

    public abstract KeyInfo getActiveKey();

    /** Deletes the accepted records. */
    protected abstract int deleteRecords(int tableIndex, ByteValidator validator, ByteComparer comparer);

    protected abstract Vector queryRecords(int recordType, ByteValidator validator, ByteComparer comparator, Record recordTemplate, IntHolder errorHolder);

    /** Copies the first accepted record; returns its length, or -7. */
    protected abstract int readFirstRaw(int recordType, ByteValidator validator, ByteComparer comparator, byte[] targetBuffer, int offset);

    /** Replaces the first accepted record, or adds one when none is and addIfMissing is set. */
    protected abstract int setFirstRecord(int tableIndex, ByteValidator validator, ByteComparer comparer, byte[] data, int dataOffset, int length, boolean addIfMissing);

    /** Deletes the first records in comparer order until maxCount are left. */
    protected abstract int trimRecords(int tableIndex, int maxCount, ByteComparer comparer);

    public abstract Vector getAuthorizationCookies(long systemCode, long serialNumber);

    /** Opens the bulk cookie transaction. */
    public abstract void beginAddingCookies();

    public abstract Vector getRemoteProgrammingCookies(long systemCode, long serialNumber);

    /** The eKEY's sync tokens, newest first. */
    public abstract Vector getSyncTokens(String eKeySerial);

    /** Copies the eKEY's 49-byte key id (status record). */
    public abstract int readKeyId(String serialNumber, byte[] buffer, int offset);

    /** Stores the list order of the eKEYs. */
    public abstract int updateKeyOrder(ArrayList<KeyInfo> connectedKeyboxList);

    /** Adds or updates an eKEY and makes it the active one. */
    public abstract int addKey(String eKeySerialNumber, byte[] keyId, String nickname, String udid, String organizationNameTemp, byte[] pinToken, int kpinLocation, String dnsUrl);

    /** Adds a sync token for the eKEY. */
    public abstract void addSyncToken(byte[] data, String eKeySerial);

    public abstract VersionRequest createClientInfoRequest();

    public abstract Vector getAllRawRecords(int tableIndex);

    protected abstract void logOperation(int totalRetries, int totalAttempts, int finalResult, long startTimestamp);

    // ---- helpers for the subclass ---------------------------------------------------------

    /** Reads the accepted records, trying up to three times; null when every try failed. */
    protected Vector getRecords(int tableIndex, ByteValidator validator, ByteComparer comparer, Record template) {
        // Taken before the first try, so the logged span covers every retry.
        long start = System.currentTimeMillis();
        IntHolder error = new IntHolder(0);
        Vector records = null;
        int attempts = 0;
        // Only a null result counts as failure; an empty Vector ends the loop. There are at most
        // three tries.
        while (records == null && attempts < 3) {
            attempts++;
            records = queryRecords(tableIndex, validator, comparer, template, error);
        }
        // Success on the second try logs 1 retry and 2 attempts. After three failures it logs 2
        // and 3, with whatever error queryRecords left in the holder.
        logOperation(attempts - 1, attempts, error.value, start);
        return records;
    }

    /** Same placement rule as SqliteRecordStore.insertSorted, without ids. */
    protected int addSorted(Vector list, byte[] item, ByteComparer comparer, int start) {
        // The item goes in before the first element, from start on, for which the comparer gives
        // -1 or 0; otherwise, or with no comparer, it goes at the end. For example, list [a, b]
        // with a comparer that always returns 0 and start 0 inserts at 0 and returns 0.
        if (comparer != null) {
            for (int i = start; i < list.size(); i++) {
                int result = comparer.compare(item, (byte[]) list.elementAt(i));
                if (result == -1 || result == 0) {
                    list.insertElementAt(item, i);
                    return i;
                }
            }
        }
        list.addElement(item);
        return list.size() - 1;
    }

    /**
     * The first-run config. It is built here, not taken from AppConfig, because the store loads
     * its config before AppConfig is set; the values are the application's device profile.
     */
    protected ServerConfig getApplicationProfile() {
        ServerConfig config = new ServerConfig();
        // Only these two fields differ from a new ServerConfig.
        config.cacheEnabled = true;
        config.region = 'A';
        return config;
    }

    protected int addRecord(int tableIndex, Record record) {
        // Returns writeRaw's result code unchanged.
        byte[] data = encode(record);
        return writeRaw(tableIndex, data, 0, data.length);
    }

    private static byte[] encode(Record record) {
        byte[] data = new byte[record.size()];
        // The buffer is sized by size() and cut to the length encode reports; for the fixed
        // records here the two are the same.
        return Arrays.copyOf(data, record.encode(data, 0));
    }

    private static Record decode(Record template, byte[] data) {
        Record record = template.copy();
        // A stored row shorter than the record is padded with zeros, so decode never reads past
        // its end. For example, a 20-byte row for a 22-byte record gets 2 zero bytes; a longer row
        // is kept whole.
        record.decode(Arrays.copyOf(data, Math.max(record.size(), data.length)), 0);
        return record;
    }

    private int readFirst(int tableIndex, ByteValidator validator, ByteComparer comparer, Record record) {
        byte[] buffer = new byte[record.size()];
        int length = readFirstRaw(tableIndex, validator, comparer, buffer, 0);
        // Negative codes such as -7 are passed through, and the record is left undecoded, so
        // callers keep its defaults.
        if (length < 0) {
            return length;
        }
        record.decode(buffer, 0);
        return 0;
    }

    private int writeFirst(int tableIndex, ByteValidator validator, Record record) {
        byte[] data = encode(record);
        // addIfMissing is true, so this replaces the matching row or adds one. The config,
        // log-settings, sync-state and limits tables are only ever written this way with no
        // validator.
        return setFirstRecord(tableIndex, validator, null, data, 0, data.length, true);
    }

    private int removeMatching(int tableIndex, Record record) {
        final byte[] data = encode(record);
        // Deletes every row byte-for-byte equal to the record's encoding, including duplicates; a
        // record whose fields differ in any byte removes nothing.
        return deleteRecords(tableIndex, item -> Arrays.equals(item, data), null);
    }

    private void addLog(int tableIndex, Record record, int limit) {
        addRecord(tableIndex, record);
        // Adds the row first, then trims the table to the limit taken from the limits row.
        trimRecords(tableIndex, limit, null);
    }

    private LimitsRecord readLimits() {
        LimitsRecord limits = new LimitsRecord();
        // The read result is ignored; with no limits row this returns a new LimitsRecord with its
        // default values.
        readFirst(LIMITS, null, null, limits);
        return limits;
    }

    private void setMode(int bit, boolean on) {
        LimitsRecord limits = readLimits();
        // Read, change and write back. For example, mode 6 with bit 4 cleared becomes 2.
        limits.mode = on ? (limits.mode | bit) : (limits.mode & ~bit);
        writeFirst(LIMITS, null, limits);
    }

    // ---- config, settings and state -------------------------------------------------------

    /** Stores the first-run config when none is stored yet. */
    public void loadConfigFromDisk() {
        // Any nonzero read result, not only -7, leads to writing the first-run profile.
        if (readConfigRecord(new ServerConfig()) != 0) {
            writeConfig(getApplicationProfile());
        }
    }

    public int readConfigRecord(ServerConfig config) {
        return readFirst(KEY_CONFIG, null, null, config);
    }

    public int writeConfig(ServerConfig config) {
        return writeFirst(KEY_CONFIG, null, config);
    }

    /** Nothing is cached: every read goes to the database. */
    public void clearCache() {
    }

    /** A missing record leaves the settings as they are. */
    public int loadLogSettings(LogSettings settings) {
        return readFirst(LOG_SETTINGS, null, null, settings);
    }

    public int saveLogSettings(LogSettings settings) {
        return writeFirst(LOG_SETTINGS, null, settings);
    }

    public int loadSyncState(SyncState state) {
        return readFirst(SYNC_STATE, null, null, state);
    }

    public int saveSyncState(SyncState state) {
        return writeFirst(SYNC_STATE, null, state);
    }

    public void loadInfoSources(RecordRegistry registry, ServerConfig config, int mode) {
        // Passes this store along, so AppConfig works on the same tables.
        AppConfig.configure(registry, this, config, mode);
    }

    public void setEventListener(EventSink listener) {
        this.eventSink = listener;
    }

    /** Empties the tables a sync refills: the messages of failed data sets. */
    public void clearDataSets() {
        clearTable(MESSAGES);
    }

    /** Keeps the 16-byte sync code of a slot; 0 when stored. */
    public int writeSyncCode(final int slot, byte[] code, int offset) {
        // The row is the slot as one byte followed by the 16 code bytes. Rows match on that first
        // byte, so each slot holds one row, and slots equal modulo 256 share it. The code needs 16
        // bytes from offset, or arraycopy throws.
        byte[] data = new byte[17];
        data[0] = (byte) slot;
        System.arraycopy(code, offset, data, 1, 16);
        return setFirstRecord(SYNC_CODE, item -> item[0] == (byte) slot, null, data, 0, data.length, true);
    }

    // ---- mode flags -----------------------------------------------------------------------

    public boolean isEnabled(int bit) {
        // Reads the limits row on every call. A mask of several bits is true when any of them is
        // set; for example, mode 0x22 tested with 2 gives true.
        return (readLimits().mode & bit) != 0;
    }

    /** Demo mode: simulated keybox, sync and heartbeat. */
    public boolean isDeactivated() {
        return isEnabled(MODE_DEMO);
    }

    public boolean isBlocked() {
        return isEnabled(MODE_BLOCKED);
    }

    public boolean isNmaMode() {
        return isEnabled(MODE_NMA);
    }

    public boolean hasDeviceLink() {
        return isEnabled(MODE_DEVICE_LINK);
    }

    /** True when the keybox sounds are off. */
    public boolean isSoundOff() {
        return isEnabled(MODE_SOUND_OFF);
    }

    public boolean usesTenDigitCodes() {
        return isEnabled(MODE_TEN_DIGIT_CODES);
    }

    public void setDiagnosticsEnabled(boolean enabled) {
        setMode(MODE_NO_DIAGNOSTICS, !enabled);
    }

    /** Erases all data, then switches to FF keybox mode. */
    public void makeFFKey() {
        // Order matters: prepare empties the limits table per its contract, so the device-link bit
        // is set on a fresh default limits row.
        prepare();
        setMode(MODE_DEVICE_LINK, true);
    }

    /**
     * True once an activation sync has stored an active key. The key-ID block that an activation
     * stores before its sync does not count, so a refused activation leaves setup as it was.
     */
    public boolean isSetupDone() {
        return getActiveKey() != null;
    }

    /** True while the key's validity cookie (type 1) covers the present time. */
    public boolean isUpdateAvailable() {
        TimeWindowRecord window = new TimeWindowRecord();
        // A failed block read returns false before isActiveNow runs on an undecoded window.
        return readSecurityFlags(window) == 0 && window.isActiveNow();
    }

    /** True after a key was obtained at a keybox and the site was not yet left. */
    public boolean isLeaveSiteEnabled() {
        TrackingRecord last = new TrackingRecord();
        // Status 0, 1 or 11 with extraFlag false gives true; status 2, or extraFlag set, gives
        // false. With no tracking row the result is false.
        return readLastTracking(last) == 0 && !last.extraFlag
                && (last.status == 0 || last.status == 1 || last.status == 11);
    }

    // ---- cookies --------------------------------------------------------------------------

    /**
     * Replaces the cookies with the rows of a SecurityCookies data set: hex rows, each ended by
     * '|'. Posts Event(eventId, {done, total}) every step rows. The transaction is opened only
     * when a row decodes, and finishAddingCookies() commits it.
     */
    public int addBulkCookies(String records, int eventId, int step, int expected) {
        // The loop leaves out the last element of the split, the text after the final '|'. Rows
        // that decode to null or to no bytes are dropped.
        Vector rows = StringUtils.split(records, '|');
        Vector cookies = new Vector();
        for (int i = 0; i < rows.size() - 1; i++) {
            byte[] cookie = StringUtils.hexToBytes((String) rows.elementAt(i));
            if (cookie != null && cookie.length > 0) {
                cookies.addElement(cookie);
            }
        }
        // A positive expected count is reported as the total; otherwise the number of decoded rows
        // is used.
        int total = expected > 0 ? expected : cookies.size();
        int added = 0;
        for (int i = 0; i < cookies.size(); i++) {
            // The transaction starts, and the old cookies are dropped, only when at least one row
            // decoded; otherwise the table stays as it was.
            if (i == 0) {
                beginAddingCookies();
                deleteBulkCookies();
            }
            // Only rows that addCookieData accepts with 0 are counted; failures are skipped.
            if (addCookieData((byte[]) cookies.elementAt(i)) == 0) {
                added++;
            }
            // step must be positive, since a zero step would throw ArithmeticException. For
            // example, 25 rows with step 10 post after rows 10 and 20, not after 25.
            if (eventSink != null && (i + 1) % step == 0) {
                eventSink.postEvent(new Event(eventId, new int[] {added, total}));
            }
        }
        return added;
    }

    public int getCookieCount() {
        return getRecordCount(COOKIES);
    }

    /** Block 0, the key's status record. */
    public int readStatusRecord(StatusRecord record) {
        byte[] buffer = new byte[49];
        // 49 bytes is the status block; a negative readBlock result such as -7 is returned with
        // the record untouched.
        int length = readBlock(0, buffer, 0);
        if (length < 0) {
            return length;
        }
        record.decode(buffer, 0);
        return 0;
    }

    /** Block 1, the key's validity window. */
    public int readSecurityFlags(TimeWindowRecord record) {
        byte[] buffer = new byte[42];
        // 42 bytes, the size of TimeWindowRecord.
        int length = readBlock(1, buffer, 0);
        if (length < 0) {
            return length;
        }
        record.decode(buffer, 0);
        return 0;
    }

    /** Fills the payload from the authorization cookie of this keybox; 0 when there is one. */
    public int readCookieMeta(SerialPayload payload, long keyboxSerial) {
        // Looks up with system code 0 and decodes only the first cookie found.
        Vector cookies = getAuthorizationCookies(0L, keyboxSerial);
        if (cookies == null || cookies.size() == 0) {
            return -7;
        }
        payload.decode((byte[]) cookies.elementAt(0), 0);
        return 0;
    }

    public void createActiveFilter() {
    }

    // ---- update codes ---------------------------------------------------------------------

    public void processRawUpdateCode(String code, boolean confirmed) {
        // Text that does not parse is ignored with nothing stored.
        SerialNumber serial = SerialNumber.parse(code);
        if (serial == null) {
            return;
        }
        // The row's timestamp is in seconds, while config.lastUpdate below is in milliseconds.
        serial.timestamp = System.currentTimeMillis() / 1000;
        addRecord(UPDATE_CODES, serial);
        ServerConfig config = new ServerConfig();
        if (readConfigRecord(config) == 0) {
            config.lastUpdate = System.currentTimeMillis();
            writeConfig(config);
        }
    }

    /** A sequence is valid until an update code with it was processed. */
    public boolean isSequenceValid(final int sequence) {
        // Decodes every stored update code. For example, after one with sequence 7 is processed,
        // isSequenceValid(7) is false and other sequences stay valid.
        return !hasRecords(UPDATE_CODES,
                data -> ((SerialNumber) decode(new SerialNumber(), data)).sequence == sequence, null);
    }

    // ---- tracking -------------------------------------------------------------------------

    public int addTracking(TrackingRecord record) {
        return addRecord(TRACKING, record);
    }

    /** The newest tracking record; 0 when there is one. */
    public int readLastTracking(TrackingRecord record) {
        // Uses NEWEST_FIRST, so the first row returned is the one added last.
        return readFirst(TRACKING, null, NEWEST_FIRST, record);
    }

    /** The tracking records, newest first. */
    public Vector getTrackings() {
        return getRecords(TRACKING, null, NEWEST_FIRST, new TrackingRecord());
    }

    public int removeTracking(TrackingRecord record) {
        return removeMatching(TRACKING, record);
    }

    public int countTrackings() {
        return getRecordCount(TRACKING);
    }

    public void deleteAllTrackings() {
        clearTable(TRACKING);
    }

    // ---- keybox activity ------------------------------------------------------------------

    private static ByteValidator activityOf(final long keyboxSerial) {
        // Decodes each activity row as a TokenRecord and accepts those whose keyboxSerial matches.
        return data -> ((TokenRecord) decode(new TokenRecord(), data)).keyboxSerial == keyboxSerial;
    }

    public int addKeyboxActivity(TokenRecord record) {
        return addRecord(ACTIVITY, record);
    }

    public int removeKeyboxActivity(long keyboxSerial) {
        return deleteRecords(ACTIVITY, activityOf(keyboxSerial), null);
    }

    public Vector getKeyboxActivityOf(long keyboxSerial) {
        return getRecords(ACTIVITY, activityOf(keyboxSerial), null, new TokenRecord());
    }

    public boolean isKeyboxInUse(long keyboxSerial) {
        return hasRecords(ACTIVITY, activityOf(keyboxSerial), null);
    }

    public int removeRecord(TokenRecord record) {
        return removeMatching(ACTIVITY, record);
    }

    public void deleteAllKeyboxActivity() {
        clearTable(ACTIVITY);
    }

    public int getShowingCount() {
        return getRecordCount(ACTIVITY);
    }

    /** Every activity record, in the order added; they count as uploaded. */
    public Vector getKeyboxActivity() {
        Vector records = getRecords(ACTIVITY, null, null, new TokenRecord());
        // A failed read counts as 0 rows handed out.
        uploadedActivity = records == null ? 0 : records.size();
        return records;
    }

    /** The activity records added after the upload was built. */
    public Vector getKeyboxActivityToKeep() {
        Vector records = getRecords(ACTIVITY, null, null, new TokenRecord());
        if (records != null) {
            // Relies on the rows coming back in the order added. For example, with 3 rows uploaded
            // and 5 now stored, only the last 2 are returned.
            records.subList(0, Math.min(uploadedActivity, records.size())).clear();
        }
        return records;
    }

    public void removeUploadedKeyboxActivity() {
        // Keeps count minus uploadedActivity rows, dropping the first ones; with 5 rows and 3
        // uploaded it keeps 2. It must run before commitKeyboxActivity resets the count.
        trimRecords(ACTIVITY, Math.max(0, getRecordCount(ACTIVITY) - uploadedActivity), null);
    }

    public void commitKeyboxActivity() {
        // After this, getKeyboxActivityToKeep returns every row and removeUploadedKeyboxActivity
        // removes none.
        uploadedActivity = 0;
    }

    // ---- keybox snapshots and info (one per keybox id) ------------------------------------

    private static ByteValidator snapshotOf(final long id) {
        return data -> ((ProfileRecord) decode(new ProfileRecord(), data)).id == id;
    }

    public int writeKeyboxSnapshot(ProfileRecord record) {
        // Replaces the row with the same id, or adds it, so each id has one snapshot.
        return writeFirst(SNAPSHOTS, snapshotOf(record.id), record);
    }

    public Vector getKeyboxSnapshots() {
        return getRecords(SNAPSHOTS, null, null, new ProfileRecord());
    }

    public void clearKeyboxSnapshots() {
        clearTable(SNAPSHOTS);
    }

    public int removeKeyboxRecords(long id) {
        return deleteRecords(SNAPSHOTS, snapshotOf(id), null);
    }

    public int writeKeyboxInfo(final KeyboxTitleRecord record) {
        // The same one-row-per-id write as snapshots, keyed on the record's id.
        return writeFirst(KEYBOX_INFO,
                data -> ((KeyboxTitleRecord) decode(new KeyboxTitleRecord(), data)).id == record.id, record);
    }

    public Vector getUpdatedKeyboxInfos() {
        return getRecords(KEYBOX_INFO, null, null, new KeyboxTitleRecord());
    }

    public int markKeyboxInfoUploaded(Record record) {
        // Removes the row only when its bytes equal this record's encoding exactly.
        return removeMatching(KEYBOX_INFO, record);
    }

    // ---- feedback, messages, remote programming -------------------------------------------

    public int addFeedback(FeedbackRecord record) {
        return addRecord(FEEDBACK, record);
    }

    public Vector getFeedbackRecords() {
        return getRecords(FEEDBACK, null, null, new FeedbackRecord());
    }

    public int removeFeedback(FeedbackRecord record) {
        return removeMatching(FEEDBACK, record);
    }

    public void addTextRecord(TextRecord record) {
        // The messages table is trimmed to burstLimit after each add.
        addLog(MESSAGES, record, readLimits().burstLimit);
    }

    public int getMessageCount() {
        return getRecordCount(MESSAGES);
    }

    public int addRemoteProgramming(RemoteProgrammingRecord record) {
        return addRecord(REMOTE, record);
    }

    public void clearRemoteCookies() {
        clearTable(REMOTE);
    }

    // ---- logs, newest first ---------------------------------------------------------------

    public void saveStatistics(SyncSummary summary) {
        // The sync log is trimmed to countLimit after each add.
        addLog(SYNC_LOG, summary, readLimits().countLimit);
    }

    public Vector getDiagnosticSyncLog() {
        return getRecords(SYNC_LOG, null, NEWEST_FIRST, new SyncSummary());
    }

    public void addDiagnosticKeybox(SessionReport report) {
        addLog(KEYBOX_LOG, report, readLimits().keyboxLogLimit);
    }

    public Vector getDiagnosticKeyboxLog() {
        return getRecords(KEYBOX_LOG, null, NEWEST_FIRST, new SessionReport());
    }

    public void addDiagnosticHeartbeat(EventRecord record) {
        addLog(HEARTBEAT_LOG, record, readLimits().heartbeatLogLimit);
    }

    public Vector getDiagnosticHeartbeats() {
        return getRecords(HEARTBEAT_LOG, null, NEWEST_FIRST, new EventRecord());
    }

    public long getLastHeartbeatTime() {
        EventRecord record = new EventRecord();
        // Returns the newest heartbeat's startTime, or 0 when there is none or the read fails.
        return readFirst(HEARTBEAT_LOG, null, NEWEST_FIRST, record) == 0 ? record.startTime : 0L;
    }

    /** The database log that logOperation writes. */
    public Vector getDiagnosticAccessLog() {
        // Rows come back newest first, decoded as DatabaseLogRecord.
        return getRecords(DATABASE_LOG, null, NEWEST_FIRST, new DatabaseLogRecord());
    }
}
