/*
 * Runs the authorization screen, where the user must tick both the EULA and privacy checkboxes and
 * may enter a nickname. Each agreement text gets a tappable span that posts event 17 with a web
 * address and a title id. The Next button acts only when both boxes are ticked. It reads a status
 * record from the session and asks the session whether the nickname is taken for that record's
 * serial number. If so it shows an error dialog; otherwise it saves the nickname and posts event
 * 66561.
 */
package com.brivono.fs.ekey.ui;

import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.StatusRecord;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.AndroidPlatform;
import app.util.DeviceTools;

public class AuthorizeViewActivity extends BaseActivity
{
  /**
   * The model given to onSetupView; null selects the plain back event and a 66561 event with no
   * data.
   */
  private Object callbackData;
  private CheckBox eulaCheckBox;
  private CheckBox privacyCheckBox;
  private ImageButton nextButton;

  /**
   * Only swaps the image; the click handler checks the boxes itself, so this is a visual cue
   * rather than a guard.
   */
  private void updateNextButton()
  {
    if ((this.eulaCheckBox.isChecked()) && (this.privacyCheckBox.isChecked()))
      this.nextButton.setImageResource(R.drawable.generic_button_drawables);
    else
      this.nextButton.setImageResource(R.drawable.button_background_down);
  }

  @Override
  protected int getDefaultViewId()
  {
    return R.id.RootLayout;
  }

  @Override
  protected Event getBackAction()
  {
    // With no callback data the result is event 66560. With data, checkNetworkAndAlert decides:
    // true gives event 65536 with the current view, false gives event -1.
    if (this.callbackData == null) {
      return new Event(66560);
    }

    if ((AndroidPlatform.checkNetworkAndAlert(this, StringResources.getString(IntConstants.authorizeErrorTitle)))) {
      return new Event(65536, getCurrentView());
    }

    return new Event(-1);
  }

  @Override
  protected String getHelpKey() {
    return null;
  }

  @Override
  protected String getTitleText() {
    return StringResources.getString(IntConstants.AUTHORIZE_KEY_TITLE);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Keeps the Next image in step with the checkbox state each time the activity resumes.
    updateNextButton();
  }

  public void showErrorDialog()
  {
    // Posted to the UI thread so callers on any thread can use it; the single OK button only
    // dismisses the dialog.
    runOnUiThread(new Runnable()
    {
      public void run() {
        new AlertDialog.Builder(AuthorizeViewActivity.this).setTitle(StringResources.getString(IntConstants.authorizeErrorTitle)).setMessage(StringResources.getString(IntConstants.NICKNAME_ALREADY_EXISTS))
          .setPositiveButton(StringResources.getString(IntConstants.OK), null).show();
      }
    });
  }

