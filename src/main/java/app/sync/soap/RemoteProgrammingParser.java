/*
 * Replaces the stored remote-programming list with the records in a downloaded response. The list
 * is cleared first, then each RemoteProgramming element's data is checked for four required tags.
 * Each complete record is converted to numbers and added to the store.
 */
package app.sync.soap;

import org.kxml2.kdom.Element;

import app.ble.session.RemoteProgrammingRecord;
import app.diag.storage.KeyboxStore;

public class RemoteProgrammingParser extends DataSetParser {

	public RemoteProgrammingParser(KeyboxStore store) {
		super(store, DataSetParser.downloadDirection, 52);
	}

	@Override
	public void afterParse(Element data) {
		// Cleared before the loop, so the stored list ends up holding only this response's
		// records, even when every record is skipped.
		store.clearRemoteCookies();
		int count = data.getChildCount();
		for (int i = 0; i < count; i++) {
			Element sub = data.getElement(i);
			String name = sub.getName();
			if ("RemoteProgramming".equals(name)) {
				// Only the first child of each RemoteProgramming element is examined; any further
				// children are ignored.
				if (sub.getChildCount() > 0) {
					sub = sub.getElement(0);
					if ("RemoteProgrammingData".equals(sub.getName())) {
						// A missing or empty tag skips only this record; the loop continues with
						// the next one.
						int fld_idx = sub.indexOf(null, "RemoteProgRefID", 0);
						if (fld_idx == -1 || sub.getElement(fld_idx).getChildCount() == 0) {
							logger.error("parseDownloadData", "RemoteProgRefID tag not present! Skipping this node");
							continue;
						}
						String RemProgRefID = (String)sub.getElement(fld_idx).getChild(0);

						fld_idx = sub.indexOf(null, "DeviceSerialNo", 0);
						if (fld_idx == -1 || sub.getElement(fld_idx).getChildCount() == 0) {
							logger.error("parseDownloadData", "DeviceSerialNo tag not present! Skipping this node");
							continue;
						}
						String SerialNumber = (String)sub.getElement(fld_idx).getChild(0);

						fld_idx = sub.indexOf(null, "TargetSysCode", 0);
						if (fld_idx == -1 || sub.getElement(fld_idx).getChildCount() == 0) {
							logger.error("parseDownloadData", "TargetSysCode tag not present! Skipping this node");
							continue;
						}
						String TargetSystemCode = (String)sub.getElement(fld_idx).getChild(0);

						fld_idx = sub.indexOf(null, "NewSysCode", 0);
						if (fld_idx == -1 || sub.getElement(fld_idx).getChildCount() == 0) {
							logger.error("parseDownloadData", "NewSysCode tag not present! Skipping this node");
							continue;
						}
						String NewSysCode = (String)sub.getElement(fld_idx).getChild(0);

						logger.debug("parseDownloadData", RemProgRefID+" "+SerialNumber+" "+TargetSystemCode+" "+NewSysCode);
						RemoteProgrammingRecord lr = new RemoteProgrammingRecord();
						// The reference ID and serial are parsed as decimal and the two system
						// codes as hexadecimal, so "1A2B" becomes 6699. A non-numeric value throws
						// NumberFormatException out of afterParse, and records added before it
						// stay saved.
						lr.referenceId = Long.parseLong(RemProgRefID, 10);
						lr.keyboxSerial = Long.parseLong(SerialNumber, 10);
						lr.targetSystemCode = Long.parseLong(TargetSystemCode, 16);
						lr.newSystemCode = Long.parseLong(NewSysCode, 16);
						// A failed save is logged, and the loop carries on with the next element.
						if (store.addRemoteProgramming(lr) != 0) {
							logger.error("parseDownloadData", "Failed saving remote programming meta data to local storage!");
						}
					}
				}
			}
		}
	}

}
