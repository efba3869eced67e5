/*
 * Drives key activation, key update, the scheduled auto sync and heartbeat, and the demo sync
 * through the app's real screens, events and receivers, against a SyncServer run in the test
 * process. Each test starts from `start`, which registers one key on the server, launches the home
 * screen, points the stored server host at the server and adds an event handler that copies every
 * dispatched event into `events`. The tests then post events or click views. `await` and `waitFor`
 * pump the main looper until the expected event or state shows up. Results are checked in three
 * places: the store, the preferences and the commands and uploads the server recorded.
 */
package com.brivono.fs.ekey.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import app.ble.session.RemoteProgrammingRecord;
import app.diag.codec.EventRecord;
import app.diag.model.CodeToken;
import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.model.FeedbackRecord;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.TokenRecord;
import app.diag.model.TrackingRecord;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.sync.soap.SyncRunner;
import app.sync.soap.SyncSummary;
import app.util.StringUtils;

import com.brivono.fs.ekey.ui.AuthorizeViewActivity;
import com.brivono.fs.ekey.ui.EnterAuthCodeViewActivity;
import com.brivono.fs.ekey.ui.EnterUpdateCodeViewActivity;
import com.brivono.fs.ekey.ui.HomeViewActivity;
import com.brivono.fs.ekey.ui.UpdateKeyPromptView;
import com.brivono.fs.traccess.ekey.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.SyncServer;

