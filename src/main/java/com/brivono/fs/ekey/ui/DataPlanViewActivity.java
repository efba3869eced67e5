/*
 * Shows the data plan prompt with Cancel and Next buttons that post events 66049 and 66048; back
 * posts 66049 just like Cancel. The title and prompt text come from getString with IntConstants
 * values used as resource ids.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;

public class DataPlanViewActivity extends BaseActivity
{
  @Override
  protected int getDefaultViewId()
  {
    return R.id.RootLayout;
  }

  @Override
  protected Event getBackAction() {
    return new Event(66049);
  }

  @Override
  protected String getHelpKey() {
    return null;
  }

  @Override
  protected String getTitleText() {
    return getString(IntConstants.APP_TITLE);
  }

  @Override
  protected void onSetupView(Object model)
  {
    setContentView(R.layout.data_plan_view);

    setClickAction(R.id.CancelButton, 66049);
    setClickAction(R.id.NextButton, 66048);

    setTitleText(R.id.DataPlanLabel, getString(IntConstants.DATA_PLAN_PROMPT));
  }
}
