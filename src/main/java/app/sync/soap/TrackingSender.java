/*
 * Builds the Tracking section of an upload request from the records in the keybox store, then
 * trims that store once the upload is done. writeUploadBody fetches the records into
 * trackingRecords and turns each one into a Tracking element. reset then works on that same list
 * to decide which records to delete, so it relies on writeUploadBody having run first, and it
 * clears the field at the end.
 */
package app.sync.soap;

import app.diag.model.TrackingRecord;
import app.diag.storage.KeyboxStore;
import app.util.StringUtils;
import app.util.XmlBuilder;
import com.brivono.fs.ekey.application.AppConfig;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Adds the stored tracking records as Tracking elements to an upload request.
 */
public class TrackingSender extends DataSetParser {
  
  /**
   * Records fetched by writeUploadBody, kept so that reset prunes the same list that was sent;
   * null outside an upload.
   */
  private Vector trackingRecords;

  
  public TrackingSender(KeyboxStore keyboxStore) {
    super(keyboxStore, DataSetParser.uploadDirection, 8);
    trackingRecords = null;
  }
  
  @Override
  protected void writeUploadBody(Element soap) {
    String ns = soap.getNamespace();
    trackingRecords = store.getTrackings();
    for (Enumeration i = trackingRecords.elements(); i.hasMoreElements(); ) {
      TrackingRecord sr = (TrackingRecord)i.nextElement();
      Node node = XmlBuilder.createElement(ns, "Tracking");
      // Child type 2 is the kdom element type, and the fields are appended in this fixed order.
      node.addChild(2, XmlBuilder.createElementWithValue(ns, "Actionperformed", sr.getStatusHex()));
      node.addChild(2, XmlBuilder.createElementWithValue(ns, "Cserno", String.valueOf(sr.keySerial)));
      node.addChild(2, XmlBuilder.createElementWithValue(ns, "Kbserno", String.valueOf(sr.keyboxSerial)));
      node.addChild(2, XmlBuilder.createElementWithValue(ns, "tKeyboxdatetime", sr.startDate));
      node.addChild(2, XmlBuilder.createElementWithValue(ns, "tPdadatetime", sr.endDate));
      node.addChild(2, XmlBuilder.createElementWithValue(ns, "Keyboxbatterystatus", StringUtils.bytesToHex(sr.rawBytes)));
      // Location, reason, optional fields and programmingID are written only when the keybox
      // serial is nonzero; with serial 0 the element carries only the first six fields.
      if (sr.keyboxSerial != 0) {
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "Latitude", String.valueOf(sr.latitude)));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "Longitude", String.valueOf(sr.longitude)));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "LocationAccuracy", String.valueOf(sr.altitude)));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "LocationTime", sr.sessionId));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "OperationReason", sr.language));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "OptionalField0", sr.title));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "OptionalField1", sr.description));
        node.addChild(2, XmlBuilder.createElementWithValue(ns, "programmingID", String.valueOf(sr.duration)));
      }
      soap.addChild(2, node);
    }
  }

  @Override
  public void reset() {
    int lim = AppConfig.getFeatureLevel();

    // Integer.MAX_VALUE means no limit, so the pruning loop is skipped.
    if (lim != Integer.MAX_VALUE) {
      // keep up to lim records with status 0, 11 or 1; remove all others
      int count = 0;
      // Example with lim 2 and statuses 0, 5, 1, 11: status 0 is kept (count 1), 5 is removed, 1
      // is kept (count 2), and 11 is removed because count reaches 3.
      for (int i = 0; i < trackingRecords.size(); i++) {
        TrackingRecord rec = (TrackingRecord)trackingRecords.elementAt(i);
        if ((rec.status == 0) ||
            (rec.status == 11) ||
            (rec.status == 1)) {
          if (++count <= lim) {
            continue;
          }
        }
        store.removeTracking(rec);
      }
    }

    // When exactly lim records remain, diagnostics are switched off in the store.
    if (store.countTrackings() == lim) {
      store.setDiagnosticsEnabled(false);
    }

    store.countTrackings();
    
    trackingRecords = null;
  }
  
}
