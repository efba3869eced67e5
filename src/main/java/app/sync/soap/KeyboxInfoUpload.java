package app.sync.soap;

import app.ble.session.TokenRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.XmlBuilder;

import d.a.b.b_2;

import java.util.Vector;

/**
 * Upload of changed keybox information.
 */
public class KeyboxInfoUpload extends DataSetParser
{
    /**
     * Holds the records sent by the last writeUploadBody. reset marks exactly these as uploaded,
     * so records fetched later are not marked by it.
     */
    private Vector keyboxInfos = null;

    public KeyboxInfoUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.directionOne, 13);
    }

    /**
     * Writes the updated keybox info records to the web method.
     */
    @Override
    protected void writeUploadBody(b_2 root)
    {
        String namespace = root.q();

        keyboxInfos = AppData.getUpdatedKeyboxInfos();

        if (keyboxInfos != null)
        {
            int itemCount = keyboxInfos.size();

            for (int i = 0; i < itemCount; i++)
            {
                TokenRecord keybox = (TokenRecord) keyboxInfos.elementAt(i);
                b_2 node = XmlBuilder.createElement(namespace,
                        "CKSKeyboxInfo");

                XmlBuilder.addChild(node, "kbserno", String
                        .valueOf(keybox.id));
                XmlBuilder.addChild(node, "listcode", keybox.name);
                XmlBuilder.addChild(node, "InfoChangeDate", DateUtils
                        .formatCompactDateTime(DateUtils.calendarOf(keybox.expiry)));

                root.b(2, node);
                
            }
        }
    }

    /**
     * Passes each uploaded keybox info record back to the store and
     * forgets the uploaded list.
     */
    @Override
    public void reset()
    {
        // Null when no body was written since the last reset, in which case nothing is marked.
        if (keyboxInfos != null)
        {
            int itemCount = keyboxInfos.size();
            for (int i = 0; i < itemCount; i++)
            {
                TokenRecord item = (TokenRecord) keyboxInfos.elementAt(i);
                AppData.markKeyboxInfoUploaded(item);
            }
        }
        keyboxInfos = null;
    }
}
