/*
 * Configures the generic text-edit screen for entering a listing id. Before the parent builds its
 * rows, it writes a title, a label, an empty starting value, a 16-character limit and the allowed
 * characters into the intent extras. Saving posts event 72704 with the entered value, and
 * cancelling posts 72705. The save button is enabled only while isInputValid holds: always when
 * keybox support is on, and otherwise only for non-blank text.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.WindowManager;

import app.diag.model.Event;
import app.diag.model.SyncHelper;
import app.util.StringUtils;

import com.brivono.fs.ekey.application.AppConfig;

import java.util.Vector;

public class AssignListingIdViewActivity extends EditTextViewActivity
{
  @Override
  protected Vector<TableSection> buildGroups(Object model)
  {
    Intent intent = getIntent();

    // Extras are put on the intent and the intent set back before super.buildGroups runs.
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", StringResources.getString(IntConstants.assignListingIdTitle));
    intent.putExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", StringResources.getString(IntConstants.LISTING_ID));
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", "");
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA", 16);
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA", SyncHelper.allowedNameChars);

    setIntent(intent);
    return super.buildGroups(model);
  }

  @Override
  protected void returnResult()
  {
    this.controller.postEvent(new Event(72704, getValue()));
  }

  @Override
  protected void cancel()
  {
    this.controller.postEvent(new Event(72705));
  }

  protected boolean isInputValid()
  {
    // With keybox support enabled any value is accepted, including an empty one.
    if (AppConfig.isKeyboxEnabled())
    {
      return true;
    }

    return StringUtils.isNotBlank(getValue());
  }

  @Override
  protected ViewModel getCurrentView()
  {
    return app.getCachedView(66);
  }

  @Override
  protected void onValueChanged()
  {
    // Re-evaluated on every change so the button always matches the current text.
    this.saveButton.setEnabled(isInputValid());
  }

  @Override
  protected void onSetupView(Object model)
  {
    super.onSetupView(model);
    // The keyboard is shown when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }
}
