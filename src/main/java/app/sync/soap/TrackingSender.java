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
  
  private Vector records2;

  
  public TrackingSender(KeyboxStore keyboxStore) {
    super(keyboxStore, DataSetParser.directionOne, 8);
    records2 = null;
  }
  
  @Override
  protected void writeUploadBody(Element soap) {
    String ns = soap.getNamespace();
    records2 = store.getTrackings();
    for (Enumeration i = records2.elements(); i.hasMoreElements(); ) {
      TrackingRecord sr = (TrackingRecord)i.nextElement();
      Node pak = XmlBuilder.createElement(ns, "Tracking");
      pak.addChild(2, XmlBuilder.createElementWithValue(ns, "Actionperformed", sr.getStatusHex()));
      pak.addChild(2, XmlBuilder.createElementWithValue(ns, "Cserno", String.valueOf(sr.keySerial)));
      pak.addChild(2, XmlBuilder.createElementWithValue(ns, "Kbserno", String.valueOf(sr.keyboxSerial)));
      pak.addChild(2, XmlBuilder.createElementWithValue(ns, "tKeyboxdatetime", sr.startDate));
      pak.addChild(2, XmlBuilder.createElementWithValue(ns, "tPdadatetime", sr.endDate));
      pak.addChild(2, XmlBuilder.createElementWithValue(ns, "Keyboxbatterystatus", StringUtils.bytesToHex(sr.rawBytes)));
      if (sr.keyboxSerial != 0) {
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "Latitude", String.valueOf(sr.latitude)));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "Longitude", String.valueOf(sr.longitude)));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "LocationAccuracy", String.valueOf(sr.altitude)));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "LocationTime", sr.sessionId));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "OperationReason", sr.language));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "OptionalField0", sr.title));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "OptionalField1", sr.description));
        pak.addChild(2, XmlBuilder.createElementWithValue(ns, "programmingID", String.valueOf(sr.duration)));
      }
      soap.addChild(2, pak);
    }
  }

  @Override
  public void reset() {
    int lim = AppConfig.getFeatureLevel();

    if (lim != Integer.MAX_VALUE) {
      // keep up to lim records with status 0, 11 or 1; remove all others
      int count = 0;
      for (int i = 0; i < records2.size(); i++) {
        TrackingRecord rec = (TrackingRecord)records2.elementAt(i);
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

    if (store.countTrackings() == lim) {
      store.setDiagnosticsEnabled(false);
    }

    store.countTrackings();
    
    records2 = null;
  }
  
}
