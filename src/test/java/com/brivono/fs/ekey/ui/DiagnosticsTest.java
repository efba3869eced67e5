/*
 * Tests the About screen's troubleshooting, its e-mail diagnostics and its support rows, plus the
 * EmailDiagnosticReport task on its own. about() posts the event that makes home request About and
 * builds the screen from that request. Menu actions are run by calling onOptionsItemSelected with
 * a RoboMenuItem. The screens and intents the app asks for are read from home's recorded start
 * requests and polled with waitFor. One test builds the report task over a dynamic proxy of
 * AppComponents, which swaps in a stub heartbeat and a recording event sink.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.ScreenTesting.rowButton;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.diag.codec.BaseHeartbeatTask;
import app.diag.codec.EventRecord;
import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.ServerConfig;
import app.diag.report.DiagnosticTask;
import app.diag.report.EmailDiagnosticReport;
import app.sync.soap.SyncSummary;

import com.brivono.fs.ekey.application.AppComponents;
import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The About menu's troubleshooting runs the checks and shows their result; its e-mail
 * diagnostics writes the report and offers it to a mail app through the app's provider. About's
 * support rows dial the stored number and view the stored address.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private HomeViewActivity home;
    private AppFactory app;

    @Before
    public void openAbout() {
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        waitFor(() -> !home.isLocked());
    }

    @After
    public void stop() {
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    private AboutViewActivity about() {
        app.getEventSink().postEvent(new Event(65794));
        return Robolectric.buildActivity(AboutViewActivity.class, waitForStart(home, AboutViewActivity.class)).setup().get();
    }

    /**
     * Collects every TextView text in layout order, hidden ones included; the troubleshooting test
     * reads a result as the text right after its label.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void troubleshootingShowsTheResultOfTheChecks() {
        about().onOptionsItemSelected(new RoboMenuItem(R.id.Troubleshooting));
        // the simple checks start by themselves, behind a progress screen
        Map<String, Intent> started = new HashMap<String, Intent>();
        waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null)
                started.put(next.getComponent().getClassName(), next);
            return started.containsKey(TroubleshootingViewActivity.class.getName())
                    && started.containsKey(GenericProgressViewActivity.class.getName());
        });
        ActivityController<TroubleshootingViewActivity> screen = Robolectric.buildActivity(
                TroubleshootingViewActivity.class, started.get(TroubleshootingViewActivity.class.getName())).setup();
        // View 39 from the app's cache; the wait ends when its viewData becomes an Object[], which
        // the test takes as the checks having finished.
        ViewModel view = app.getCachedView(39);
        waitFor(() -> view.viewData instanceof Object[]);

        // back on the screen, the checks are listed with their result
        screen.pause().stop().restart().start().resume();
        // Reached after the screen has gone from pause through restart back to resume, with
        // viewData already set; idling runs the UI updates posted on the way.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<String>();
        texts(screen.get().getWindow().getDecorView(), shown);
        // The battery label must be present (the whole list is printed if not), and the text after
        // it must be the Yes or No string.
        int battery = shown.indexOf(StringResources.getString(IntConstants.DIAGNOSTIC_TEST_DEVICE_BATTERY));
        assertTrue(shown.toString(), battery >= 0);
        String result = shown.get(battery + 1);
        assertTrue(result, result.equals(StringResources.getString(IntConstants.YES))
                || result.equals(StringResources.getString(IntConstants.NO)));

        screen.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        waitFor(screen.get()::isFinishing);
    }

    @Test
    public void fullDiagnosticsEndWhenTheSyncIsOverBeforeTheirWait() {
        // the heartbeat's sync ends before sendHeartbeat returns, so before the checks wait for it
        DiagnosticTask[] task = new DiagnosticTask[1];
        List<Event> posted = new CopyOnWriteArrayList<Event>();
        // Stub heartbeat: beat returns 0, and sendHeartbeat calls onSyncComplete on the task at
        // once, inside the task's own call. The one-element array lets this stub reach a task
        // created after it.
        BaseHeartbeatTask heartbeat = new BaseHeartbeatTask(null, app.getKeyboxStore()) {
            protected int beat(EventRecord record) { return 0; }
            public void sendHeartbeat() { task[0].onSyncComplete(new SyncSummary()); }
        };
        // Recording sink: sendEvent goes to postEvent, so both paths end up in the copy-on-write
        // list that the waitFor stream reads.
        EventSink sink = new EventSink() {
            public void postEvent(Event event) { posted.add(event); }
            public void sendEvent(Event event) { postEvent(event); }
        };
        // The proxy answers getHeartbeatTask and getEventSink with the stubs and forwards every
        // other method to the real app by reflection.
        task[0] = new EmailDiagnosticReport((AppComponents) Proxy.newProxyInstance(AppComponents.class.getClassLoader(),
                new Class[] {AppComponents.class}, (proxy, method, args) -> method.getName().equals("getHeartbeatTask") ? heartbeat
                        : method.getName().equals("getEventSink") ? sink : method.invoke(app, args)));
        task[0].startTest();
        // The test passes once the task posts an event with code 1024; the test itself never calls
        // onSyncComplete.
        waitFor(() -> posted.stream().anyMatch(event -> event.code == 1024));
    }

    @Test
    public void emailDiagnosticsAttachesTheReportThroughTheAppsProvider() {
        // the key's status record, which names the report
        app.getKeyboxStore().writeCookieRecord(0, new byte[49]);
        // Picking the menu item makes the report be written and a chooser requested from home.
        about().onOptionsItemSelected(new RoboMenuItem(R.id.EmailDiagnostics));
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent it pops; other start requests are
        // popped and dropped until a chooser appears.
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        // The chooser wraps the mail intent in EXTRA_INTENT, and the report URI is the mail
        // intent's EXTRA_STREAM.
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri report = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", report.getScheme());
        assertEquals("com.brivono.fs.traccess.ekey.fileprovider", report.getAuthority());
        // The mail app can read a content URI from the app's FileProvider only if this read grant
        // flag is set on the intent.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is looked up in the external storage root by the URI's last segment, so it has
        // to sit there under that name; it must end in .xml.gz and be non-empty.
        File written = new File(Environment.getExternalStorageDirectory(), report.getLastPathSegment());
        assertTrue(written.getName().endsWith(".xml.gz"));
        assertTrue(written.length() > 0);
    }

    /**
     * Pops start requests until one has the given action, discarding the others, so call it once
     * per expected start, in the order the starts happen.
     */
    private Intent started(String action) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null && action.equals(started[0].getAction()));
        return started[0];
    }

    @Test
    public void supportRowsDialTheNumberAndViewTheAddress() {
        ServerConfig config = new ServerConfig();
        // The current record is read first, so writeConfig stores every other field unchanged.
        app.getKeyboxStore().readConfigRecord(config);
        // The dial number and the viewed address are taken from the licenseKey and activationCode
        // fields, and the rows are found by those fields' label texts.
        config.licenseKey = "5550100";
        config.activationCode = "https://help.example";
        app.getKeyboxStore().writeConfig(config);
        View page = about().getWindow().getDecorView();
        rowButton(page, StringResources.getString(IntConstants.licenseKeyLabel)).performClick();
        // The dial intent's data is a tel: URI built from the stored value.
        assertEquals("tel:5550100", started(Intent.ACTION_DIAL).getDataString());
        rowButton(page, StringResources.getString(IntConstants.activationCodeLabel)).performClick();
        assertEquals("https://help.example", started(Intent.ACTION_VIEW).getDataString());
    }
}
