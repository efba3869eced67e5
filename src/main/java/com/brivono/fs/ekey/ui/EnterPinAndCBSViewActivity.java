/*
 * Collects a four-digit PIN, an optional CBS code and up to two optional fields, then asks for
 * location access before submitting them. onSetupView loads the values from the SyncSettings it
 * receives, wires an on-screen number pad to whichever of the PIN or CBS fields has focus, and
 * registers listeners. Every edit or radio click runs updateValidation, which shows the begin
 * button only when all inputs pass. Pressing begin goes through the permission request, then the
 * location settings check, and possibly a system resolution dialog returning through
 * onActivityResult. Each success path ends in validateAndSubmit, which copies the inputs back into
 * the same SyncSettings and posts it to the controller.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.diag.model.AccessCode;
import app.diag.model.Event;
import app.diag.model.SerialNumber;
import app.diag.model.SyncHelper;
import app.diag.model.SyncSettings;
import app.util.PermissionHelper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.traccess.ekey.R;

import java.util.HashMap;

/**
 * Enter Pin And CBSView activity
 * States: {@link #state}
 */
public class EnterPinAndCBSViewActivity extends BaseActivity implements TextWatcher
{
    private EditText pinEditText;
    private EditText cbsEditText;
    private FrameLayout cbsContainer;
    private RadioButton yesRadioButton;
    private RadioButton noRadioButton;
    private EditText optionalField1Edit;
    private TextView keyNumberView;
    private View beginButtonContainer;
    private ImageButton beginButton;
    /**
     * Shared settings object passed in at setup; it both seeds the inputs and receives them back
     * in copyInputsToState, so its fields act as the form's model.
     */
    private SyncSettings state;
    
