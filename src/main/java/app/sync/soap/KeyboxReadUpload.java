/*
 * Uploads the store's keybox activity as Keyboxread elements, one per TokenRecord, each with
 * keybox and key serials, transaction time and a two-digit hex operation code. reset then tidies
 * the store in one of two ways, chosen by AppConfig.isAutoSyncEnabled, and commits the activity in
 * either case. Unlike the feedback and keybox-info uploads, this class keeps no copy of what it
 * wrote. Its reset acts on the store's own state.
 */
package app.sync.soap;

import app.diag.model.TokenRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.StringUtils;
import app.util.XmlBuilder;

import com.brivono.fs.ekey.application.AppConfig;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.Enumeration;
import java.util.Vector;

public class KeyboxReadUpload extends DataSetParser
{
    public KeyboxReadUpload(KeyboxStore source)
    {
        super(source, DataSetParser.uploadDirection, 11);
    }

    @Override
    protected void writeUploadBody(Element root)
    {
        String namespace = root.getNamespace();

        // The returned Vector is enumerated without a null check, so the store has to supply a
        // list, empty when there is no activity.
        Vector keyboxRecords = store.getKeyboxActivity();
        
        for (Enumeration e = keyboxRecords.elements(); e.hasMoreElements();) 
        {
            TokenRecord record = (TokenRecord)e.nextElement();
            Node node = XmlBuilder.createElement(namespace, "Keyboxread");
        
            node.addChild(2, XmlBuilder.createElementWithValue(namespace,
                    "Kbserno", String.valueOf(record.keyboxSerial)));
            node.addChild(2, XmlBuilder.createElementWithValue(namespace,
                    "Cserno", String.valueOf(record.keySerial)));
            // transactionTime supplies its own toCalendar, rather than going through
            // DateUtils.calendarOf as the millisecond timestamps in the other uploads do.
            node.addChild(2, XmlBuilder.createElementWithValue(namespace,
                    "tKeyboxtrandate", DateUtils.formatCompactDateTime(record.transactionTime.toCalendar())));
            // The operation code is sent as upper-case hex, left-padded with '0' to two characters:
            // 10 becomes "0A" and 5 becomes "05".
            node.addChild(2, XmlBuilder.createElementWithValue(namespace,
                    "OperationCode", StringUtils.padLeft(Integer.toHexString(record.operationCode).toUpperCase(), '0', 2)));
            root.addChild(2, node);
        }
    }

    @Override
    public void reset()
    {
        /************************************************************************/
        /*  clear the keybox activity list and put back the records to keep     */
        /************************************************************************/
        if (AppConfig.isAutoSyncEnabled())
        {
            // With auto sync on, the records to keep are fetched before everything is deleted,
            // then added back one by one. The activity list ends up holding only those kept
            // records.
            Vector excess = store.getKeyboxActivityToKeep();
            store.deleteAllKeyboxActivity();

            if (excess != null)
            {
                int cnt = excess.size();
                logger.info("postProcessUploadData", "There are "+cnt+" keybox activity records to keep");
                for (int i = 0; i < cnt; i++)
                {
                    store.addKeyboxActivity((TokenRecord) excess.elementAt(i));
                }
            }
        }
        else
        {
            // Without auto sync, only the records the store counts as uploaded are removed.
            store.removeUploadedKeyboxActivity();
        }
        
        // The commit runs after either branch, so it follows all the removals and re-adds made
        // above.
        store.commitKeyboxActivity();
    }
}
