/*
 * Shows one SessionReport as table sections. In detailed mode it shows a single Session section of
 * record details. Otherwise Session holds the action summary, an Error Details section follows
 * when exitCode is non-zero, and a Keybox section with the keybox summary comes last.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.traccess.ekey.R;

import app.ble.session.SessionReport;

import java.util.Vector;

public class DiagnosticKeyboxLogDetailViewActivity extends ParameterizedScreen
{
  @Override
  protected Vector<TableSection> buildGroups(Object model)
  {
    SessionReport report = (SessionReport)model;

    Vector sections = new Vector();

    TableSection section = new TableSection("Session");
    Vector rows = null;
    // If detailed, only the detailed rows appear under Session. Otherwise the summary comes first,
    // then an error section when exitCode is non-zero, then a Keybox section.
    if (this.detailed)
      rows = StringResources.buildRecordDetails(report);
    else
    {
      addRows(section, StringResources.buildActionSummary(report));
      sections.add(section);

      if (report.exitCode != 0)
      {
        TableSection errorSection = new TableSection("Error Details");

        StringBuffer errorText = new StringBuffer();
        StringBuffer errorCode = new StringBuffer();
        StringBuffer errorDetail = new StringBuffer();
        StringBuffer resolutionText = new StringBuffer();

        StringResources.appendDetails(report, errorText, errorCode, errorDetail, resolutionText);

        // Empty text from appendDetails is replaced with placeholder text so the Error and
        // Resolution rows always show a value.
        if (errorText.length() <= 0)
          errorText.append("No Error Text");
        if (resolutionText.length() <= 0)
          resolutionText.append("No Resolution Text");
        errorSection.rows.add(new LabelValueRow(this, "Error", errorText.toString()));
        errorSection.rows.add(new LabelValueRow(this, "Resolution", resolutionText.toString()));

        sections.add(errorSection);
      }

      // section is reassigned here, so the addRows after the branch fills the Keybox section, not
      // Session.
      section = new TableSection(getResources().getString(R.string.KEYBOX));
      rows = StringResources.buildKeyboxSummary(report);
    }
    addRows(section, rows);
    sections.add(section);
    return sections;
  }

  @Override
  protected String getTitleText()
  {
    return getResources().getString(R.string.KEYBOX_LOG);
  }
}
