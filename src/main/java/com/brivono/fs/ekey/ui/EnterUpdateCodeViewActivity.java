/*
 * Takes an update code from the soft keyboard and lets the user submit it only while the code
 * validates. Every text change reruns isValidCode, which either checks length alone in ten-digit
 * mode or parses a serial number and asks the session about its sequence. A valid code shows the
 * update button and an ok mark and hides the keyboard; an invalid one shows an error mark and
 * hides the button. Pressing the button hides the keyboard and posts the raw text as the event
 * payload.
 */
package com.brivono.fs.ekey.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;
import app.diag.model.SerialNumber;

public class EnterUpdateCodeViewActivity extends BaseActivity implements TextWatcher {

    private ImageButton updateButton;
    private View updateButtonContainer;
    private EditText codeBox;
    private ImageView invalidCodeImage;
    /**
     * In ten-digit mode only the length is checked, so any 10 or more characters pass. Otherwise
     * the text must parse as a serial number whose sequence the session accepts.
     */
    private boolean isValidCode(){

        if(session.usesTenDigitCodes()){
            return codeBox.length() >=10;
        } else {
            SerialNumber serial = SerialNumber.parse(codeBox.getText().toString());
            if (serial == null) {
                return false;
            }
            return session.isSequenceValid(serial.sequence);
        }
    }

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.ENTER_UPDATE_CODE_TITLE);
    }

    @Override
    protected Event getBackAction() {
        return new Event(69121);
    }

    /**
     * this is to show edit box to enter text into
     */

    @Override
    protected void onSetupView(Object data) {
        setContentView(R.layout.enter_update_code_view);
        codeBox = (EditText)findViewById(R.id.EnterUpdateCode);
        // starting value
        codeBox.setText("");
        codeBox.addTextChangedListener(this);

        updateButton = (ImageButton)findViewById(R.id.UpdateKeyButton);
        updateButtonContainer = findViewById(R.id.UpdateKeyButtonContainer);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The posted text is the box content as typed, not a parsed serial number.
                hideKeyboard(updateButton);
                controller.postEvent(new Event(69120, codeBox.getText().toString()));
            }
        });
        updateButtonContainer.setVisibility(View.INVISIBLE);

        // Asks for the soft keyboard to be shown whenever this window takes focus; it is hidden
        // again once the code validates.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        invalidCodeImage = findViewById(R.id.InvalidUpdateCodeImage);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(isValidCode()){
            updateButtonContainer.setVisibility(View.VISIBLE);
            invalidCodeImage.setImageResource(R.drawable.ok);

            hideKeyboard(updateButtonContainer);

        }else{
            invalidCodeImage.setImageResource(R.drawable.error);
            updateButtonContainer.setVisibility(View.INVISIBLE);
        }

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
        return null;
    }
}
