/*
 * Turns the store's pending feedback records into Feedback elements for an upload, then removes
 * exactly those records from the store on reset. writeUploadBody keeps the fetched list in a
 * field, and reset walks that same list. So reset deletes only what the last write put into the
 * body. Calling reset before any write, or after a write that found no records, removes nothing.
 */
package app.sync.soap;

import app.diag.model.FeedbackRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;

import java.util.Vector;

public class FeedbackUpload extends DataSetParser 
{
    /**
     * Holds the list read by the last writeUploadBody until reset. Null means nothing is waiting
     * to be removed.
     */
    private Vector feedbackRecords = null;
    
    public FeedbackUpload(KeyboxStore cKey)
    {
        super(cKey, DataSetParser.uploadDirection, 7);
    }

    @Override
    protected void writeUploadBody(Element root)
    {
        String namespace = root.getNamespace();
        
        feedbackRecords = store.getFeedbackRecords();
        
        if (feedbackRecords != null)
        {
            int itemCount = feedbackRecords.size();
            
            for (int i = 0; i < itemCount; i++)
            {
                FeedbackRecord feedBackItem = (FeedbackRecord)feedbackRecords.elementAt(i);
                Element node = XmlBuilder.createElement(namespace, "Feedback");
                
                // Several children carry fixed values ("1" or empty text); only the rest are taken
                // from the record.
                XmlBuilder.addChild(node, "Send","1");
                XmlBuilder.addChild(node, "Junk1","");
                XmlBuilder.addChild(node, "Junk2","");
                XmlBuilder.addChild(node, "Kbserno",String.valueOf(feedBackItem.keyboxSerial));
                XmlBuilder.addChild(node, "Trandate",DateUtils.formatCompactDateTime(DateUtils.calendarOf(feedBackItem.startTime)));
                XmlBuilder.addChild(node, "Interest", feedBackItem.password);
                XmlBuilder.addChild(node, "Price", feedBackItem.machineId);
                XmlBuilder.addChild(node, "RecPrice","");
                XmlBuilder.addChild(node, "Contact","");
                XmlBuilder.addChild(node, "Notes",feedBackItem.comment);
                XmlBuilder.addChild(node, "Esource",feedBackItem.username);
                
                root.addChild(2, node);
            }            
        }
    }
    
    @Override
    public void reset()
    {
        if (feedbackRecords != null)
        {
            int itemCount = feedbackRecords.size();
            for (int i = 0; i < itemCount; i++)
            {
                FeedbackRecord feedback = (FeedbackRecord)feedbackRecords.elementAt(i);
                store.removeFeedback(feedback);
            }
        }
        // Dropping the list makes a second reset do nothing, instead of asking the store to remove
        // the same records twice.
        feedbackRecords = null;
    }
    
}
