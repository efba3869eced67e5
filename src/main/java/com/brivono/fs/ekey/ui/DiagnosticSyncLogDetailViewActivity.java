/*
 * Shows a SyncSummary as a Session section of detail or summary rows, then an Error Details
 * section when exitCode is non-zero, then an Info Sources section. The last section walks type
 * indices 0 to 63 and skips any index whose DataSetParser name is empty. Each remaining flag in
 * sourceFlags is mapped to a word, and any error message found for that type name is appended.
 */
package com.brivono.fs.ekey.ui;

import app.sync.soap.DataSetError;
import app.sync.soap.DataSetParser;
import app.sync.soap.SyncSummary;

import java.util.Vector;

public class DiagnosticSyncLogDetailViewActivity extends ParameterizedScreen
{
  @Override
  protected Vector<TableSection> buildGroups(Object model)
  {
    SyncSummary summary = (SyncSummary)model;

    Vector sections = new Vector();

    TableSection section = new TableSection(StringResources.getString(IntConstants.syncSessionSection));
    Vector rows = null;
    // The detailed flag selects the detail rows; otherwise the summary rows are used.
    if (this.detailed)
      rows = StringResources.buildSessionDetails(summary);
    else
      rows = StringResources.buildSessionSummary(summary);
    addRows(section, rows);
    sections.add(section);

    if (summary.exitCode != 0)
    {
      TableSection errorSection = new TableSection("Error Details");
      StringBuffer errorText = new StringBuffer();
      StringBuffer resolutionText = new StringBuffer();

      StringResources.appendExitResult(summary, errorText, resolutionText);

      // Empty text from appendExitResult is replaced with placeholder text so both rows always
      // show a value.
      if (errorText.length() <= 0)
        errorText.append("No Error Text");
      if (resolutionText.length() <= 0)
        resolutionText.append("No Resolution Text");
      errorSection.rows.add(new LabelValueRow(this, "Error", errorText.toString()));
      errorSection.rows.add(new LabelValueRow(this, "Resolution", resolutionText.toString()));

      sections.add(errorSection);
    }

    section = new TableSection("Info Sources");

    // sourceFlags is read at the same index i, so it must have an entry for every index whose type
    // name is non-empty.
    for (int i = 0; i < 64; i++)
    {
      String typeName = DataSetParser.typeName(i);
      if (!"".equals(typeName)) {
        StringBuffer text = new StringBuffer();
        // Flag 2 gives Error, 1 gives OK and 0 gives Not Synced; any other value leaves the text
        // empty apart from a possible error message.
        switch (summary.sourceFlags[i])
        {
        case 2:
          text.append("Error");
          break;
        case 1:
          text.append("OK");
          break;
        case 0:
          text.append("Not Synced");
          break;
        default:
          break;
        }

        DataSetError error = summary.getInfoSource(typeName);
        if ((error != null) && (error.errorMessage != null)) {
          // For example, flag 2 with the message timeout gives Error, a CR LF and then a space
          // before timeout, all in one value.
          text.append("\r\n " + error.errorMessage);
        }
        section.rows.add(new LabelValueRow(this, typeName, text.toString()));
      }
    }

    sections.add(section);

    return sections;
  }

  @Override
  protected String getTitleText()
  {
    return "Sync Summary";
  }
}
