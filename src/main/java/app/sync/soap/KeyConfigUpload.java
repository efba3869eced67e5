/*
 * Reads the stored server configuration and, if that succeeds, appends a single eKEYConfigs
 * element to the upload root. Most children carry fixed literals or the inherited emptyString and
 * zeroString constants. Only a handful take data from the configuration record or the clock. The
 * class keeps no state and has no reset step, so each call rereads the configuration and builds
 * the element from scratch.
 */
package app.sync.soap;

import app.diag.model.ServerConfig;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;
import app.util.XmlBuilder;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class KeyConfigUpload extends DataSetParser {
    public KeyConfigUpload(KeyboxStore cKey) {
        super(cKey, DataSetParser.uploadDirection, 5);
    }

    @Override
    protected void writeUploadBody(Element rootNode) {
        // A fresh ServerConfig is filled in place by the store call below, whose int result is
        // zero on success.
        ServerConfig config = new ServerConfig();

        int result = store.readConfigRecord(config);

        // a non-zero result means the key config could not be read
        if (result != 0) {
            // On failure the method returns before touching the root, so the upload carries no
            // eKEYConfigs element at all rather than a partial one.
            logger.error("appendUploadData", "Could not read Key Config!");
            return;
        }

        String namespace = rootNode.getNamespace();

        // Children are appended in call order and serialized in that order. Moving one of the
        // lines below changes the element sequence in the upload.
        Node keyConfigNode = XmlBuilder.createElement(namespace,
                "eKEYConfigs");

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "ServerDateTime", emptyString));
        // PDADateTime is the device clock at the moment the body is built, taken from
        // nowUtcMillis. It is formatted with the same compact date-time form as the other dates
        // here.
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "PDADateTime", DateUtils.formatCompactDateTime(DateUtils
                        .calendarOf(DateUtils.nowUtcMillis()))));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "DaySavingsEnabled", zeroString));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "DaySavingsOffset", "0"));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "ExtraShowings", String.valueOf(config.sessionTimeout)));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "UpdateBoxTime", zeroString));
        // The assignment-list date is the configuration's lastCheck time, run through calendarOf
        // and the same compact formatting as PDADateTime.
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "KeyboxAssignmentListDate", DateUtils.formatCompactDateTime(DateUtils
                        .calendarOf(config.lastCheck))));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace, "DNS",
                config.serverHost));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "PhoneSelected", "1"));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace, "Phone1",
                emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace, "Phone2",
                emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace, "Phone3",
                emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "DialPrefixEnabled", zeroString));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "DialPrefix", emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "CallWaitingEnabled", zeroString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "CallWaitingNumber", emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "WaitForDialDoneEnabled", zeroString));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "WaitForDialTonetime", emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "UsernamePrefix", emptyString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "NetworkPassword", emptyString));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "ServiceLevel", String.valueOf(config.region)));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "KeyType", "eKEY"));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "RegistrationRequired", zeroString));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "RegistrationStatus", "1"));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "RegistrationExpired", "0"));

        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "TCPPort", "0"));
        // The boolean firstRun is sent as a digit: true gives "1" and false gives "0".
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "SecureKEY", String.valueOf(config.firstRun ? 1 : 0)));
        keyConfigNode.addChild(2, XmlBuilder.createElementWithValue(namespace,
                "SequenceCounter", String.valueOf(config.licenseExpiry)));

        // The element joins the root only after all its children are built. An exception part way
        // through therefore leaves the root unchanged.
        rootNode.addChild(2, keyConfigNode);
    }
}
