/*
 * Collects a PIN through an on-screen number pad and, once the user taps the obtain-key button,
 * makes sure location access is available before posting the PIN to the controller as an Event.
 * Control runs from the button to requestLocationPermission, then checkLocationSettings, then
 * submitPin; each stage continues only on success and otherwise shows a dialog that retries or
 * opens the app settings. When the settings check needs user action, the flow leaves through
 * startResolutionForResult with request code 99 and resumes in onActivityResult. onTextChanged
 * swaps the number pad for the obtain-key button whenever the field holds exactly four characters.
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;
import app.util.PermissionHelper;

import java.util.HashMap;

/**
 * Process PIN code entry.
 */
public class EnterPinCodeViewActivity extends BaseActivity implements TextWatcher {

    /**
     * Shared PIN field: the digit keys write to it, submitPin reads it, and its text watcher
     * drives the button and number pad visibility.
     */
    private EditText pinEditText;
    private ImageButton beginObtainKeyButton;
    
    /**
     * Reused in onSetupView for each key in turn, so after setup it refers to the Clear key; the
     * click listeners pass fixed digits and do not read this field.
     */
    private TextView keyNumberView;    
    /**
     * Its visibility is set by onTextChanged, by the PIN field's touch listener and at the end of
     * onSetupView.
     */
    private View beginObtainKeyButtonContainer;
    