    /**
     * Must run before any other method here, because the listeners, validation, help key and title
     * all read the state and view fields assigned below.
     */
    @Override
    protected void onSetupView(Object object)
    {
        setContentView(R.layout.enter_pin_cbs_code_view);

        state = (SyncSettings)object;

        cbsContainer = (FrameLayout)findViewById(R.id.CBSCodeContainer);
        beginButtonContainer = findViewById(R.id.BeginObtainKeyButtonContainer);

        // setup begin sync button
        beginButton = (ImageButton)findViewById(R.id.BeginObtainKey);
        // Begin does not submit directly: submission happens only after the location permission
        // and settings checks succeed.
        beginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                requestLocationPermission();
            }
        });

        // setup PIN edit text
        pinEditText = (EditText)findViewById(R.id.ObtainKEY_EnterPinCode);
        // lastSyncId holds the PIN. It is set before the watcher is added on the next line, so
        // restoring it does not fire onTextChanged.
        pinEditText.setText(state.lastSyncId);
        pinEditText.addTextChangedListener(this);
        // Returning true consumes the touch, so the field's default handling (system keyboard,
        // cursor placement) never runs. Focus is requested by hand so the number pad knows which
        // field to append to.
        pinEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                hideKeyboard(view);
                showNumberpad();
                beginButtonContainer.setVisibility(View.INVISIBLE);
                pinEditText.requestFocus();
                return true;
            }
        });

        pinEditText.setKeyListener(new AuthCodeKeyListener());
        setTitleText(R.id.ObtainKEY_EnterPinCodeLabel, StringResources.getString(IntConstants.PIN_CODE));

        // setup CBS edit text
        cbsEditText = (EditText)findViewById(R.id.ObtainKEY_CBSCode);
        // lastError holds the CBS code and is restored before the watcher is attached, for the
        // same reason as the PIN.
        cbsEditText.setText(state.lastError);
        cbsEditText.addTextChangedListener(this);
        cbsEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                hideKeyboard(view);
                showNumberpad();
                beginButtonContainer.setVisibility(View.INVISIBLE);
                cbsEditText.requestFocus();
                return true;
            }
        });

        // Caps CBS input at the configured length; updateValidation still enforces its own 10 to
        // 13 character rule.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(AppConfig.getCodeFieldMaxLength());
        cbsEditText.setFilters(FilterArray);

        cbsEditText.setKeyListener(new AuthCodeKeyListener());
        setTitleText(R.id.ObtainKEY_EnterCBSCodeLabel, StringResources.getString(IntConstants.CBS_CODE));

        // NMA mode hides the CBS box even when the market area is enabled. If neither condition
        // holds, visibility stays as the layout defines it.
        if (session.isNmaMode())
        {
            cbsContainer.setVisibility(View.GONE);
        }
        else if (state.cfgMktAreaEnabled)
        {
            cbsContainer.setVisibility(View.VISIBLE);
        }

        // setup optional fields
        RadioGroup adHocOnOffGroup = (RadioGroup)findViewById(R.id.ObtainKEY_Optional0RadioGroup);
        yesRadioButton = (RadioButton)findViewById(R.id.ObtainKEY_Optional0YesRadioButton);
        noRadioButton = (RadioButton)findViewById(R.id.ObtainKEY_Optional0NoRadioButton);
        // Choosing Yes or No can satisfy the keybox requirement, so validation is rerun on each
        // click.
        yesRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateValidation();
            }
        });

        noRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateValidation();
            }
        });

        TextView adHocLabel = (TextView)findViewById(R.id.ObtainKEY_OptionalField0Label);

        // autoSyncOn controls whether the radio group is shown, while keyboxRequired, checked
        // elsewhere, controls whether a choice is mandatory. keyboxId supplies the question text.
        if (state.autoSyncOn)
        {
            adHocOnOffGroup.setVisibility(View.VISIBLE);
            adHocLabel.setText(state.keyboxId);
            // A stored syncTitle of "Y" or "N" restores the previous choice. Any other value
            // leaves both buttons unchecked.
            if ("Y".equals(state.syncTitle))
            {
                yesRadioButton.setChecked(true);
            }
            else if ("N".equals(state.syncTitle))
            {
                noRadioButton.setChecked(true);
            }
        }
        else
        {
            adHocOnOffGroup.setVisibility(View.GONE);
        }

        optionalField1Edit = (EditText)findViewById(R.id.ObtainKEY_OptionalField1);
        // Limits the field to 50 characters and to the characters in SyncHelper.allowedChars.
        optionalField1Edit.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(50),
            new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // A single disallowed character rejects the whole inserted chunk by returning
                    // an empty string. For example, pasting three characters where only the last
                    // is not allowed inserts none of them. Returning null keeps the input
                    // unchanged.
                    for (int i = start; i < end; i++) {
                        if (SyncHelper.allowedChars.indexOf(source.charAt(i)) == -1) {
                            return "";
                        }
                    }

                    return null;
                }
            }
        });

        TextView labelTextView = (TextView) findViewById(R.id.ObtainKEY_OptionalField1Label);

        // heartbeatOn controls whether the field and its label are visible, with mktArea as the
        // label text. Whether the field must be filled is decided separately by otaOn.
        if (state.heartbeatOn)
        {
            optionalField1Edit.setVisibility(View.VISIBLE);
            labelTextView.setVisibility(View.VISIBLE);
            labelTextView.setText(state.mktArea);
            optionalField1Edit.setText(state.syncDescription);
        }
        else
        {
            optionalField1Edit.setVisibility(View.GONE);
            labelTextView.setVisibility(View.GONE);
        }

        // On entry, an incomplete PIN starts with the number pad open and the begin button hidden.
        // A restored four-digit PIN is validated at once instead.
        if (pinEditText.getText().length() != 4)
        {
            beginButtonContainer.setVisibility(View.INVISIBLE);
            pinEditText.requestFocusFromTouch();
            showNumberpad();
        }
        else
        {
            updateValidation();
            hideNumberpad();
        }

        // Added after the field's text is restored, so setting the initial description does not
        // trigger validation.
        optionalField1Edit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateValidation();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // setup numberpad handlers
        keyNumberView = (TextView)findViewById(R.id.KeyNumber0);
        // Each digit key appends to whichever field has focus; the append fires onTextChanged,
        // which revalidates. With neither field focused the press is ignored. The same pattern
        // repeats for keys 1 to 9.
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("0");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("0");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber1);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("1");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("1");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber2);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("2");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("2");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber3);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("3");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("3");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber4);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("4");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("4");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber5);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("5");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("5");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber6);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("6");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("6");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber7);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("7");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("7");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber8);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("8");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("8");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber9);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.append("9");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.append("9");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        // The hide key revalidates only when the PIN already has four characters, so closing the
        // pad with a short PIN leaves the begin button as it was.
        keyNumberView = (TextView)findViewById(R.id.KeyNumberHide);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.getText().length() == 4)
                {
                    updateValidation();
                }

                hideNumberpad();
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        // Clear empties only the focused field. The empty text then passes through onTextChanged,
        // which reopens the pad and hides the begin button.
        keyNumberView = (TextView)findViewById(R.id.KeyNumberClear);
        keyNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (pinEditText.hasFocus())
                {
                    pinEditText.setText("");
                } else if (cbsEditText.hasFocus())
                {
                    cbsEditText.setText("");
                }
            }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());
    }

    /**
     * Asks for both coarse and fine location. Only when both are granted does the flow continue to
     * the settings check; other outcomes show a dialog and stop.
     */
    private void requestLocationPermission()
    {
        PermissionHelper.getInstance().requestPermissions(this,
            new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
            new PermissionHelper.PermissionCallback()
            {
                @Override
                public void onResult(HashMap<String, Integer> results)
                {
                    // The callback reads both results by permission name. The branches below
                    // depend on the codes described in the comment that follows.
                    Integer coarseLocation = results.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                    Integer fineLocation = results.get(Manifest.permission.ACCESS_FINE_LOCATION);

                    // 1 = granted, 0 = denied, -1 = denied permanently
                    if (coarseLocation == 1 && fineLocation == 1)
                    {
                        checkLocationSettings();
                    }
                    else if (coarseLocation != 0 && fineLocation != 0)
                    {
                        // When a permission is permanently denied the request cannot be shown
                        // again, so the dialog offers the app settings screen instead of a retry.
                        if (coarseLocation == -1 || fineLocation == -1)
                        {
                            new AlertDialog.Builder(EnterPinAndCBSViewActivity.this)
                                .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PermissionHelper.openAppSettings(EnterPinAndCBSViewActivity.this);
                                    }
                                })
                                .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                                .setCancelable(false)
                                .show();
                        }
                    }
                    else
                    {
                        // Reached when at least one permission was denied but not permanently; the
                        // retry button reruns the whole request.
                        new AlertDialog.Builder(EnterPinAndCBSViewActivity.this)
                            .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                            .setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestLocationPermission();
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
     * Final gate before submission. The keybox and description checks repeat those in
     * updateValidation, because this method can also be reached from onActivityResult.
     */
    private void validateAndSubmit()
    {
        // A missing Yes/No choice posts an event carrying keyboxId, moves focus to the radio
        // buttons, and stops without saving anything.
        if (state.keyboxRequired && !yesRadioButton.isChecked() && !noRadioButton.isChecked())
        {
            controller.postEvent(new Event(65825, state.keyboxId));
            yesRadioButton.requestFocus();
            return;
        }
        // A description made only of spaces counts as empty here, because the text is trimmed
        // before its length is checked.
        if (state.otaOn && optionalField1Edit.getText().toString().trim().length() == 0)
        {
            controller.postEvent(new Event(65826, state.mktArea));
            optionalField1Edit.requestFocus();
            return;
        }

        // The inputs are copied into state before the state is posted, so the receiver sees the
        // values just entered.
        copyInputsToState();
        controller.postEvent(new Event(68864, state));
    }

    /**
     * Checks whether device location settings satisfy a low-power request at 10 second intervals
     * (5 second fastest). A pass submits the form; otherwise the user is asked to change the
     * settings.
     */
    private void checkLocationSettings()
    {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // setAlwaysShow(true) asks the system to show its resolution dialog whenever one is
        // needed.
        builder.setAlwaysShow(true);

        // The check runs asynchronously; everything after it happens in the completion listener.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>()
        {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task)
            {
                try
                {
                    // getResult throws ApiException when the settings are not satisfied, so
                    // reaching the next line means location is usable.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    validateAndSubmit();
                }
                catch (ApiException apiEx)
                {
                    switch (apiEx.getStatusCode())
                    {
                        // Launches the system dialog that lets the user turn location on. Request
                        // code 99 ties its outcome to the check in onActivityResult. Any status
                        // other than the two cases handled here does nothing.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try
                            {
                                ((ResolvableApiException)apiEx).startResolutionForResult(EnterPinAndCBSViewActivity.this, 99);
                            }
                            catch (IntentSender.SendIntentException | ClassCastException ex)
                            {
                                // Resolution could not be started; ignore.
                            }

                            break;
                        // The settings cannot be changed from a dialog, so the user is pointed to
                        // the app settings screen.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            new AlertDialog.Builder(EnterPinAndCBSViewActivity.this)
                                .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PermissionHelper.openAppSettings(EnterPinAndCBSViewActivity.this);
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

    /**
     * Selects the help page by syncCount. A count of 0 splits on NMA mode, 1 has its own page, and
     * any other count yields an empty key.
     */
    @Override
    protected String getHelpKey()
    {
        if (state.syncCount == 0)
        {
            if (session.isNmaMode())
            {
                return "obtain_key_help_nma.htm";
            }
            else
            {
                return "obtain_key_help.htm";
            }
        }
        else if (state.syncCount == 1)
        {
            return "release_shackle_help.htm";
        }

        return "";
    }

    /**
     * Handles only the result of the location resolution dialog started with request code 99.
     * Other request codes pass only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Accepting the dialog submits the form. Any other result offers a retry of the settings
        // check rather than of the permission request.
        if (requestCode == 99)
        {
            if (resultCode == RESULT_OK)
            {
                validateAndSubmit();
            }
            else
            {
                new AlertDialog.Builder(EnterPinAndCBSViewActivity.this)
                    .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                    .setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkLocationSettings();
                        }
                    })
                    .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                    .setCancelable(false)
                    .show();
            }
        }
    }

    /**
     * Back posts a fixed event without copying the inputs, so edits made on this screen are not
     * saved to state.
     */
    @Override
    protected Event getBackAction()
    {
        return new Event(68865);
    }

    /**
     * The title text comes from syncCount, the same value that drives the help key.
     */
    @Override
    protected String getTitleText()
    {
        return StringResources.getActionLabel(state.syncCount);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    /**
     * Shared watcher for the PIN and CBS fields; neither field's content is read from the
     * arguments, only from the views.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
        // The pad closes automatically only when the PIN has four characters and the CBS box is
        // either disabled or empty. If CBS text is present, the pad stays open and the begin
        // button stays hidden, even if the code is valid. Validation then waits for the hide key.
        if (pinEditText.getText().length() == 4 && (!state.cfgMktAreaEnabled || cbsEditText.getText().length() == 0))
        {
            updateValidation();
            hideNumberpad();
        }
        else
        {
            beginButtonContainer.setVisibility(View.INVISIBLE);
            showNumberpad();
        }
    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }

    /**
     * Recomputes every rule, shows or hides the begin button, and writes one message to the prompt
     * area. That message follows a fixed priority: PIN, keybox, description, then CBS.
     */
    private void updateValidation()
    {
        boolean validPin = (pinEditText.length() == 4);
        boolean validCbs;
        boolean proceedCodeDefined;
        // CBS lengths 1 to 9 and 14 or more are rejected before parsing. For example, 7 characters
        // sets both flags false, while 0 characters means no code is given and counts as valid.
        if (cbsEditText.length() != 0 && (cbsEditText.length() < 10 || cbsEditText.length() > 13))
        {
            validCbs = false;
            proceedCodeDefined = false;
        }
        else
        {
            // 10 to 12 characters are parsed as a serial number, 13 as an access code
            validCbs = cbsEditText.length() == 0
                || (cbsEditText.length() >= 10 && cbsEditText.length() <= 12
                    ? SerialNumber.parse(cbsEditText.getText().toString()) != null
                    : cbsEditText.length() == 13 && AccessCode.fromCode(cbsEditText.getText().toString()) != null);
            proceedCodeDefined = true;
        }

        // Each flag is true when its field is not required, so an optional field never blocks the
        // begin button.
        boolean validKB = !state.keyboxRequired || yesRadioButton.isChecked() || noRadioButton.isChecked();
        boolean validDescription = !state.otaOn || optionalField1Edit.getText().toString().trim().length() > 0;

        // Showing the begin button also closes the pad, so the button is not covered by it.
        if (!validKB || !validDescription || !validPin || !validCbs || !proceedCodeDefined)
            beginButtonContainer.setVisibility(View.INVISIBLE);
        else
        {
            beginButtonContainer.setVisibility(View.VISIBLE);
            hideNumberpad();
        }

        // An empty title clears any earlier message once all checks pass.
        String title = "";
        if (!validPin)
        {
            title = StringResources.getString(StringKeys.pinLengthMessage);
        }
        else if (state.keyboxRequired && !validKB)
        {
            title = StringResources.formatMessage(StringKeys.keyboxStatusMessage, state.keyboxId);
        }
        else if (state.otaOn && !validDescription)
        {
            title = StringResources.formatMessage(StringKeys.mktAreaMessage, state.mktArea);
        }
        else if (!proceedCodeDefined)
        {
            title = StringResources.getString(StringKeys.cbsInvalidMessage);
        }
        else if (!validCbs)
        {
            title = StringResources.getString(StringKeys.cbsInvalidMessage);
        }

        // The message is written into the PIN box area whichever check failed.
        setTitleText(R.id.ObtainKEY_EnterPinCodeBox, title);
    }

    /**
     * Writes the inputs back into state for submission. Disabled or hidden inputs are stored as
     * empty text or "N", not as whatever the view happens to hold.
     */
    private void copyInputsToState()
    {
        state.lastSyncId = pinEditText.getText().toString();
        // With the market area disabled, any CBS text is dropped and an empty string is stored.
        state.lastError = state.cfgMktAreaEnabled ? cbsEditText.getText().toString() : "";
        // No selection, a No selection, or a hidden radio group all store "N". Only a checked Yes
        // with autoSyncOn stores "Y".
        state.syncTitle = (state.autoSyncOn && yesRadioButton.isChecked()) ? "Y" : "N";
        state.syncDescription = state.heartbeatOn ? optionalField1Edit.getText().toString() : "";
    }
}