/**
 * Key activation and key update against the stand-in sync server, the alarms' tasks, and the
 * demo sync, each started the way the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KeySyncTest {

    /**
     * One server for the test; it is started in `start` and stopped in `stop`, so each test gets a
     * fresh one.
     */
    private final SyncServer server = new SyncServer();
    /**
     * Every event the app dispatches, in order. `await` removes what it matches. A concurrent
     * queue lets the handler add events while the test thread iterates and removes without a
     * ConcurrentModificationException.
     */
    private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
    /**
     * The only key the server knows; tests change its fields, such as `loggingLevel` and
     * `kpinCodeLocation`, before a sync to control what the server answers.
     */
    private SyncServer.Key key;
    private HomeViewActivity home;
    private AppFactory app;
    private KeyboxStore store;

    @Before
    public void start() throws Exception {
        // The server's key is built first and added to `server.keys` before `server.start()`, so
        // it is already known when the first request arrives.
        key = new SyncServer.Key(keyIdBlock());
        // The key's first cookie is the hex of its own key-ID block. Activation later stores those
        // 49 bytes as block 0, which `addedKeyIsActivatedWithItsAuthorizationCode` compares
        // against.
        key.cookies.add(StringUtils.bytesToHex(key.keyId));
        // A 42-byte validity block, the same length the activation test reads back as block 1.
        byte[] validity = new byte[42];
        validity[2] = 1;
        key.cookies.add(StringUtils.bytesToHex(validity));
        // The config row has 37 columns. Every column defaults to type "char" with an empty value.
        // The loop below makes the listed columns numeric with value "0".
        key.configTypes = new String[37];
        key.configRow = new String[37];
        Arrays.fill(key.configTypes, "char");
        Arrays.fill(key.configRow, "");
        for (int column : new int[] {2, 3, 4, 22, 23, 26, 27, 28, 30, 32, 33}) {
            // Column 27 is the only uint32; the other listed columns are uint8.
            key.configTypes[column] = column == 27 ? "uint32" : "uint8";
            key.configRow[column] = "0";
        }
        // Column 10 is the value the activation test expects to find as `config.accountName` after
        // the sync.
        key.configRow[7] = "svc.standin";
        key.configRow[10] = "Stand-in Account";
        key.configRow[20] = "A";
        server.keys.add(key);
        server.start();
        server.trust();

        // The app has to start before the config can be edited, because `store` only exists once
        // `startApp` has run.
        startApp();
        // Edit DNS: the app's server-host setting points at the stand-in.
        ServerConfig config = new ServerConfig();
        // The config record is read first so that writing it back changes only `serverHost` and
        // keeps every other field.
        store.readConfigRecord(config);
        config.serverHost = server.host();
        store.writeConfig(config);
    }

    /** Starts the app from its home screen, its events collected. */
    private void startApp() {
        // `setup()` runs the home activity through create, start and resume, which brings up the
        // `AppFactory` singleton that the next line fetches.
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        store = app.getKeyboxStore();
        // The handler records every event and returns false for all of them, so it only observes
        // dispatch.
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                events.add(event);
                return false;
            }
        });
    }

    /**
     * The order matters: the old engine is stopped and the singleton cleared before a new home
     * screen builds a fresh `AppFactory`. The store's saved data is not cleared, so setup state
     * carries across the restart.
     */
    private void restartApp() {
        app.getEventEngine().stop();
        AppFactory.clearInstance();
        // Events from the first run are dropped so that a later `await` cannot match an event left
        // over from it.
        events.clear();
        startApp();
    }

    @After
    public void stop() {
        // Runs after every test, so each test begins with a new `AppFactory` singleton and no
        // server still listening.
        app.getEventEngine().stop();
        AppFactory.clearInstance();
        server.stop();
    }

    /** A key-ID block whose header (system code, serial) is decimal in hex, as the keypad types it. */
    private static byte[] keyIdBlock() {
        byte[] block = new byte[49];
        byte[] header = {0x00, 0x01, 0x00, 0x00, 0x12, 0x34, 0x56, 0x78, 0x00, 0x20, 0x40, 0x61};
        System.arraycopy(header, 0, block, 0, header.length);
        byte[] organization = "Stand-in Org".getBytes();
        System.arraycopy(organization, 0, block, header.length, organization.length);
        return block;
    }

    private void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(0, condition);
    }

    private void waitFor(int code, java.util.function.BooleanSupplier condition) {
        // The deadline is 20 seconds. Each pass idles the main looper, so posted UI work runs,
        // then sleeps 10 ms to let background work move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // On timeout, the failure names the awaited code (0 when called without one) and
                // the exit code of the last logged sync in hex, or "-" if no sync was logged.
                java.util.Vector log = store.getDiagnosticSyncLog();
                fail("no event " + code + "; last sync exit code "
                        + (log.isEmpty() ? "-" : Integer.toHexString(((SyncSummary) log.lastElement()).exitCode)));
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the first queued event with the given code and removes it. Awaiting the same code
     * twice therefore needs two such events.
     */
    private Event await(int code) {
        Event[] found = new Event[1];
        waitFor(code, () -> {
            for (Event event : events) {
                if (event.code == code) {
                    events.remove(event);
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private <T extends android.app.Activity> T open(Class<T> screen) {
        Intent[] started = new Intent[1];
        // `getNextStartedActivity` removes each intent it returns, so activities started before
        // the wanted one are skipped and dropped.
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(screen.getName()));
        // The screen is built from the intent the app actually sent, so it sees the extras the app
        // put in it.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Types on the keypad, five digits into each field in turn (Robolectric keeps focus in its shadow). */
    private static void type(EnterAuthCodeViewActivity screen, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Every fifth digit moves focus to the next field. For example, digit index 12 goes to
            // field "auth3" (12 / 5 + 1), and digits 0 to 4 go to "auth1".
            if (i % 5 == 0) {
                int field = screen.getResources().getIdentifier("auth" + (i / 5 + 1), "id", screen.getPackageName());
                shadowOf(screen).setCurrentFocus(screen.findViewById(field));
            }
            // Each digit is typed by clicking the keypad view whose id is named "KeyNumber"
            // followed by that digit.
            int key = screen.getResources().getIdentifier("KeyNumber" + digits.charAt(i), "id", screen.getPackageName());
            screen.findViewById(key).performClick();
        }
    }

    /** The summary of a sync that the sync controller ran and closed. */
    private SyncSummary synced() {
        // Waits for the event whose value is a `SyncSummary`, the one every test in this class
        // reads the exit code from.
        return (SyncSummary) await(268435504).value;
    }

    /** Activation as the screens post it for a key added from Manage keys. */
    private void activate() {
        // The key's authorization code is posted with the "fromManageKeys" marker, as the screens
        // post it.
        app.getEventSink().postEvent(new Event(66304, new String[] {key.authCode(), "fromManageKeys"}));
        // The nickname goes into the preferences before the second event is posted, so it is
        // already there when that event is handled.
        PrefsStore.putString(home, KeyboxStore.NICKNAME_AUTHORIZE_SCREEN_KEY, "Van 1");
        app.getEventSink().postEvent(new Event(66561, Boolean.TRUE));
        // Every test built on `activate` depends on this first sync succeeding, so a failure shows
        // up here and not in a later assertion.
        assertEquals(0, synced().exitCode);
    }

    private String serial() {
        StatusRecord record = new StatusRecord();
        // The serial number is decoded from the key-ID block and given as a decimal string. The
        // store's keys and the last-serial preference are keyed by this string.
        record.decode(key.keyId, 0);
        return Integer.toString(record.serialNumber);
    }

    /** Agrees to both texts on the authorize screen and finishes it with a nickname. */
    private void authorize() {
        // The authorize screen must already be on its way. `open` waits for the intent the app
        // started for it.
        AuthorizeViewActivity authorize = open(AuthorizeViewActivity.class);
        ((CheckBox) authorize.findViewById(R.id.checkboxEULA)).setChecked(true);
        ((CheckBox) authorize.findViewById(R.id.checkboxPRIVACY)).setChecked(true);
        ((EditText) authorize.findViewById(R.id.authorize_nick_name_et)).setText("Van 1");
        authorize.findViewById(R.id.NextButton).performClick();
    }

    @Test
    public void freshInstallStartsWithTheKeysActivationAgainUntilTheServerTakesIt() {
        // a well-formed code of a key that the server does not know
        byte[] unknown = keyIdBlock();
        // Changing one header byte keeps the code well formed but gives a key the server does not
        // hold, since the server holds only `key`.
        unknown[7] = 0x79;
        authorize();
        type(open(EnterAuthCodeViewActivity.class), new SyncServer.Key(unknown).authCode());
        // No `SyncSummary` event is awaited here. The test waits until a sync has been logged and
        // the sync task has stopped.
        waitFor(() -> !store.getDiagnosticSyncLog().isEmpty() && !app.getSyncTask().isSyncing());
        // The first logged sync ended with this exit code, and setup stays not done.
        assertEquals(0x9B0C, ((SyncSummary) store.getDiagnosticSyncLog().firstElement()).exitCode);
        assertFalse(store.isSetupDone());

        // The store keeps its data across the restart. Because setup is still not done, the app
        // again begins with authorize and code entry, and this time with the known key's code.
        restartApp();
        authorize();
        type(open(EnterAuthCodeViewActivity.class), key.authCode());
        assertEquals(0, synced().exitCode);
        assertTrue(store.isSetupDone());
    }

    @Test
    public void startWithAnOutOfDateKeyOffersTheUpdate() {
        // The key goes straight into the store, with no activation sync, so the restarted app
        // finds a key that is out of date.
        store.addKey(serial(), key.keyId, "Van 1", "1", "Stand-in Org", null, -1, server.host());
        restartApp();
        // The test passes once the update prompt's updateCode button opens the update-code screen;
        // `open` fails the test if that screen never starts.
        open(UpdateKeyPromptView.class).findViewById(R.id.updateCode).performClick();
        open(EnterUpdateCodeViewActivity.class);
    }

    @Test
    public void switchedKeyIsSyncedByItsSerialNumber() {
        // The key is activated first, so the server has already served it once.
        activate();
        // Manage keys' switch clears the store and names the chosen key by its serial number.
        store.prepare();
        PrefsStore.putString(home, KeyboxStore.EKEY_SERIAL_MANAGE_KEYS_SCREEN_KEY, serial());
        // The event carries `true`, and the chosen serial number is already in the preferences.
        // The sync has only that serial number to go on.
        app.getEventSink().postEvent(new Event(65795, true));
        assertEquals(0, synced().exitCode);
        // Block 0 holding the full key-ID block again shows that the sync restored the key the
        // serial number named.
        byte[] block = new byte[49];
        assertEquals(49, store.readBlock(0, block, 0));
        assertArrayEquals(key.keyId, block);
    }

    @Test
    public void addedKeyIsActivatedWithItsAuthorizationCode() {
        // This event opens the auth-code screen, as adding a key from Manage keys does.
        app.getEventSink().postEvent(new Event(73732));
        type(open(EnterAuthCodeViewActivity.class), key.authCode());
        authorize();

        assertEquals(0, synced().exitCode);
        // The server records its commands in order. The list must match exactly, so an extra or
        // reordered request fails the test.
        assertEquals(Arrays.asList("CheckCompatibility", "AuthorizeClient", "RespondToChallenge", "SyncData",
                "SyncAcknowledged"), server.commands);
        byte[] block = new byte[49];
        assertEquals(49, store.readBlock(0, block, 0));
        assertArrayEquals(key.keyId, block);
        // Block 1 holds the validity block; a length above 0 only shows that something was stored
        // there.
        assertTrue(store.readBlock(1, new byte[42], 0) > 0);
        ServerConfig config = new ServerConfig();
        store.readConfigRecord(config);
        // The account name comes from the server's config row, column 10.
        assertEquals("Stand-in Account", config.accountName);
        assertEquals(server.host(), config.serverHost);
        // Activation records the key's serial number as the last one used.
        assertEquals(serial(), PrefsStore.getString(home, KeyboxStore.PREFS_LAST_SERIAL_NUMBER, null));
        // The nickname typed on the authorize screen lands on the stored key.
        assertEquals("Van 1", store.getKeys(null).get(0).getNickname());
    }

    @Test
    public void wrongOrEmptyCodeIsRefusedByTheScreen() {
        app.getEventSink().postEvent(new Event(73732));
        EnterAuthCodeViewActivity screen = open(EnterAuthCodeViewActivity.class);
        // The first field gets focus and Clear is pressed before typing, so the test starts from
        // an empty field.
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.auth1));
        screen.findViewById(R.id.KeyNumberClear).performClick();
        String code = key.authCode();
        // Only the digit at index 29 changes, raised by one and wrapped, so '7' becomes '8' and
        // '9' becomes '0'. Everything else in the code stays as it was.
        String wrong = code.substring(0, 29) + (char) ('0' + (code.charAt(29) - '0' + 1) % 10);
        type(screen, wrong);
        shadowOf(Looper.getMainLooper()).idle();
        // None of the dispatched events is the code-carrying event that `activate` posts, so the
        // screen never passed the wrong code on.
        for (Event event : events) {
            assertFalse(event.code == 66304);
        }
        // `CodeToken.parse` returns null for the altered code, and the server received no commands
        // at all.
        assertNull(CodeToken.parse(wrong));
        assertTrue(server.commands.isEmpty());
    }

    @Test
    public void updateKeyUploadsRecordsAndStoresDownloads() {
        // After `activate`, the store holds one tracking record, one feedback record and one
        // keybox-activity record.
        activate();
        TrackingRecord tracking = new TrackingRecord();
        // A logged code (status 5) is dropped once uploaded; key releases are kept on the key.
        tracking.status = 5;
        store.addTracking(tracking);
        store.addFeedback(new FeedbackRecord());
        store.addKeyboxActivity(new TokenRecord());
        // Uploads made during activation are cleared, so the counts below cover only the update
        // sync.
        server.uploads.clear();

        // Home's Update key.
        app.getEventSink().postEvent(new Event(65795));
        // This event is the same update as in the serial-number test, but it carries no value.
        assertEquals(0, synced().exitCode);
        assertEquals(1, server.uploads("UploadTracking").size());
        assertEquals(1, server.uploads("UploadFeedback").size());
        assertEquals(1, server.uploads("UploadReadKeyBox").size());
        // The uploaded tracking and feedback records are gone from the store. The sync log holds
        // two entries, one for the activation and one for the update.
        assertEquals(0, store.countTrackings());
        assertTrue(store.getFeedbackRecords().isEmpty());
        assertEquals(2, store.getDiagnosticSyncLog().size());
    }

    @Test
    public void mode6UpdateTakesTheServersKpinCodeLocationAndRemoteProgramming() {
        activate();
        // The key as kept from before the app stored KPIN code locations (0 is none).
        store.addKey(serial(), key.keyId, "", store.getDeviceUdid(serial()), "", null, 0, server.host());
        // The key is stored again with KPIN code location 0 and its existing device UDID, so only
        // the server's mode-6 answer can set the location to 9.
        server.mode6 = true;
        key.kpinCodeLocation = 9;
        // The remote-programming row is given as strings. The first two fields are decimal and the
        // last two are hex, as the expected values below show.
        key.remoteProgramming.add(new String[] {"7", "305419896", "1A2B", "3C4D"});

        app.getEventSink().postEvent(new Event(65795));
        assertEquals(0, synced().exitCode);
        // The sync leaves the preference `isMode6Communication` set.
        assertTrue(PrefsStore.getBoolean(home, "isMode6Communication", false));
        assertEquals(9, store.getKpinLocation(serial()));
        RemoteProgrammingRecord record = new RemoteProgrammingRecord();
        // The first raw record of type 34 decodes back into the row. For example, "1A2B" becomes
        // 0x1A2B (6699), and 305419896 is 0x12345678.
        record.decode((byte[]) store.getAllRawRecords(34).get(0), 0);
        assertEquals(Arrays.asList(7L, 305419896L, 0x1A2BL, 0x3C4DL),
                Arrays.asList(record.referenceId, record.keyboxSerial, record.targetSystemCode, record.newSystemCode));
    }

    @Test
    public void alarmsRunTheAutoSyncAndTheHeartbeat() {
        activate();
        Context context = home.getApplicationContext();
        // Receiving boot-completed makes the receiver schedule its alarms. The loop then takes the
        // saved intent of the one whose action is AUTO_SYNC; if several match, the last one wins.
        new AutoSyncReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent autoSync = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.brivono.fs.ekey.AUTO_SYNC".equals(intent.getAction())) {
                autoSync = intent;
            }
        }
        // The alarm fires while the app runs.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A running task whose base activity is the home screen makes the app look as if it is
        // running when the alarm fires.
        task.baseActivity = new ComponentName(context, HomeViewActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The activation's commands are cleared, so `contains("SyncData")` only counts the auto
        // sync.
        server.commands.clear();
        new AutoSyncReceiver().onReceive(context, autoSync);
        SyncSummary summary = synced();
        assertEquals(0, summary.exitCode);
        // The auto sync logs `launchType` 2, which sets it apart from the syncs started by the
        // screens.
        assertEquals(2, summary.launchType);
        assertTrue(server.commands.contains("SyncData"));

        // The key's logging level is set on the server before the heartbeat. The assertions below
        // check that this value reaches the stored heartbeat record.
        key.loggingLevel = 5;
        new AutoSyncReceiver().onReceive(context, new Intent("com.brivono.fs.ekey.HEARTBEAT"));
        // The heartbeat reports through a separate event, whose value is an `EventRecord` and not
        // a `SyncSummary`.
        EventRecord beat = (EventRecord) await(768).value;
        assertEquals(0, beat.exitCode);
        // The server saw the key's serial number under the request parameter "CSerno".
        assertEquals(serial(), server.heartbeats.get(0).get("CSerno"));
        assertEquals(14, beat.serverTime.length());
        assertEquals(5, ((EventRecord) store.getDiagnosticHeartbeats().get(0)).loggingLevel);
    }

    @Test
    public void demoModeSyncsWithoutAServer() {
        // The sync starts directly on a `SyncRunner` built from the app's event sink and store,
        // with no screen involved and no server request checked.
        new SyncRunner(app.getEventSink(), store).startSync(0);
        SyncSummary summary = (SyncSummary) await(518).value;
        assertEquals(0, summary.exitCode);
        // No activation came before it, so the demo sync is the only entry in the log.
        assertEquals(1, store.getDiagnosticSyncLog().size());
    }
}
