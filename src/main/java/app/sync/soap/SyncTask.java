/*
 * Runs one SOAP synchronization session on a worker thread. startSync records the mode and starts
 * a thread whose run method resets state, loads the server configuration and sync options, and
 * then steps through authorization, challenge responses, SyncData exchanges, file downloads,
 * acknowledgement and response processing. Each exchange first builds a command element, which
 * sendCommand wraps in an envelope stored in requestXml and commandName. sendAndVerify then calls
 * the subclass's connect, send and receive steps and checks the envelope, leaving the command's
 * Result element in responseObject for a parse method. Methods return 0 or an ErrorCodes value,
 * and the first failure in a required step ends run. State changes are posted as events, and
 * results build up in statistics, which run saves and announces in its finally block.
 */
package app.sync.soap;

import android.app.Activity;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.SyncHelper;
import app.diag.model.SyncState;
import app.diag.model.TextRecord;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.DeviceTools;
import app.util.FileTools;
import app.util.LogManager;
import app.util.Logger;
import app.util.StringUtils;
import app.util.XmlBuilder;

import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.ekey.ui.IntConstants;
import com.brivono.fs.ekey.ui.StringResources;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Subclasses supply the transport through prepareConnect, prepareSend and prepareReceive, each
 * returning 0 or an error code. verifyResponse then parses responseBytes, so the receive step has
 * to leave the raw reply there. startSync hands this object itself to the worker thread as its
 * Runnable.
 */
public abstract class SyncTask implements Runnable {
    private static final Logger log = LogManager.getLogger(SyncTask.class.getName());
    protected String commandName;
    protected String contentType = "text/xml; charset=utf-8";
    /**
     * DownloadData elements collected by parseSyncDataResponse, at most one per SyncData exchange;
     * they are parsed only later, in processResponses, after the acknowledgement.
     */
    protected final Vector downloadResponses = new Vector();
    /**
     * Index of the file being fetched in downloadFiles; saveSyncXml also reads it to number
     * GET_FILES capture files.
     */
    protected int fileIndex = 0;
    /**
     * Paths taken from the parser of type 43 in parseDownloadFiles; while this is null,
     * downloadFiles returns without entering the GET_FILES state.
     */
    protected Vector filePaths = null;
    /**
     * Gathers timings, counters, per-source results and the exit code; run saves it and posts it
     * with event 518 in its finally block.
     */
    protected final SyncSummary statistics = new SyncSummary();
    /**
     * Holds the DataSetParser handlers loaded in run; its name goes out as strAppId and AppID and
     * must come back unchanged in DSServerResponse.
     */
    protected final RecordRegistry infoSourceRegistry = new RecordRegistry();
    /**
     * Set from the optional startSync argument; when true, prepareAuthorizeClient reads status
     * block 0 instead of looking up a stored serial number.
     */
    private boolean forceSync;
    /**
     * Built by prepareAuthorizeClient and attached again to the GetFile, RespondToChallenge,
     * SyncAcknowledged and SyncData commands, so those commands depend on authorization having
     * been prepared first.
     */
    private Element appIdNode;
    /**
     * Built by prepareAuthorizeClient around AuthClientRequest and added again by
     * respondToChallenge.
     */
    private Element clientIdNode;
    /**
     * -1 means no KPIN code location is known; parseAuthorizeClientResponse sets it, and run
     * passes it to addKey at the end.
     */
    private int kpinCodeLocation = -1;
    /**
     * Byte arrays still to be answered with RespondToChallenge; processPendingChallenges takes
     * them from the front one at a time.
     */
    protected Vector pendingChallenges = null;
    /**
     * True only between a request that asked for SendKPinCodeLocation and the parse of its reply,
     * which then requires a KPinCodeLocation element.
     */
    private boolean mode6Pending;
    protected byte[] requestXml;
    protected String resumeToken = null;
    protected byte[] responseBytes;
    protected Element responseObject;
    protected int responseCode;
    protected String responseText;
    private String sysCode;
    protected final ServerConfig sessionInfo = new ServerConfig();
    private String serialNumber;
    /**
     * Filled by loadSyncState in run; its saveSyncXml flag decides whether exchanges are captured
     * to a timestamped directory.
     */
    protected final SyncState syncOptions = new SyncState();
    protected EventSink eventListener;
    protected KeyboxStore syncSession;
    /**
     * 7 is NONE; isSyncing reports true for every other value, and startSync sets 6 (PREPARE)
     * before the thread starts.
     */
    protected int state = 7;
    protected int subState = 7;
    /**
     * Sync code produced in the update-type challenge branch; run stores it with the key through
     * addKey, and otherwise it stays null.
     */
    private byte[] syncKey;
    protected String syncDirectory = null;
    /**
     * Launch mode from startSync; it selects the bAuto text through toBooleanString and the
     * SyncType text through syncModeName.
     */
    protected int syncMode = -1;
    /**
     * Number of SyncData exchanges in this run; resetState sets it to -1 so that the first
     * syncAndStore call makes it 0, which saveSyncXml uses in SYNC_DATA file names.
     */
    protected int syncCount = 0;
    protected String userAgent = "eKEY/1.0";
    protected Thread workerThread;
    protected boolean useExternalStorage = false;
    protected final Vector uploadResponses = new Vector();
    /**
     * Written ahead of the serialized envelope in sendCommand, since only the envelope element
     * itself goes through the serializer.
     */
    protected static String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    protected static String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";
    protected static String xsdNamespace = "http://www.w3.org/2001/XMLSchema";
    /**
     * Used when writing the xmlns:soap declaration; soapEnvelopeNamespace, with the same URI, is
     * used when matching Envelope, Body and Fault in replies.
     */
    protected static String soapNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
    protected static String soapEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
    protected static String targetNamespace = "http://tempuri.org/";
    protected static final byte[] xmlHeaderBytes = xmlHeader.getBytes();
    private String syncTypeCode;
    /**
     * Compared with the Type attribute of the server's Challenge to choose between the two
     * challenge branches in parseAuthorizeClientResponse and respondToChallenge.
     */
    protected static String updateType = "0";

    /**
     * The listener may be null, since postEvent checks for it; the store is used throughout run
     * without a null check.
     */
    protected SyncTask( EventSink eventHandlerObject, KeyboxStore syncSessionObject ) {
        eventListener = eventHandlerObject;
        syncSession = syncSessionObject;
    }

