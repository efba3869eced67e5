/*
 * Builds one untitled section with a row per DeviceInfo, in entry order, showing the address as
 * label and the name as value. Back posts event 70145, and tapping a row posts 70144.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;

import app.ble.session.DeviceInfo;
import app.ble.session.DeviceChoice;
import app.diag.model.Event;

import java.util.Vector;

/**
 * Lists devices from a DeviceChoice; tapping a row posts that device's address.
 */
public class ChooseDeviceViewActivity extends DetailListActivity
{
  @Override
  protected Vector<TableSection> buildGroups(Object model)
  {
    Vector sections = new Vector();

    TableSection section = new TableSection("");

    DeviceChoice list = (DeviceChoice)model;
    int j = list.entries.size();
    for (int i = 0; i < j; i++)
    {
      final DeviceInfo device = (DeviceInfo)list.entries.elementAt(i);
      String address = device.getAddress();
      String name = device.getName();

      section.rows.add(new LabelValueRow(this, address, name, new View.OnClickListener()
      {
        public void onClick(View v) {
          // Each listener captures its own row's address, so a tap reports that row's device.
          ChooseDeviceViewActivity.this.controller.postEvent(new Event(70144, address)); } 
         }));
    }

    sections.add(section);
    return sections;
  }

  @Override
  protected String getTitleText() {
    return StringResources.getString(IntConstants.chooseDeviceTitle);
  }

  @Override
  protected String getHelpKey() {
    return null;
  }

  @Override
  protected Event getBackAction()
  {
    return new Event(70145);
  }
}
