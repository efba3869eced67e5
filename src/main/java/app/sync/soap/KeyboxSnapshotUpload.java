/*
 * Converts the store's keybox snapshots into CKSKeyboxSnapshot elements carrying id, battery level
 * and read dates. Snapshots that are not enabled also get product and lock-option fields. One
 * family and product pair also gets battery voltage and hold time. No list is kept between the two
 * calls, so reset clears the store's snapshots as a whole rather than walking what was written.
 */
package app.sync.soap;

import app.ble.session.ProfileRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.StringUtils;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;

import java.util.Vector;

public class KeyboxSnapshotUpload extends DataSetParser
{
    public KeyboxSnapshotUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.uploadDirection, 14);
    }

    @Override
    protected void writeUploadBody(Element root)
    {
        String namespace = root.getNamespace();

        Vector snapshotRecords = store.getKeyboxSnapshots();

        if (snapshotRecords != null)
        {
            int itemCount = snapshotRecords.size();

            for (int i = 0; i < itemCount; i++)
            {
                ProfileRecord keyboxSnapshot = (ProfileRecord) snapshotRecords
                        .elementAt(i);

                // The read date is formatted once and used twice: ReadDate gets the full string
                // and BatteryCapacityDate its first eight characters. The formatted value must
                // therefore be at least eight characters long.
                String readDate = DateUtils.formatCompactDateTime(keyboxSnapshot.keyboxTime.toCalendar());

                Element node = XmlBuilder.createElement(namespace,
                        "CKSKeyboxSnapshot");

                XmlBuilder.addChild(node, "kbserno", String
                        .valueOf(keyboxSnapshot.id));
                XmlBuilder.addChild(node, "BatteryCapacity", String
                        .valueOf(keyboxSnapshot.batteryLevel()));
                XmlBuilder.addChild(node, "BatteryCapacityDate", readDate.substring(0,8));
                XmlBuilder.addChild(node, "ReadDate", readDate);

                if(!keyboxSnapshot.enabled)
                {
                    XmlBuilder.addChild(node, "ProductCode", keyboxSnapshot.productCodeHex());
                    // The lock-option bytes are sent as hex text with a "0x" prefix.
                    XmlBuilder.addChild(node, "AdditionalLockOptions", "0x"+StringUtils.bytesToHex(keyboxSnapshot.lockOptions));
                }
                         
                // Battery voltage and hold time are sent only for this exact family and product code
                // pair.
                if((keyboxSnapshot.familyCode == 67)
                	&& (keyboxSnapshot.productCode == 52))
                {
                	XmlBuilder.addChild(node, "BatteryVoltage", String
                			.valueOf(keyboxSnapshot.batteryVoltage));
                	XmlBuilder.addChild(node, "BatteryHoldTime", String
                			.valueOf(keyboxSnapshot.batteryHoldTime));                
                }
                
                // Each element is added to the root as soon as it is complete, so elements follow
                // the order of the store's list.
                root.addChild(2, node);

                
            }
        }
    }

    @Override
    public void reset()
    {
        store.clearKeyboxSnapshots();
    }
}
