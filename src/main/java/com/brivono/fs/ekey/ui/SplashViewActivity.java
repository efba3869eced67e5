/*
 * Startup screen that clears one stored preference value, starts Crashlytics through Fabric, and
 * logs the launching intent and the default locale. It then shows the splash layout and, half a
 * second later, finishes itself and opens HomeViewActivity. The delayed start runs on the Handler
 * created in onCreate and is cancelled in onDestroy. Each block is wrapped in a catch-all, so a
 * failure ends that block silently instead of stopping the launch.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.brivono.fs.traccess.ekey.R;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.Set;

public class SplashViewActivity extends Activity {

    /** holds the delayed start of HomeViewActivity until it runs or the splash is destroyed */
    private Handler handler;

    /**
     * Logs the intent action, each category and each extra under the tag eKEY, numbering them from
     * 0. Any exception ends the logging and is swallowed, so onCreate goes on.
     */
    private final void logIntentExtras() {
        try {
            Intent intent = getIntent();

            Log.d("eKEY", "Action=" + intent.getAction());

            Set<String> categories = intent.getCategories();

            if (categories != null) {
                int size = categories.size();

                Object[] cats = categories.toArray();

                for (int i = 0; i < size; i++) {
                    Log.d("eKEY", "Category-" + i + ": " + cats[i]);
                }
            }

            Bundle extras = intent.getExtras();

            if (extras != null) {
                Set<String> keys = extras.keySet();

                if (keys != null) {
                    int size = keys.size();

                    Object[] xtras = keys.toArray();

                    for (int i = 0; i < size; i++) {
                        String key = (String) xtras[i];

                        Object val = extras.get(key);

                        Log.d("eKEY", "Intent-" + i + ": " + xtras[i] + " = " + val.toString());
                    }
                }
            }
        }
        catch (Exception e) { } // catch all exceptions so that we can ignore and continue
    }

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Overwrites the stored value for NICKNAME_AUTHORIZE_SCREEN_KEY each time the splash
            // is created.
            PrefsStore.putString(
                    getApplicationContext(), KeyboxStore.NICKNAME_AUTHORIZE_SCREEN_KEY, ""
            );

            Fabric.with(this, new Crashlytics());

            logIntentExtras();
            setContentView(R.layout.splash_view);

            Locale locale = Locale.getDefault();

            Log.d("eKEY", "DisplayLanguage=" + locale.getDisplayLanguage());
            Log.d("eKEY", "ISO3Language=" + locale.getISO3Language());

            final Activity activity = this;

            // The Handler is created on the main thread, so the runnable runs there after 500
            // milliseconds and swallows any exception from finishing or starting the home screen.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        finish();
                        Intent i = new Intent(activity, HomeViewActivity.class);
                        startActivity(i);
                    }
                    catch (Exception e) { } // catch all exceptions so that we can ignore and continue
                }
            }, 500l);
        }
        catch (Exception e) { } // catch all exceptions so that we can ignore and continue
    }

    @Override
    protected void onDestroy() {
        // A splash backed out of or recreated within the delay opens no home screen itself.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
