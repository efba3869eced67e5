/*
 * Lists a Vector of BaseRecord objects as three-label rows of number, type and a detail string
 * chosen by the record's version. Versions 5 and 51 show a system code in hex, and versions 6 and
 * 52 show a serial number in decimal. For each version the cast must match the record's actual
 * class.
 */
package com.brivono.fs.ekey.ui;

import app.diag.model.BaseRecord;
import app.diag.model.ComplexFrame;
import app.diag.model.ExtendedFrame;
import app.diag.model.ShortFrame;

import java.util.Vector;

public class CookieListViewActivity extends DetailListActivity
{
  @Override
  protected Vector<TableSection> buildGroups(Object model)
  {
    Vector sections = new Vector();
    Vector records = (Vector)model;

    TableSection section = new TableSection("", true);
    String numberText = "";
    String typeText = "";

    // Kept across records: a record of an unlisted type shows the previous detail text
    String detailText = null;

    // If the first record is of an unlisted type, detailText is still null and null is passed;
    // after a version 6 record, a following version 7 row repeats that serial number.
    for (int j = 0; j < records.size(); j++) {
      BaseRecord rec = (BaseRecord)records.elementAt(j);

      numberText = "Number:" + String.valueOf(rec.code);
      typeText = "Type:" + String.valueOf(rec.version);
      switch (rec.version)
      {
      case 5:
        ShortFrame scf = (ShortFrame)rec;
        // For example, a systemCode of 255 is shown as System Code:ff.
        detailText = "System Code:" + Long.toHexString(scf.systemCode);
        break;
      case 6:
        ShortFrame serialFrame = (ShortFrame)rec;
        detailText = "Serial Number:" + Long.toString(serialFrame.serialNumber);
        break;
      case 51:
        ExtendedFrame ecf = (ExtendedFrame)rec;
        detailText = "System Code:" + Long.toHexString(ecf.systemCode);
        break;
      case 52:
        ComplexFrame ccf = (ComplexFrame)rec;
        detailText = "Serial Number:" + String.valueOf(ccf.serialNumber);
      }

      section.rows.add(new ThreeLabelValueRow(this, numberText, typeText, detailText, null));
    }

    // An empty vector yields no section at all.
    if (section.rows.size() > 0) {
      sections.add(section);
    }
    return sections;
  }

  @Override
  protected String getTitleText()
  {
    return "Cookie List";
  }

  @Override
  protected String getHelpKey()
  {
    return "no help on this feature";
  }
}
