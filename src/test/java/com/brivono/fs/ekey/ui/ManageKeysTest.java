/*
 * Tests the Manage keys screen against the KeyboxStore. Setup stores three keys, posts the event
 * that makes home request Manage keys and builds the screen from that request. It then waits for
 * the update sync that opening the screen starts, so the tests don't read the store while that
 * sync is running. Rows are found in the RecyclerView by the serial text they show. Effects are
 * checked by reading the keys back from the store or by watching events on the engine.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;

import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.ekey.ui.drag.ItemMoveCallback;
import com.brivono.fs.traccess.ekey.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manage keys, opened from the home screen's button event: rename, delete, reorder by drag and
 * switch keys reach the store; a nickname another key uses is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageKeysTest {

    private HomeViewActivity home;
    private AppFactory app;
    private KeyboxStore store;
    private ManageKeysActivity screen;

    @Before
    public void openManageKeys() {
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        waitFor(() -> !home.isLocked());
        store = app.getKeyboxStore();
        // Three keys with distinct serials and nicknames; the rename test collides with the
        // nickname Beta and looks rows up by these serials.
        store.addKey("1001", new byte[49], "Alpha", "u1", "Org A", null, -1, "");
        store.addKey("1002", new byte[49], "Beta", "u2", "Org B", null, -1, "");
        // the last key added is the active one
        store.addKey("1003", new byte[49], "Gamma", "u3", "Org C", null, -1, "");
        app.getEventSink().postEvent(new Event(65829));
        // The wait that follows needs a sync log entry as well as isSyncing being false, so it
        // can't end before the sync has begun.
        screen = Robolectric.buildActivity(ManageKeysActivity.class, waitForStart(home, ManageKeysActivity.class)).setup().get();
        // opening Manage keys also starts an update sync; the tests act once it has ended
        waitFor(() -> !store.getDiagnosticSyncLog().isEmpty() && !app.getSyncTask().isSyncing());
    }

    @After
    public void stop() {
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    /**
     * Lists serials in the order the store returns them, so a saved reorder shows up in the list.
     */
    private List<String> serials() {
        List<String> serials = new ArrayList<String>();
        for (KeyInfo key : store.getKeys(null))
            serials.add(key.getSerialNumber());
        return serials;
    }

    /**
     * Returns null when no stored key has the serial.
     */
    private String nicknameOf(String serial) {
        for (KeyInfo key : store.getKeys(null))
            if (key.getSerialNumber().equals(serial))
                return key.getNickname();
        return null;
    }

    private View row(String serial) {
        // Idles the main looper first so the list has bound its current rows; only attached
        // children are searched, which covers all three keys here.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (serial.equals(((TextView) row.findViewById(R.id.key_serial_number)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row for " + serial);
    }

    /**
     * Clicking a row's content opens the nickname dialog, whose view is the EditText; the positive
     * button submits it, and idling runs what the submit posts.
     */
    private void renameTo(String serial, String nickname) {
        row(serial).findViewById(R.id.rowContent).performClick();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(editor).getView()).setText(nickname);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameIsStoredAndATakenNicknameRefused() {
        // editClick is called with a null view to turn on edit mode before the rename.
        screen.editClick(null);
        renameTo("1001", "Beta");
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringResources.getString(IntConstants.NICKNAME_ALREADY_EXISTS), shadowOf(refusal).getMessage().toString());
        // The refused rename must leave the stored nickname unchanged.
        assertEquals("Alpha", nicknameOf("1001"));

        renameTo("1001", "Office");
        // The accepted rename reaches the store later, so it is polled.
        waitFor(() -> "Office".equals(nicknameOf("1001")));
    }

    @Test
    public void deleteRemovesTheKey() {
        screen.editClick(null);
        // a double tap: the second lands before the list has laid its rows out again
        View delete = row("1001").findViewById(R.id.btn_delete);
        delete.performClick();
        delete.performClick();
        // The confirm button is taken from a row found again after the looper has idled, not from
        // the row object used for the taps.
        row("1001").findViewById(R.id.delete_confirm).performClick();
        waitFor(() -> !serials().contains("1001"));
        // Even after two taps on delete, only that key is removed and the other two stay.
        assertEquals(2, serials().size());
    }

    @Test
    public void dragSavesTheNewOrder() {
        List<String> before = serials();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the drag callback's onMove directly for positions 0 and 1, without touch handling;
        // the store must then hold the first two serials swapped and the third unchanged.
        new ItemMoveCallback(screen.keyAdapter).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        List<String> expected = Arrays.asList(before.get(1), before.get(0), before.get(2));
        waitFor(() -> serials().equals(expected));
    }

    @Test
    public void tappingAKeySwitchesToIt() {
        AtomicBoolean forcedSync = new AtomicBoolean();
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                // On a forced update (code 65795 with value TRUE), records whether the Manage keys
                // serial preference already names 1002; returning false leaves the event to the
                // app's handlers.
                if (event.code == 65795 && Boolean.TRUE.equals(event.value))
                    forcedSync.set("1002".equals(PrefsStore.getString(screen, KeyboxStore.EKEY_SERIAL_MANAGE_KEYS_SCREEN_KEY, null)));
                return false;
            }
        });
        row("1002").findViewById(R.id.rowContent).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the update sync is forced with the chosen key named for it
        waitFor(forcedSync::get);
    }

    @Test
    public void addNewKeyOpensTheAuthorizationCodeScreen() {
        // The add button itself is passed as the clicked view.
        screen.addNewKey(screen.findViewById(R.id.add_new_key_b));
        waitForStart(home, EnterAuthCodeViewActivity.class);
    }
}
