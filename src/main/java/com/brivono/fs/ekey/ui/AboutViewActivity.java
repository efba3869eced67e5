/*
 * Builds the About screen as a list of table sections. The sections are the app and device
 * versions with status, an optional account section from the session's config record, an optional
 * configuration text, and the legal text. Account rows and menu items post numbered events to the
 * controller. The support email row is the exception: it opens an email through AndroidPlatform.
 * The back action posts one event and then returns a second one that carries the current view
 * model.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.util.AndroidPlatform;
import app.util.DeviceTools;

import java.util.Vector;

public class AboutViewActivity extends DetailListActivity
{
  /**
   * Holds this activity so the support email listener can pass it to sendEmail; set at the start
   * of buildGroups, before that listener is created.
   */
  Activity activity;

  @Override
  protected Vector<TableSection> buildGroups(Object data)
  {
    this.activity = this;
    Vector sections = new Vector();

    // data must be a StatusRecord; only its serialNumber is shown, as a decimal string.
    String currentVersion = Integer.toString(((StatusRecord)data).serialNumber);

    TableSection section = new TableSection(StringResources.getString(IntConstants.aboutAppSection));
    section.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.appVersionLabel), DeviceTools.getAppVersionName()));
    section.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.deviceVersionLabel), currentVersion));
    section.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.statusLabel), StringResources.statusText(this.session)));
    sections.add(section);

    // The config is read again on every build, and the fields used below are those in this
    // ServerConfig after readConfigRecord has been given it.
    ServerConfig config = new ServerConfig();
    this.session.readConfigRecord(config);

    // The account section is only considered when at least one of the three fields differs from
    // the empty string. Even then it is added only if a row was actually built, which hasItems
    // tracks. For example, in a Japanese locale with only licenseKey and companyName set, no row
    // is built and the section is dropped.
    if (!"".equals(config.licenseKey) || !"".equals(config.companyName) || !"".equals(config.activationCode))
    {
      TableSection licenseSection = new TableSection(StringResources.getString(IntConstants.accountSection));
      boolean hasItems = false;

      // License key and support email rows are skipped under a Japanese locale; the activation
      // code row is not.
      if (!DeviceTools.isJapaneseLocale())
      {
        final String license = config.licenseKey;
        if ((license != null) && (license.length() > 0))
          {
            licenseSection.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.licenseKeyLabel), license, new View.OnClickListener()
            {
              public void onClick(View v) {
                AboutViewActivity.this.controller.postEvent(new Event(69377)); } 
                } ));
            hasItems = true;
          }
      }

      // Shown in any locale whenever the code is non-empty; tapping it posts event 69378.
      if (config.activationCode.length() > 0)
      {
        licenseSection.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.activationCodeLabel), config.activationCode, new View.OnClickListener()
        {
          public void onClick(View v) {
            AboutViewActivity.this.controller.postEvent(new Event(69378)); } 
        } ));
        hasItems = true;
      }

      if (!DeviceTools.isJapaneseLocale())
      {
        // companyName is shown under the support email label and is also the recipient passed to
        // sendEmail.
        final String email = config.companyName;
        if ((email != null) && (email.length() > 0))
        {
          licenseSection.rows.add(new LabelValueRow(this, StringResources.getString(IntConstants.supportEmailLabel), email, new View.OnClickListener()
          {
            public void onClick(View v) {
              // The body is built from the current session and has its carriage returns stripped
              // before it is sent with the recipient and subject; the stored activity field is the
              // context given to sendEmail.
              AndroidPlatform.sendEmail(AboutViewActivity.this.activity, email, StringResources.getString(IntConstants.SUPPORT_EMAIL_SUBJECT), StringUtils.stripCarriageReturns(StringResources.buildSupportEmailBody(AboutViewActivity.this.session)));
            }
          }));
          hasItems = true;
        }

      }

      if (hasItems)
        sections.add(licenseSection);

    }

    // The configuration section appears only for a non-null, non-empty deviceName, shown as one
    // multiline row.
    if ((config.deviceName != null) && (config.deviceName.length() > 0))
    {
      TableSection configSection = new TableSection(StringResources.getString(IntConstants.configurationSection));
      configSection.rows.add(new MultilineTextRow(this, config.deviceName));
      sections.add(configSection);
    }

    // The legal section is always added, and always last.
    TableSection section2 = new TableSection(StringResources.getString(IntConstants.legalSection));
    section2.rows.add(new MultilineTextRow(this, StringResources.getString(IntConstants.legalText)));
    sections.add(section2);

    return sections;
  }

  @Override
  protected String getTitleText() {
    return StringResources.getString(IntConstants.ABOUT);
  }

  @Override
  protected Event getBackAction() {
    // Posts event 72205 first, then returns event 65536 carrying the view model as the back
    // action.
    this.controller.postEvent(new Event(72205));
    Object model = this.viewModel;
    return new Event(65536, model);
  }

  @Override
  protected String getHelpKey() {
    return "about_help.htm";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.about_view_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Each known item posts one event and consumes the selection by returning true; any other id
    // falls through to the superclass.
    switch (item.getItemId())
    {
    case R.id.Troubleshooting:
      this.controller.postEvent(new Event(69376));
      return true;
    case R.id.EmailDiagnostics:
      this.controller.postEvent(new Event(69381));
      return true;
    case R.id.DiagSyncLog:
      this.controller.postEvent(new Event(69382));
      return true;
    case R.id.DiagKeyboxLog:
      this.controller.postEvent(new Event(69383));
      return true;
    case R.id.ViewEULAAbout:
      // Event 17 gets a two-element array of a URL and a boxed title id, the same shape
      // ContextHelpViewActivity unpacks as a String and an Integer.
      Object[] params = new Object[] { resolveAssetUrl("eula.htm"), new Integer(IntConstants.EULA_TITLE) };
      this.controller.postEvent(new Event(17, params));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