    /**
     * Builds a CheckCompatibility command with a single feature child naming mode6communication
     * and serializes it. Like the other prepare methods, it only fills requestXml and commandName,
     * and sendAndVerify does the exchange.
     */
    private int prepareCheckCompatibility() {
        Element cmdNode;
        cmdNode = XmlBuilder.createElement(targetNamespace, "CheckCompatibility");
        cmdNode.setPrefix(null, targetNamespace);
        cmdNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "feature", "mode6communication"));
        return sendCommand(cmdNode);
    }

    /**
     * Writes the given text into a 16-byte buffer with a limit of 16 and passes it through
     * SyncHelper.decryptInto to get a 16-byte key. The key is recorded as a sync token under the
     * serialNumber field, not under the argument. It is called with the SyncCode text in the
     * update branch and with the NewSyncCode text otherwise.
     */
    private byte[] deriveKey( String serialNumberString ) {
        byte[] key;
        byte[] serial;
        key = new byte[16];
        serial = new byte[16];
        ByteUtils.writeString(serial, 0, serialNumberString, 16);
        SyncHelper.decryptInto(serial, key);
        syncSession.addSyncToken(key, serialNumber);
        return key;
    }

    /**
     * Maps a state code to the label used in log messages and in capture file names; a code
     * outside 0 to 7 comes back as its decimal text, so 9 gives "9".
     */
    public static final String stateName( int state ) {
        switch (state) {
            case 1:
                return "CHALLENGE";

            case 2:
                return "SYNC_DATA";

            case 3:
                return "GET_FILES";

            case 4:
                return "ACKNOWLEDGE";

            case 0:
                return "AUTHORIZE";

            case 5:
                return "PROCESS";

            case 6:
                return "PREPARE";

            case 7:
                return "NONE";
        }
        return Integer.toString(state);
    }

    /**
     * Labels for the sub-states set around each exchange, used when run logs an exception; unknown
     * codes come back as decimal text.
     */
    public static final String subStateName( int subState ) {
        switch (subState) {
            case 5:
                return "PARSE";

            case 1:
                return "PREPARE";

            case 3:
                return "RECEIVE";

            case 4:
                return "VERIFY";

            case 6:
                return "DISCONNECT";

            case 0:
                return "CONNECT";

            case 2:
                return "SEND";

            case 7:
                return "NONE";
        }
        return Integer.toString(subState);
    }

    /**
     * Both 1 and 5 map to "Full", so the label alone does not tell those two codes apart.
     */
    public static final String syncTypeName( int syncType ) {
        switch (syncType) {
            case 0:
                return "Update";

            case 1:
                return "Full";

            case 2:
                return "Auto";

            case 3:
                return "OutOfCoverage";

            case 4:
                return "Opportunistic";

            case 5:
                return "Full";
        }
        return Integer.toString(syncType);
    }

    /**
     * Asks the server once whether mode 6 communication is supported and keeps the answer in
     * preferences. If the preference is already true, nothing is sent. A failure in building,
     * sending or verifying leaves the preference as it was and is not reported to run. The
     * exchange is counted in webCallCount and timed like any other.
     */
    private void checkMode6Communication() {
        boolean isMode6Communication = PrefsStore.getBoolean(AppFactory.getCurrentActivity(), "isMode6Communication", false);
        if (isMode6Communication) {
            return;
        }
        if (0 != prepareCheckCompatibility()) {
            return;
        }
        if (0 != sendAndVerify(false, false)) {
            return;
        }
        storeMode6Flag();
    }

    /**
     * Builds an Arg element whose text is the value, with Name and Type attributes;
     * createArg("bAuto", "bool", "true") yields an Arg named bAuto of type bool holding true.
     */
    protected static final Element createArg( String argName, String argType, String argValue ) {
        Element node;
        node = XmlBuilder.createElementWithValue(targetNamespace, "Arg", argValue);
        node.setAttribute("", "Name", argName);
        node.setAttribute("", "Type", argType);
        return node;
    }

    /**
     * Turns a sync mode into the bAuto text: 2, 3 and 4 (Auto, OutOfCoverage and Opportunistic in
     * syncModeName) give "true". Every other value, including the initial -1, gives "false".
     */
    public static final String toBooleanString( int value ) {
        switch (value) {
            case 2:
            case 3:
            case 4:
                return "true";

            case 1:
            case 0:
            case 5:
            default:
                return "false";
        }
    }

    /**
     * Codes 0, 1 and 5 all map to "Manual"; the result is sent as SyncType in RespondToChallenge.
     */
    public static final String syncModeName( int syncMode ) {
        switch (syncMode) {
            case 0:
                return "Manual";

            case 1:
                return "Manual";

            case 2:
                return "Auto";

            case 3:
                return "OutOfCoverage";

            case 4:
                return "Opportunistic";

            case 5:
                return "Manual";
        }
        return Integer.toString(syncMode);
    }

    /**
     * Reads the first child of the CheckCompatibility result as text. Boolean.parseBoolean gives
     * true only for "true" in any letter case, so an empty result or any other text stores false.
     */
    private void storeMode6Flag() {
        String text;
        boolean flag;

        flag = false;
        if (responseObject.getChildCount() > 0) {
            text = (String) responseObject.getChild(0);
            flag = Boolean.parseBoolean(text);
        }
        PrefsStore.putBoolean(AppFactory.getCurrentActivity(), "isMode6Communication", flag);
    }

    /**
     * Wraps a command in soap:Envelope and soap:Body and serializes it as UTF-8 behind the XML
     * header. The bytes go into requestXml and the element name into commandName; nothing is sent
     * here. verifyResponse later looks for commandName: a command named SyncData expects
     * SyncDataResponse holding SyncDataResult. Returns 0, or PREPARE_IO_ERROR with the exception
     * stored in statistics.
     */
    protected int sendCommand( Element cmdNode ) {
        Element envNode;
        Node bodyNode;
        ByteArrayOutputStream baout;
        XmlSerializer ser;
        int res;

        try {
            // Create the envelope Element
            envNode = XmlBuilder.createElement(null, "soap:Envelope");
            // The element names carry the soap prefix literally, so the prefix declarations are
            // written as ordinary attributes.
            envNode.setAttribute("", "xmlns:xsi", xsiNamespace);
            envNode.setAttribute("", "xmlns:xsd", xsdNamespace);
            envNode.setAttribute("", "xmlns:soap", soapNamespace);

            // Create body Element
            bodyNode = XmlBuilder.createElement(null, "soap:Body");
            envNode.addChild(2, bodyNode);

            // Add the command node to the body node
            bodyNode.addChild(2, cmdNode);

            // Serialize XML
            baout = new ByteArrayOutputStream();
            baout.write(xmlHeaderBytes);
            ser = new org.kxml2.io.KXmlSerializer();
            ser.setOutput(baout, "utf-8");

            // Write it 
            envNode.write(ser);
            ser.flush();

            res = 0;
            // requestXml and commandName change only on success, so after an IOException they
            // still hold the previous command.
            requestXml = baout.toByteArray();
            commandName = cmdNode.getName();
        } catch (IOException ioe) {
            statistics.lastError = ioe;
            log.error("prepareCommand", "", ioe);
            res = ErrorCodes.PREPARE_IO_ERROR;
        }

        return res;
    }

    /**
     * Builds a GetFile command for one server path, reusing appIdNode from authorization.
     */
    protected int requestFile( String path ) {
        Element cmdNode;

        setSubState(1);

        // Create the GetFile node
        cmdNode = XmlBuilder.createElement(targetNamespace, "GetFile");
        cmdNode.setPrefix(null, targetNamespace);

        // Add appId node
        cmdNode.addChild(2, appIdNode);

        // Create the strFilePath Element and add it to the command Element
        cmdNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "strFilePath", path));

        return sendCommand(cmdNode);
    }

    /**
     * Answers one challenge. If the challenge Type equals updateType, the key is not sent; the
     * reply carries the KPIN code location and a fixed sync code location instead. Otherwise the
     * key goes out as hex in SyncCode, with the same fixed value as NewSyncCodeLoc. The Type
     * attribute echoes syncTypeCode from the authorization reply.
     */
    protected int respondToChallenge( byte[] key ) {
        Element cmdNode;
        Node clientRespNode;
        Element responseNode;

        setSubState(1);

        // Create the RespondToChallenge node
        cmdNode = XmlBuilder.createElement(targetNamespace, "RespondToChallenge");
        cmdNode.setPrefix(null, targetNamespace);
        // Add appId node
        cmdNode.addChild(2, appIdNode);

        // Add ClientIdentification node
        cmdNode.addChild(2, clientIdNode);

        // Add the oClientResponse node
        responseNode = XmlBuilder.createElement(targetNamespace, "Response");
        responseNode.setAttribute("", "Type", syncTypeCode);
        responseNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "SyncType", syncModeName(syncMode)));
        if (updateType.equals(syncTypeCode)) {
            responseNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "KpinCodeLoc", String.valueOf(kpinCodeLocation)));
            responseNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "SyncCodeLoc", String.valueOf(3281985)));
        } else {
            responseNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "SyncCode", StringUtils.bytesToHex(key)));
            responseNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "NewSyncCodeLoc", String.valueOf(3281985)));
        }
        clientRespNode = XmlBuilder.createElement(targetNamespace, "oClientResponse");
        clientRespNode.addChild(2, responseNode);
        cmdNode.addChild(2, clientRespNode);

        return sendCommand(cmdNode);
    }

    /**
     * Acknowledges the sync with the system code and serial number decoded from the status record
     * in prepareAuthorizeClient.
     */
    protected int sendAcknowledgement() {
        Element cmdNode;

        setSubState(1);

        // Create the SyncAcknowledged node
        cmdNode = XmlBuilder.createElement(targetNamespace, "SyncAcknowledged");
        cmdNode.setPrefix(null, targetNamespace);

        // Add appId node
        cmdNode.addChild(2, appIdNode);

        // Add the oClientAcknowledgement node
        Node clientAckNode = XmlBuilder.createElement(targetNamespace, "oClientAcknowledgement");
        Node ackNode = XmlBuilder.createElement(targetNamespace, "Acknowledgement");
        ackNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "SysCode", sysCode));
        ackNode.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "CSerno", serialNumber));
        clientAckNode.addChild(2, ackNode);
        cmdNode.addChild(2, clientAckNode);

        return sendCommand(cmdNode);
    }

    /**
     * Builds the SyncData command for the given DataSetParser list. Every parser writes itself
     * into InfoSourceList, and parsers reporting isUpload also write into UploadData, which is
     * attached only when at least one did. The request configuration sends the serial number and
     * the system code twice each, under different argument names. run calls this once for the main
     * providers and once each for the roster and listing groups.
     */
    protected int sendSyncData( Vector providers ) {
        Element cmdNode;
        Node requestNode;
        Element clientRequestNode;
        Node requestConfigNode;
        Element infoSourceListNode;
        Element uploadDataNode;
        int n;
        boolean hasUploadSources;

        setSubState(1);

        // Create the SyncData node
        cmdNode = XmlBuilder.createElement(targetNamespace, "SyncData");
        cmdNode.setPrefix(null, targetNamespace);

        // Add appId node
        cmdNode.addChild(2, appIdNode);

        // Create the Request node
        requestNode = XmlBuilder.createElement(targetNamespace, "oClientRequest");

        // Create the DSClientRequest node
        clientRequestNode = XmlBuilder.createElement(targetNamespace, "DSClientRequest");
        // AppID here is the registry name that parseSyncDataResponse later requires back in the
        // reply.
        clientRequestNode.setAttribute("", "AppID", infoSourceRegistry.getName());
        clientRequestNode.setAttribute("", "MetaDataVersion", infoSourceRegistry.getDescription());

        // Create the RequestConfiguration node
        requestConfigNode = XmlBuilder.createElement(targetNamespace, "RequestConfiguration");

        // Create the InfoSourceList node
        infoSourceListNode = XmlBuilder.createElement(targetNamespace, "InfoSourceList");

        // Create the UploadData node
        uploadDataNode = XmlBuilder.createElement(targetNamespace, "UploadData");

        // Add the Info Source elements to Request Configuration
        requestConfigNode.addChild(2, createArg("bAuto", "bool", toBooleanString(syncMode)));
        requestConfigNode.addChild(2, createArg("@cserno", "int", serialNumber));
        requestConfigNode.addChild(2, createArg("@mls1", "varchar", sysCode));
        requestConfigNode.addChild(2, createArg("nCSerno", "int", serialNumber));
        requestConfigNode.addChild(2, createArg("strSysCode", "string", sysCode));

        // Look at the list of active InfoSources and add them
        hasUploadSources = false;
        n = providers.size();
        for (int indx = 0; indx < n; indx++) {
            DataSetParser isp = ((DataSetParser) providers.elementAt(indx));

            log.trace("prepareSyncDataCommand", "Adding InfoSourceListNode: " + isp.getName());

            isp.write(infoSourceListNode);

            // If this provider can upload, add it to UploadData
            if (isp.isUpload()) {
                log.trace("prepareSyncDataCommand", "Adding Upload Info Source: " + isp.getName());
                isp.writeUpload(uploadDataNode);
                hasUploadSources = true;
            }
        }

        // Add RequestConfig and InfoSourceList to the ClientRequest
        clientRequestNode.addChild(2, requestConfigNode);
        clientRequestNode.addChild(2, infoSourceListNode);

        // Add UploadData (if any)
        if (hasUploadSources) {
            clientRequestNode.addChild(2, uploadDataNode);
        }

        // Add the clientRequestNode to the requestNode
        requestNode.addChild(2, clientRequestNode);

        // Add the request Node to the root <SyncData> Element
        cmdNode.addChild(2, requestNode);

        return sendCommand(cmdNode);
    }

    /**
     * Walks the children of one DownloadData element. Each InfoSource is recorded in statistics
     * and announced with event 516. Only sources with Status "ok", in any letter case, and a
     * registered parser are handed to afterParse. Parse time and update count are stored at the
     * index given by the parser's type, so that type has to fit the statistics arrays.
     */
    protected void parseDownloadData( Element rootNode ) {
        Element node;
        int n;

        if (rootNode != null) {
            n = rootNode.getChildCount();
            for (int i = 0; i < n; i++) {
                node = rootNode.getElement(i);
                DataSetError info = parseInfoSource(node, 516);
                if (null != info) {
                    statistics.addInfoSource(info);

                    // Check the failure conditions
                    if ("ok".equalsIgnoreCase(info.status)) {
                        DataSetParser isp = infoSourceRegistry.getHandler(info.name);
                        if (isp != null) {
                            long t;
                            int infoSource = isp.getType();

                            t = System.currentTimeMillis();
                            isp.setListener(eventListener);
                            isp.afterParse(node);
                            statistics.downloadTotals[infoSource] = System.currentTimeMillis() - t;
                            statistics.downloadCounts[infoSource] = isp.getUpdateCount();
                        } else {
                            log.warn("parseDownloadData", "No InfoSourceProvider for " + info.name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like parseDownloadData, but with event 517 and no timing. A parser of type 43 is
     * treated as a FileListParser, and its file list replaces filePaths. This runs inside
     * parseSyncDataResponse, so the list is ready before downloadFiles.
     */
    protected void parseDownloadFiles( Element rootNode ) {
        Element node;
        int n;

        if (rootNode != null) {
            n = rootNode.getChildCount();
            for (int i = 0; i < n; i++) {
                node = rootNode.getElement(i);
                DataSetError info = parseInfoSource(node, 517);
                if (null != info) {
                    statistics.addInfoSource(info);

                    // Check the failure conditions
                    if ("ok".equalsIgnoreCase(info.status)) {
                        DataSetParser isp = infoSourceRegistry.getHandler(info.name);
                        if (isp != null) {
                            isp.setListener(eventListener);

                            isp.afterParse(node);

                            // If more than one DownloadFiles element names a type 43 source, the
                            // last one parsed sets filePaths.
                            if (43 == isp.getType()) {
                                filePaths = ((FileListParser) isp).getFiles();
                            }
                        } else {
                            log.warn("processDownloadFiles", "No InfoSourceProvider for " + info.name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for any node not named InfoSource. Otherwise it returns a DataSetError with the
     * Name and Status attributes, the handler type when a handler is registered, and the text of a
     * DSSyncError child if present. The event is posted for every InfoSource node, registered or
     * not.
     */
    protected DataSetError parseInfoSource( Element infoSourceNode, int eventId ) {
        DataSetError in;
        int fieldIndex;

        if (!"InfoSource".equals(infoSourceNode.getName())) {
            log.warn("parseDownloadInfoSource", "Unexpected node: " + infoSourceNode.getName());
            return null;
        }

        // Get the Name and create the result
        in = new DataSetError();
        in.name = infoSourceNode.getAttributeValue("", "Name");

        // Get the InfoSourceProvider and type (if exists)
        DataSetParser ip = infoSourceRegistry.getHandler(in.name);
        if (ip != null) {
            in.id = ip.getType();
        } else {
            log.warn("parseDownloadInfoSource", "No Info Source Provider for ISP: " + in.name);
        }

        // Fire this event
        postEvent(new Event(eventId, in.name));

        // Get the status (if it exists)
        in.status = infoSourceNode.getAttributeValue("", "Status");

        // Get the DSSyncError (if exists)
        in.errorMessage = null;
        // indexOf gives -1 when the child is absent, and errorMessage then stays null.
        fieldIndex = infoSourceNode.indexOf("", "DSSyncError", 0);
        if (-1 != fieldIndex) {
            in.errorMessage = (String) infoSourceNode.getElement(fieldIndex).getChild(0);
        }

        return in;
    }

    /**
     * Runs after the acknowledgement. Upload statuses are handled before download data. Then each
     * registered handler is checked against statistics: a source whose result code is 2 gets a
     * TextRecord with a localized title, message and source name stored in the session. Sources
     * that appeared in no response are skipped.
     */
    protected void processResponses() {
        int n;

        Element node;

        // Parse the upload responses, if any
        n = uploadResponses.size();
        for (int i = 0; i < n; i++) {
            node = (Element) uploadResponses.elementAt(i);
            processUploadStatus(node);
        }

        // Parse the download responses, if any
        n = downloadResponses.size();
        for (int i = 0; i < n; i++) {
            node = (Element) downloadResponses.elementAt(i);
            parseDownloadData(node);
        }

        // Look at the results of each source and record those that failed
        DataSetParser mdp;
        Vector providers = infoSourceRegistry.getHandlers();
        for (int i = 0, size = providers.size(); i < size; i++) {
            mdp = ((DataSetParser) providers.elementAt(i));
            String name = mdp.getName();

            DataSetError di = statistics.getInfoSource(name);

            if (null == di) {
                continue;
            }

            // Did it fail
            int status = di.getResultCode();
            // Only result code 2 is logged as a failed sync and turned into a stored message.
            if (status == 2) {
                log.info("processResponse", "InfoSource " + name + " failed to sync!");

                TextRecord t = new TextRecord();
                t.date = DateUtils.formatCompactDateTime(DateUtils.calendarOf(System.currentTimeMillis()));
                t.message = StringResources.syncErrorText(name, di.errorMessage);
                t.title = StringResources.getString(IntConstants.SYNC_ERROR);
                t.source = StringResources.infoSourceTitle(name);
                syncSession.addTextRecord(t);
            }
        }
    }

    /**
     * For each InfoSource in an UploadStatus element, records it in statistics with event 515.
     * When its Status is "ok", in any letter case, and a parser is registered, reset is called on
     * that parser.
     */
    protected void processUploadStatus( Element rootNode ) {
        Element node;
        int n;

        if (rootNode != null) {
            n = rootNode.getChildCount();
            for (int i = 0; i < n; i++) {
                node = rootNode.getElement(i);
                DataSetError info = parseInfoSource(node, 515);
                if (null != info) {
                    statistics.addInfoSource(info);

                    // Check the failure conditions
                    if ("ok".equalsIgnoreCase(info.status)) {
                        DataSetParser isp = infoSourceRegistry.getHandler(info.name);
                        if (isp != null) {
                            isp.reset();
                        } else {
                            log.warn("processUploadStatus", "No InfoSourceProvider for " + info.name);
                        }
                    }
                }
            }
        }
    }

    protected abstract int prepareReceive();

    /**
     * Writes a request or reply to disk only while subState is SEND (2) or RECEIVE (3) and the
     * data is non-null. The file number depends on state: GET_FILES uses fileIndex, SYNC_DATA uses
     * syncCount, and other states get no number. Exceptions are logged and swallowed, so capture
     * problems do not stop a sync.
     */
    protected void saveSyncXml( byte[] data ) {
        int syncCount;
        String fileName;

        try {
            if (data == null || (subState != 2 && subState != 3)) {
                return;
            }

            // Create filename
            if (state == 3) {
                syncCount = fileIndex;
                fileName = buildSyncFileName(syncCount);
            } else if (state == 2) {
                syncCount = this.syncCount;
                fileName = buildSyncFileName(syncCount);
            } else {
                fileName = buildSyncFileName(-1);
            }

            // Write the file to disk
            if (null != fileName) {
                FileTools.writeFileBytes(fileName, data);
            }
        } catch (Exception ex) {
            log.error("saveSyncXml", "", ex);
        }
    }

    protected abstract int prepareSend();


    /**
     * Takes an optional force flag as its first extra argument; no argument, or a null array,
     * means false. state is set to PREPARE before the thread starts, so isSyncing is already true
     * when this returns.
     */
    public void startSync( int mode, boolean... forceSyncOptional ) {
        if (null != forceSyncOptional && forceSyncOptional.length > 0) {
            forceSync = forceSyncOptional[0];
        } else {
            forceSync = false;
        }
        syncMode = mode;
        state = 6;
        subState = 7;

        // Start it up
        workerThread = new Thread(this);
        log.debug("sync", "Thread.activeCount=" + Thread.activeCount());
        workerThread.start();
    }

    /**
     * One SyncData round trip: build, exchange, parse, with each failure returned at once.
     * syncCount goes up first, so capture file names for this exchange use the new number.
     * checkSchedule is handed to parseSyncDataResponse, where true makes UploadStatus and
     * DownloadData mandatory; run passes true only for the main group.
     */
    protected int syncAndStore( Vector providers, boolean checkSchedule, boolean isRoster, boolean isListing ) {
        int retval;
        long t;

        syncCount++;

        // Prepare the command
        t = System.currentTimeMillis();
        retval = sendSyncData(providers);
        statistics.prepareTime += System.currentTimeMillis() - t;
        if (0 != retval) {
            return retval;
        }

        // Send and verify communication
        retval = sendAndVerify(isRoster, isListing);
        if (retval != 0) {
            return retval;
        }

        // Parse the result and setup response
        t = System.currentTimeMillis();
        retval = parseSyncDataResponse(checkSchedule);
        statistics.parseTime += System.currentTimeMillis() - t;
        return retval;
    }

    /**
     * The four transport steps run in order, each under its own sub-state (CONNECT, SEND, RECEIVE,
     * VERIFY) and timer, and the first non-zero code is returned. webCallCount is counted before
     * connecting, so failed attempts are included.
     */
    protected int sendAndVerify( boolean checkSchedule, boolean withHandshake ) {
        int retval;
        long t;

        statistics.webCallCount++;

        t = System.currentTimeMillis();
        setSubState(0);
        retval = prepareConnect();
        statistics.connectTime += System.currentTimeMillis() - t;
        if (0 != retval) {
            return retval;
        }

        // Send the request
        t = System.currentTimeMillis();
        setSubState(2);
        retval = prepareSend();
        statistics.sendTime += System.currentTimeMillis() - t;
        if (0 != retval) {
            return retval;
        }

        // Receive response
        t = System.currentTimeMillis();
        setSubState(3);
        retval = prepareReceive();
        statistics.receiveTime += System.currentTimeMillis() - t;
        if (0 != retval) {
            return retval;
        }

        // Verify good response
        t = System.currentTimeMillis();
        setSubState(4);
        retval = verifyResponse();
        statistics.verifyTime += System.currentTimeMillis() - t;
        return retval;
    }

    /**
     * Parses responseBytes with namespace processing and walks Envelope, then Body, then either
     * Fault or the command's Response and Result elements, using commandName from sendCommand. On
     * success responseObject holds the Result element for the parse methods, and a Fault is kept
     * in statistics.faultNode. Each missing level gives its own error code, and parse or read
     * exceptions become VERIFY_XML_ERROR or VERIFY_IO_ERROR.
     */
    protected int verifyResponse() {
        ByteArrayInputStream bin = null;
        int res;
        XmlPullParser par;
        org.kxml2.kdom.Document sp;
        int envIndex;
        int bodyIndex;
        int retIndex;
        Node envelopeNode;
        Node bodyNode;
        Node responseNode;

        try {
            res = 0;

            bin = new ByteArrayInputStream(responseBytes);

            // Create the parser
            par = new org.kxml2.io.KXmlParser();
            par.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            par.setInput(bin, null);

            // Now parse the file and get the base nodes
            sp = new org.kxml2.kdom.Document();
            sp.parse(par);

            // Find <soap:Envelope>
            envIndex = sp.indexOf(soapEnvelopeNamespace, "Envelope", 0);
            if (-1 == envIndex) {
                res = ErrorCodes.SOAP_ENVELOPE_NOT_FOUND;
            } else {
                // Find <soap:Body>
                envelopeNode = sp.getElement(envIndex);
                bodyIndex = envelopeNode.indexOf(soapEnvelopeNamespace, "Body", 0);
                if (-1 == bodyIndex) {
                    res = ErrorCodes.SOAP_BODY_NOT_FOUND;
                } else {
                    // Get the faultcode (if exists)
                    bodyNode = envelopeNode.getElement(bodyIndex);
                    int fault = bodyNode.indexOf(soapEnvelopeNamespace, "Fault", 0);

                    // If <Fault>, keep it and fail
                    if (-1 != fault) {
                        statistics.faultNode = bodyNode.getElement(fault);
                        res = ErrorCodes.SOAP_FAULT;
                    } else {
                        // Find the <commandResponse>
                        int cmdRespName = bodyNode.indexOf(targetNamespace, commandName + "Response", 0);
                        if (-1 == cmdRespName) {
                            res = ErrorCodes.SOAP_RESPONSE_NOT_FOUND;
                        } else {
                            // Find <returnResult>
                            responseNode = bodyNode.getElement(cmdRespName);
                            retIndex = responseNode.indexOf(null, commandName + "Result", 0);
                            if (-1 == retIndex) {
                                res = ErrorCodes.SOAP_RESULT_NOT_FOUND;
                            } else {
                                // Only this path sets responseObject; on any failure it keeps its
                                // previous value, and callers stop on the non-zero code.
                                responseObject = responseNode.getElement(retIndex);
                            }
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            res = ErrorCodes.VERIFY_IO_ERROR;
            statistics.lastError = ioe;
            log.error("verify", "", ioe);
        } catch (XmlPullParserException ppe) {
            res = ErrorCodes.VERIFY_XML_ERROR;
            statistics.lastError = ppe;
            log.error("verify", "", ppe);
        } finally {
            try {
                if (null != bin) {
                    bin.close();
                }
            } catch (Exception ex) {
                log.error("verify", "Eating exception in finally block", ex);
            }
            // responseBytes is cleared whatever happened, so each reply is parsed at most once.
            responseBytes = null;
        }
        return res;
    }

    /**
     * Follows the same build, exchange and parse pattern as authorizeClient, for the
     * SyncAcknowledged command.
     */
    protected int sendAcknowledged() {
        int retval;
        long t;

        t = System.currentTimeMillis();
        retval = sendAcknowledgement();
        statistics.prepareTime += System.currentTimeMillis() - t;
        if (0 != retval) {
            return retval;
        }

        // Send and verify communication
        retval = sendAndVerify(false, false);
        if (retval != 0) {
            return retval;
        }

        // Parse result
        t = System.currentTimeMillis();
        retval = parseSyncAcknowledgedResponse();
        statistics.parseTime += System.currentTimeMillis() - t;
        return retval;
    }

    /**
     * Builds AuthorizeClient, exchanges it and parses the reply; build and parse durations go into
     * prepareTime and parseTime, while transport times are counted inside sendAndVerify.
     */
    protected int authorizeClient() {
        int retval;
        long t;

        t = System.currentTimeMillis();
        retval = prepareAuthorizeClient();
        statistics.prepareTime += System.currentTimeMillis() - t;
        if (0 != retval) {
            return retval;
        }

        // Send and verify communication
        retval = sendAndVerify(false, false);
        if (retval != 0) {
            return retval;
        }

        // Parse result
        t = System.currentTimeMillis();
        retval = parseAuthorizeClientResponse();
        statistics.parseTime += System.currentTimeMillis() - t;
        return retval;
    }

    /**
     * Builds the capture file path from syncDirectory, the state label, an optional number and a
     * TX or RX suffix. For example, syncDirectory "/d/", state 2, index 0 and subState 2 give
     * "/d/SYNC_DATA-0.TX.xml". An index of -1 leaves out the number, and a subState other than 2
     * or 3 leaves out the suffix, as in "/d/AUTHORIZE..xml".
     */
    protected String buildSyncFileName( int fileIndex ) {
        StringBuffer filename;

        filename = new StringBuffer();
        filename.append(syncDirectory);
        filename.append(stateName(state));
        if (fileIndex != -1) {
            filename.append("-");
            filename.append(String.valueOf(fileIndex));
        }
        filename.append(".");
        if (2 == subState) {
            filename.append("TX");
        } else if (3 == subState) {
            filename.append("RX");
        }

        filename.append(".xml");

        return (filename.toString());
    }

    protected int processPendingChallenges() {
        byte[] serialNumberKey;
        int res;

        // With no pending challenges there is nothing to answer, so the challenge step fails.
        if (null == pendingChallenges || pendingChallenges.size() <= 0) {
            return ErrorCodes.CHALLENGE_DS_SYNC_ERROR;
        }

        // Each challenge is removed from the list whether or not it succeeded. The loop moves on
        // only while the result is CHALLENGE_DS_SYNC_ERROR, which parseSecurityResponse returns on
        // a DSSyncError. Success or any other error stops it with that code. A null or empty list
        // also yields CHALLENGE_DS_SYNC_ERROR.
        do {
            // The stored challenge bytes are transformed by SyncHelper.encrypt before being sent
            // as the response key.
            serialNumberKey = SyncHelper.encrypt((byte[]) pendingChallenges.elementAt(0), 3281985L);

            // Now do the next command
            res = doSingleChallenge(serialNumberKey);

            // Remove the challenge we processed
            pendingChallenges.remove(0);
        } while (pendingChallenges.size() > 0 && ErrorCodes.CHALLENGE_DS_SYNC_ERROR == res);

        return res;
    }

    /**
     * Posts event 512 with the new state only when it changes; run sets NONE directly at the end,
     * so that return posts no 512 event.
     */
    protected void setState( int state ) {
        if (this.state != state) {
            this.state = state;
            postEvent(new Event(512, new Integer(this.state)));
        }
    }

    /**
     * Sub-state changes post event 513 in the same way; repeated calls with the same value post
     * nothing.
     */
    protected void setSubState( int subState ) {
        if (this.subState != subState) {
            this.subState = subState;
            postEvent(new Event(513, new Integer(this.subState)));
        }
    }

    /**
     * When slot 32 of statistics.sourceFlags holds 2, the exit code becomes
     * COOKIE_INFO_SOURCE_DS_SYNC_ERROR whatever it was, even 0; otherwise the code passes through
     * unchanged.
     */
    protected int adjustErrorCode( int code ) {
        return statistics.sourceFlags[32] == 2 ? ErrorCodes.COOKIE_INFO_SOURCE_DS_SYNC_ERROR : code;
    }

    /**
     * Called last in run's finally block with the final exit code; it is empty here so that
     * subclasses can override it.
     */
    protected void onStateChanged( int state ) {
    }

    /**
     * Clears what a previous run left behind; syncMode and forceSync, set by startSync for this
     * run, are kept. syncCount starts at -1 so the first SyncData exchange is numbered 0.
     */
    protected void resetState() {
        statistics.reset();
        requestXml = null;
        commandName = null;
        responseCode = -1;
        responseText = null;
        responseBytes = null;
        responseObject = null;
        serialNumber = null;
        sysCode = null;
        appIdNode = null;
        clientIdNode = null;
        syncTypeCode = null;
        syncKey = null;
        kpinCodeLocation = -1;
        uploadResponses.removeAllElements();
        downloadResponses.removeAllElements();
        filePaths = null;
        fileIndex = 0;
        syncCount = -1;
        useExternalStorage = false;
        syncDirectory = null;
        resumeToken = null;
    }

    protected abstract int prepareConnect();

    /**
     * Sends one RespondToChallenge with the given key and parses the SecurityResponse; the return
     * value decides whether processPendingChallenges tries the next challenge.
     */
    protected int doSingleChallenge( byte[] serialNumberKey ) {
        int err;
        long t;

        log.debug("doSingleChallenge", "DoSingleChallenge");

        t = System.currentTimeMillis();
        err = respondToChallenge(serialNumberKey);
        statistics.prepareTime += System.currentTimeMillis() - t;
        if (0 != err) {
            return err;
        }

        err = sendAndVerify(false, false);
        if (err != 0) {
            return err;
        }

        t = System.currentTimeMillis();
        err = parseSecurityResponse();
        statistics.parseTime += System.currentTimeMillis() - t;
        return err;
    }

    /**
     * Reads the URL from sessionInfo, which run fills from the stored configuration record.
     */
    protected String getServerUrl() {
        return sessionInfo.getServiceUrl();
    }

    /**
     * Fetches each path in filePaths with GetFile and writes the decoded content under the files
     * folder. A path whose build or exchange fails is skipped, and the loop goes on. An exception
     * ends the remaining downloads. No error code is returned, so file problems do not stop run.
     */
    protected void downloadFiles() {
        try {
            // Check for any file paths
            if (filePaths == null) {
                return;
            }

            // Set the state
            setState(3);

            FileTools.createDirectory(FileTools.getBaseDirectory() + SyncHelper.filesFolder + "/");

            // Loop through each file, download & store
            int size = filePaths.size();
            // The fileIndex field serves as the loop variable so that GET_FILES capture files are
            // numbered per file.
            for (fileIndex = 0; fileIndex < size; fileIndex++) {
                String fileName;
                String path;
                long t;
                int err;

                // Get the file
                path = (String) filePaths.elementAt(fileIndex);
                log.debug("getFiles", "Path: " + path);

                // Prepare command
                t = System.currentTimeMillis();
                err = requestFile(path);
                statistics.prepareTime += System.currentTimeMillis() - t;
                if (0 != err) {
                    continue;
                }

                // Send and verify success
                err = sendAndVerify(false, false);
                if (0 != err) {
                    continue;
                }

                // Get the file name
                fileName = StringUtils.fileNameFromPath(path);

                // Parse the file and store
                log.debug("parseGetFileResponse", "Name: " + fileName);
                t = System.currentTimeMillis();
                // The local file name is the last part of the server path.
                parseGetFileResponse(fileName);
                statistics.parseTime += System.currentTimeMillis() - t;
            }
        } catch (Exception ex) {
            log.error("getFiles", "", ex);
        }
    }

    /**
     * True from startSync until run's finally block sets NONE, which comes after the final 518
     * event is posted.
     */
    public boolean isSyncing() {
        return state != 7;
    }

    /**
     * err is carried into the finally block, which records it as the exit code, so each early
     * return still saves and announces the statistics.
     */
    @Override
    public void run() {
        int err = 0;

        try {
            // Clears per-run fields first so that nodes, keys and responses from an earlier sync
            // cannot leak into this one.
            resetState();

            // Stored data sets and cache are cleared before syncing unless AppConfig.skipDataReset
            // says otherwise.
            if (!AppConfig.skipDataReset()) {
                syncSession.clearDataSets();
                syncSession.clearCache();
            }

            // Load the server configuration
            err = syncSession.readConfigRecord(sessionInfo);
            if (0 != err) {
                // The store's own error code is replaced, so callers only ever see
                // KEY_CONFIG_LOOKUP_FAILURE for a configuration load failure.
                err = ErrorCodes.KEY_CONFIG_LOOKUP_FAILURE;
                // Returning here still runs the finally block, which records this code; startTime
                // has not been set yet.
                return;
            }

            // Mark start time
            statistics.startTime = System.currentTimeMillis();

            // Load the sync options
            int optionsErr = syncSession.loadSyncState(syncOptions);

            // Set the syncOptions
            if (0 == optionsErr) {
                // Reached only when loadSyncState returned 0; otherwise capture stays off and
                // syncDirectory stays null, as resetState left them.
                useExternalStorage = syncOptions.saveSyncXml;
                syncDirectory = null;
                statistics.syncOption = syncOptions.syncOption;

                if (useExternalStorage) {
                    // Build the sync directory path with the timestamp
                    String path = FileTools.getSubDirectory(SyncHelper.syncXmlFolder);
                    if (null != path) {
                        // Each run captures into its own directory named after its start time; if
                        // the base directory is unavailable, capture is turned off.
                        syncDirectory = path + DateUtils.formatCompactDateTime(DateUtils.calendarOf(statistics.startTime)) + "/";
                        FileTools.createDirectory(syncDirectory);
                    } else {
                        useExternalStorage = false;
                    }
                }
            }
            statistics.saveEnabled = useExternalStorage;

            // Set state to AUTHORIZE (Client authorization)
            setState(0);
            // Runs before authorization because prepareAuthorizeClient reads the
            // isMode6Communication preference to decide whether to ask for the KPIN code location;
            // failures here are ignored.
            checkMode6Communication();

            // Set up the DataSetParser objects
            syncSession.loadInfoSources(infoSourceRegistry, sessionInfo, syncMode);

            // Perform the authorization
            long t = System.currentTimeMillis();
            // loadInfoSources has just filled the registry, which prepareAuthorizeClient needs for
            // strAppId and the SyncData commands need for their handlers.
            err = authorizeClient();
            statistics.authorizeTime = System.currentTimeMillis() - t;
            if (0 != err) {
                return;
            }

            // Do any challenges required
            t = System.currentTimeMillis();
            setState(1);
            err = processPendingChallenges();
            statistics.challengeTime = System.currentTimeMillis() - t;
            if (0 != err) {
                return;
            }

            // Prepare synchronization
            Vector rosterProviders = null;
            Vector listingProviders = null;
            // Handlers of type 36 and type 38 are moved out of this vector into their own groups,
            // so each group gets a separate SyncData exchange after the main one.
            Vector providers = infoSourceRegistry.getHandlers();

            // Now break out the roster and listing and do the sync as separate steps
            for (int indx = 0; indx < providers.size(); indx++) {
                // Get the source
                DataSetParser isp = ((DataSetParser) providers.elementAt(indx));

                // Extract any roster
                if (36 == isp.getType()) {
                    rosterProviders = new Vector();
                    rosterProviders.addElement(isp);
                    providers.removeElementAt(indx);
                    // Stepping the index back keeps the element that shifted into the removed slot
                    // from being skipped.
                    indx--;
                }

                // Extract any listing
                if (38 == isp.getType()) {
                    listingProviders = new Vector();
                    listingProviders.addElement(isp);
                    providers.removeElementAt(indx);
                    indx--;
                }
            }

            // Sync the providers first (roster & listing done by themselves)
            t = System.currentTimeMillis();
            setState(2);
            // A failure of the main group ends the sync; roster and listing failures below are
            // only stored and logged.
            err = syncAndStore(providers, true, false, false);
            statistics.syncDataTime = System.currentTimeMillis() - t;
            if (0 != err) {
                return;
            }

            if (rosterProviders != null) {
                t = System.currentTimeMillis();
                err = syncAndStore(rosterProviders, false, true, false);
                statistics.syncDataTime = System.currentTimeMillis() - t;
                statistics.rosterResult = err;

                if (0 != err) {
                    log.warn("run", "SyncData-Roster returned error code: " + err);
                }
            }

            if (listingProviders != null) {
                t = System.currentTimeMillis();
                err = syncAndStore(listingProviders, false, false, true);
                statistics.syncDataTime = System.currentTimeMillis() - t;
                statistics.listingResult = err;

                if (0 != err) {
                    log.warn("run", "SyncData-Listing returned error code: " + err);
                }
            }

            // Let's see if we need to download any files
            t = System.currentTimeMillis();
            // downloadFiles reports no code, so file problems do not change err.
            downloadFiles();
            statistics.getFilesTime = System.currentTimeMillis() - t;

            // Acknowledge the sync
            t = System.currentTimeMillis();
            setState(4);
            // The err from this call replaces any roster or listing error, so those errors reach
            // only rosterResult and listingResult.
            err = sendAcknowledged();
            statistics.acknowledgeTime = System.currentTimeMillis() - t;
            if (0 != err) {
                return;
            }

            // Process the server responses
            t = System.currentTimeMillis();
            // Upload statuses and download data collected during the SyncData exchanges are
            // applied only now, after the server acknowledged the sync.
            setState(5);
            processResponses();
            statistics.processTime = System.currentTimeMillis() - t;

            // Store the key values
            byte[] buf = new byte[49];
            // The 49-byte status record in block 0 supplies the organization name stored as
            // location; if the read fails, location stays empty.
            int rc = syncSession.readBlock(0, buf, 0);

            String location = "";
            if (rc >= 0) {
                StatusRecord sr = new StatusRecord();
                sr.decode(buf, 0);
                location = sr.organizationName;
            }

            // Read the status record again
            byte[] oldKeys = new byte[49];
            syncSession.readBlock(0, oldKeys, 0);

            // Clear the all synced successfully flag
            Activity activity = AppFactory.getCurrentActivity();
            // The all-synced flag is cleared before the key is stored with the serial number, the
            // saved activation key and the device and server details gathered during this run.
            PrefsStore.putBoolean(activity, KeyboxStore.PREFS_ALL_SYNCED_SUCCESSFUL, false);

            // Store the user key
            syncSession.addKey(serialNumber, oldKeys, PrefsStore.getString(activity, KeyboxStore.PREFS_ACTIVATION_KEY, ""), DeviceTools.getAppVersion(), location, syncKey, kpinCodeLocation, sessionInfo.serverHost);

            // Reset the activation key after use
            PrefsStore.putString(activity, KeyboxStore.PREFS_ACTIVATION_KEY, "");
            // The activation key is used once and then blanked; the serial number is remembered so
            // that a later non-forced sync can fall back to it in prepareAuthorizeClient.
            PrefsStore.putString(activity, KeyboxStore.PREFS_LAST_SERIAL_NUMBER, serialNumber);
        } catch (Exception ex) {
            // Any exception from the steps above ends the sync with UNHANDLED_ERROR and records
            // the state and sub-state it happened in.
            err = ErrorCodes.UNHANDLED_ERROR;
            statistics.lastError = ex;
            statistics.exitState = state;
            statistics.exitSubState = subState;

            StringBuffer buf = new StringBuffer("Caught exception in run");
            buf.append(", State=" + stateName(statistics.exitState));
            buf.append(", SubState=" + subStateName(statistics.exitSubState));
            log.error("run", buf.toString(), ex);
        } finally {
            // Save the stat summary
            err = adjustErrorCode(err);
            // adjustErrorCode may have replaced the code just before, even a 0 from a complete
            // sync.
            statistics.exitCode = err;
            statistics.launchType = syncMode;
            statistics.endTime = System.currentTimeMillis();
            syncSession.saveStatistics(statistics);

            statistics.saveSession();
            log.trace("run", statistics.toString());

            // When the sync was started through startSync, listeners receive the statistics while
            // isSyncing still reports true; state is reset only afterwards.
            postEvent(new Event(518, statistics));

            // Set directly rather than through setState, so no event is posted for the return to
            // NONE.
            state = 7;
            subState = 7;
            onStateChanged(statistics.exitCode);
        }
    }

    /**
     * Reads the AuthorizeClient result. A DSSyncError ends it at once, with 39731 for UDIDMismatch
     * and AUTHORIZE_DS_SYNC_ERROR for any other text. Otherwise the Challenge's Type attribute
     * picks a branch. The update branch derives one fresh challenge from SyncCode and a sync code
     * from KpinCode. The other branch loads the stored tokens for the serial number as pending
     * challenges and records one more derived from NewSyncCode. Each missing or malformed field
     * returns its own code.
     */
    protected int parseAuthorizeClientResponse() {
        int fieldIndex;
        String val;
        Element challengeObject;

        setSubState(5);

        // Get the DSSyncError (if exists)
        fieldIndex = responseObject.indexOf(null, "DSSyncError", 0);
        if (-1 != fieldIndex) {
            statistics.dsSyncError = (String) responseObject.getElement(fieldIndex).getChild(0);
            if ("UDIDMismatch".equals(statistics.dsSyncError)) {
                log.debug("parseAuthorizeClientResponse", "UDID mismatch error!");
                return (39731);
            } else {
                return ErrorCodes.AUTHORIZE_DS_SYNC_ERROR;
            }
        }

        // Get the Challenge node
        int challengeIndex = responseObject.indexOf(null, "Challenge", 0);
        if (-1 == challengeIndex) {
            return ErrorCodes.CHALLENGE_NOT_FOUND;
        }

        challengeObject = responseObject.getElement(challengeIndex);

        // syncTypeCode is kept because respondToChallenge echoes it and chooses its payload by it.
        syncTypeCode = challengeObject.getAttributeValue("", "Type");

        if (updateType.equals(syncTypeCode)) {
            int syncCodeIndex = challengeObject.indexOf("", "SyncCode", 0);
            if (syncCodeIndex == -1) {
                return ErrorCodes.SYNC_CODE_NOT_FOUND;
            }
            val = (String) challengeObject.getElement(syncCodeIndex).getChild(0);
            // Only the length is checked: the text must be present and have an even number of
            // characters, so a 3-character value fails while a 4-character one passes.
            if (null == val || val.length() % 2 != 0) {
                return ErrorCodes.INVALID_SYNC_CODE_FORMAT;
            }

            int kpinCodeIndex = challengeObject.indexOf("", "KpinCode", 0);
            if (kpinCodeIndex == -1) {
                return ErrorCodes.KPIN_CODE_NOT_FOUND;
            }
            String kPinCode = (String) challengeObject.getElement(kpinCodeIndex).getChild(0);

            if (null == kPinCode || kPinCode.length() % 2 != 0)
                return ErrorCodes.INVALID_KPIN_CODE_FORMAT;

            // The update branch answers exactly one challenge, built from the SyncCode text.
            byte[] challengeKey = deriveKey(val);
            pendingChallenges = new Vector();
            pendingChallenges.addElement(challengeKey);

            byte[] syncCode = new byte[16];
            byte[] tokenBytes = new byte[16];
            ByteUtils.clearBytes(syncCode, 0, 16);
            ByteUtils.clearBytes(tokenBytes, 0, 16);
            ByteUtils.writeString(tokenBytes, 0, kPinCode, 16);

            // syncCode is cleared and then filled by computeKpinLocation. It is kept in syncKey
            // for storeUserKey at the end of run, and written to the store here. A non-zero write
            // result aborts with SAVE_KPIN_CODE_FAILURE.
            kpinCodeLocation = SyncHelper.computeKpinLocation(tokenBytes, syncCode);

            syncKey = syncCode;
            int rc = syncSession.writeSyncCode(1, syncCode, 0);
            if (0 != rc) {
                return ErrorCodes.SAVE_KPIN_CODE_FAILURE;
            }
        } else {
            // The SyncCodeLoc text is checked only for presence; val is overwritten by the
            // NewSyncCode text below.
            int syncCodeLocIndex = challengeObject.indexOf("", "SyncCodeLoc", 0);
            if (syncCodeLocIndex == -1) {
                return ErrorCodes.SYNC_CODE_LOC_NOT_FOUND;
            }

            val = (String) challengeObject.getElement(syncCodeLocIndex).getChild(0);
            if (null == val) {
                return ErrorCodes.INVALID_SYNC_CODE_LOC_FORMAT;
            }

            int newSyncCodeIndex = challengeObject.indexOf("", "NewSyncCode", 0);
            if (newSyncCodeIndex == -1) {
                return ErrorCodes.NEW_SYNC_CODE_NOT_FOUND;
            }

            val = (String) challengeObject.getElement(newSyncCodeIndex).getChild(0);
            if (null == val || val.length() % 2 != 0) {
                return ErrorCodes.INVALID_NEW_SYNC_CODE_FORMAT;
            }

            // Parse KPIN code location from a server response
            if (mode6Pending) {
                // The flag is consumed here, so a later authorization expects the element only if
                // it asks again.
                mode6Pending = false;

                int kpinCodeLocationIndex = challengeObject.indexOf("", "KPinCodeLocation", 0);
                if (kpinCodeLocationIndex == -1) {
                    return ErrorCodes.SYNC_CODE_LOC_NOT_FOUND;
                }

                String locationTxt = (String) challengeObject.getElement(kpinCodeLocationIndex).getChild(0);
                // Integer.valueOf throws NumberFormatException on non-numeric text. That exception
                // reaches the catch in run, so the sync ends with UNHANDLED_ERROR rather than one of
                // this method's codes.
                kpinCodeLocation = Integer.valueOf(locationTxt);
                if (kpinCodeLocation == -1) {
                    return ErrorCodes.INVALID_SYNC_CODE_LOC_FORMAT;
                }
            }

            // Load the pending challenges for this serial number
            pendingChallenges = syncSession.getSyncTokens(serialNumber);
            // With no stored token for this serial number there is nothing to answer, so the sync
            // fails with READ_SYNC_CODE_FAILURE.
            if (null == pendingChallenges || pendingChallenges.size() == 0) {
                return ErrorCodes.READ_SYNC_CODE_FAILURE;
            }

            // The key derived from NewSyncCode is recorded as a sync token for the serial number
            // after the pending list has been read.
            deriveKey(val);
        }

        return 0;
    }

    /**
     * Treats the Result text either as a DSSyncError message, which is only logged, or as hex
     * content, which is decoded and written under the files folder with the given name. It returns
     * 0 in both cases. An exception here reaches the catch in downloadFiles, which ends the
     * remaining downloads.
     */
    protected int parseGetFileResponse( String fileName ) {
        byte[] b;
        String val;

        setSubState(5);
        log.debug("parseGetFileResponse", fileName);

        // Get the DSSyncErrorResponse (if exists)
        val = (String) responseObject.getChild(0);
        if (val.startsWith("DSSyncError")) {
            log.warn("parseGetFileResponse", val);
        } else {
            b = StringUtils.hexToBytes(val);
            FileTools.createSubDirectory(SyncHelper.filesFolder);
            FileTools.writeFileBytes(FileTools.getBaseDirectory() + SyncHelper.filesFolder + "/" + fileName, b);
        }

        return (0);
    }

    /**
     * Parses the reply to one RespondToChallenge. A DSSyncError gives CHALLENGE_DS_SYNC_ERROR, the
     * only code that lets processPendingChallenges move on to the next challenge. The
     * SecurityResponse text must equal "Authorized" exactly; then the stored old tokens for the
     * serial number are deleted and 0 is returned. Any other text gives NOT_AUTHORIZED.
     */
    protected int parseSecurityResponse() {
        int fieldIndex;
        int responseIndex;

        // Set the state
        setSubState(5);

        // Get the DSSyncError (if exists)
        fieldIndex = responseObject.indexOf(null, "DSSyncError", 0);
        if (-1 != fieldIndex) {
            statistics.dsSyncError = (String) responseObject.getElement(fieldIndex).getChild(0);
            return ErrorCodes.CHALLENGE_DS_SYNC_ERROR;
        }

        // Get the  response (must exist)
        responseIndex = responseObject.indexOf(null, "SecurityResponse", 0);
        if (-1 == responseIndex) {
            return ErrorCodes.SECURITY_RESPONSE_NOT_FOUND;
        }

        // Get the Authorized result
        if ("Authorized".equals((String) responseObject.getElement(responseIndex).getChild(0))) {
            syncSession.deleteOldSyncTokens(serialNumber);
            return (0);
        } else {
            return ErrorCodes.NOT_AUTHORIZED;
        }
    }

    /**
     * Every Error element under Acknowledgement is recorded in statistics and logged, even when
     * the status is OK. Only a Status of exactly "OK" succeeds: unlike the "ok" check on info
     * sources, this comparison is case-sensitive, and a missing Status fails.
     */
    protected int parseSyncAcknowledgedResponse() {
        Element ackNode;
        String status;
        int ackIndex;
        int type;
        Element errorNode;
        String err;

        // Set the state
        setSubState(5);

        // Get the Acknowledgement
        ackIndex = responseObject.indexOf(null, "Acknowledgement", 0);
        if (-1 == ackIndex) {
            return ErrorCodes.ACKNOWLEDGE_NOT_FOUND;
        }

        ackNode = responseObject.getElement(ackIndex);

        // Get the Status
        status = ackNode.getAttributeValue("", "Status");

        // Loop through each child node looking for any error status
        int childCount = ackNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            type = ackNode.getType(i);
            // The type check skips text and other non-element children, so getElement is called
            // only on elements.
            if (type == Node.ELEMENT) {
                errorNode = ackNode.getElement(i);
                if ("Error".equals(errorNode.getName())) {
                    err = (String) errorNode.getChild(0);
                    statistics.addAckError(err);
                    log.warn("parseSyncAcknowledgedResponse", "Ack Error: " + err);
                }
            }
        }

        if ("OK".equals(status)) {
            return (0);
        } else {
            return ErrorCodes.ACKNOWLEDGE_FAILED;
        }
    }

    /**
     * Checks the DSServerResponse of one SyncData exchange. UploadStatus and DownloadData are
     * stored for processResponses rather than parsed now, while DownloadFiles is parsed at once so
     * that filePaths is ready for downloadFiles. When extractFileList is true, both stored
     * elements are mandatory; the roster and listing exchanges pass false and may lack them.
     */
    protected int parseSyncDataResponse( boolean extractFileList ) {
        Element syncNode;
        String val;
        int fieldIndex;

        setSubState(5);

        fieldIndex = responseObject.indexOf(null, "DSServerResponse", 0);
        if (-1 == fieldIndex) {
            return ErrorCodes.SERVER_RESPONSE_NOT_FOUND;
        }

        // Get the <DSServerResponse>
        syncNode = responseObject.getElement(fieldIndex);
        // The response must echo the AppID sent in DSClientRequest. Any mismatch, including a
        // missing attribute, fails with META_DATA_MISMATCH.
        val = syncNode.getAttributeValue("", "AppID");
        if (!infoSourceRegistry.getName().equals(val)) {
            return ErrorCodes.META_DATA_MISMATCH;
        }

        // Process the UploadStatus node (if exists)
        fieldIndex = syncNode.indexOf(null, "UploadStatus", 0);
        if (-1 == fieldIndex && extractFileList) {
            return ErrorCodes.UPLOAD_STATUS_NOT_FOUND;
        }
        if (-1 != fieldIndex) {
            uploadResponses.addElement(syncNode.getElement(fieldIndex));
        }

        // Process the DownloadData node (if exists)
        fieldIndex = syncNode.indexOf(null, "DownloadData", 0);
        if (-1 == fieldIndex && extractFileList) {
            return ErrorCodes.DOWNLOAD_DATA_NOT_FOUND;
        }
        if (-1 != fieldIndex) {
            downloadResponses.addElement(syncNode.getElement(fieldIndex));
        }

        // Process the DownloadFiles node (if exists)
        fieldIndex = syncNode.indexOf(null, "DownloadFiles", 0);
        if (-1 != fieldIndex) {
            parseDownloadFiles(syncNode.getElement(fieldIndex));
        }

        return (0);
    }

    /**
     * Listener exceptions are logged and swallowed so that they do not end the sync; with no
     * listener, nothing happens.
     */
    protected void postEvent( Event event ) {
        try {
            if (null != eventListener) {
                eventListener.postEvent(event);
            }
        } catch (Exception ex) {
            log.error("postEvent", "Eating an Exception", ex);
        }
    }

    /**
     * Finds the 49-byte key record and builds the AuthorizeClient command. A forced sync reads
     * status block 0 and removes a preference key. Otherwise the serial comes from the new-serial
     * preference, which is then cleared, or else from the last synced serial, and its key id is
     * read. The record gives serialNumber and sysCode for later commands, and the whole record
     * goes out as KeyID in hex: 98 characters for 49 bytes.
     */
    protected int prepareAuthorizeClient() {
        Element cmdNode;
        int err;
        byte[] buf;
        StatusRecord sr;
        Activity act;
        String serial;

        setSubState(1);

        act = AppFactory.getCurrentActivity();
        buf = new byte[49];
        if (forceSync) {
            err = syncSession.readBlock(0, buf, 0);

            // Remove key
            PrefsStore.removeKey(act);
        } else {
            serial = PrefsStore.getString(act, KeyboxStore.PREFS_NEW_SERIAL_NUMBER, null);
            if (null == serial) {
                serial = PrefsStore.getString(act, KeyboxStore.PREFS_LAST_SERIAL_NUMBER, null);
            } else {
                PrefsStore.putString(act, KeyboxStore.PREFS_NEW_SERIAL_NUMBER, null);
            }

            err = syncSession.readKeyId(serial, buf, 0);

            // Get the UDID
            String udid = syncSession.getDeviceUdid(serial);
            // The stored UDID is replaced when it equals the marker text in the condition or when
            // the reactive preference is set; a new device GUID is generated, and udid takes the
            // value of DeviceTools.getAppVersion().
            if ((null != udid && udid.equals("setPhoneIdentidy")) || PrefsStore.getBoolean(act, KeyboxStore.PREFS_REACTIVE, false)) {
                PrefsStore.generateDeviceGuid(act);
                udid = DeviceTools.getAppVersion();
            }
            // The reactive flag is cleared on every non-forced run, whether or not it was set.
            PrefsStore.putBoolean(act, KeyboxStore.PREFS_REACTIVE, false);

            // Check for null udid
            if (null == udid) {
                // A missing UDID stops authorization before anything is built, with the same code
                // that a UDIDMismatch reply produces.
                return (39731);
            }

            // Save it off for subsequent calls
            PrefsStore.setDeviceGuid(act, udid);
        }
        // On a forced sync err comes from readBlock, otherwise from readKeyId; any negative result
        // means the key record could not be read.
        if (err < 0) {
            return ErrorCodes.COOKIE_LOOKUP_FAILURE;
        }

        sr = new StatusRecord();
        sr.decode(buf, 0);
        serialNumber = Integer.toString(sr.serialNumber);
        sysCode = sr.getSystemCodeHex();
        String keyID = StringUtils.bytesToHex(buf);

        // Create the AuthorizeClient node
        cmdNode = XmlBuilder.createElement(targetNamespace, "AuthorizeClient");
        cmdNode.setPrefix(null, targetNamespace);

        // Create the strAppId Element and add it to the command Element
        appIdNode = XmlBuilder.createElementWithValue(targetNamespace, "strAppId", infoSourceRegistry.getName());
        cmdNode.addChild(2, appIdNode);

        // Create the oClientIdentification Element
        clientIdNode = XmlBuilder.createElement(targetNamespace, "oClientIdentification");

        // Create the <AuthClientRequest>
        Node clientRequest = XmlBuilder.createElement(targetNamespace, "AuthClientRequest");
        // The UDID element carries DeviceTools.getAppVersion(), not the udid variable read above.
        clientRequest.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "UDID", DeviceTools.getAppVersion()));
        clientRequest.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "KeyID", keyID));

        // Request the KPIN code location when Mode 6 communication is on and no location is known
        if (!syncSession.hasKpinTokenLocation(serialNumber) && PrefsStore.getBoolean(act, "isMode6Communication", false)) {
            // The KPIN code location is requested only when mode 6 is on and no token location is
            // stored for this serial; mode6Pending then makes parseAuthorizeClientResponse require
            // the answer.
            mode6Pending = true;
            clientRequest.addChild(2, XmlBuilder.createElementWithValue(targetNamespace, "SendKPinCodeLocation", ""));
        } else {
            mode6Pending = false;
        }

        clientIdNode.addChild(2, clientRequest);
        cmdNode.addChild(2, clientIdNode);

        return sendCommand(cmdNode);
    }
}
