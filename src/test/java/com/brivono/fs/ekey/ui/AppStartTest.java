/*
 * Starts the app from its splash screen, then checks the home screen's labels, a paging dot and a
 * question dialog's answer. startFromSplash advances the main looper so the splash finishes and
 * requests home, then builds home from that request; the AppFactory singleton used afterwards is
 * read only once home exists. Teardown checks for a null instance because a test can fail before
 * home is built.
 */
package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.diag.model.Event;
import app.diag.model.EventHandler;

import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher. Run alone, it prints what the home screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stop() {
        if (AppFactory.getInstance() != null)
            AppFactory.getInstance().getEventEngine().stop();
        AppFactory.clearInstance();
    }

    /**
     * Unlike a plain walk, this skips invisible subtrees and empty texts, so the printed list
     * shows only what is on screen.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static HomeViewActivity startFromSplash() {
        SplashViewActivity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
        // Moves the main looper's clock forward by 500 ms and runs the tasks the splash posted
        // within that span; the asserts below need the splash to have finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // getNextStartedActivity returns the recorded start request, and the test fails if the
        // splash asked for anything other than HomeViewActivity.
        assertEquals(HomeViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeViewActivity.class, next).setup().get();
    }

    @Test
    public void splashOpensHomeWithItsModes() {
        HomeViewActivity home = startFromSplash();
        List<String> texts = new ArrayList<String>();
        collectTexts(home.getWindow().getDecorView(), texts);
        System.out.println("Home screen holds: " + texts);
        assertTrue(texts.contains(home.getString(R.string.OBTAIN_KEY)));
        assertTrue(texts.contains(home.getString(R.string.SETTINGS)));
    }

    @Test
    public void rightPageDotSelectsTheLastPage() {
        HomeViewActivity home = startFromSplash();
        // Id 3 does not come from resources, so the dot is whatever view home gave that id; if
        // none has it, findViewById returns null and the click throws.
        View rightDot = home.findViewById(3);
        rightDot.performClick();
        // The selected state is read from the resource the dot's background drawable was created
        // from.
        assertEquals(R.drawable.home_paging_button_selected_drawables,
                shadowOf(rightDot.getBackground()).getCreatedFromResId());
    }

    @Test
    public void yesOnAQuestionAnswersThree() {
        startFromSplash();
        AppFactory app = AppFactory.getInstance();
        AtomicReference<Event> answer = new AtomicReference<Event>();
        // The handler claims only events with code 71424 and stores the first one; every other
        // event is returned false and left to the app.
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                if (event.code != 71424)
                    return false;
                answer.set(event);
                return true;
            }
        });
        // The 258 and 3 passed here come back in the answer checked at the end.
        app.getViewFactory().showDetail(258, 1, 3, "", "Remove?", "", false);
        // The dialog screen is built directly, with view id 13 placed in the extra it reads,
        // instead of waiting for a start request.
        Intent intent = new Intent().putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 13);
        MessageViewActivity dialog = Robolectric.buildActivity(MessageViewActivity.class, intent).setup().get();
        dialog.findViewById(R.id.MessageViewButton1).performClick();
        // The answer arrives through the event engine rather than the main looper, so the
        // reference is polled, yielding, for up to ten seconds before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end)
            Thread.yield();
        if (answer.get() == null)
            fail("no answer");
        // The answer's value is an Integer array: index 0 must be 3 after the first button is
        // pressed, and index 1 must be the 258 given to showDetail.
        Integer[] codes = (Integer[]) answer.get().value;
        assertEquals(3, codes[0].intValue());
        assertEquals(258, codes[1].intValue());
    }
}
