/*
 * Base for data set parsers that exchange sync records as XML InfoSource elements. The constructor
 * derives a name from the numeric type via typeName and stores a direction code, and write and
 * writeUpload put both on outgoing elements. Inbound, parseHeader reads a DSHeader's field
 * descriptors and hands each block of row text to processRecords. processRecords turns every
 * '^'-separated field into a typed value and calls the processRow hook once per row. State changes
 * and progress go out as events through postEvent to the listener set by setListener, while
 * per-kind counters track added, deleted and updated rows.
 */
package app.sync.soap;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.AppLog;
import app.util.LogManager;
import app.util.Logger;
import app.util.StringUtils;
import app.util.XmlBuilder;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.Vector;

public abstract class DataSetParser {
    /**
     * Data set names sent as the InfoSource Name attribute; typeName picks one of them by type
     * code.
     */
    public static String uploadKeyboxAssignment;
    public static String uploadPendingSwKeybox;
    public static String uploadKeyboxSnapshot;
    public static String uploadPendingHwKeybox;
    public static String securityCookies;
    public static String shellConfigs;
    public static String messages;
    public static String showings;
    public static String roster;
    public static String fieldHeader;
    public static String listing;
    public static String personals;
    public static String hotSheet;
    public static String listingLegend;
    public static String downloadFeedback;
    public static String checkVersions;
    public static String downloadEkeyConfigs;
    public static String syncMessages;
    public static String committedKeyboxSettings;
    public static String downloadPendingHwKeybox;
    public static String downloadKeyboxAssignment;
    public static String keyboxSyncErrors;
    public static String oneTimePassword;
    public static String downloadCbsCodes;
    public static String remoteProgrammingSystemCodes;
    /**
     * Direction attribute values, "1" for upload and "2" for download; isUpload compares against
     * the first.
     */
    public static String uploadDirection;
    public static String downloadDirection;
    protected static String emptyString;
    protected static String zeroString;
    public static String uploadVersions;
    public static String uploadSyncInfo;
    public static String uploadDeviceInfo;
    public static String uploadRegistration;
    public static String uploadCookies;
    public static String uploadEkeyConfigs;
    public static String uploadShellConfigs;
    public static String uploadFeedback;
    public static String uploadTracking;
    public static String uploadAppNavLog;
    public static String uploadAppRunLog;
    public static String uploadReadKeyBox;
    /**
     * One descriptor per DSHeader child, in column order; each row array built in processRecords
     * has the same length and order.
     */
    protected FieldDescriptor[] fieldDescriptors;
    /**
     * Sum of the descriptor sizes, recomputed by readFieldDefinitions for each header.
     */
    protected int recordLength;
    protected int fieldCount;
    /**
     * -1 means the record count is unknown, which disables the row count check in processRecords;
     * otherwise it holds the NumRecords attribute.
     */
    protected int numRecords;
    /**
     * Last state announced through setState; starting at -1 makes the first setState(0) in
     * parseHeader always post an event.
     */
    protected int state;
    protected final Logger logger;
    protected final KeyboxStore store;
    private final String name;
    private final String direction;
    private final int type;
    /**
     * Rows handed to processRow, per kind, reset by parseHeader; a row counts even when processRow
     * throws, but not when its fields fail to parse.
     */
    protected int updateCount;
    protected int addCount;
    protected int deleteCount;
    protected EventSink listener;

