/*
 * Drives the keybox activity screens under Robolectric. Each test starts from an unlocked home
 * screen whose store already holds one activity record. It then follows the start requests that
 * home records, building each next screen from the requested intent. Each screen is checked by
 * collecting the text of every TextView in its window. After each test the event engine is stopped
 * and the AppFactory singleton dropped, so every test builds its own.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.ScreenTesting.rowButton;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitForStart;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.diag.model.Event;
import app.diag.model.TokenRecord;
import app.diag.storage.KeyboxStore;

import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The activity read from keyboxes: the review list and its details, and a keybox's activity
 * summary and detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityScreensTest {

    private HomeViewActivity home;
    private AppFactory app;

    @Before
    public void storeActivity() {
        // setup() takes the activity through create, start and resume, and the AppFactory instance
        // is read only after that.
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        // The test waits for home to report itself unlocked before writing to the store, so the
        // record is added after home's start-up work.
        waitFor(() -> !home.isLocked());
        // A single record with serial 4711 and operation code 0. The list and summary rows are
        // found by its agent name, and the details screen by the serial text.
        TokenRecord showing = new TokenRecord();
        showing.keyboxSerial = 4711;
        showing.operationCode = 0;
        showing.agentNameAndPhone = "Pat Agent";
        app.getKeyboxStore().addKeyboxActivity(showing);
    }

    @After
    public void stop() {
        // The engine is stopped first, then the singleton is cleared, so the next test starts with
        // a fresh AppFactory.
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    /**
     * Depth-first walk that adds the text of every TextView in layout order, including hidden
     * views and empty texts.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> texts(BaseActivity screen) {
        // Runs the pending main-looper tasks first, so texts set by posted UI updates are present
        // before the walk.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        texts(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void reviewActivityListsTheActivityAndOpensItsDetails() {
        // The click only makes home record a start request; waitForStart returns that intent and
        // buildActivity launches the screen from it.
        home.findViewById(R.id.ReviewActivityButton).performClick();
        ReviewActivityViewActivity list = Robolectric.buildActivity(ReviewActivityViewActivity.class,
                waitForStart(home, ReviewActivityViewActivity.class)).setup().get();
        // The row is found by the agent-name text shown on it, and clicking it makes the list
        // request the details screen.
        rowButton(list.getWindow().getDecorView(), "Pat Agent").performClick();
        ReviewActivityDetailsViewActivity details = Robolectric.buildActivity(ReviewActivityDetailsViewActivity.class,
                waitForStart(home, ReviewActivityDetailsViewActivity.class)).setup().get();
        assertTrue(texts(details).contains("4711"));

        // The back key has to finish the details screen; waitFor polls until isFinishing turns
        // true.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(details::isFinishing);
    }

    @Test
    public void keyboxActivityOpensItsSummaryAndDetail() {
        // Robolectric plays no sound it does not know; the keybox progress screen loads four.
        for (int sound : new int[] { R.raw.keybox_success, R.raw.keybox_error, R.raw.keybox_discovery, R.raw.keybox_progress })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + home.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the keybox inventory controller lists a keybox's activity
        app.getEventSink().postEvent(new Event(65798));
        // The event carries the keybox serial as a Long equal to the serial stored in setup, so
        // the summary lists that record.
        app.getEventSink().postEvent(new Event(67841, Long.valueOf(4711)));
        KeyboxActivitySummaryActivity summary = Robolectric.buildActivity(KeyboxActivitySummaryActivity.class,
                waitForStart(home, KeyboxActivitySummaryActivity.class)).setup().get();
        // The summary must show the agent name before its row is clicked to open the detail
        // screen.
        assertTrue(texts(summary).contains("Pat Agent"));
        rowButton(summary.getWindow().getDecorView(), "Pat Agent").performClick();
        KeyboxActivityDetailActivity detail = Robolectric.buildActivity(KeyboxActivityDetailActivity.class,
                waitForStart(home, KeyboxActivityDetailActivity.class)).setup().get();
        assertTrue(texts(detail).contains("Pat Agent"));
    }
}
