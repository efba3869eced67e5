/*
 * Stand-in for the sync server, the SOAP server of the app's key sync and heartbeat (none is
 * reachable on these machines). It listens on 127.0.0.1 over HTTPS with its own self-signed
 * certificate, made at start with the JDK's keytool, and answers the commands of the app's
 * app.sync.soap.SyncTask from its own data: the keys it knows, each with its 49-byte key-ID block,
 * sync code, KPIN code, config row, security cookies, remote-programming records and heartbeat
 * values. It authorizes a key with a type-0 challenge, keeps every upload and heartbeat it
 * receives, serves the config and cookies of the key it authorized, and answers a heartbeat with
 * the values it holds for the key. Mode-6 communication is offered only when mode6 is set: a key it
 * has authorized before and that asks for its KPIN code location is then challenged with its sync
 * code and told the location, and its remote-programming records are served. trust() makes this
 * run's HTTPS connections trust its certificate; the app reaches it through its own server-host
 * setting.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.diag.model.BaseRecord;
import app.diag.model.SerialNumber;
import app.diag.model.StatusRecord;
import app.diag.model.SyncHelper;
import app.util.ByteUtils;
import app.util.StringUtils;

public class SyncServer {

    /** One key the server knows. */
    public static class Key {
        /** The key's 49-byte key-ID block; its first 15 bytes identify it in AuthorizeClient. */
        public final byte[] keyId;
        public String syncCode = "00112233445566778899AABBCCDDEEFF";
        public String kpinCode = "0123456789ABCDEF";
        /** Where its KPIN code sits; told, in place of the code, to an app that asks in mode 6. */
        public int kpinCodeLocation = 1;
        /** Column types and values of its DownloadeKEYConfigs row; an empty column 0 is sent as the server time. */
        public String[] configTypes;
        public String[] configRow;
        /** Its security cookies, each a hex blob. */
        public final List<String> cookies = new ArrayList<>();
        /** Its remote-programming records: reference and keybox serial (decimal), target and new system code (hex). */
        public final List<String[]> remoteProgramming = new ArrayList<>();
        /** What a heartbeat of this key is answered with. */
        public int loggingLevel = 3;
        public int ignoreTime;
        public int statusFlags;
        /** Where the app said it keeps the sync code, once the key is authorized. */
        String syncCodeLoc;

        public Key(byte[] keyId) {
            this.keyId = keyId;
        }

        /** The hex text of its key-ID cookie header, which names the key in AuthorizeClient. */
        public String header() {
            return StringUtils.bytesToHex(java.util.Arrays.copyOf(keyId, BaseRecord.HEADER_SIZE));
        }

        /**
         * The authorization code the server issues for this key: its header's hex text, padded to
         * 29 digits and ended by a check digit. The keypad types digits only, so every header
         * nibble must be one.
         */
        public String authCode() {
            String digits = (header() + "00000").substring(0, 29);
            return digits + SerialNumber.checksum(digits + "0");
        }

        /** The challenge answer of the app that keeps this key's sync code: its token under the challenge key. */
        String syncCodeAnswer() {
            byte[] code = new byte[16];
            byte[] token = new byte[16];
            ByteUtils.writeString(code, 0, syncCode, 16);
            SyncHelper.decryptInto(code, token);
            return StringUtils.bytesToHex(SyncHelper.encrypt(token, 3281985L));
        }
    }

    private static final String TEMPURI = "http://tempuri.org/";

    public final List<Key> keys = Collections.synchronizedList(new ArrayList<>());
    /** Whether it offers mode-6 communication. */
    public boolean mode6;
    /** Every uploaded record, as XML, by InfoSource name. */
    public final Map<String, List<String>> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every heartbeat received: its fields by name. */
    public final List<Map<String, String>> heartbeats = Collections.synchronizedList(new ArrayList<>());
    /** Every command received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Key> pendingSessions = new HashMap<>();
    private final Map<String, Key> authorizedSessions = new HashMap<>();
    private int sessionCount;
    private HttpsServer server;
    private SSLContext clientContext;

    public void start() throws Exception {
        File dir = Files.createTempDirectory("standin-sync").toFile();
        File storeFile = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", storeFile.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) {
            keyStore.load(in, password);
        }
        storeFile.delete();
        dir.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trusted);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes this run's HTTPS connections trust the server's certificate. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    /** The value for the app's server-host setting. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> uploads(String infoSource) {
        List<String> list = uploads.get(infoSource);
        return list == null ? Collections.emptyList() : list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            String command = action.substring(action.lastIndexOf('/') + 1);
            commands.add(command);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Element call = child(child(root, "Body"), command);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String result;
            synchronized (this) {
                result = answer(command, call, cookie, exchange);
            }
            body = envelope("<" + command + "Response xmlns=\"" + TEMPURI + "\"><" + command + "Result>" + result
                    + "</" + command + "Result></" + command + "Response>");
        } catch (Exception ex) {
            status = 500;
            body = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + ex.getMessage()
                    + "</faultstring></soap:Fault>");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String command, Element call, String cookie, HttpExchange exchange) throws Exception {
        switch (command) {
            case "CheckCompatibility":
                return Boolean.toString(mode6 && "mode6communication".equals(text(call, "feature")));
            case "AuthorizeClient": {
                String keyId = text(call, "KeyID");
                for (Key key : keys) {
                    if (keyId.startsWith(key.header())) {
                        String session = "session=" + (++sessionCount);
                        pendingSessions.put(session, key);
                        exchange.getResponseHeaders().set("Set-Cookie", session);
                        if (mode6 && key.syncCodeLoc != null && find(call, "SendKPinCodeLocation") != null) {
                            return "<Challenge Type=\"1\" xmlns=\"\"><SyncCodeLoc>" + key.syncCodeLoc + "</SyncCodeLoc><NewSyncCode>"
                                    + key.syncCode + "</NewSyncCode><KPinCodeLocation>" + key.kpinCodeLocation
                                    + "</KPinCodeLocation></Challenge>";
                        }
                        return "<Challenge Type=\"0\" xmlns=\"\"><SyncCode>" + key.syncCode + "</SyncCode><KpinCode>"
                                + key.kpinCode + "</KpinCode></Challenge>";
                    }
                }
                return "<DSSyncError xmlns=\"\">UnknownKey</DSSyncError>";
            }
            case "RespondToChallenge": {
                Key key = pendingSessions.remove(cookie);
                if (key == null) {
                    throw new IllegalStateException("No challenge for this session");
                }
                byte[] token = new byte[16];
                ByteUtils.writeString(token, 0, key.kpinCode, 16);
                int expected = SyncHelper.computeKpinLocation(token, new byte[16]);
                boolean type0 = "0".equals(find(call, "Response").getAttribute("Type"));
                if (type0 ? expected != Integer.parseInt(text(call, "KpinCodeLoc"))
                        : !key.syncCodeAnswer().equals(text(call, "SyncCode"))) {
                    return "<DSSyncError xmlns=\"\">ChallengeFailed</DSSyncError>";
                }
                key.syncCodeLoc = text(call, type0 ? "SyncCodeLoc" : "NewSyncCodeLoc");
                authorizedSessions.put(cookie, key);
                return "<SecurityResponse xmlns=\"\">Authorized</SecurityResponse>";
            }
            case "SyncData":
                return syncData(authorized(cookie), call);
            case "SyncAcknowledged":
                authorized(cookie);
                return "<Acknowledgement Status=\"OK\" xmlns=\"\"/>";
            case "Heartbeat": {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                    fields.put(n.getLocalName(), n.getTextContent());
                }
                heartbeats.add(fields);
                for (Key key : keys) {
                    StatusRecord record = new StatusRecord();
                    record.decode(key.keyId, 0);
                    if (fields.get("CSerno").equals(Integer.toString(record.serialNumber))) {
                        return "<LoggingLevel>" + key.loggingLevel + "</LoggingLevel><IgnoreTime>" + key.ignoreTime
                                + "</IgnoreTime><StatusFlags>" + key.statusFlags + "</StatusFlags><ServerTime>" + now()
                                + "</ServerTime>";
                    }
                }
                throw new IllegalArgumentException("Unknown key");
            }
        }
        throw new IllegalArgumentException("Unknown command " + command);
    }

    private Key authorized(String cookie) {
        Key key = authorizedSessions.get(cookie);
        if (key == null) {
            throw new IllegalStateException("Not authorized");
        }
        return key;
    }

    private String syncData(Key key, Element call) throws Exception {
        Element request = child(child(call, "oClientRequest"), "DSClientRequest");
        Element uploadData = child(request, "UploadData");
        StringBuilder status = new StringBuilder("<UploadStatus>");
        if (uploadData != null) {
            for (Node n = uploadData.getFirstChild(); n != null; n = n.getNextSibling()) {
                String name = ((Element) n).getAttribute("Name");
                List<String> kept = uploads.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
                for (Node r = child((Element) n, "Upload").getFirstChild(); r != null; r = r.getNextSibling()) {
                    kept.add(xml(r));
                }
                status.append("<InfoSource Name=\"").append(name).append("\" Status=\"ok\"/>");
            }
        }
        status.append("</UploadStatus>");
        StringBuilder downloads = new StringBuilder("<DownloadData>");
        for (Node n = child(request, "InfoSourceList").getFirstChild(); n != null; n = n.getNextSibling()) {
            Element source = (Element) n;
            String name = source.getAttribute("Name");
            if (!"2".equals(source.getAttribute("Direction"))) {
                continue;
            }
            downloads.append("<InfoSource Name=\"").append(name).append("\" Status=\"ok\">");
            if ("SecurityCookies".equals(name)) {
                List<String[]> rows = new ArrayList<>();
                for (String cookie : key.cookies) {
                    rows.add(new String[] {cookie});
                }
                downloads.append(dataSet(new String[] {"char"}, rows));
            } else if ("DownloadeKEYConfigs".equals(name) && key.configRow != null) {
                String[] row = key.configRow.clone();
                if (row[0].isEmpty()) {
                    row[0] = now();
                }
                downloads.append(dataSet(key.configTypes, Collections.singletonList(row)));
            } else if ("RemoteProgrammingSystemCodes".equals(name)) {
                for (String[] record : key.remoteProgramming) {
                    downloads.append("<RemoteProgramming><RemoteProgrammingData><RemoteProgRefID>").append(record[0])
                            .append("</RemoteProgRefID><DeviceSerialNo>").append(record[1])
                            .append("</DeviceSerialNo><TargetSysCode>").append(record[2])
                            .append("</TargetSysCode><NewSysCode>").append(record[3])
                            .append("</NewSysCode></RemoteProgrammingData></RemoteProgramming>");
                }
            }
            downloads.append("</InfoSource>");
        }
        downloads.append("</DownloadData>");
        return "<DSServerResponse AppID=\"" + request.getAttribute("AppID") + "\" xmlns=\"\">" + status + downloads
                + "</DSServerResponse>";
    }

    /** A DSHeader and the rows as Adds: fields joined by '^', each row ended by '|'. */
    private static String dataSet(String[] types, List<String[]> rows) {
        StringBuilder header = new StringBuilder("<DSHeader NumRecords=\"" + rows.size() + "\">");
        for (int i = 0; i < types.length; i++) {
            header.append("<Field Name=\"F").append(i).append("\" DataType=\"").append(types[i])
                    .append("\" IsKey=\"").append(i == 0 ? 1 : 0).append("\" Size=\"0\" SortOrder=\"").append(i)
                    .append("\"/>");
        }
        header.append("</DSHeader><Adds><![CDATA[");
        for (String[] row : rows) {
            header.append(String.join("^", row)).append('|');
        }
        return header.append("]]></Adds>").toString();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first element of that name below parent. */
    private static Element find(Element parent, String localName) {
        for (Node n : descendants(parent)) {
            if (localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        return find(parent, localName).getTextContent();
    }

    private static List<Node> descendants(Node node) {
        List<Node> all = new ArrayList<>();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            all.add(n);
            all.addAll(descendants(n));
        }
        return all;
    }

    private static String xml(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
