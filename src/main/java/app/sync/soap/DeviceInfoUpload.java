/*
 * Builds the device-information part of an upload. It appends one UploadDeviceInfo element to the
 * caller's root, and its four children get their values from DeviceTools calls. Nothing is read
 * from the store and nothing is kept, so each call adds the same section again.
 */
package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.DeviceTools;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class DeviceInfoUpload extends DataSetParser
{
    public DeviceInfoUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.uploadDirection, 2);
    }

    @Override
    protected void writeUploadBody(Element root)
    {
        String namespace = root.getNamespace();

        // The section and its children reuse the root's namespace, so they serialize under the
        // same namespace as the element they join.
        Node node = XmlBuilder.createElement(namespace, "UploadDeviceInfo");

        node.addChild(2, XmlBuilder.createElementWithValue(namespace, "DeviceFamily", DeviceTools.getOsName()));
        node.addChild(2, XmlBuilder.createElementWithValue(namespace, "DeviceType", DeviceTools.getDeviceModel()));
        node.addChild(2, XmlBuilder.createElementWithValue(namespace, "WirelessPhoneNum", DeviceTools.getPhoneNumber()));
        node.addChild(2, XmlBuilder.createElementWithValue(namespace, "DeviceUniqueId", DeviceTools.getAppVersion()));
        root.addChild(2, node);

    }

}
