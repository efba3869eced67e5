/*
 * Appends one UploadSyncInfo element holding the connection type and the caller-set sync type.
 */
package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class SyncInfoUpload extends DataSetParser
{
    /**
     * Empty until setSyncType is called, so the SyncType element stays empty unless the setter
     * runs before the body is written.
     */
    private String syncType = "";
    /**
     * Static and assigned only here, so every instance reports the same connection type.
     */
    private static String connectionType = "Wireless";

    public SyncInfoUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.uploadDirection, 1);
    }

    @Override
    protected void writeUploadBody(Element root)
    {
        String namespace = root.getNamespace();
        
        Node node = XmlBuilder.createElement(namespace, "UploadSyncInfo");

        node.addChild(2, XmlBuilder.createElementWithValue(namespace, "ConnectionType", connectionType));
        node.addChild(2, XmlBuilder.createElementWithValue(namespace, "SyncType", syncType));
        root.addChild(2, node);        
    }
    
    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }
}