    /**
     * Asks for coarse and fine location together; the callback continues to the settings check
     * only when both are granted.
     */
    private void requestLocationPermission() {
        final String perms[] = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        PermissionHelper.getInstance().requestPermissions(EnterPinCodeViewActivity.this, perms, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(HashMap<String,Integer> permsResult) {
                // Both results are read separately because each branch below is decided by the
                // pair, not by one permission alone.
                Integer coarseLocationPerm = permsResult.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                Integer fineLocationPerm = permsResult.get(Manifest.permission.ACCESS_FINE_LOCATION);
                // 1 = granted, 0 = denied, -1 = denied permanently
                if (coarseLocationPerm.intValue() == 1 && 
                        fineLocationPerm.intValue() == 1) {
                    checkLocationSettings();
                } else if (coarseLocationPerm.intValue() == 0 || 
                        fineLocationPerm.intValue() == 0) {
                    // Reached when neither permission is permanently denied ahead of a plain
                    // denial; for example coarse 0 and fine -1 lands here, because the 0 test runs
                    // first. Retry calls this method again, so the request can repeat any number
                    // of times.
                    new AlertDialog.Builder(EnterPinCodeViewActivity.this)
                        .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                        .setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestLocationPermission();
                            }
                        })
                        .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                        .setCancelable(false).show();
                } else if (coarseLocationPerm.intValue() == -1 ||
                        fineLocationPerm.intValue() == -1) {
                    // If the user has manually denied permissions, lead the user to the App Settings
                    new AlertDialog.Builder(EnterPinCodeViewActivity.this)
                        .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionHelper.openAppSettings(EnterPinCodeViewActivity.this);
                            }
                        })
                        .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                        .setCancelable(false).show();
                }
                
                // Closing by the backdrop or back button is prohibited except the permissions are granted
                // There are only two buttons when the permission request is denied
            }
        });
    }
    
    /**
     * Posts the current text of the PIN field, with the fixed string and true, as the event's
     * arguments; called only after the location settings check succeeds, either directly or from
     * onActivityResult.
     */
    private void submitPin() {
        Event req = new Event(68864, new Object[]{ pinEditText.getText().toString(), "1234567", new Boolean(true) });      
        controller.postEvent(req);
    }
    
    /**
     * Invoked when a numerical key is pressed
     * 
     * @param digit If number from 0-9 is entered, it appends the digit to the PIN. If -1(clear), empties the PIN text field.
     */
    private final void enterDigit(int digit) {
        if (pinEditText != null) {
            // Any non-negative value is appended as its decimal text, and negative values other
            // than -1 are ignored; the keys in onSetupView pass only 0 to 9 and -1.
            if(digit >= 0) {
                pinEditText.append(String.valueOf(digit));
            }
            else if(digit == -1) {
                // Clear was pressed.
                pinEditText.setText("");
            }
        }
    }    
    
    /**
     * Asks Play Services whether the device's location settings satisfy a low-power request;
     * success submits the PIN, and failure may lead to a system dialog or an app-settings prompt.
     */
    private void checkLocationSettings() {
        
        // Step 1: Create a request for location.
        LocationRequest locationRequest = new LocationRequest();
        // Interval 10000 ms and fastest interval 5000 ms, used only to describe the requirement
        // being checked; this method does not request any location updates.
        locationRequest.setInterval(10000L);                      // 10 secs
        locationRequest.setFastestInterval(5000L);                      // 5 secs
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        
        // Step 2: Check location settings.
        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
        locationSettingsRequestBuilder.addLocationRequest(locationRequest);
        // Makes Play Services show its settings dialog whenever a resolution is possible.
        locationSettingsRequestBuilder.setAlwaysShow(true);

        // Step 3: Register a callback.
        Task<LocationSettingsResponse> locationSettingsCheckTask = LocationServices.getSettingsClient(this).checkLocationSettings(
                locationSettingsRequestBuilder.build());
        // The listener runs asynchronously after the check finishes, so submitPin runs later than
        // this method returns.
        locationSettingsCheckTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the settings are not satisfied, which
                    // moves control to the catch block below; the response itself is not used.
                    @SuppressWarnings("unused")
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    
                    // All location settings are satisfied.
                    submitPin();
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Request code 99 must match the case in onActivityResult, which
                                // receives the user's answer to this dialog.
                                resolvable.startResolutionForResult(EnterPinCodeViewActivity.this, 99);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                        // Status codes other than these two fall through the switch with no
                        // dialog, and the flow simply stops.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the settings.
                            new AlertDialog.Builder(EnterPinCodeViewActivity.this)
                                .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PermissionHelper.openAppSettings(EnterPinCodeViewActivity.this);
                                    }
                                })
                                .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                                .setCancelable(false).show();
                            break;
                    }
                }
            }
        });        
    }
    
    @Override
    protected String getHelpKey() {
        // Returning null gives the base class no help key for this screen.
        return null;
    }

    @Override
    protected void onSetupView(Object modeData) {
        
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.enter_pin_code_view);
        
        beginObtainKeyButton = (ImageButton)findViewById(R.id.BeginObtainKey);
        beginObtainKeyButtonContainer = findViewById(R.id.BeginObtainKeyButtonContainer);

        // Tapping the button starts the chain of permission request, settings check and PIN
        // submission.
        beginObtainKeyButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View arg0) {
            	requestLocationPermission();
            }
        });
        
        pinEditText = (EditText)findViewById(R.id.EnterPinCode);
        // Cleared before the text watcher is registered, so this reset fires no onTextChanged;
        // that is why the button container is hidden explicitly at the end of setup.
        pinEditText.setText("");

        pinEditText.addTextChangedListener(this);
        pinEditText.setKeyListener(new AuthCodeKeyListener());
        // Touching the field always reopens the number pad and hides the button, even with four
        // digits entered, so the user can edit the PIN.
        pinEditText.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showNumberpad();
                beginObtainKeyButtonContainer.setVisibility(View.INVISIBLE);
                pinEditText.requestFocus();
                // Returning true consumes the touch, so the field's own touch handling does not
                // run; focus is requested by hand above instead.
                return true;
            }
        });
        
        
        keyNumberView = (TextView)findViewById(R.id.KeyNumber0);
        keyNumberView.setOnClickListener(new View.OnClickListener() {       
            @Override
            public void onClick(View arg0) {
                enterDigit(0);
            }
        });
        // Each key gets its own TouchHighlightListener instance alongside its click listener.
        keyNumberView.setOnTouchListener(new TouchHighlightListener());
        
        keyNumberView = (TextView)findViewById(R.id.KeyNumber1);
        keyNumberView.setOnClickListener(new View.OnClickListener() {       
            @Override
            public void onClick(View arg0) {
                enterDigit(1);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());
        
        keyNumberView = (TextView)findViewById(R.id.KeyNumber2);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(2);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());    
        
        keyNumberView = (TextView)findViewById(R.id.KeyNumber3);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(3);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber4);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(4);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber5);            
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(5);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber6);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(6);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber7);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(7);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());

        keyNumberView = (TextView)findViewById(R.id.KeyNumber8);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(8);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());
        
        keyNumberView = (TextView)findViewById(R.id.KeyNumber9);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(9);
             }
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());        
        
        keyNumberView = (TextView)findViewById(R.id.KeyNumberClear);
        keyNumberView.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                enterDigit(-1);
             } 
        });
        keyNumberView.setOnTouchListener(new TouchHighlightListener());         
        // Needed because onTextChanged has not yet run for the cleared field, so nothing else has
        // hidden the button at this point.
        beginObtainKeyButtonContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitleText() {
        // Fixed title text, not taken from StringResources as the dialog texts are.
        return "Pin Action";
    }

    @Override
    protected Event getBackAction() {
        // The event returned for the back action; unlike submitPin's event it carries no
        // arguments.
        return new Event(68865);
    }    
    
    /**
     * Left empty; the visibility logic runs in onTextChanged instead.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs after every change to the PIN field, whether from a digit key, the Clear key or the key
     * listener.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Once four digits are entered, show the obtain key button and hide the number pad.
        if (s.length() == 4) {
            // Exactly four characters shows the button; three or five, for example, keep it hidden
            // and the number pad shown, and Clear's empty text also lands in the else branch.
            beginObtainKeyButtonContainer.setVisibility(View.VISIBLE);
            hideNumberpad();
        } else {
            beginObtainKeyButtonContainer.setVisibility(View.INVISIBLE);
            showNumberpad();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; only request code 99, from the location settings
        // resolution, is handled here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user accepted the settings change, so the flow resumes where
                        // checkLocationSettings would have continued.
                        submitPin();
                        break;
                    // Any other result, such as cancelling the system dialog, offers Retry, which
                    // runs the settings check again rather than the permission request.
                    default:
                        // For any other reason, prompt the user again.
                        new AlertDialog.Builder(EnterPinCodeViewActivity.this)
                            .setMessage(StringResources.getString(IntConstants.LOCATION_ACCESS_REQUIRED))
                            .setPositiveButton(StringResources.getString(IntConstants.RETRY), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkLocationSettings();
                                }
                            })
                            .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                            .setCancelable(false).show();
                        break;
                }
            }
        }
    }    
}
