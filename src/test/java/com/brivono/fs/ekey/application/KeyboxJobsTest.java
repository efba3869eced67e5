package com.brivono.fs.ekey.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.ble.session.SessionReport;
import app.ble.session.SyncTask;
import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.TokenRecord;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.ByteUtils;
import app.util.DeviceTools;

import com.brivono.fs.ekey.ui.EnterPinAndCBSViewActivity;
import com.brivono.fs.ekey.ui.EnterShackleCodeViewActivity;
import com.brivono.fs.ekey.ui.HomeViewActivity;
import com.brivono.fs.traccess.ekey.R;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Keybox;
import standin.KeyboxRadio;
import standin.SyncServer;

/**
 * Keybox jobs started from the home events and their input screens, run by the app's keybox
 * runner against the stand-in keybox, with an activated key in the store and the stand-in sync
 * server as the server the app syncs with afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = KeyboxRadio.InsecureSocketShadow.class)
public class KeyboxJobsTest {

    private static final long SYSTEM_CODE = 0x12345678L;

    private final SyncServer server = new SyncServer();
    private final Keybox keybox = new Keybox(0x00ABCDEFL, SYSTEM_CODE, 'B', 1, 0x2000);
    private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
    private HomeViewActivity home;
    private AppFactory app;
    private KeyboxStore store;
    private KeyboxRadio radio;

    @Before
    public void start() throws Exception {
        byte[] keyId = new byte[49];
        byte[] header = {0x00, 0x01, 0x00, 0x00, 0x12, 0x34, 0x56, 0x78, 0x00, 0x20, 0x40, 0x61};
        System.arraycopy(header, 0, keyId, 0, header.length);
        SyncServer.Key key = new SyncServer.Key(keyId);
        key.cookies.add(hex(keyId));
        byte[] validity = new byte[42];
        validity[2] = 1;
        key.cookies.add(hex(validity));
        // The key's authorization cookie for keyboxes of its system code.
        byte[] cookie = new byte[40];
        ByteUtils.writeUint16(1, cookie, 0, 2);
        cookie[2] = '1';
        cookie[3] = (byte) cookie.length;
        ByteUtils.writeUint32(1, cookie, 4, SYSTEM_CODE);
        for (int i = 12; i < cookie.length; i++)
            cookie[i] = (byte) i;
        key.cookies.add(hex(cookie));
        key.configTypes = new String[37];
        key.configRow = new String[37];
        Arrays.fill(key.configTypes, "char");
        Arrays.fill(key.configRow, "");
        for (int column : new int[] {2, 3, 4, 22, 23, 26, 27, 28, 30, 32, 33}) {
            key.configTypes[column] = column == 27 ? "uint32" : "uint8";
            key.configRow[column] = "0";
        }
        key.configRow[7] = "svc.standin";
        key.configRow[10] = "Stand-in Account";
        key.configRow[20] = "A";
        server.keys.add(key);
        server.start();
        server.trust();

        // The phone plays the keybox sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        store = app.getKeyboxStore();
        waitFor(() -> !home.isLocked());
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                events.add(event);
                return false;
            }
        });
        ServerConfig config = new ServerConfig();
        store.readConfigRecord(config);
        config.serverHost = server.host();
        store.writeConfig(config);
        // The key as its activation leaves it: key-ID, validity and authorization cookies, the
        // key with its KPIN, and the active serial number.
        store.writeCookieRecord(1, keyId);
        store.writeCookieRecord(0, validity);
        store.writeCookieRecord(2, cookie);
        StatusRecord identity = new StatusRecord();
        identity.decode(keyId, 0);
        String serial = String.valueOf(identity.versionMajor);
        store.insertRecord(serial, keyId, "Van 1", "1", "Stand-in Org", key.kpinCode.getBytes(), 0, server.host());
        PrefsStore.putString(home, KeyboxStore.PREFS_LAST_SERIAL_NUMBER, serial);

        DEBUG = () -> { StringBuilder b = new StringBuilder(" events"); for (Event e : events) b.append(' ').append(e.code).append('=').append(e.value); b.append(" keybox ").append(keybox.commands()).append(" ac ").append(app.getActivationController().isActive()).append(" offline ").append(DeviceTools.isOffline()); return b.toString(); };
        // The phone: Bluetooth on, LE capable, location granted; the keybox bonded and in range.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        radio = new KeyboxRadio(keybox, "00:17:55:00:00:01", "keybox", 0x1F00);
    }

    @After
    public void stop() {
        app.getEventEngine().stop();
        AppFactory.clearInstance();
        server.stop();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02X", b));
        return text.toString();
    }

    static java.util.function.Supplier<String> DEBUG = () -> "";

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out" + DEBUG.get());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Event await(int code) {
        Event[] found = new Event[1];
        waitFor(() -> {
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

    private <T extends Activity> T open(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    private static void type(Activity screen, int field, String digits) {
        screen.findViewById(field).requestFocus();
        for (char digit : digits.toCharArray()) {
            int id = screen.getResources().getIdentifier("KeyNumber" + digit, "id", screen.getPackageName());
            screen.findViewById(id).performClick();
        }
    }

    /** The session report of the keybox job the action controller ran, once the keybox is released. */
    private SessionReport session() throws InterruptedException {
        radio.advertise(60000);
        ActivationController controller = app.getActivationController();
        waitFor(() -> controller.response != null);
        return controller.response;
    }

    /** Home's Release shackle or Read keybox activity, with a shackle code typed on its screen. */
    private SessionReport shackleCodeJob(int homeEvent) throws InterruptedException {
        app.getEventSink().postEvent(new Event(homeEvent));
        EnterShackleCodeViewActivity screen = open(EnterShackleCodeViewActivity.class);
        type(screen, R.id.ShackleCode, "1234");
        screen.findViewById(R.id.BeginKeyboxOperationButton).performClick();
        return session();
    }

    @Test
    public void obtainKeyReleasesTheKeyAndLogsTheSession() throws Exception {
        home.findViewById(R.id.ObtainKeyButton).performClick();
        EnterPinAndCBSViewActivity screen = open(EnterPinAndCBSViewActivity.class);
        type(screen, R.id.ObtainKEY_EnterPinCode, "1234");
        screen.findViewById(R.id.BeginObtainKey).performClick();

        SessionReport report = session();
        assertEquals(0, report.exitCode);
        assertEquals(0, report.action);
        assertEquals(keybox.serial, report.keyboxSerial);
        assertEquals(1, keybox.accessCount());
        assertTrue(keybox.commands().contains((int) 'K'));
        assertEquals(1, store.getDiagnosticKeyboxLog().size());
    }

    @Test
    public void releaseShackleOpensItAndReadActivityBringsItBack() throws Exception {
        SessionReport report = shackleCodeJob(65797);
        assertEquals(0, report.exitCode);
        assertEquals(1, report.action);
        assertEquals(1, keybox.shackleCount());

        waitFor(() -> !app.getSyncService().isBusy());
        app.getActivationController().deactivate();
        app.getActivationController().response = null;
        report = shackleCodeJob(65815);
        assertEquals(0, report.exitCode);
        assertEquals(4, report.action);
        assertEquals(1, report.pendingCount);
        TokenRecord activity = (TokenRecord) store.getKeyboxActivity().get(0);
        assertEquals(keybox.serial, activity.issuedAt);
        assertEquals(1, activity.retries);
    }

    @Test
    public void wrongPinOrEmptyCodeIsRefusedByTheScreens() {
        app.getEventSink().postEvent(new Event(65796));
        EnterPinAndCBSViewActivity pinScreen = open(EnterPinAndCBSViewActivity.class);
        type(pinScreen, R.id.ObtainKEY_EnterPinCode, "123");
        assertEquals(View.INVISIBLE, pinScreen.findViewById(R.id.BeginObtainKeyButtonContainer).getVisibility());
        pinScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(268435490);

        app.getEventSink().postEvent(new Event(65797));
        EnterShackleCodeViewActivity codeScreen = open(EnterShackleCodeViewActivity.class);
        View begin = codeScreen.findViewById(R.id.BeginKeyboxOperationButtonContainer);
        assertEquals(View.INVISIBLE, begin.getVisibility());
        type(codeScreen, R.id.ShackleCode, "12");
        assertEquals(View.INVISIBLE, begin.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        for (Event event : events)
            assertFalse(event.code == 68864 || event.code == 68608);
        assertFalse(app.getSyncService().isBusy());
    }

    @Test
    public void demoRunnerCompletesASessionWithoutAKeybox() {
        new SyncTask(app.getEventSink(), store).startReadKeybox("1234");
        SessionReport report = (SessionReport) await(258).value;
        assertEquals(0, report.exitCode);
        assertEquals(2, report.action);
        assertTrue(keybox.commands().isEmpty());
        assertEquals(1, store.getDiagnosticKeyboxLog().size());
    }
}
