/*
 * Builds the heartbeat SOAP request from the stored config, the key serial and the record's
 * counts, posts it over HTTPS and copies four answer fields from the reply into the record. Each
 * failure maps to one ErrorCodes value: a config lookup failure, a status other than 200, an I/O
 * error or bad XML. The connection is closed on every path once it is opened.
 */
package app.diag.codec;

import app.diag.model.EventSink;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.storage.KeyboxStore;
import app.sync.soap.ErrorCodes;
import app.util.DeviceTools;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The network heartbeat. The code names no heartbeat endpoint, so it goes to the sync server
 * (ServerConfig.getServiceUrl()) as one SOAP call, Heartbeat, in the sync's envelope. It reports the
 * device id, the key serial and the record's two counts; LoggingLevel, IgnoreTime, StatusFlags and
 * ServerTime in the reply fill the record's loggingLevel, ignoreTime, statusFlags and serverTime.
 */
public class HttpHeartbeatTask extends BaseHeartbeatTask {

    public HttpHeartbeatTask(EventSink eventListener, KeyboxStore store) {
        super(eventListener, store);
    }

    @Override
    protected int beat(EventRecord record) throws Exception {
        ServerConfig config = new ServerConfig();
        // A nonzero result from readConfigRecord means no usable config, so nothing is sent.
        if (store.readConfigRecord(config) != 0) {
            return ErrorCodes.KEY_CONFIG_LOOKUP_FAILURE;
        }
        // A 49-byte buffer for block 0; when readBlock returns zero or less, the StatusRecord
        // keeps its defaults and the request carries its default serial.
        byte[] keyId = new byte[49];
        StatusRecord key = new StatusRecord();
        if (store.readBlock(0, keyId, 0) > 0) {
            key.decode(keyId, 0);
        }
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<Heartbeat xmlns=\"http://tempuri.org/\"><UDID>" + DeviceTools.getAppVersion() + "</UDID>"
                + "<CSerno>" + key.serialNumber + "</CSerno><ShowingCount>" + record.showingCount
                + "</ShowingCount><MessageCount>" + record.messageCount + "</MessageCount>"
                + "</Heartbeat></soap:Body></soap:Envelope>";
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(config.getServiceUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Waits up to 60 s to connect and up to 300 s for each read.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(300000);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "http://tempuri.org/Heartbeat");
            connection.setRequestProperty("User-Agent", "eKEY/1.0");
            OutputStream out = connection.getOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, other 2xx codes included, returns RECEIVE_HTTP_ERROR
            // without reading the body.
            if (connection.getResponseCode() != 200) {
                return ErrorCodes.RECEIVE_HTTP_ERROR;
            }
            XmlPullParser parser = new KXmlParser();
            // With a null encoding the parser takes the encoding from the XML declaration or its
            // default.
            parser.setInput(connection.getInputStream(), null);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Matches elements by the name the parser reports, anywhere in the reply and at
                // any depth; if a name repeats, the last value wins.
                String name = (type == XmlPullParser.START_TAG) ? parser.getName() : "";
                if ("LoggingLevel".equals(name)) {
                    // A non-numeric value throws NumberFormatException, which neither catch below
                    // handles, so run records UNHANDLED_ERROR.
                    record.loggingLevel = Integer.parseInt(parser.nextText());
                } else if ("IgnoreTime".equals(name)) {
                    record.ignoreTime = Integer.parseInt(parser.nextText());
                } else if ("StatusFlags".equals(name)) {
                    record.statusFlags = Integer.parseInt(parser.nextText());
                } else if ("ServerTime".equals(name)) {
                    record.serverTime = parser.nextText();
                }
            }
            // Success does not need any of the four elements; missing ones leave the record's
            // fields as they were.
            return ErrorCodes.SUCCESS;
        } catch (IOException ex) {
            log.error("beat", "", ex);
            return ErrorCodes.CONNECT_IO_ERROR;
        } catch (XmlPullParserException ex) {
            log.error("beat", "", ex);
            return ErrorCodes.VERIFY_XML_ERROR;
        } finally {
            // connection stays null only when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
