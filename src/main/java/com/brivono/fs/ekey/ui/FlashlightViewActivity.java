/*
 * Switches the camera torch from a single button and keeps its on/off state in ledOn. Each press
 * asks setLed for the opposite of ledOn, and setLed drives the first camera that reports a flash
 * unit.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;

/**
 * Flashlight mode, opened from the home screen (65808): a button switches the phone's LED on and
 * off. Back leaves the mode (65809); the LED is switched off when the screen goes away.
 */
public class FlashlightViewActivity extends BaseActivity {

    private boolean ledOn;

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.HOME_BTN_FLASHLIGHT);
    }

    @Override
    protected Event getBackAction() {
        return new Event(65809);
    }

    @Override
    protected void onSetupView(Object data) {
        setContentView(R.layout.flashlight_view);
        setTitleText(R.id.ToggleFlashlightButton, StringResources.getString(IntConstants.TOGGLE_LED_FLASHLIGHT));
        setTitleText(R.id.FlashlightPromptText, StringResources.getString(IntConstants.EXIT_FLASHLIGHT_MODE_PROMPT));
        findViewById(R.id.ToggleFlashlightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ledOn changes only after a successful torch call, so after a failed switch the
                // next press aims at the same state again.
                setLed(!ledOn);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only a torch that this screen reports as on is switched off here.
        if (ledOn) {
            setLed(false);
        }
        super.onDestroy();
    }

    /**
     * Switches the LED of the first camera that has one.
     */
    private void setLed(boolean on) {
        CameraManager cameras = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // If no camera reports a flash unit, the loop ends without any call and ledOn keeps
            // its value.
            for (String id : cameras.getCameraIdList()) {
                // CameraCharacteristics.get can return null; comparing against Boolean.TRUE treats
                // null as no flash instead of throwing.
                if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameras.setTorchMode(id, on);
                    ledOn = on;
                    return;
                }
            }
        } catch (CameraAccessException ex) {
            // A failed camera call is only logged, and ledOn keeps its previous value.
            logger.error("setLed", "", ex);
        }
    }
}
