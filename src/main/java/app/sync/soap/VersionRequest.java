package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.XmlBuilder;
import d.a.b.b_2;
import d.a.b.c_2;

public class VersionRequest extends DataSetParser {

  private static String keyTypeValue = "1";

  public VersionRequest(KeyboxStore keyboxStore) {
    super(keyboxStore, DataSetParser.directionOne, 0);
  }
  
  @Override
  protected b_2 createInfoSource(b_2 soap) {
    b_2 elem = super.createInfoSource(soap);
    b_2 arg = XmlBuilder.createElementWithValue(elem.q(), "Arg", keyTypeValue);
    arg.u("", "Name", "nKeyType");
    arg.u("", "Type", "short");
    arg.u("", "Direction", "in");
    elem.b(2, arg);
    return elem;
  }
  
  protected void addVersion(b_2 soap, String name, String vers) {
    String ns = soap.q();
    c_2 version = XmlBuilder.createElement(ns, "Version");
    version.b(2, XmlBuilder.createElementWithValue(ns, "AppVersion", vers));
    version.b(2, XmlBuilder.createElementWithValue(ns, "AppName", name));
    soap.b(2, version);
  }
  
}
