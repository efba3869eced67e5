/*
 * Runs under Robolectric against the app's packaged resources. Every file in the layout folder is
 * looked up by name and inflated, and a plain activity is given the custom title bar the way the
 * app's screens request it. After the string loader runs, each public constant field is checked
 * against the entry name of the id it holds, and a few texts are checked against what their
 * callers fill in or link.
 */
package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.FrameLayout;

import app.util.StringUtils;

import com.brivono.fs.traccess.ekey.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own layouts inflate, and ResourceStringLoader gives every named IntConstants field the
 * string of the same name.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory, so the test must run from the module
        // root. File.list returns null for a missing folder, which fails on the next line.
        String[] files = new File("src/main/res/layout").list();
        // Keeps an empty or wrong folder from passing the loop without inflating anything.
        assertTrue(files.length > 30);
        for (String file : files) {
            String name = file.replace(".xml", "");
            // getIdentifier gives 0 for a name it does not know, so such a file fails at inflate
            // and not here.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            // The FrameLayout parent gives the root its layout params, and false keeps it
            // unattached. The file name is the failure message.
            assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false));
        }
    }

    @Test
    public void appThemeTakesTheCustomTitleBar() {
        // as BaseActivity.onCreate does it, under the application's theme
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Android requires a window feature to be requested before setContentView adds content.
        // setFeatureInt then installs the title layout into the feature slot.
        assertTrue(activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE));
        activity.setContentView(R.layout.detail_list_view);
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        assertNotNull(activity.findViewById(R.id.AppTitleLabel));
        assertNotNull(activity.findViewById(R.id.ContextHelpButton));
    }

    @Test
    public void loaderFillsTheStringConstants() throws Exception {
        // Runs first, because the loop reads the constants it fills.
        ResourceStringLoader.loadStrings();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> c : new Class<?>[] {IntConstants.class, StringKeys.class}) {
            // getFields gives only public fields, inherited ones included. getInt(null) reads them
            // as static ints, so a public instance field or a non-int field would throw here.
            for (Field f : c.getFields()) {
                if (!f.getName().startsWith("VALUE_")) {
                    // Maps the stored id back to its entry name. A field holding another entry's
                    // id fails, with the field name as the message.
                    assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
                }
            }
        }
        // the texts that callers fill through formatTokens hold every token they pass
        assertFalse(StringUtils.formatTokens(res.getString(StringKeys.BATTERY_LEVEL_FORMAT), new String[] {"80", "%"}).contains("{"));
        assertFalse(StringUtils.formatTokens(res.getString(StringKeys.ACTION_4_RESULT), new String[] {"3", "1234"}).contains("{"));
        assertFalse(StringUtils.formatTokens(res.getString(IntConstants.KEYBOX_ACTIVITY_COUNT_PLURAL), new String[] {"3"}).contains("{"));
        // the Authorize screen links a part of each agreement text
        assertTrue(res.getString(IntConstants.eulaAgreementText).contains(res.getString(IntConstants.eulaLinkText)));
        // The privacy text must contain the PRIVACY_NOTICE string itself, since that is the part
        // that gets linked.
        assertTrue(res.getString(IntConstants.privacyAgreementText).contains(res.getString(IntConstants.PRIVACY_NOTICE)));
    }
}
