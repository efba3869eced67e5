package app.sync.soap;

import app.diag.model.TokenRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.StringUtils;
import app.util.XmlBuilder;

import com.brivono.fs.ekey.application.AppConfig;

import d.a.b.b_2;
import d.a.b.c_2;

import java.util.Enumeration;
import java.util.Vector;

public class KeyboxReadUpload extends DataSetParser
{
    public KeyboxReadUpload(KeyboxStore source)
    {
        super(source, DataSetParser.directionOne, 11);
    }

    @Override
    protected void writeUploadBody(b_2 root)
    {
        String namespace = root.q();

        Vector keyboxRecords = AppData.getKeyboxActivity();
        
        for (Enumeration e = keyboxRecords.elements(); e.hasMoreElements();) 
        {
            TokenRecord record = (TokenRecord)e.nextElement();
            c_2 node = XmlBuilder.createElement(namespace, "Keyboxread");
        
            node.b(2, XmlBuilder.createElementWithValue(namespace,
                    "Kbserno", String.valueOf(record.issuedAt)));
            node.b(2, XmlBuilder.createElementWithValue(namespace,
                    "Cserno", String.valueOf(record.lastSync)));
            node.b(2, XmlBuilder.createElementWithValue(namespace,
                    "tKeyboxtrandate", DateUtils.formatCompactDateTime(record.secondaryStamp.toCalendar())));
            // The retry count is sent as upper-case hex, left-padded with '0' to two characters:
            // 10 becomes "0A" and 5 becomes "05".
            node.b(2, XmlBuilder.createElementWithValue(namespace,
                    "OperationCode", StringUtils.padLeft(Integer.toHexString(record.retries).toUpperCase(), '0', 2)));
            root.b(2, node);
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
            // The keep list is read before the activity is cleared, so those records can be added
            // back afterwards.
            Vector excess = AppData.getKeyboxActivityToKeep();
            AppData.clearKeyboxActivity();

            if (excess != null)
            {
                int cnt = excess.size();
                logger.info("postProcessUploadData", "There are "+cnt+" keybox activity records to keep");
                for (int i = 0; i < cnt; i++)
                {
                    AppData.addKeyboxActivity((TokenRecord) excess.elementAt(i));
                }
            }
        }
        else
        {
            // Without auto sync, only the uploaded records are removed.
            AppData.removeUploadedKeyboxActivity();
        }
        
        // Commits in both branches, after the activity list has been changed.
        AppData.commitKeyboxActivity();
    }
}
