/*
 * Shows a KeyMessage taken from the view model and turns each button press or back press into a
 * controller event that the message supplies. onSetupView picks the icon and sets the texts. Based
 * on message.mode, it also decides which buttons stay in the row, what their labels default to and
 * which action code each one sends. createButtonListener fixes one code per button, and
 * sendButtonAction asks the message for the matching request. Back posts the message's current
 * request instead.
 */
package com.brivono.fs.ekey.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivono.fs.traccess.ekey.R;
import app.diag.model.Event;

/**
 * Shows a KeyMessage with an optional icon, a header, a detail text and zero to two buttons. Each button
 * sends the request the message builds for its action code.
 */
public class MessageViewActivity extends NoTitleActivity {

    /**
     * Set in onSetupView; getBackAction and sendButtonAction both read it, so both need the view
     * to be set up first.
     */
    private KeyMessage message;

    /***********************************************************************************************
     * CALLABLE METHODS
     **********************************************************************************************/

    private void sendButtonAction(int which) {
        // "which" is an action code, not a button index. In mode 2, the first button sends 2; in
        // mode 3, it sends 3.
        controller.postEvent(message.buildRequest(which));
    }

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected Event getBackAction() {
        // Back sends the message's current request rather than one built from an action code.
        return message.currentRequest();
    }

    @Override
    protected void onSetupView(Object newViewModel) {
        // The message is read from this.viewModel after the base setup; a view model that is not a
        // KeyMessage throws ClassCastException.
        super.onSetupView(newViewModel);
        setContentView(R.layout.message_view);

        // get references to views
        message = (KeyMessage) this.viewModel;
        ImageView image = findViewById(R.id.MessageViewImage);
        TextView headerText = findViewById(R.id.MessageViewHeaderText);
        TextView detailText = findViewById(R.id.MessageViewDetailText);
        LinearLayout buttonRow = findViewById(R.id.ButtonRow);
        Button button1 = findViewById(R.id.MessageViewButton1);
        Button button2 = findViewById(R.id.MessageViewButton2);

        // get the image
        int imageId = getIconResource(message.icon);
        // Icon codes 0 to 4 map to drawables, and any other code gives -1. INVISIBLE rather than
        // GONE keeps the space the image takes in the layout.
        if (imageId != -1) {
            image.setImageResource(imageId);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
        }

        // set our text
        headerText.setText(StringUtils.stripCarriageReturns(message.header));
        // Bold is only ever applied, never reset, so a non-bold message keeps the header typeface
        // the layout gives it.
        if (message.bold) {
            headerText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        detailText.setText(StringUtils.stripCarriageReturns(message.detail));

        // declare the visibility of our button(s)
        buttonRow.removeAllViews();

        // The mode picks the buttons.
        switch (message.mode) {
            // Modes other than 0 to 5 return here, so focus is not requested.
            default:                // view with no buttons
                return;

            // Modes 0 and 4 show one button that sends code 0. Every button was removed from the
            // row above, so only the buttons added back here are shown.
            case 4:
            case 0:
                button1.setText(getStringOrDefault(message.items, 0, StringResources.getString(IntConstants.OK)));
                button1.setOnClickListener(createButtonListener(0));
                buttonRow.addView(button1);
                break;

            // Mode 1 shows two buttons sending 0 and 1, with OK and Cancel as the default labels.
            case 1:
                button1.setText(getStringOrDefault(message.items, 0, StringResources.getString(IntConstants.OK)));
                button1.setOnClickListener(createButtonListener(0));
                button2.setText(getStringOrDefault(message.items, 1, StringResources.getString(IntConstants.CANCEL)));
                button2.setOnClickListener(createButtonListener(1));
                buttonRow.addView(button1);
                buttonRow.addView(button2);
                break;

            case 2:
                // PROCEED sends 2 and CANCEL sends 1. Modes 3 and 5 share codes 3 and 4 with
                // different default labels.
                button1.setText(getStringOrDefault(message.items, 0, StringResources.getString(StringKeys.PROCEED)));
                button1.setOnClickListener(createButtonListener(2));
                button2.setText(getStringOrDefault(message.items, 1, StringResources.getString(IntConstants.CANCEL)));
                button2.setOnClickListener(createButtonListener(1));
                buttonRow.addView(button1);
                buttonRow.addView(button2);
                break;

            case 3:
                // Labels from message.items override the defaults by position: items {"Go"} shows
                // Go and No here.
                button1.setText(getStringOrDefault(message.items, 0, StringResources.getString(IntConstants.YES)));
                button1.setOnClickListener(createButtonListener(3));
                button2.setText(getStringOrDefault(message.items, 1, StringResources.getString(IntConstants.NO)));
                button2.setOnClickListener(createButtonListener(4));
                buttonRow.addView(button1);
                buttonRow.addView(button2);
                break;

            case 5:
                button1.setText(getStringOrDefault(message.items, 0, StringResources.getString(IntConstants.RETRY)));
                button1.setOnClickListener(createButtonListener(3));
                button2.setText(getStringOrDefault(message.items, 1, StringResources.getString(IntConstants.LATER)));
                button2.setOnClickListener(createButtonListener(4));
                buttonRow.addView(button1);
                buttonRow.addView(button2);
                break;
        }

        // make sure that the first button is the default focus
        button1.requestFocus();
    }

    /***********************************************************************************************
     * CENTRAL BIND METHODS
     **********************************************************************************************/

    private String getStringOrDefault(String[] buttons, int index, String defaultValue) {
        // Falls back to the default when the array is null or too short: for items {"Go"}, index 0
        // gives Go and index 1 gives the default. An item that is present but null is returned as
        // null.
        String val = defaultValue;
        if (buttons != null && index >= 0 && index < buttons.length) {
            val = buttons[index];
        }
        return val;
    }

    private View.OnClickListener createButtonListener(final int which) {
        // Each listener keeps its own action code, so one sendButtonAction serves every button.
        return new View.OnClickListener() {
            public void onClick(View v) {
                sendButtonAction(which);
            }
        };
    }

    /**
     * Returns -1 instead of a drawable id for unknown codes; onSetupView tests for -1 to hide the
     * image.
     */
    private final int getIconResource(int icon) {
        int result;
        switch (icon) {
            case 0:
                result = R.drawable.info;
                break;
            case 1:
                result = R.drawable.question;
                break;
            case 2:
                result = R.drawable.warning;
                break;
            case 3:
                result = R.drawable.error;
                break;
            case 4:
                result = R.drawable.ok;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }
}