    static {
        uploadKeyboxAssignment = "UploadKeyboxAssignment";
        uploadPendingSwKeybox = "UploadPendingSWKeybox";
        uploadKeyboxSnapshot = "UploadKeyboxSnapshot";
        uploadPendingHwKeybox = "UploadPendingHWKeybox";
        securityCookies = "SecurityCookies";
        shellConfigs = "ShellConfigs";
        messages = "Messages";
        showings = "Showings";
        roster = "Roster";
        fieldHeader = "FieldHeader";
        listing = "Listing";
        personals = "Personals";
        hotSheet = "HotSheet";
        listingLegend = "ListingLegend";
        downloadFeedback = "DownloadFeedback";
        checkVersions = "CheckVersions";
        downloadEkeyConfigs = "DownloadeKEYConfigs";
        syncMessages = "SyncMessages";
        committedKeyboxSettings = "CommittedKeyboxSettings";
        downloadPendingHwKeybox = "DownloadPendingHWKeybox";
        downloadKeyboxAssignment = "DownloadKeyboxAssignment";
        keyboxSyncErrors = "KeyboxSyncErrors";
        oneTimePassword = "OneTimePassword";
        downloadCbsCodes = "DownloadCBSCodes";
        remoteProgrammingSystemCodes = "RemoteProgrammingSystemCodes";
        uploadDirection = "1";
        downloadDirection = "2";
        DataSetParser.emptyString = "";
        DataSetParser.zeroString = "0";
        uploadVersions = "UploadVersions";
        uploadSyncInfo = "UploadSyncInfo";
        uploadDeviceInfo = "UploadDeviceInfo";
        uploadRegistration = "UploadRegistration";
        uploadCookies = "UploadCookies";
        uploadEkeyConfigs = "UploadeKEYConfigs";
        uploadShellConfigs = "UploadShellConfigs";
        uploadFeedback = "UploadFeedback";
        uploadTracking = "UploadTracking";
        uploadAppNavLog = "UploadAppNavLog";
        uploadAppRunLog = "UploadAppRunLog";
        uploadReadKeyBox = "UploadReadKeyBox";
    }

    protected DataSetParser(final KeyboxStore store, final String direction, final int type) {
        this.recordLength = 0;
        this.fieldCount = 0;
        this.numRecords = -1;
        this.state = -1;
        this.logger = LogManager.getLogger(this.getClass().getName());
        this.store = store;
        // The name is derived once here; a type without a mapping yields an empty name.
        this.name = typeName(type);
        this.direction = direction;
        this.type = type;
    }

    // Maps a data set type code to its InfoSource name.
    public static final String typeName(final int n) {
        // Every nested default block returns on all paths, so no case falls through: codes 0 to 15
        // give upload names, 32 to 52 give download names, and any other code, such as 20 or -1,
        // gives an empty string. For example 7 gives UploadFeedback and 43 gives CheckVersions.
        switch (n) {
            default: {
                switch (n) {
                    default: {
                        switch (n) {
                            default: {
                                return "";
                            }
                            case 32: {
                                return DataSetParser.securityCookies;
                            }
                            case 33: {
                                return DataSetParser.shellConfigs;
                            }
                            case 34: {
                                return DataSetParser.messages;
                            }
                            case 35: {
                                return DataSetParser.showings;
                            }
                            case 36: {
                                return DataSetParser.roster;
                            }
                            case 37: {
                                return DataSetParser.fieldHeader;
                            }
                            case 38: {
                                return DataSetParser.listing;
                            }
                            case 39: {
                                return DataSetParser.personals;
                            }
                            case 40: {
                                return DataSetParser.hotSheet;
                            }
                            case 41: {
                                return DataSetParser.listingLegend;
                            }
                            case 42: {
                                return DataSetParser.downloadFeedback;
                            }
                            case 43: {
                                return DataSetParser.checkVersions;
                            }
                            case 44: {
                                return DataSetParser.downloadEkeyConfigs;
                            }
                            case 45: {
                                return DataSetParser.syncMessages;
                            }
                            case 46: {
                                return DataSetParser.committedKeyboxSettings;
                            }
                            case 47: {
                                return DataSetParser.downloadPendingHwKeybox;
                            }
                            case 48: {
                                return DataSetParser.downloadKeyboxAssignment;
                            }
                            case 49: {
                                return DataSetParser.keyboxSyncErrors;
                            }
                            case 50: {
                                return DataSetParser.oneTimePassword;
                            }
                            case 51: {
                                return DataSetParser.downloadCbsCodes;
                            }
                            case 52: {
                                return DataSetParser.remoteProgrammingSystemCodes;
                            }
                        }
                    }
                    case 6: {
                        return DataSetParser.uploadShellConfigs;
                    }
                    case 5: {
                        return DataSetParser.uploadEkeyConfigs;
                    }
                    case 4: {
                        return DataSetParser.uploadCookies;
                    }
                    case 3: {
                        return DataSetParser.uploadRegistration;
                    }
                    case 2: {
                        return DataSetParser.uploadDeviceInfo;
                    }
                    case 1: {
                        return DataSetParser.uploadSyncInfo;
                    }
                    case 0: {
                        return DataSetParser.uploadVersions;
                    }
                }
            }
            case 15: {
                return DataSetParser.uploadPendingHwKeybox;
            }
            case 14: {
                return DataSetParser.uploadKeyboxSnapshot;
            }
            case 13: {
                return DataSetParser.uploadPendingSwKeybox;
            }
            case 12: {
                return DataSetParser.uploadKeyboxAssignment;
            }
            case 11: {
                return DataSetParser.uploadReadKeyBox;
            }
            case 10: {
                return DataSetParser.uploadAppRunLog;
            }
            case 9: {
                return DataSetParser.uploadAppNavLog;
            }
            case 8: {
                return DataSetParser.uploadTracking;
            }
            case 7: {
                return DataSetParser.uploadFeedback;
            }
        }
    }

