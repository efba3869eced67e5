/*
 * Builds an upload request that reports application versions. createInfoSource adds an nKeyType
 * argument to the info source element. writeUploadBody delegates to addVersions, which writes
 * nothing here; subclasses override it and call addVersion once per application.
 */
package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.XmlBuilder;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class VersionRequest extends DataSetParser {

  /**
   * Sent as the text of the nKeyType argument.
   */
  private static String keyTypeValue = "1";

  public VersionRequest(KeyboxStore keyboxStore) {
    super(keyboxStore, DataSetParser.uploadDirection, 0);
  }
  
  @Override
  protected Element createInfoSource(Element soap) {
    Element elem = super.createInfoSource(soap);
    Element arg = XmlBuilder.createElementWithValue(elem.getNamespace(), "Arg", keyTypeValue);
    arg.setAttribute("", "Name", "nKeyType");
    arg.setAttribute("", "Type", "short");
    arg.setAttribute("", "Direction", "in");
    elem.addChild(2, arg);
    return elem;
  }

  @Override
  protected void writeUploadBody(Element soap) {
    addVersions(soap);
  }

  protected void addVersions(Element soap) {
  }
  
  protected void addVersion(Element soap, String name, String vers) {
    String ns = soap.getNamespace();
    // Each Version element holds AppVersion then AppName, both in the request's namespace.
    Node version = XmlBuilder.createElement(ns, "Version");
    version.addChild(2, XmlBuilder.createElementWithValue(ns, "AppVersion", vers));
    version.addChild(2, XmlBuilder.createElementWithValue(ns, "AppName", name));
    soap.addChild(2, version);
  }
  
}
