package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.XmlBuilder;

import d.a.b.b_2;
import d.a.b.c_2;

public class SyncInfoUpload extends DataSetParser
{
    /**
     * Empty until setSyncType is called. The value is sent as given on the next upload body.
     */
    private String syncType = "";
    /**
     * Static, so it is shared by every instance. Nothing shown changes it.
     */
    private static String connectionType = "Wireless";

    public SyncInfoUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.directionOne, 1);
    }

    @Override
    protected void writeUploadBody(b_2 root)
    {
        String namespace = root.q();
        
        c_2 node = XmlBuilder.createElement(namespace, "UploadSyncInfo");

        node.b(2, XmlBuilder.createElementWithValue(namespace, "ConnectionType", connectionType));
        node.b(2, XmlBuilder.createElementWithValue(namespace, "SyncType", syncType));
        root.b(2, node);        
    }
    
    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }
}