    /**
     * Adds an InfoSource carrying Name and Direction as a child of parent; 2 is kxml2's element
     * node type.
     */
    public void write(final Element parent) {
        parent.addChild(2, this.createInfoSource(parent));
    }

    /**
     * Hook that fills the Upload element; by default it stays empty.
     */
    protected void writeUploadBody(final Element upload) {
    }

    /**
     * Adds an InfoSource wrapping an Upload element, as built by createUpload.
     */
    public void writeUpload(final Element parent) {
        parent.addChild(2, this.createUpload(parent));
    }

    protected void setState(final int state) {
        // Posts event 519 with the new state only on a change, so repeated calls with the same
        // value stay silent; the field is assigned inside the event construction.
        if (this.state != state) {
            this.postEvent(new Event(519, new Integer(this.state = state)));
        }
    }

    protected Element createInfoSource(final Element parent) {
        final Element element = XmlBuilder.createElement(parent.getNamespace(), "InfoSource");
        element.setAttribute("", "Name", this.name);
        element.setAttribute("", "Direction", this.direction);
        return element;
    }

    /**
     * Unlike createInfoSource this carries no Direction attribute; the Upload child is filled by
     * writeUploadBody before it is attached.
     */
    protected Element createUpload(final Element parent) {
        final Element element = XmlBuilder.createElement(parent.getNamespace(), "InfoSource");
        element.setAttribute("", "Name", this.name);
        final Element upload = XmlBuilder.createElement(parent.getNamespace(), "Upload");
        this.writeUploadBody(upload);
        element.addChild(2, upload);
        return element;
    }

