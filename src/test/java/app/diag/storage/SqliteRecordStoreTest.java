/*
 * Runs the SQLite-backed record store against a Robolectric application context, covering tables
 * and default config on a fresh install, bulk cookie loading, key storage, the prepare reset, an
 * upgrade from a version-2 database, keybox activity bookkeeping and the diagnostic logs. Each
 * test builds a store whose sink appends every posted or sent event to one list, so progress
 * reports can be inspected afterwards, and loads the config from disk before use. Some tests open
 * a second store on the same context to show that what was written persists in the database.
 */
package app.diag.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.ServerConfig;
import app.diag.model.TokenRecord;
import app.sync.soap.SyncSummary;
import app.util.LogSettings;
import app.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SqliteRecordStoreTest {
    private final List<Event> events = new ArrayList<>();
    /**
     * Both delivery paths only record the event, so store code that posts or sends never blocks
     * here.
     */
    private final EventSink sink = new EventSink() {
        public void postEvent(Event event) { events.add(event); }
        public void sendEvent(Event event) { events.add(event); }
    };
    private Context context;
    private SqliteRecordStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new SqliteRecordStore(sink, context);
        store.loadConfigFromDisk();
    }

    /** A cookie of the given type: byte 2 holds the type, the rest is filler. */
    private static String cookie(int type, int length) {
        // For cookie(0, 49) the 49 bytes are zero except the last, which is 49; bytesToHex turns
        // them into the 98-character text the bulk loader parses.
        byte[] data = new byte[length];
        data[2] = (byte) type;
        data[length - 1] = (byte) length;
        return StringUtils.bytesToHex(data);
    }

    @Test
    public void freshInstallHasEveryTableAndAUsableDefaultConfig() {
        Vector tables = store.getDatabaseTableNames();
        for (String name : KeyboxStore.getTableNames()) {
            assertTrue(name, tables.contains(name));
        }
        ServerConfig config = new ServerConfig();
        // 0 is the success result; on a fresh install the defaults have region 'A' and caching on.
        assertEquals(0, store.readConfigRecord(config));
        assertEquals('A', config.region);
        assertTrue(config.cacheEnabled);
        assertFalse(store.isSetupDone());
        assertFalse(store.isDeactivated());

        // A stored config survives the next start; prefs pairs share one key.
        config.serverHost = "sync.example";
        store.writeConfig(config);
        // A second store on the same context, with no sink, reloads the config from the database
        // the first one wrote.
        new SqliteRecordStore(null, context).loadConfigFromDisk();
        ServerConfig again = new ServerConfig();
        store.readConfigRecord(again);
        assertEquals("sync.example", again.serverHost);
        // Each pair of key names must be the same string, so either name reaches the same stored
        // preference.
        assertEquals(KeyboxStore.ACTIVE_SERIAL_KEY, KeyboxStore.PREFS_LAST_SERIAL_NUMBER);
        assertEquals(KeyboxStore.SYNC_RETRY_KEY, KeyboxStore.PREFS_REACTIVE);

        LogSettings log = new LogSettings();
        log.level = 2;
        store.saveLogSettings(log);
        LogSettings read = new LogSettings();
        // Log settings round-trip: level 2 written is level 2 read, with 0 as the result.
        assertEquals(0, store.loadLogSettings(read));
        assertEquals(2, read.level);
    }

    @Test
    public void bulkCookiesReplaceTheTableAndReportProgress() {
        // Two hex cookies, each ended by '|', go in one call; the return counts rows stored, and
        // finishAddingCookies completes the load.
        int added = store.addBulkCookies(cookie(0, 49) + "|" + cookie(1, 42) + "|", 520, 1, 2);
        store.finishAddingCookies();
        assertEquals(2, added);
        assertEquals(2, store.getCookieCount());
        // Block 0 is the first cookie, so readBlock returns its 49-byte length.
        assertEquals(49, store.readBlock(0, new byte[49], 0));
        // Loading reported two events to the sink, the second carrying the int array {2, 2}.
        assertEquals(2, events.size());
        assertArrayEquals(new int[] {2, 2}, (int[]) events.get(1).value);

        // A load without a usable row opens nothing and keeps the stored cookies.
        assertEquals(0, store.addBulkCookies("zz|", 520, 1, 1));
        assertEquals(2, store.getCookieCount());
        // With only two cookies stored, block 5 is past the end and readBlock answers -7.
        assertEquals(-7, store.readBlock(5, new byte[49], 0));
    }

    @Test
    public void keysAreStoredAndPrepareKeepsThemAndTheServerHost() {
        byte[] keyId = new byte[49];
        keyId[5] = 7;
        byte[] kpin = new byte[16];
        kpin[0] = 9;
        // Key 1001 gets a 16-byte kpin and 3; key 1002 passes null and -1 instead.
        assertEquals(0, store.addKey("1001", keyId, "van", "udid-1", "North^12", kpin, 3, "host"));
        assertEquals(0, store.addKey("1002", keyId, "car", "udid-2", "South", null, -1, "host"));
        // The key added last becomes the active one.
        assertEquals("1002", store.getActiveKey().getSerialNumber());
        // The stored name "North^12" reads back as "North".
        assertEquals("North", store.getKeys("van").get(0).getName());
        assertTrue(store.isNicknameTaken("van", null));
        // Passing a serial leaves that key out of the check, so 1001's own nickname does not count
        // as taken for it.
        assertFalse(store.isNicknameTaken("van", "1001"));
        assertEquals("udid-1", store.getDeviceUdid("1001"));
        assertTrue(store.hasKpinTokenLocation("1001"));
        byte[] buf = new byte[16];
        assertEquals(0, store.readKpin("1001", buf, 0));
        assertArrayEquals(kpin, buf);
        byte[] id = new byte[49];
        assertEquals(0, store.readKeyId("1001", id, 0));
        assertArrayEquals(keyId, id);

        ServerConfig config = new ServerConfig();
        store.readConfigRecord(config);
        config.serverHost = "kept.example";
        config.region = 'B';
        store.writeConfig(config);
        store.addBulkCookies(cookie(0, 49) + "|", 520, 100, 1);
        store.finishAddingCookies();
        // prepare empties the cookies but keeps both keys, marks setup done and resets the config
        // to defaults except the server host, so region returns to 'A'.
        store.prepare();
        assertEquals(0, store.getCookieCount());
        assertEquals(2, store.getKeys(null).size());
        assertTrue(store.isSetupDone());
        ServerConfig reset = new ServerConfig();
        assertEquals(0, store.readConfigRecord(reset));
        assertEquals("kept.example", reset.serverHost);
        assertEquals('A', reset.region);
    }

    @Test
    public void aVersionTwoDatabaseIsUpgradedToFourOnItsFirstOpen() {
        // Starts from an empty database file whose user version is 2, so the next store to open it
        // takes the upgrade path.
        context.deleteDatabase("eKeyDb");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("eKeyDb"), null);
        old.setVersion(2);
        old.close();

        SqliteRecordStore upgraded = new SqliteRecordStore(null, context);
        // Sync tokens and keys must both work on the upgraded schema.
        upgraded.addSyncToken(new byte[16], "1001");
        assertEquals(1, upgraded.getSyncTokens("1001").size());
        assertEquals(0, upgraded.addKey("1001", new byte[49], "van", "udid-1", "North", null, 1, "host"));
        // The finished upgrade is recorded in preferences under isUpgradeTov4.
        assertTrue(PrefsStore.getBoolean(context, "isUpgradeTov4", false));
        // A fresh store on the same file sees the key, so the upgraded database is written and
        // reopened normally.
        assertEquals(1, new SqliteRecordStore(null, context).getKeys(null).size());
    }

    @Test
    public void aFixedTextFieldReadsItsWholeWidth() {
        // An 8-byte field holding two characters: decode consumes all 8 bytes and yields only
        // "ab", without the unused bytes.
        StringField field = new StringField(8);
        field.text = "ab";
        byte[] buf = new byte[8];
        field.encode(buf, 0);
        assertEquals(8, field.decode(buf, 0));
        assertEquals("ab", field.text);
    }

    private static TokenRecord activity(long keyboxSerial) {
        TokenRecord record = new TokenRecord();
        record.keyboxSerial = keyboxSerial;
        return record;
    }

    @Test
    public void keyboxActivityIsKeptPerKeyboxAndUploadedOnce() {
        store.addKeyboxActivity(activity(5));
        store.addKeyboxActivity(activity(6));
        // Activity is grouped by keybox serial: 5 has one record and 6 is in use.
        assertEquals(1, store.getKeyboxActivityOf(5).size());
        assertTrue(store.isKeyboxInUse(6));

        assertEquals(2, store.getKeyboxActivity().size());
        store.addKeyboxActivity(activity(7));
        // After getKeyboxActivity has returned the first two records, only the one added later,
        // for 7, is to be kept.
        Vector keep = store.getKeyboxActivityToKeep();
        assertEquals(1, keep.size());
        assertEquals(7, ((TokenRecord) keep.elementAt(0)).keyboxSerial);
        store.removeUploadedKeyboxActivity();
        // Removing the uploaded records leaves the record for 7 showing.
        assertEquals(1, store.getShowingCount());

        // Deleting by serial frees keybox 7 and leaves nothing showing.
        store.removeKeyboxActivity(7);
        assertFalse(store.isKeyboxInUse(7));
        assertEquals(0, store.getShowingCount());
    }

    @Test
    public void logsListNewestFirstAndRetriedReadsReachTheDatabaseLog() {
        SyncSummary first = new SyncSummary();
        first.exitCode = 1;
        SyncSummary second = new SyncSummary();
        second.exitCode = 2;
        store.saveStatistics(first);
        store.saveStatistics(second);
        Vector log = store.getDiagnosticSyncLog();
        assertEquals(2, log.size());
        // The sync log lists newest first, so exit code 2 leads.
        assertEquals(2, ((SyncSummary) log.elementAt(0)).exitCode);

        // Only this call, with a first argument of 2, lands in the access log, carrying status -1
        // and 2 retries; the next call, with 0, leaves no entry.
        store.logOperation(2, 3, -1, 100L);
        store.logOperation(0, 1, 0, 100L);
        Vector access = store.getDiagnosticAccessLog();
        assertEquals(1, access.size());
        DatabaseLogRecord entry = (DatabaseLogRecord) access.elementAt(0);
        assertEquals(-1, entry.status);
        assertEquals(2, entry.retries);
    }
}
