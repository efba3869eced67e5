/*
 * Collects a four-digit shackle code and, when the pad-lock box is checked, a four-digit PIN
 * through an on-screen number pad, then posts both with the operation reason as one event.
 * onSetupView unpacks the positional data array, makes the digit and clear keys write into
 * whichever code box has focus, and registers this activity as the text watcher of the shackle,
 * PIN and reason boxes. Every edit in those boxes runs updateButtonState, which decides whether
 * the start button or the number pad is shown, where focus goes and which prompt appears. Pressing
 * start begins a chain of asynchronous checks: location permission first, then device location
 * settings with an optional resolution dialog that returns through onActivityResult. sendOperation
 * posts the event only at the end of that chain.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;
import app.util.PermissionHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class EnterShackleCodeViewActivity extends BaseActivity implements TextWatcher {

    /**
     * Prompts for whichever code is still missing, and is cleared whenever updateButtonState
     * offers the start button.
     */
    private TextView statusLabel;
    private ImageButton keyboxButton;

    /**
     * Wraps the start button; hiding it is how an incomplete entry is kept from starting, and it
     * is always toggled opposite to the number pad.
     */
    private View buttonContainer;

    private EditText shackleCodeBox;
    private EditText pinCodeBox;

    private EditText operationReasonBox;

    /**
     * While checked, the PIN frame is shown and updateButtonState demands a four-digit PIN before
     * offering the start button.
     */
    private CheckBox trackPadLockCheckBox;

    /**
     * Reused for each pad key in turn during setup, so after onSetupView it refers to the clear
     * key.
     */
    private TextView keyNumberView;
    /**
     * Written only by setHelpPage, so it stays null for operation types it has no case for.
     */
    private String helpFileName;
    private String operationReason = "";
    /**
     * When set, the reason box is shown and must be non-empty before the start button appears,
     * whichever state the pad-lock box is in.
     */
    private boolean requiresPin;
    private int operationType;
    private boolean autoConfirm;
    private String reasonDetail = "";

    /**
     * Maps the operation type to a help page: type 3 gets an empty name, and any type outside 1 to
     * 4 leaves the field as it was, which is null on first use.
     */
    private void setHelpPage(int type){
        switch(type){
            case 1:
                helpFileName = "release_shackle_help.htm";
                break;
            case 2:
                helpFileName = "add_to_inventory_help.htm";
                break;
            case 3:
                helpFileName = "";
                break;
            case 4:
                helpFileName = "read_keybox_activity_help.htm";
                break;
            default:
                break;
        }

    }
    /**
     * The label comes from operationType, which holds 0 until onSetupView reads it from the data
     * array.
     */
    @Override
    protected String getTitleText() {
        return StringResources.getActionLabel(operationType);
    }

    @Override
    protected Event getBackAction() {
        return new Event(68609);
    }

    /**
     * this is to show edit box to enter text into
     */

    @Override
    protected void onSetupView(Object data) {
        setContentView(R.layout.enter_shackle_code_view);
        // data must be an Object[]: index 0 holds the operation type, 1 whether the key is in pin
        // code mode, 2 the starting shackle code and 7 the starting PIN.
        Object objs[] = (Object[]) data;
        operationType = (Integer) objs[0];
        final boolean keyInPinCodeMode = (Boolean) objs[1];
        // Reason, autoConfirm and reason detail are read from the array only when its length is 8.
        // Otherwise they fall back to "", true and "".
        operationReason = objs.length == 8 ? (String)objs[4] : "";
        autoConfirm = objs.length ==8 ? (Boolean)objs[5] : true;
        reasonDetail =  objs.length == 8 ? (String)objs[6] : "";

        // only require pin if the key is in pin code mode and the operation releases the shackle
        requiresPin = operationType == 1 && keyInPinCodeMode;

        setHelpPage(operationType);

        final TextView shackleCodeLabel = findViewById(R.id.shackleCodeLabel);
        shackleCodeLabel.setText(StringResources.getString(IntConstants.SHACKLE_CODE));
        statusLabel = findViewById(R.id.EnterShackleCodeBox);
        operationReasonBox = findViewById(R.id.OperationReason);
        // the reason box starts with the given reason, and its text is the reason sent
        operationReasonBox.setText(operationReason);
        setTitleText(R.id.pin_code_tv, StringResources.getString(IntConstants.PIN_CODE));
        buttonContainer = findViewById(R.id.BeginKeyboxOperationButtonContainer);
        keyboxButton = findViewById(R.id.BeginKeyboxOperationButton);
        // The start button posts nothing itself; it starts the permission request, which leads
        // through the settings check to sendOperation.
        keyboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }

        });

        final View numPadFrame = findViewById(R.id.pin_code_fl);
        trackPadLockCheckBox = findViewById(R.id.is_track_pad_lock_cb);

        // A non-empty starting PIN both checks the pad-lock box and shows the PIN frame; with a
        // null or empty PIN, both stay as the layout defines them.
        String pin = (String) objs[7];
        if(pin != null && pin.length() > 0){
            // This runs before the change listener is attached below, so it does not fire that
            // listener, whose updateButtonState call would read shackleCodeBox and pinCodeBox
            // before they are looked up.
            trackPadLockCheckBox.setChecked(true);
            numPadFrame.setVisibility(View.VISIBLE);
        }
        trackPadLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking recomputes the state at once, which now asks for a four-digit PIN;
                // unchecking instead empties the PIN box, and that edit reaches onTextChanged,
                // which does the recompute.
                if (isChecked) {
                    numPadFrame.setVisibility(View.VISIBLE);
                    updateButtonState();
                } else {
                    numPadFrame.setVisibility(View.GONE);
                    pinCodeBox.setText("");
                }
            }
        });

        shackleCodeBox = findViewById(R.id.ShackleCode);
        // starting value
        shackleCodeBox.setText((String) objs[2]);
        // Attached only after the starting value is written, so that write does not run
        // updateButtonState while pinCodeBox is still unassigned.
        shackleCodeBox.addTextChangedListener(this);
        // input comes only through the number pad
        shackleCodeBox.setKeyListener(new AuthCodeKeyListener());
        // Returning true consumes the touch, so the box's own touch handling does not run; the
        // touch shows the number pad, hides the start button and takes focus so that pad keys
        // write into this box.
        shackleCodeBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showNumberpad();
                buttonContainer.setVisibility(View.INVISIBLE);
                shackleCodeBox.requestFocus();
                return true;
            }
        });

        pinCodeBox = findViewById(R.id.pin_code_et);
        if(pin != null && pin.length() > 0){
            pinCodeBox.setText((String) objs[7]);
        }
        // As with the shackle box, the starting PIN is written before the watcher is attached, and
        // the state is computed explicitly further down.
        pinCodeBox.addTextChangedListener(this);
        // input comes only through the number pad
        pinCodeBox.setKeyListener(new AuthCodeKeyListener());
        pinCodeBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showNumberpad();
                buttonContainer.setVisibility(View.INVISIBLE);
                pinCodeBox.requestFocus();
                return true;
            }
        });

        // don't allow them to click if there are not enough chars
        if (shackleCodeBox.getText().length() == 4 || pinCodeBox.getText().length() == 4) {
            buttonContainer.setVisibility(View.VISIBLE);
            hideNumberpad();
        } else {
            buttonContainer.setVisibility(View.INVISIBLE);
            showNumberpad();
        }

        // Recomputes visibility, focus and prompt from every field, replacing what the check above
        // set. For example, a starting shackle code of "1234" with a starting PIN of "12" shows
        // the button above, but here the pad-lock box is checked and the PIN is short, so the
        // button is hidden, focus moves to the PIN box and the PIN prompt appears.
        updateButtonState();

        TextView operationReasonLabel = findViewById(R.id.operationReasonLabel);
        TextView reasonHelpLabel = findViewById(R.id.OperationReasonHelpText);
        reasonHelpLabel.setVisibility(View.GONE);

        // The reason is asked for only when a PIN is required; each edit in its box recomputes
        // the button state.
        operationReasonLabel.setVisibility(requiresPin ? View.VISIBLE : View.GONE);
        operationReasonBox.setVisibility(requiresPin ? View.VISIBLE : View.GONE);
        operationReasonBox.addTextChangedListener(this);

        // Each digit key appends its digit to the focused code box, trying the shackle box before
        // the PIN box; with neither focused, as when the reason box has focus, the press does
        // nothing. The append changes the box's text, so the watcher reruns updateButtonState
        // after every press, which is how typing the fourth digit can reveal the start button.
        keyNumberView = findViewById(R.id.KeyNumber0);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("0");

            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber1);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("1");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber2);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("2");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber3);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("3");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber4);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("4");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber5);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("5");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber6);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("6");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber7);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("7");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber8);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("8");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = findViewById(R.id.KeyNumber9);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.append("9");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        // Clear empties only the focused box and leaves the other code as it was; emptying it also
        // goes through the watcher, so the button state is recomputed.
        keyNumberView = findViewById(R.id.KeyNumberClear);
        keyNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusedBox;

                if (shackleCodeBox.hasFocus()){
                    focusedBox = shackleCodeBox;
                }else if(pinCodeBox.hasFocus()){
                    focusedBox = pinCodeBox;
                }else{
                    return;

                }
                focusedBox.setText("");
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());
    }

    /**
     * Requests coarse and fine location together and acts on both results in one callback; only
     * when both are granted does the flow move on to the settings check.
     */
    private void requestLocationPermission() {
        PermissionHelper.getInstance().requestPermissions(EnterShackleCodeViewActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(HashMap<String, Integer> results) {
                // result values: 1 granted, 0 denied, -1 denied without asking again
                int coarseLocation = results.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                int fineLocation = results.get(Manifest.permission.ACCESS_FINE_LOCATION);

                // A 0 is tested before a -1, so mixed results decide the dialog: coarse 0 with
                // fine -1 gets the retry dialog, while coarse 1 with fine -1 gets the settings
                // dialog.
                if ((coarseLocation == 1) && (fineLocation == 1)) {
                    startLocationUpdates();
                } else if (coarseLocation == 0 || fineLocation == 0) {
                    // setCancelable(false) means back presses and outside touches do not dismiss
                    // it; Cancel only closes it, and nothing is posted.
                    new android.app.AlertDialog.Builder(EnterShackleCodeViewActivity.this)
                            .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                            .setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry reruns this whole method, so the dialog can repeat for
                                    // as long as the user keeps denying.
                                    requestLocationPermission();
                                }
                            })
                            .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                            .setCancelable(false)
                            .show();
                } else if (coarseLocation == -1 || fineLocation == -1) {
                    // For a -1 result the dialog's button goes to the app settings instead of
                    // repeating the request.
                    new android.app.AlertDialog.Builder(EnterShackleCodeViewActivity.this)
                            .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    PermissionHelper.openAppSettings(EnterShackleCodeViewActivity.this);
                                }
                            })
                            .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                            .setCancelable(false)
                            .show();
                }
            }
        });
    }

    /**
     * Does not start location updates: it only checks the device location settings against a
     * low-power request with a 10-second interval and a 5-second fastest interval, and posts the
     * operation at once when the settings already satisfy it.
     */
    private void startLocationUpdates() {
        //Check for Location being enabled
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the settings fall short, so sendOperation
                    // is reached here only when the check passes.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    sendOperation();
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // The user can fix the settings from a system dialog, launched with
                        // request code 99; its outcome comes back to onActivityResult under that
                        // same code.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(EnterShackleCodeViewActivity.this, 99);
                            } catch (IntentSender.SendIntentException e) {
                            } catch (ClassCastException e) {
                            }
                            break;
                        // The settings cannot be fixed from a dialog, so the user is offered the
                        // app settings screen instead, as with a permanently denied permission.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            new android.app.AlertDialog.Builder(EnterShackleCodeViewActivity.this)
                                    .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            PermissionHelper.openAppSettings(EnterShackleCodeViewActivity.this);
                                        }
                                    })
                                    .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                                    .setCancelable(false)
                                    .show();
                            break;
                    }
                }
            }
        });


    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 99, the resolution launched in startLocationUpdates, is handled; any
        // other code reaches only the base class.
        switch (requestCode) {
            case 99:
                // Check for the integer request code originally supplied to startResolutionForResult().
                switch (resultCode) {
                    case Activity.RESULT_OK:

                        // The user accepted the settings change, so the flow finishes as if the
                        // check had passed.
                        sendOperation();
                        break;
                    // Any other result, such as the user declining the change, offers a retry that
                    // reruns only the settings check; the permissions are not asked for again.
                    default:
                        new android.app.AlertDialog.Builder(EnterShackleCodeViewActivity.this)
                                .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                                .setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startLocationUpdates();
                                    }
                                })
                                .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                                .setCancelable(false)
                                .show();
                        break;
                }
                break;
        }
    }

    /**
     * Called from just two places, after a passing settings check and after the resolution dialog
     * returns RESULT_OK, so both location permissions have been granted by then.
     */
    private void sendOperation(){
        // The payload is positional: shackle code, a fixed false, reason (as the reason box holds
        // it), autoConfirm, reason detail, PIN. The PIN text is sent even when empty, as it is
        // after the pad-lock box is unchecked.
        controller.postEvent(new Event(68608, new Object[]{shackleCodeBox.getText().toString(), new Boolean(false), operationReasonBox.getText().toString(), autoConfirm, reasonDetail, pinCodeBox.getText().toString()}));

    }

    // update our UI based on the current state
    private void updateButtonState() {
        // don't allow them to click if there are not enough chars
        if (shackleCodeBox.getText().length() == 4) {
            // Without the pad lock no PIN is checked: "1234" shows the start button and clears the
            // prompt, unless requiresPin is set and the reason box is empty, which keeps the pad
            // up and leaves the prompt as it was.
            if(!trackPadLockCheckBox.isChecked()){
                if (requiresPin && operationReasonBox.length() <= 0) {
                    buttonContainer.setVisibility(View.INVISIBLE);
                    showNumberpad();
                } else{
                    buttonContainer.setVisibility(View.VISIBLE);
                    hideNumberpad();
                    statusLabel.setText("");
                }
            } else{
                // the lock takes a pin code, so check it
                if (  pinCodeBox.getText().length() == 4 ){
                    // they have entered a PIN code... if it is required, make sure it has a reason
                    if(requiresPin && operationReasonBox.length() > 0 ){
                        buttonContainer.setVisibility(View.VISIBLE);
                        hideNumberpad();
                        statusLabel.setText("");
                    }else if (requiresPin){

                        // A full PIN without a required reason keeps the button hidden and the pad
                        // shown; like the no-reason case without the pad lock, it sets no prompt
                        // and moves no focus.
                        buttonContainer.setVisibility(View.INVISIBLE);
                        showNumberpad();
                    }
                    else{
                        // if not required, just go
                        buttonContainer.setVisibility(View.VISIBLE);
                        hideNumberpad();
                        statusLabel.setText("");
                    }
                } else{
                    // The shackle code is done but the PIN length is not exactly four, so focus
                    // moves to the PIN box and pad keys write there next.
                    pinCodeBox.requestFocus();
                    buttonContainer.setVisibility(View.INVISIBLE);
                    showNumberpad();
                    statusLabel.setText(StringResources.getString(IntConstants.ENTER_PIN_PROMPT));
                }

            }
        } else {
            // Any shackle code length but exactly four, empty and longer included, sends focus
            // back to the shackle box and skips every PIN and reason check.
            shackleCodeBox.requestFocus();
            buttonContainer.setVisibility(View.INVISIBLE);
            showNumberpad();
            statusLabel.setText(StringResources.getString(IntConstants.ENTER_SHACKLE_PROMPT));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by the shackle, PIN and reason boxes; the check reads all boxes directly instead
        // of using the changed text, so which box was edited does not matter.
        updateButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NO-OP
    }

    @Override
    public void afterTextChanged(Editable s) {
        // NO-OP
    }

    @Override
    protected String getHelpKey() {
        // Null for operation types outside 1 to 4 and empty for type 3, as setHelpPage leaves it.
        return helpFileName;
    }
}
