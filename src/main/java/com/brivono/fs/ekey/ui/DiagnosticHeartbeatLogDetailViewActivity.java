/*
 * Shows one EventRecord as a single Summary section whose rows come from
 * StringResources.buildLogDetails.
 */
package com.brivono.fs.ekey.ui;

import app.diag.codec.EventRecord;

import java.util.Vector;

public class DiagnosticHeartbeatLogDetailViewActivity extends ParameterizedScreen
{
  @Override
  protected Vector<TableSection> buildGroups(Object model)
  {
    EventRecord record = (EventRecord)model;

    Vector sections = new Vector();

    TableSection section = new TableSection("Summary");
    addRows(section, StringResources.buildLogDetails(record));
    sections.add(section);

    return sections;
  }

  @Override
  protected String getTitleText()
  {
    return "Heartbeat Summary";
  }
}
