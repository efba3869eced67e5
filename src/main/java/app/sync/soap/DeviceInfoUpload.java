package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.DeviceTools;
import app.util.XmlBuilder;

import d.a.b.b_2;
import d.a.b.c_2;

/**
 * Sends a single UploadDeviceInfo element whose four values are read from DeviceTools at upload
 * time. The class holds no state of its own.
 */
public class DeviceInfoUpload extends DataSetParser
{
    public DeviceInfoUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.directionOne, 2);
    }

    @Override
    protected void writeUploadBody(b_2 root)
    {
        String namespace = root.q();

        c_2 node = XmlBuilder.createElement(namespace, "UploadDeviceInfo");

        node.b(2, XmlBuilder.createElementWithValue(namespace, "DeviceFamily", DeviceTools.getOsName()));
        node.b(2, XmlBuilder.createElementWithValue(namespace, "DeviceType", DeviceTools.getCarrierName()));
        node.b(2, XmlBuilder.createElementWithValue(namespace, "WirelessPhoneNum", DeviceTools.getNetworkType()));
        node.b(2, XmlBuilder.createElementWithValue(namespace, "DeviceUniqueId", DeviceTools.getAppVersion()));
        root.b(2, node);

    }

}