  @Override
  protected void onSetupView(Object model)
  {
    // Stored before any view setup so that getBackAction and the Next handler see the same model.
    this.callbackData = model;
    setContentView(R.layout.authorize_view);

    setTitleText(R.id.disclaimer, StringResources.getString(IntConstants.EULA_DISCLAIMER));
    setTitleText(R.id.AppTitleLabel, StringResources.getString(IntConstants.APP_TITLE));
    setTitleText(R.id.AuthAppVersion, StringResources.getString(IntConstants.VERSION) + " " + DeviceTools.getAppVersionName());

    hideKeyboard(null);

    ClickableSpan content = new ClickableSpan()
    {
      public void onClick(View widget)
      {
        Object[] params = { "https://www.vendor.example/Pages/eula.aspx", IntConstants.eulaLinkText };
        EventSink controller = AuthorizeViewActivity.this.controller;
        // A tap while no controller is attached does nothing.
        if (controller != null)
        {
          controller.postEvent(new Event(17, params));
        }
      }
    };
    String part1Text = StringResources.getString(IntConstants.eulaAgreementText);
    String part2Text = StringResources.getString(IntConstants.eulaLinkText);
    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(part1Text);
    SpannableString span = new SpannableString(spanBuilder);
    // The link text must occur inside the agreement text; the span covers its first occurrence.
    span.setSpan(content, part1Text.indexOf(part2Text), part1Text.indexOf(part2Text) + part2Text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    ((TextView)findViewById(R.id.EULATv)).setText(span);
    ((TextView)findViewById(R.id.EULATv)).setMovementMethod(LinkMovementMethod.getInstance());

    content = new ClickableSpan()
    {
      public void onClick(View widget)
      {
        Object[] params = { "https://www.vendor.example/Pages/privacy.aspx", IntConstants.PRIVACY_NOTICE };
        EventSink controller = AuthorizeViewActivity.this.controller;
        if (controller != null)
          controller.postEvent(new Event(17, params));
      }
    };
    part1Text = StringResources.getString(IntConstants.privacyAgreementText);
    part2Text = StringResources.getString(IntConstants.PRIVACY_NOTICE);
    spanBuilder = new SpannableStringBuilder(part1Text);
    span = new SpannableString(spanBuilder);
    // The same first-occurrence rule applies here: the privacy notice title must appear inside the
    // privacy agreement text.
    span.setSpan(content, part1Text.indexOf(part2Text), part1Text.indexOf(part2Text) + part2Text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    ((TextView)findViewById(R.id.checkboxPRIVACYTv)).setText(span);
    ((TextView)findViewById(R.id.checkboxPRIVACYTv)).setMovementMethod(LinkMovementMethod.getInstance());

    this.eulaCheckBox = ((CheckBox)findViewById(R.id.checkboxEULA));
    // Both boxes start unticked on every setup, so they must be ticked again whenever the view is
    // rebuilt.
    this.eulaCheckBox.setChecked(false);
    this.eulaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking either box hides the keyboard and refreshes the Next image.
        AuthorizeViewActivity.this.hideKeyboard(buttonView);
        AuthorizeViewActivity.this.updateNextButton();
      }
    });
    this.privacyCheckBox = ((CheckBox)findViewById(R.id.checkboxPRIVACY));
    this.privacyCheckBox.setChecked(false);
    this.privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AuthorizeViewActivity.this.hideKeyboard(buttonView);
        AuthorizeViewActivity.this.updateNextButton();
      }
    });

    ((TextView)findViewById(R.id.viewEULA)).setVisibility(View.GONE);

    // Leaving the nickname field hides the keyboard.
    findViewById(R.id.authorize_nick_name_et).setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus)
          AuthorizeViewActivity.this.hideKeyboard(v);
      }
    });
    this.nextButton = ((ImageButton)findViewById(R.id.NextButton));
    this.nextButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        // Clicks are ignored unless both boxes are ticked.
        if ((AuthorizeViewActivity.this.eulaCheckBox.isChecked()) && (AuthorizeViewActivity.this.privacyCheckBox.isChecked()))
        {
          String nickName = ((EditText)AuthorizeViewActivity.this.findViewById(R.id.authorize_nick_name_et)).getText().toString().trim();
          // Reads 49 bytes from block 0 into a StatusRecord; only serialNumber is used from it.
          byte[] buffer = new byte[49];
          AuthorizeViewActivity.this.session.readBlock(0, buffer, 0);
          StatusRecord rec = new StatusRecord();
          rec.decode(buffer, 0);
          String typeVersion = Integer.toString(rec.serialNumber);

          // When isNicknameTaken returns true, the error dialog is shown and nothing is stored.
          // Otherwise the trimmed nickname, which may be empty, is saved and the flow continues.
          if ((AuthorizeViewActivity.this.session.isNicknameTaken(nickName, typeVersion)))
          {
            AuthorizeViewActivity.this.showErrorDialog();
          } else {
            PrefsStore.putString(AuthorizeViewActivity.this.getApplicationContext(), KeyboxStore.NICKNAME_AUTHORIZE_SCREEN_KEY, nickName);

            // A null model posts 66561 alone; any other model adds Boolean true as the event data.
            if (model == null)
              AuthorizeViewActivity.this.controller.postEvent(new Event(66561));
            else
              AuthorizeViewActivity.this.controller.postEvent(new Event(66561, Boolean.valueOf(true)));
          }
        }
      }
    });
    // Sets the starting image, which with both boxes cleared is button_background_down.
    updateNextButton();
  }
}
