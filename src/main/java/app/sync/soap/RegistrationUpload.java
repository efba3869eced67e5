/*
 * Appends one RegistrationData element whose question, answer and email children are fixed
 * literals. Every call produces the same body, and nothing is read from the store or kept for a
 * reset step.
 */
package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class RegistrationUpload extends DataSetParser
{
    public RegistrationUpload(KeyboxStore cKey) 
    {
        super(cKey, DataSetParser.uploadDirection, 3);
    }

    @Override
    protected void writeUploadBody(Element root) 
    {
        String namespace = root.getNamespace();
        
        Node node = XmlBuilder.createElement(namespace, "RegistrationData");
        node.addChild(2, XmlBuilder.createElementWithValue(namespace,"RegistrationQuestion","blackberry"));
        node.addChild(2, XmlBuilder.createElementWithValue(namespace,"RegistrationAnswer","acme"));
        node.addChild(2, XmlBuilder.createElementWithValue(namespace,"RegistrationEmail",""));
        root.addChild(2, node);
    }
}
