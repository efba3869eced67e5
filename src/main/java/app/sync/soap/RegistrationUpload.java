package app.sync.soap;

import app.diag.storage.KeyboxStore;
import app.util.XmlBuilder;

import d.a.b.b_2;
import d.a.b.c_2;

public class RegistrationUpload extends DataSetParser
{
    public RegistrationUpload(KeyboxStore cKey) 
    {
        super(cKey, DataSetParser.directionOne, 3);
    }

    @Override
    protected void writeUploadBody(b_2 root) 
    {
        String namespace = root.q();
        
        // Sends fixed question and answer strings and an empty email. Nothing depends on stored
        // state or input.
        c_2 node = XmlBuilder.createElement(namespace, "RegistrationData");
        node.b(2, XmlBuilder.createElementWithValue(namespace,"RegistrationQuestion","blackberry"));
        node.b(2, XmlBuilder.createElementWithValue(namespace,"RegistrationAnswer","acme"));
        node.b(2, XmlBuilder.createElementWithValue(namespace,"RegistrationEmail",""));
        root.b(2, node);
    }
}
