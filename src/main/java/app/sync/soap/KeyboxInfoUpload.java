/*
 * Sends the store's updated keybox information as one CKSKeyboxInfo element per record. Each
 * element holds the keybox id, its name as listcode, and the change time. The list fetched for the
 * body is kept so reset can report each of those same records back to the store as uploaded.
 * Records that reach the store after the write are not touched by that reset.
 */
package app.sync.soap;

import app.ble.session.KeyboxTitleRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;

import java.util.Vector;

/**
 * Upload of changed keybox information.
 */
public class KeyboxInfoUpload extends DataSetParser
{
    /**
     * Set by writeUploadBody and consumed by reset. It is null before any write, after a reset, or
     * when the store returned no list.
     */
    private Vector keyboxInfos = null;

    public KeyboxInfoUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.uploadDirection, 13);
    }

    /**
     * Writes the updated keybox info records to the web method.
     */
    @Override
    protected void writeUploadBody(Element root)
    {
        String namespace = root.getNamespace();

        keyboxInfos = store.getUpdatedKeyboxInfos();

        if (keyboxInfos != null)
        {
            int itemCount = keyboxInfos.size();

            for (int i = 0; i < itemCount; i++)
            {
                KeyboxTitleRecord keybox = (KeyboxTitleRecord) keyboxInfos.elementAt(i);
                Element node = XmlBuilder.createElement(namespace,
                        "CKSKeyboxInfo");

                XmlBuilder.addChild(node, "kbserno", String
                        .valueOf(keybox.id));
                XmlBuilder.addChild(node, "listcode", keybox.name);
                // The change time goes through calendarOf and then formatCompactDateTime, the same
                // date form the other uploads use.
                XmlBuilder.addChild(node, "InfoChangeDate", DateUtils
                        .formatCompactDateTime(DateUtils.calendarOf(keybox.changeTime)));

                root.addChild(2, node);
                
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
        if (keyboxInfos != null)
        {
            int itemCount = keyboxInfos.size();
            for (int i = 0; i < itemCount; i++)
            {
                KeyboxTitleRecord item = (KeyboxTitleRecord) keyboxInfos.elementAt(i);
                store.markKeyboxInfoUploaded(item);
            }
        }
        keyboxInfos = null;
    }
}