    protected boolean getBoolean(final Object[] row, final int column) {
        // True only when the column holds a Short equal to 1, since it goes through getShort;
        // types 0 and 4 produce Shorts.
        return this.getShort(row, column) == 1;
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The row accessors cast the stored object directly, so a column holding another type throws
     * ClassCastException; type 6 columns suit getString.
     */
    protected String getString(final Object[] row, final int column) {
        return (String)row[column];
    }

    public int getUpdateCount() {
        return this.updateCount;
    }

    /**
     * Needs a Long, which type 2 fields produce; a null column throws NullPointerException on
     * unboxing.
     */
    protected long getLong(final Object[] row, final int column) {
        return (Long)row[column];
    }

    /**
     * Needs a Short, made by type 4 and type 0 fields; unsigned byte values up to 255 fit because
     * they are widened to Short.
     */
    protected int getShort(final Object[] row, final int column) {
        return ((Short)row[column]).shortValue();
    }

    public boolean isUpload() {
        return this.direction.equals(DataSetParser.uploadDirection);
    }

    /**
     * Parses one data set element: resets the counters, reads the DSHeader, then processes Deletes
     * before Adds, or a plain record block when neither is present.
     */
    protected void parseHeader(final Element data) {
        this.setState(0);
        this.updateCount = 0;
        this.addCount = 0;
        this.deleteCount = 0;
        // A null namespace lets indexOf match DSHeader in any namespace; without a header no rows
        // are parsed and numRecords keeps its previous value.
        final int headerIndex = data.indexOf(null, "DSHeader", 0);
        if (headerIndex == -1) {
            this.logger.info("parseDSHeaderData", "No DSHeader to parse.");
            return;
        }
        // Reset before reading, so a missing NumRecords attribute leaves -1 and processRecords
        // skips its count check.
        this.numRecords = -1;
        final Element header = data.getElement(headerIndex);
        final String numRecordsText = header.getAttributeValue("", "NumRecords");
        if (numRecordsText != null) {
            // Non-numeric text makes parseInt throw NumberFormatException out of this method; a
            // value of zero or below, such as "0", ends parsing before any row is read.
            if ((this.numRecords = Integer.parseInt(numRecordsText, 10)) <= 0) {
                this.logger.info("parseDSHeaderData", "NumRecords attribute is zero.  Nothing to parse.");
                return;
            }
        }
        else {
            this.logger.info("parseDSHeaderData", "NumRecords attribute is not present!");
        }
        // Descriptors must be read before any rows, because processRecords sizes each row array
        // from them.
        this.readFieldDefinitions(header);
        final int deletesIndex = data.indexOf(null, "Deletes", 0);
        boolean hasDeletesOrAdds = false;
        if (deletesIndex != -1) {
            this.logger.info("parseDSHeaderData", "Parsing Deletes Node");
            final Node deletes = data.getElement(deletesIndex);
            // Only the first child, expected to be the text holding all rows, is read; an empty
            // Deletes element still counts as present.
            if (deletes.getChildCount() > 0) {
                this.setState(2);
                this.processRecords((String)deletes.getChild(0), false, true);
            }
            hasDeletesOrAdds = true;
        }
        // Adds are looked up independently of Deletes, so a set can carry both, handled in that
        // order under states 2 and then 3.
        final int addsIndex = data.indexOf(null, "Adds", 0);
        if (addsIndex != -1) {
            this.logger.info("parseDSHeaderData", "Parsing Adds Node");
            final Node adds = data.getElement(addsIndex);
            if (adds.getChildCount() > 0) {
                this.setState(3);
                this.processRecords((String)adds.getChild(0), true, false);
            }
            hasDeletesOrAdds = true;
        }
        if (!hasDeletesOrAdds) {
            // Without Deletes or Adds the element must hold exactly two children, with the record
            // text at index 1; any other count skips the rows.
            if (data.getChildCount() != 2) {
                this.logger.warn("parseDSHeaderData", "Too many child nodes!");
                return;
            }
            // The cast throws ClassCastException if the second child is not text.
            final String records = (String)data.getChild(1);
            this.setState(1);
            this.processRecords(records, false, false);
        }
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void afterParse(final Element data) {
    }

    protected void readFieldDefinitions(final Element header) {
        // Each call rebuilds fieldCount, the descriptors and recordLength, so a new DSHeader
        // replaces the previous layout; every child is taken as a field descriptor, in column
        // order.
        this.fieldDescriptors = new FieldDescriptor[this.fieldCount = header.getChildCount()];
        this.recordLength = 0;
        for (int i = 0; i < this.fieldCount; ++i) {
            final Element descriptor = header.getElement(i);
            this.fieldDescriptors[i] = new FieldDescriptor();
            this.fieldDescriptors[i].parseDescriptor(descriptor);
            this.recordLength += this.fieldDescriptors[i].size;
        }
        final byte[] buffer = new byte[this.recordLength];
    }

    protected void postEvent(final Event event) {
        try {
            // The event is dropped when there is no listener or the event is null; an exception
            // from the listener is logged and not rethrown, so parsing goes on.
            if (this.listener != null && event != null) {
                this.listener.postEvent(event);
            }
        }
        catch (Exception ex) {
            AppLog.logError(this.getClass(), "postEvent", ex);
        }
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void reset() {
    }

    // Rows are separated by '|', the fields of a row by '^'.
    protected void processRecords(final String text, final boolean isAdd, final boolean isDelete) {
        final Vector rows = StringUtils.split(text, '|');
        // The last split piece is not taken as a row, so the text is expected to end with '|': if
        // "a^1|b^2|" splits into three pieces, rowCount is 2.
        final int rowCount = rows.size() - 1;
        // When NumRecords was given and differs from rowCount, the whole block is skipped and no
        // row is processed.
        if (this.numRecords != -1 && this.numRecords != rowCount) {
            this.logger.warn("processCompressedRecords", "NumRecords value does not equal number of CDATA records!");
            return;
        }
        // Starting 100 ms in the past makes the first row post progress at once; later events need
        // more than 50 ms between them, so rows at 0, 30 and 60 ms post at 0 and 60.
        long lastProgress = System.currentTimeMillis() - 100L;
        for (int i = 0; i < rowCount; ++i) {
            final String row = (String)rows.elementAt(i);
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastProgress > 50L) {
                // The progress event carries the count of the rows kind being parsed: adds,
                // deletes or updates.
                this.postEvent(new Event(520, new int[] { isAdd ? this.addCount : (isDelete ? this.deleteCount : this.updateCount), rowCount }));
                lastProgress = currentTimeMillis;
            }
            try {
                // A fresh array per row, one slot per descriptor; a failure while filling it drops
                // only this row, logged by the outer catch, and no counter moves.
                final Object[] array = new Object[this.fieldDescriptors.length];
                String rest = row;
                for (int j = 0; j < array.length; ++j) {
                    final FieldDescriptor fieldDescriptor = this.fieldDescriptors[j];
                    // rest is not advanced in this branch, and the slot stays null when the split
                    // returns null.
                    if (fieldDescriptor.dataType == 7) {
                        // String array field: the rest of the row, split on '^'
                        final Vector parts = StringUtils.split(rest, '^');
                        if (parts != null) {
                            final String[] strings = new String[parts.size()];
                            for (int k = 0; k < strings.length; ++k) {
                                strings[k] = (String)parts.elementAt(k);
                            }
                            array[j] = strings;
                        }
                        continue;
                    }
                    final StringBuffer token = new StringBuffer();
                    // splitFirst returns the text after the first '^' and leaves the field text in
                    // token, so each field consumes one token from the row.
                    rest = StringUtils.splitFirst(rest, '^', token);
                    // Numbers are parsed in radix 10 with 0 passed as the fallback; unsigned kinds
                    // are stored one size up so their full range fits, type 0 in a Short, 1 in an
                    // Integer and 2 in a Long, so "200" as type 0 becomes Short 200, which a Byte
                    // could not hold.
                    switch (fieldDescriptor.dataType) {
                        default: {
                            // An unknown type has already consumed its token, so later columns
                            // stay aligned; its slot is null.
                            this.logger.warn("parseDSHeaderData", "Unexpected field data type: '" + fieldDescriptor.dataType + "' Skipping this field!");
                            array[j] = null;
                            continue;
                        }
                        case 6: {
                            array[j] = token.toString();
                            continue;
                        }
                        case 5: {
                            array[j] = new Integer(StringUtils.parseIntOr(token.toString(), 10, 0));
                            continue;
                        }
                        case 4: {
                            array[j] = new Short(StringUtils.parseShortOr(token.toString(), 10, (short) 0));
                            continue;
                        }
                        case 3: {
                            array[j] = new Byte(StringUtils.parseByteOr(token.toString(), 10, (byte) 0));
                            continue;
                        }
                        case 2: {
                            array[j] = new Long(StringUtils.parseUnsignedIntOr(token.toString(), 10, 0L));
                            continue;
                        }
                        case 1: {
                            array[j] = new Integer(StringUtils.parseUnsignedShortOr(token.toString(), 10, 0));
                            continue;
                        }
                        case 0: {
                            array[j] = new Short(StringUtils.parseUnsignedByteOr(token.toString(), 10, (short) 0));
                            continue;
                        }
                    }
                }
                try {
                    // An exception from processRow is logged with the row index, and the row is
                    // still counted below.
                    this.processRow(array, isAdd, isDelete);
                }
                catch (Exception ex) {
                    this.logger.error("parseDSHeaderData", "Error processing row " + i, ex);
                }
                // The counter follows the same flags used for the progress event, with isAdd
                // checked first.
                if (isAdd) {
                    ++this.addCount;
                }
                else if (isDelete) {
                    ++this.deleteCount;
                }
                else {
                    ++this.updateCount;
                }
            }
            catch (Exception ex) {
                this.logger.error("parseDSHeaderData", "Error parsing row " + i, ex);
            }
        }
    }

    /**
     * Hook receiving each parsed row, its values typed per descriptor; empty here.
     */
    protected void processRow(final Object[] row, final boolean isAdd, final boolean isDelete) {
    }

    public void setListener(final EventSink listener) {
        this.listener = listener;
        // The store, when present, gets the same listener, so its events reach the same sink.
        if (this.store != null) {
            this.store.setEventListener(listener);
        }
    }
}
