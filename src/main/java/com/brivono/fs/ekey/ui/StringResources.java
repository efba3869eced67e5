/*
 * Turns keybox session reports, sync summaries, event records and stored device state into display
 * text for the eKEY screens. Every key-based string passes through one abstract lookup. A subclass
 * implements getText and must be installed with setInstance before any label method runs;
 * otherwise getString throws. The outcome builders appendDetails and appendExitResult branch on an
 * exit code of zero and write into buffers the caller supplies. The detail-list builders return
 * Vectors of two-element label/value String arrays. Numeric codes map to string keys through
 * switch tables, and unmapped values fall back to empty text, the number itself, or a generic
 * error key.
 */
package com.brivono.fs.ekey.ui;

import app.ble.session.DeviceInfo;
import app.ble.session.ErrorMessages;
import app.ble.session.KeyboxActionRunner;
import app.ble.session.SessionReport;
import app.diag.codec.EventRecord;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.storage.KeyboxStore;
import app.sync.soap.ErrorCodes;
import app.sync.soap.SyncSummary;
import app.sync.soap.SyncTask;
import app.util.DateUtils;
import app.util.DeviceTools;
import app.util.StringUtils;
import com.brivono.fs.ekey.application.AppConfig;
import java.util.Calendar;
import java.util.Vector;

public abstract class StringResources {
    /**
     * The single shared translator behind getString. It stays null until setInstance runs, and
     * every key lookup in this class reads it, so replacing it changes the text all later calls
     * produce.
     */
    private static StringResources instance;

    /**
     * Protected so that only subclasses, which supply getText, can be created; the static methods
     * never build an instance themselves.
     */
    protected StringResources() {
    }

    public static final String statusText(KeyboxStore store) {
        // Reads the stored config on every call rather than caching it, so a region change saved
        // to the store shows on the next call. Region 'A' picks one status key and any other
        // character picks the other.
        ServerConfig serverConfig = new ServerConfig();
        store.readConfigRecord(serverConfig);
        return getString(serverConfig.region == 'A' ? StringKeys.REGION_A_STATUS : StringKeys.REGION_OTHER_STATUS);
    }

    public static final String getString(int key) {
        // Every key lookup in the class goes through this check, so calling a label method before
        // setInstance throws UnsupportedOperationException instead of returning null text.
        checkInitialized();
        return instance.getText(key);
    }

    private static final void appendExitDetails(SyncSummary syncRecord, StringBuffer detail, StringBuffer detailMsg) {
        // Only appendExitResult calls this, and only for a non-zero exit code; it forwards that
        // code to the shared error formatter.
        appendErrorDetails(syncRecord.exitCode, detail, detailMsg);
    }

    public static final String getTransferModeLabel(int mode) {
        // Mode 3 has no label of its own and returns the same empty string as any value outside 0
        // to 7, so a caller that shows the result cannot tell mode 3 from an unknown mode.
        switch (mode) {
            case 0:
                return getString(StringKeys.TRANSFER_MODE_0);
            case 1:
                return getString(StringKeys.TRANSFER_MODE_1);
            case 2:
                return getString(StringKeys.TRANSFER_MODE_2);
            case 3:
            default:
                return "";
            case 4:
                return getString(StringKeys.TRANSFER_MODE_4);
            case 5:
                return getString(StringKeys.TRANSFER_MODE_5);
            case 6:
                return getString(StringKeys.TRANSFER_MODE_6);
            case 7:
                return getString(StringKeys.TRANSFER_MODE_7);
        }
    }

    public static final String getUnknownLabel(int type) {
        return getString(StringKeys.DEFAULT_TYPE_LABEL);
    }

    public static final String formatByteProgress(int written, int total) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getString(IntConstants.SYNC_PROGRESS_RECEIVE_PREFIX));
        // The unit is chosen from total alone, so written and total always share a unit. Above
        // 0x100000 bytes (1,048,576) both values are divided by 1024*1024; at or below it, by
        // 1024. For example, written 524288 and total 2097152 reach formatDecimal as 0.5 and 2.0
        // with the megabyte text parts. A total of exactly 1048576 stays in kilobytes as 1024.0.
        if (total > 0x100000) {
            buffer.append(StringUtils.formatDecimal(((double) written) / ((double)1024 * (double)1024), 2));
            buffer.append(getString(IntConstants.SYNC_PROGRESS_RECEIVE_MEGABYTES_PART1));
            buffer.append(StringUtils.formatDecimal(((double) total) / ((double)1024 * (double)1024), 2));
            buffer.append(getString(IntConstants.SYNC_PROGRESS_RECEIVE_MEGABYTES_PART2));
        } else {
            buffer.append(StringUtils.formatDecimal(((double) written) / 1024d, 2));
            buffer.append(getString(IntConstants.SYNC_PROGRESS_RECEIVE_KILOBYTES_PART1));
            buffer.append(StringUtils.formatDecimal(((double) total) / 1024d, 2));
            buffer.append(getString(IntConstants.SYNC_PROGRESS_RECEIVE_KILOBYTES_PART2));
        }
        return buffer.toString();
    }

    public static final String getSyncStatusLabel(int status) {
        // Values 0 to 5 map to sync stage labels. Any other value returns an empty string, so an
        // out-of-range state shows as blank text instead of throwing.
        switch (status) {
            case 0:
                return getString(IntConstants.SYNC_STATE_AUTHORIZE);
            case 1:
                return getString(IntConstants.SYNC_STATE_CHALLENGE);
            case 2:
                return getString(IntConstants.SYNC_STATE_SYNC_DATA);
            case 3:
                return getString(IntConstants.SYNC_STATE_GET_FILES);
            case 4:
                return getString(IntConstants.SYNC_STATE_ACKNOWLEDGE);
            case 5:
                return getString(IntConstants.SYNC_STATE_PROCESS);
            default:
                return "";
        }
    }

    public static final String getModeLabel(int mode) {
        // Same pattern for the sub-state within a stage: 0 to 6 map to labels and any other value
        // gives an empty string.
        switch (mode) {
            case 0:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_CONNECT);
            case 1:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_PREPARE);
            case 2:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_SEND);
            case 3:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_RECEIVE);
            case 4:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_VERIFY);
            case 5:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_PARSE);
            case 6:
                return getString(IntConstants.SYNC_PROGRESS_SUB_STATE_DISCONNECT);
            default:
                return "";
        }
    }

    private static final void appendSuccessDetails(SyncSummary syncRecord, StringBuffer detail, StringBuffer detailMsg) {
        // Only the success text is added to detail; detailMsg gains no characters, so a successful
        // sync shows no resolution hint.
        detail.append(getString(IntConstants.SYNC_SUCCESS_MESSAGE));
        detailMsg.append("");
    }

    public static final Vector buildSessionDetails(SyncSummary syncRecord) {
        // Each row is a two-element {label, value} array with fixed English labels, so this
        // diagnostic list is not translated. Times go through calendarOf and the ISO formatter.
        // Each of the three exit rows pairs the hex form of a value with the name the sync code
        // looks up for it.
        Vector details = new Vector();
        details.addElement(new String[]{"Start", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(syncRecord.startTime))});
        details.addElement(new String[]{"End", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(syncRecord.endTime))});
        details.addElement(new String[]{"Total Time", String.valueOf(syncRecord.getTotalTime())});
        details.addElement(new String[]{"Sync XML Saved", String.valueOf(syncRecord.isComplete)});
        details.addElement(new String[]{"Launch Type ", SyncTask.syncModeName(syncRecord.launchType)});
        details.addElement(new String[]{"Exit Code", StringUtils.intToHex(syncRecord.exitCode) + ", " + ErrorCodes.nameOf(syncRecord.exitCode)});
        details.addElement(new String[]{"Exit State", StringUtils.intToHex(syncRecord.exitState) + ", " + SyncTask.stateName(syncRecord.exitState)});
        details.addElement(new String[]{"Exit Sub State", StringUtils.intToHex(syncRecord.exitSubState) + ", " + SyncTask.subStateName(syncRecord.exitSubState)});
        return details;
    }

    public static final Vector buildSessionSummary(SyncSummary syncRecord) {
        Vector details = new Vector();
        details.addElement(new String[]{"Start", DateUtils.formatDisplayDateTime(DateUtils.calendarOf(syncRecord.startTime), false)});
        details.addElement(new String[]{"End", DateUtils.formatDisplayDateTime(DateUtils.calendarOf(syncRecord.endTime), false)});
        details.addElement(new String[]{"Launch Type ", SyncTask.syncModeName(syncRecord.launchType)});
        // The exit code keeps only what follows the first four characters of intToHex's output, a
        // shorter form than the full hex shown by buildSessionDetails.
        details.addElement(new String[]{"Exit Code", StringUtils.intToHex(syncRecord.exitCode).substring(4)});
        return details;
    }

    public static final void appendExitResult(SyncSummary syncRecord, StringBuffer detail, StringBuffer detailMsg) {
        // Zero is the only success value; every other code, negatives included, goes to the error
        // formatter. Both paths append to the caller's buffers rather than replacing their
        // contents.
        if (syncRecord.exitCode == 0) {
            appendSuccessDetails(syncRecord, detail, detailMsg);
        } else {
            appendExitDetails(syncRecord, detail, detailMsg);
        }
    }

    /**
     * There is no null check, so passing null returns the class to the uninitialized state and the
     * next getString throws. The required call order is setInstance first, then any label method.
     */
    public static final void setInstance(StringResources str) {
        instance = str;
    }

    public static final String getLabelWithColon(int key) {
        // The colon and space are literal, unlike getSuffixedLabel, which looks up its suffix
        // through the translator.
        return getString(key) + ": ";
    }

    private static final void checkInitialized() {
        if (instance == null) {
            throw new UnsupportedOperationException("Strings has not been initialized!");
        }
    }

    public static final String getChoiceLabel(int count, int sngKey, int plrKey) {
        // Separators are added to the decimal text before formatting, and the grouped string
        // becomes the single token. Only a count of exactly 1 takes the singular key; 0, negative
        // counts and all others use the plural key.
        String qty = StringUtils.addThousandsSeparators(String.valueOf(count));
        if (count == 1) {
            return formatMessage(sngKey, qty);
        }
        return formatMessage(plrKey, qty);
    }

    public static final String buildSupportEmailBody(KeyboxStore store) {
        // Each line ends in CRLF. The greeting and headings are fixed English text, not translator
        // keys.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Have a question or comment about eKEY?  Please include your name and contact information in the body of this email.");
        buffer.append("\r\n");
        buffer.append("\r\n");
        buffer.append("Thank you,");
        buffer.append("\r\n");
        buffer.append("Lockbox Helpdesk");
        buffer.append("\r\n");
        // Config and status are read from the store into fresh objects. The System Code line joins
        // the config version and the status record's hex system code with a hyphen.
        ServerConfig config = new ServerConfig();
        store.readConfigRecord(config);
        StatusRecord status = new StatusRecord();
        store.readStatusRecord(status);
        buffer.append("\r\n");
        buffer.append("The following information has been gathered from your eKEY device:");
        buffer.append("\r\n");
        buffer.append("eKEY Information");
        buffer.append("\r\n");
        buffer.append("eKEY Version: ");
        buffer.append(DeviceTools.getAppVersionName());
        buffer.append("\r\n");
        buffer.append("Key Serial: ");
        buffer.append(String.valueOf(status.serialNumber));
        buffer.append("\r\n");
        buffer.append("System Code: ");
        buffer.append(config.version + "-" + status.getSystemCodeHex());
        buffer.append("\r\n");
        buffer.append("\r\n");
        buffer.append("Device Information");
        buffer.append("\r\n");
        // Writes one line of the form name(version, arch) from the three DeviceTools values.
        buffer.append(DeviceTools.getOsName()).append("(").append(DeviceTools.getOsVersion()).append(", ").append(DeviceTools.getOsArch()).append(")");
        buffer.append("\r\n");
        return buffer.toString();
    }

    public static final String getCountLabel(int count) {
        // Uses the shared singular/plural rule with the record-count keys; getActivityCountLabel
        // applies the same rule with the keybox activity keys.
        return getChoiceLabel(count, IntConstants.RECORD_COUNT_SINGULAR, IntConstants.RECORD_COUNT_PLURAL);
    }

    public static final String getSuffixedLabel(String txt) {
        return new StringBuffer().append(txt).append(getString(StringKeys.LABEL_SUFFIX)).toString();
    }

    public static final String formatPair(String label, String sub) {
        StringBuffer buffer = new StringBuffer();
        // Output is prefix, label and suffix, followed by the sub-prefix and sub only when sub is
        // non-null. An empty sub still adds the sub-prefix.
        buffer.append(getString(StringKeys.PAIR_PREFIX));
        buffer.append(label);
        buffer.append(getString(StringKeys.PAIR_SUFFIX));
        if (sub != null) {
            buffer.append(getString(StringKeys.PAIR_SUB_PREFIX));
            buffer.append(sub);
        }
        return buffer.toString();
    }

    public static final String getActivityCountLabel(int count) {
        return getChoiceLabel(count, IntConstants.KEYBOX_ACTIVITY_COUNT_SINGULAR, IntConstants.KEYBOX_ACTIVITY_COUNT_PLURAL);
    }

    private static final String formatHexCode(int code) {
        // Produces the same prefix and uppercase hex that appendErrorDetails writes, without the
        // line break; 0x9026 yields the prefix followed by "9026". Integer.toHexString adds no
        // leading zeros and prints a negative code as eight digits.
        return new StringBuffer().append(getString(IntConstants.ERROR_NUMBER_PREFIX)).append(Integer.toHexString(code).toUpperCase()).toString();
    }

    public static final String formatMessage(int key, String arg) {
        // The looked-up text is the template and arg fills its single token; formatMessagePair
        // does the same with two arguments, in order.
        return StringUtils.formatTokens(getString(key), new String[]{arg});
    }

    public static final String formatMessagePair(int key, String arg, String arg2) {
        return StringUtils.formatTokens(getString(key), new String[]{arg, arg2});
    }

    public static String getDeviceName(KeyboxStore store) {
        // The default is looked up before the try block so it is available on every return path,
        // including after an exception.
        String defaultName = getString(StringKeys.DEFAULT_DEVICE_NAME);
        try {
            // Prefers a non-empty nickname, then a non-empty name, then the default. Any exception
            // from the store or the key, including one from a null name, is printed and answered
            // with the default instead of propagating.
            KeyInfo kp = store.getActiveKey();
            if (kp == null) {
                return defaultName;
            }
            String name = kp.getNickname();
            if (name != null && name.length() > 0) {
                return name;
            }
            if (kp.getName().length() > 0) {
                return kp.getName();
            }
            return defaultName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defaultName;
    }

    private static final void appendErrorDetails(int exitCode, StringBuffer detail, StringBuffer detailMsg) {
        int titleKey;
        String desc;
        // detail receives the prefix, the uppercase hex code and a line break, then the title from
        // the first switch. For 0x9b05 that is the prefix, "9B05", CRLF and the parse-failure
        // title.
        detail.append(getString(IntConstants.ERROR_NUMBER_PREFIX));
        detail.append(Integer.toHexString(exitCode).toUpperCase());
        detail.append("\r\n");
        // Many codes share one title; for example, fourteen codes map to the missing-data title.
        // Any code not listed, including codes outside the 0x9bxx range, gets the unexpected-error
        // title.
        switch (exitCode) {
            case 0x9b00:
                titleKey = IntConstants.SYNC_ERROR_CONNECT_IO_ERROR;
                break;
            case 0x9b01:
                titleKey = IntConstants.SYNC_ERROR_SEND_IO_ERROR;
                break;
            case 0x9b02:
                titleKey = IntConstants.SYNC_ERROR_RECEIVE_IO_ERROR;
                break;
            case 0x9b03:
                titleKey = IntConstants.SYNC_ERROR_RECEIVE_HTTP_ERROR;
                break;
            case 0x9b04:
                titleKey = IntConstants.SYNC_ERROR_VERIFY_IO_ERROR;
                break;
            case 0x9b05:
                titleKey = IntConstants.SYNC_ERROR_PARSE_XML_FAILED;
                break;
            case 0x9b06:
            case 0x9b07:
            case 0x9b09:
            case 0x9b0a:
            case 0x9b0e:
            case 0x9b0f:
            case 0x9b11:
            case 0x9b15:
            case 0x9b17:
            case 0x9b1a:
            case 0x9b1d:
            case 0x9b1f:
            case 0x9b20:
            case 0x9b21:
                titleKey = IntConstants.SYNC_ERROR_MISSING_DATA;
                break;
            case 0x9b08:
                titleKey = IntConstants.SYNC_ERROR_SOAP_FAULT;
                break;
            case 0x9b0b:
                titleKey = IntConstants.SYNC_ERROR_PREPARE_FAILED;
                break;
            case 0x9b0c:
                titleKey = IntConstants.SYNC_ERROR_AUTHORIZE_FAILED;
                break;
            case 0x9b0d:
            case 0x9b19:
                titleKey = IntConstants.SYNC_ERROR_CHALLENGE_FAILED;
                break;
            case 0x9b10:
            case 0x9b12:
            case 0x9b16:
            case 0x9b18:
                titleKey = IntConstants.SYNC_ERROR_INCORRECT_DATA_FORMAT;
                break;
            case 0x9b13:
            case 0x9b14:
            case 0x9b1b:
                titleKey = IntConstants.SYNC_ERROR_SAVING_LOCAL_DATA;
                break;
            case 0x9b1c:
                titleKey = IntConstants.SYNC_ERROR_NOT_AUTHORIZED;
                break;
            case 0x9b22:
                titleKey = IntConstants.SYNC_ERROR_ACKNOWLEDGE_FAILED;
                break;
            case 0x9b23:
            case 0x9b24:
                titleKey = IntConstants.SYNC_ERROR_READING_LOCAL_DATA;
                break;
            case 0x9b25:
                titleKey = IntConstants.SYNC_ERROR_NO_NETWORK_COVERAGE;
                break;
            case 0x9b26:
                titleKey = IntConstants.SYNC_ERROR_NOT_ENOUGH_MEMORY;
                break;
            case 0x9b29:
            case 0x9b30:
            case 0x9b31:
                titleKey = StringKeys.SYNC_ERROR_9B29;
                break;
            case 0x9b32:
                titleKey = IntConstants.SYNC_ERROR_COOKIE_INFO_SOURCE_FAILURE;
                break;
            case 0x9bfe:
                titleKey = IntConstants.SYNC_ERROR_USER_CANCELLED;
                break;
            default:
                titleKey = IntConstants.SYNC_ERROR_UNEXPECTED_ERROR;
                break;
        }
        detail.append(getString(titleKey));
        // The resolution comes from a second, independent switch. Three codes get the
        // reset-auth-tokens advice, the cookie failure gets its own advice, user cancel gets an
        // empty string, and every other code gets the generic detail text.
        switch (exitCode) {
            case 0x9b0d:
            case 0x9b19:
            case 0x9b1c:
                desc = getString(IntConstants.SYNC_RESOLUTION_RESET_AUTH_TOKENS);
                break;
            case 0x9b32:
                desc = getString(IntConstants.SYNC_ERROR_RESOLUTION_COOKIE_INFO_SOURCE_FAILURE);
                break;
            case 0x9bfe:
                desc = "";
                break;
            default:
                desc = getString(StringKeys.ERROR_DETAIL);
                break;
        }
        detailMsg.append(desc);
    }

    public static final String getStatusLabel(int status) {
        // Values 0 to 13 map to keys. Any other value returns its decimal number, so 14 shows as
        // "14" rather than blank text. getSignalLabel does the same for 0 to 9.
        switch (status) {
            case 0:
                return getString(StringKeys.STATUS_0);
            case 1:
                return getString(StringKeys.STATUS_1);
            case 2:
                return getString(StringKeys.STATUS_2);
            case 3:
                return getString(StringKeys.STATUS_3);
            case 4:
                return getString(StringKeys.STATUS_4);
            case 5:
                return getString(StringKeys.STATUS_5);
            case 6:
                return getString(StringKeys.STATUS_6);
            case 7:
                return getString(StringKeys.STATUS_7);
            case 8:
                return getString(StringKeys.STATUS_8);
            case 9:
                return getString(StringKeys.STATUS_9);
            case 10:
                return getString(StringKeys.STATUS_10);
            case 11:
                return getString(StringKeys.STATUS_11);
            case 12:
                return getString(StringKeys.STATUS_12);
            case 13:
                return getString(StringKeys.STATUS_13);
            default:
                return String.valueOf(status);
        }
    }

    public static final String getSignalLabel(int state) {
        switch (state) {
            case 0:
                return getString(StringKeys.SIGNAL_0);
            case 1:
                return getString(StringKeys.SIGNAL_1);
            case 2:
                return getString(StringKeys.SIGNAL_2);
            case 3:
                return getString(StringKeys.SIGNAL_3);
            case 4:
                return getString(StringKeys.SIGNAL_4);
            case 5:
                return getString(StringKeys.SIGNAL_5);
            case 6:
                return getString(StringKeys.SIGNAL_6);
            case 7:
                return getString(StringKeys.SIGNAL_7);
            case 8:
                return getString(StringKeys.SIGNAL_8);
            case 9:
                return getString(StringKeys.SIGNAL_9);
            default:
                return String.valueOf(state);
        }
    }

    public static final Vector buildLogDetails(EventRecord record) {
        // Labels here end in a colon and space, unlike the session lists. The five flag rows each
        // pass a single-bit mask to hasFlag (8, 16, 2, 4, 1). They are listed in display order,
        // not bit order, next to the raw statusFlags value.
        Vector details = new Vector();
        details.addElement(new String[]{"Start: ", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(record.startTime))});
        details.addElement(new String[]{"End: ", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(record.endTime))});
        details.addElement(new String[]{"Total Time: ", String.valueOf(record.getDuration())});
        details.addElement(new String[]{"Exit Code: ", String.valueOf(record.exitCode)});
        details.addElement(new String[]{"Showing Count: ", String.valueOf(record.showingCount)});
        details.addElement(new String[]{"Message Count: ", String.valueOf(record.messageCount)});
        details.addElement(new String[]{"Logging Level: ", String.valueOf(record.loggingLevel)});
        details.addElement(new String[]{"Server Ignore Time: ", String.valueOf(record.ignoreTime)});
        details.addElement(new String[]{"Status Flags (Raw): ", String.valueOf(record.statusFlags)});
        details.addElement(new String[]{"Clear Debug Logs: ", String.valueOf(record.hasFlag(8))});
        details.addElement(new String[]{"Clear Diag Logs: ", String.valueOf(record.hasFlag(16))});
        details.addElement(new String[]{"Force Update: ", String.valueOf(record.hasFlag(2))});
        details.addElement(new String[]{"Reset Key: ", String.valueOf(record.hasFlag(4))});
        details.addElement(new String[]{"Upload Diag: ", String.valueOf(record.hasFlag(1))});
        details.addElement(new String[]{"Server datetime: ", String.valueOf(record.serverTime)});
        return details;
    }

    /**
     * Source of a sync message for a failed data set: its InfoSource name.
     */
    public static final String infoSourceTitle(String name) {
        // Returns the name unchanged, with no lookup or formatting.
        return name;
    }

    /**
     * Text of a sync message for a failed data set: its name, then the server's DSSyncError text
     * when the reply carried one.
     */
    public static final String syncErrorText(String name, String error) {
        // A null error yields only the name, so ("Set A", null) gives "Set A". A non-null error,
        // even an empty one, adds a colon and a space, so ("Set A", "") gives "Set A: ".
        return (error == null) ? name : name + ": " + error;
    }

    private static final String getBoolLabel(int status) {
        // Status 1 and 3 read as yes; 0, 2 and every other value read as no.
        return getString(status == 1 || status == 3 ? IntConstants.YES : IntConstants.NO);
    }

    private static final String getLevelLabel(int level) {
        int levelKey;
        // Levels 1 and 3 both use the level-1 key and level 2 has its own. Any other value,
        // including the 0 that getStatusText passes when no DeviceInfo is given, gets the default
        // key.
        switch (level) {
            case 1:
                levelKey = StringKeys.LEVEL_1;
                break;
            case 2:
                levelKey = StringKeys.LEVEL_2;
                break;
            case 3:
                levelKey = StringKeys.LEVEL_1;
                break;
            default:
                levelKey = StringKeys.LEVEL_DEFAULT;
                break;
        }
        return getString(levelKey);
    }

    private static final void appendCommandDetails(SessionReport session, StringBuffer summaryMsg, StringBuffer title, StringBuffer detail, StringBuffer detailMsg) {
        // title and detail are written before the switch, so they are filled for every code,
        // including the cases that return early.
        title.append(formatHexCode(session.exitCode));
        detail.append(getString(StringKeys.KEYBOX_ERROR_TITLE));
        int summaryKey;
        int hintKey;
        // Each listed code picks a summary key and a hint key, and several codes reuse another
        // code's summary or hint. 0x904a, 0x907e and 0x9a25 append only a summary and return
        // without adding to detailMsg. An unlisted code falls to the default branch.
        switch (session.exitCode) {
            case 0x9026:
            case 0x902a:
                summaryKey = StringKeys.KEYBOX_ERROR_9026;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x9027:
                summaryKey = StringKeys.KEYBOX_ERROR_9027;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x9028:
                summaryKey = StringKeys.KEYBOX_ERROR_9028;
                hintKey = StringKeys.KEYBOX_HINT_9028;
                break;
            case 0x9029:
                summaryKey = StringKeys.KEYBOX_ERROR_9029;
                hintKey = StringKeys.KEYBOX_HINT_9029;
                break;
            case 0x902b:
                summaryKey = StringKeys.KEYBOX_ERROR_902B;
                hintKey = StringKeys.KEYBOX_HINT_902B;
                break;
            case 0x902c:
                summaryKey = StringKeys.KEYBOX_ERROR_902C;
                hintKey = StringKeys.KEYBOX_HINT_902C;
                break;
            case 0x902d:
            case 0x9070:
            case 0x9076:
            case 0x907d:
                summaryKey = StringKeys.KEYBOX_ERROR_902D;
                hintKey = StringKeys.KEYBOX_HINT_902D;
                break;
            case 0x9041:
                summaryKey = StringKeys.KEYBOX_ERROR_9041;
                hintKey = StringKeys.KEYBOX_HINT_9041;
                break;
            case 0x9042:
            case 0x9043:
                summaryKey = StringKeys.KEYBOX_ERROR_9042;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x9044:
                summaryKey = StringKeys.KEYBOX_ERROR_9044;
                hintKey = StringKeys.KEYBOX_HINT_9044;
                break;
            case 0x9045:
                summaryKey = StringKeys.KEYBOX_ERROR_9045;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9046:
                summaryKey = StringKeys.KEYBOX_ERROR_9046;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x9047:
                summaryKey = StringKeys.KEYBOX_ERROR_9047;
                hintKey = StringKeys.KEYBOX_HINT_9047;
                break;
            case 0x9048:
                summaryKey = StringKeys.KEYBOX_ERROR_9048;
                hintKey = StringKeys.KEYBOX_HINT_9048;
                break;
            case 0x9049:
                summaryKey = StringKeys.KEYBOX_ERROR_9044;
                hintKey = StringKeys.KEYBOX_HINT_9049;
                break;
            case 0x904a:
                summaryMsg.append(getString(StringKeys.KEYBOX_ERROR_904A));
                detailMsg.append("");
                return;
            case 0x906a:
                summaryKey = StringKeys.KEYBOX_ERROR_906A;
                hintKey = StringKeys.KEYBOX_HINT_906A;
                break;
            case 0x906b:
                summaryKey = StringKeys.KEYBOX_ERROR_9044;
                hintKey = StringKeys.KEYBOX_HINT_906B;
                break;
            case 0x906c:
            case 0x907c:
                summaryKey = StringKeys.KEYBOX_ERROR_906C;
                hintKey = StringKeys.KEYBOX_HINT_9047;
                break;
            case 0x9071:
                summaryKey = StringKeys.KEYBOX_ERROR_9071;
                hintKey = StringKeys.KEYBOX_HINT_9071;
                break;
            case 0x9072:
            case 0x9073:
                summaryKey = StringKeys.KEYBOX_ERROR_9072;
                hintKey = StringKeys.KEYBOX_HINT_906B;
                break;
            case 0x9074:
            case 0x9075:
                summaryKey = StringKeys.KEYBOX_ERROR_9044;
                hintKey = StringKeys.KEYBOX_HINT_9041;
                break;
            case 0x9077:
                summaryKey = StringKeys.KEYBOX_ERROR_9077;
                hintKey = StringKeys.KEYBOX_HINT_9077;
                break;
            case 0x9078:
                summaryKey = StringKeys.KEYBOX_ERROR_9078;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x9079:
                summaryKey = StringKeys.KEYBOX_ERROR_9079;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x907a:
                summaryKey = StringKeys.KEYBOX_ERROR_907A;
                hintKey = StringKeys.KEYBOX_HINT_907A;
                break;
            case 0x907b:
                summaryKey = StringKeys.KEYBOX_ERROR_907B;
                hintKey = StringKeys.KEYBOX_HINT_907B;
                break;
            case 0x907e:
                summaryMsg.append(getString(StringKeys.KEYBOX_ERROR_907E));
                detailMsg.append("");
                return;
            case 0x907f:
                summaryKey = StringKeys.KEYBOX_ERROR_907F;
                hintKey = StringKeys.KEYBOX_HINT_9026;
                break;
            case 0x9080:
                summaryKey = StringKeys.KEYBOX_ERROR_9080;
                hintKey = StringKeys.KEYBOX_HINT_9047;
                break;
            case 0x9081:
                summaryKey = StringKeys.KEYBOX_ERROR_9081;
                hintKey = StringKeys.KEYBOX_HINT_9081;
                break;
            case 0x90e5:
                summaryKey = StringKeys.KEYBOX_ERROR_90E5;
                hintKey = StringKeys.KEYBOX_HINT_90E5;
                break;
            case 0x90e6:
                summaryKey = StringKeys.KEYBOX_ERROR_90E6;
                hintKey = StringKeys.KEYBOX_HINT_90E6;
                break;
            case 0x9a01:
                summaryKey = StringKeys.KEYBOX_ERROR_9A01;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9a12:
                summaryKey = StringKeys.KEYBOX_ERROR_9A12;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9a13:
                summaryKey = StringKeys.KEYBOX_ERROR_9A13;
                hintKey = StringKeys.KEYBOX_HINT_9047;
                break;
            case 0x9a14:
                summaryKey = StringKeys.KEYBOX_ERROR_9A14;
                hintKey = StringKeys.KEYBOX_HINT_9A14;
                break;
            case 0x9a16:
                summaryKey = StringKeys.KEYBOX_ERROR_9044;
                hintKey = StringKeys.KEYBOX_HINT_9A16;
                break;
            case 0x9a18:
                summaryKey = StringKeys.KEYBOX_ERROR_9A18;
                hintKey = StringKeys.KEYBOX_HINT_9A18;
                break;
            case 0x9a1a:
            case 0x9a1b:
            case 0x9a1c:
            case 0x9a1e:
                summaryKey = StringKeys.KEYBOX_ERROR_9A1A;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9a1d:
                summaryKey = StringKeys.KEYBOX_ERROR_9A1D;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9a20:
                summaryKey = StringKeys.KEYBOX_ERROR_9A20;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9a21:
                summaryKey = StringKeys.KEYBOX_ERROR_9A21;
                hintKey = StringKeys.ERROR_DETAIL;
                break;
            case 0x9a25:
                summaryMsg.append(getString(StringKeys.KEYBOX_ERROR_9A25));
                detailMsg.append("");
                return;
            default:
                summaryMsg.append(getLabelWithColon(StringKeys.KEYBOX_ERROR_LABEL));
                // Unlisted codes still get readable text from describeError, placed after the
                // summary label and its colon and space; the generic detail goes to detailMsg.
                summaryMsg.append(ErrorMessages.describeError(session.exitCode));
                detailMsg.append(getString(StringKeys.ERROR_DETAIL));
                return;
        }
        // Only the cases that break reach this point, and each of them has set both keys.
        summaryMsg.append(getString(summaryKey));
        detailMsg.append(getString(hintKey));
    }

    public static final String getActionLabel(int action) {
        // Action 2 has no label of its own and shares the fallback key with any unlisted value; 11
        // is the only value above 5 with its own label.
        switch (action) {
            case 0:
                return getString(StringKeys.ACTION_0);
            case 1:
                return getString(StringKeys.ACTION_1);
            case 2:
            default:
                return getString(StringKeys.ACTION_OTHER);
            case 3:
                return getString(StringKeys.ACTION_3);
            case 4:
                return getString(StringKeys.ACTION_4);
            case 5:
                return getString(StringKeys.ACTION_5);
            case 11:
                return getString(StringKeys.ACTION_11);
        }
    }

    public static final String getStatusText(int type, DeviceInfo info) {
        // subType stays 0 when info is null, so types 2 and 3 then return the default level text
        // and the "no" text.
        int subType = 0;
        if (info != null) {
            subType = info.getType();
        }
        // The type parameter is reused to hold the string key for the cases that break out to
        // getString. Cases 2 and 3 return directly with a label built from subType, and unknown
        // types return an empty string.
        switch (type) {
            case 1:
                type = StringKeys.STATUS_TYPE_1;
                break;
            case 2:
                return getLevelLabel(subType);
            case 3:
                return getBoolLabel(subType);
            case 4:
                type = StringKeys.STATUS_TYPE_4;
                break;
            case 5:
                type = StringKeys.STATUS_TYPE_5;
                break;
            case 6:
                type = StringKeys.STATUS_TYPE_6;
                break;
            case 7:
                type = StringKeys.STATUS_TYPE_7;
                break;
            case 8:
                type = StringKeys.STATUS_TYPE_8;
                break;
            default:
                return "";
        }
        return getString(type);
    }

    private static final void appendStatusDetails(SessionReport session, StringBuffer summaryMsg, StringBuffer title, StringBuffer detail, StringBuffer detailMsg) {
        // A null summaryMsg is skipped here; title, detail and detailMsg are appended to without a
        // check.
        if (summaryMsg != null) {
            summaryMsg.append(getString(StringKeys.KEYBOX_SUCCESS_SUMMARY));
        }
        detail.append(getString(StringKeys.KEYBOX_SUCCESS_TITLE));
        // Only actions 0 to 5 add to title; any other action leaves title as the caller passed it.
        switch (session.action) {
            case 0:
                // The checks run in order and the first match wins. Family 67 with product 68
                // reports restricted before any profile flag is read, and a released key takes
                // priority over every later state.
                if (session.familyCode == 67 && session.productCode == 68) {
                    title.append(getString(StringKeys.RESULT_RESTRICTED));
                    break;
                } else if (session.profile.isKeyReleased()) {
                    title.append(getString(StringKeys.RESULT_KEY_RELEASED));
                    break;
                } else if (session.profile.isShackleReleased()) {
                    title.append(getString(StringKeys.RESULT_SHACKLE_RELEASED));
                    break;
                } else if (session.profile.isKeyReturned()) {
                    title.append(getString(StringKeys.RESULT_KEY_RETURNED));
                    break;
                } else if (session.profile.isLocked()) {
                    title.append(getString(StringKeys.RESULT_LOCKED));
                    break;
                } else if (session.profile.isUnlocked()) {
                    title.append(getString(StringKeys.RESULT_UNLOCKED));
                    break;
                } else if (session.profile.isKeyMissing()) {
                    title.append(getString(StringKeys.RESULT_KEY_MISSING));
                    break;
                } else if (session.profile.isRestricted()) {
                    title.append(getString(StringKeys.RESULT_RESTRICTED));
                    break;
                } else if (session.profile.isTimedOut()) {
                    title.append(getString(StringKeys.RESULT_TIMED_OUT));
                    break;
                } else if (session.profile.isCancelled()) {
                    title.append(getString(StringKeys.RESULT_CANCELLED));
                    break;
                } else if (session.profile.isOutsideHours()) {
                    title.append(getString(StringKeys.RESULT_OUTSIDE_HOURS));
                    break;
                } else if (session.profile.isDenied()) {
                    title.append(getString(StringKeys.RESULT_DENIED));
                    break;
                } else {
                    title.append(getString(StringKeys.RESULT_OTHER));
                    break;
                }
            case 1:
                // Low is tested before critical, so a profile that reports both shows the low
                // text. The battery level follows in the same title, with the number and "%" as
                // the two tokens.
                if (session.profile.isBatteryLow()) {
                    title.append(getString(StringKeys.BATTERY_STATUS_LOW));
                } else if (session.profile.isBatteryCritical()) {
                    title.append(getString(StringKeys.BATTERY_STATUS_CRITICAL));
                } else {
                    title.append(getString(StringKeys.BATTERY_STATUS_NORMAL));
                }
                title.append(formatMessagePair(StringKeys.BATTERY_LEVEL_FORMAT, String.valueOf(session.getKeyboxBattery()), "%"));
                break;
            case 2:
                title.append(formatMessage(StringKeys.ACTION_2_RESULT, String.valueOf(session.keyboxSerial)));
                break;
            case 3:
                title.append(formatMessage(StringKeys.ACTION_3_RESULT, String.valueOf(session.keyboxSerial)));
                break;
            case 4:
                title.append(formatMessagePair(StringKeys.ACTION_4_RESULT, String.valueOf(session.pendingCount), String.valueOf(session.keyboxSerial)));
                break;
            case 5:
                title.append(getString(StringKeys.ACTION_5_RESULT));
                break;
        }
        // The warning is added when the battery is at or below the configured level; with a level
        // of 20, a battery reading of 20 shows it.
        if (session.getKeyboxBattery() <= AppConfig.getLowBatteryLevel()) {
            detailMsg.append(getString(IntConstants.KEYBOX_LOW_BATTERY_WARNING));
        }
        if (DeviceTools.isOnline()) {
            // When detailMsg already holds text, two line breaks leave a blank line before the
            // footer. When it is empty, a single leading line break comes first.
            if (detailMsg.length() > 0) {
                detailMsg.append("\r\n");
            }
            detailMsg.append("\r\n");
            // Passing true puts the support header line above the contact lines.
            detailMsg.append(getSupportFooter(true));
        }
    }

    public static final Vector buildRecordDetails(SessionReport session) {
        Vector details = new Vector();
        details.addElement(new String[]{"Start", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(session.startTime))});
        details.addElement(new String[]{"End", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(session.endTime))});
        details.addElement(new String[]{"Total Time", String.valueOf(session.getTotalTime())});
        details.addElement(new String[]{"Session Saved", String.valueOf(session.loggingEnabled)});
        details.addElement(new String[]{"Keybox Time", DateUtils.formatIsoTimestamp(session.keybox.toCalendar())});
        details.addElement(new String[]{"BT Addr", String.valueOf(session.bluetoothAddress)});
        details.addElement(new String[]{"Serial", String.valueOf(session.keyboxSerial)});
        // The system code is narrowed to int before hex formatting.
        details.addElement(new String[]{"System Code", StringUtils.intToHex((int) session.keyboxSystemCode)});
        details.addElement(new String[]{"Action", getActionLabel(session.action)});
        details.addElement(new String[]{"Exit Code", StringUtils.intToHex(session.exitCode) + ", " + ErrorMessages.describeError(session.exitCode)});
        details.addElement(new String[]{"Exit State", StringUtils.intToHex(session.exitState) + ", " + KeyboxActionRunner.stateName(session.exitState)});
        details.addElement(new String[]{"Last Command", StringUtils.intToHex(session.lastCommand)});
        details.addElement(new String[]{"Keybox Battery", session.getKeyboxBattery() + "%"});
        details.addElement(new String[]{"Cell Voltage", session.getCellVoltage() + "mV"});
        details.addElement(new String[]{"Temperature", session.getTemperature() + " C"});
        details.addElement(new String[]{"Shackle Count", String.valueOf(session.getShackleCount())});
        details.addElement(new String[]{"Access Count", String.valueOf(session.getAccessCount())});
        details.addElement(new String[]{"Augmented Count", String.valueOf(session.getAugmentedCount())});
        // The install date is stored as a day count from local midnight on 1 January 2000.
        // Multiplying by the long literal keeps the product in long range; in int arithmetic, days
        // * 86400000 would overflow after about 24 days. For example, 366 days lands on 1 January
        // 2001, because 2000 had 366 days.
        int days = session.getBatteryInstallDays();
        long msecs = DateUtils.toLocalMillis(2000, 1, 1, 0, 0, 0) + days * 86400000L;
        details.addElement(new String[]{"Battery Install Date (Raw): ", String.valueOf(days)});
        Calendar calendar = DateUtils.calendarOf(msecs);
        // MONTH counts from zero, so the +1 is needed or every date shows a month early.
        details.addElement(new String[]{"Battery Install Date: ", DateUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))});
        return details;
    }

    public static final Vector buildKeyboxSummary(SessionReport session) {
        // A short keybox view that shows the display-formatted time rather than the ISO timestamp
        // used by buildRecordDetails.
        Vector details = new Vector();
        details.addElement(new String[]{"Serial", String.valueOf(session.keyboxSerial)});
        details.addElement(new String[]{"System Code", StringUtils.intToHex((int) session.keyboxSystemCode)});
        details.addElement(new String[]{"Keybox Time", DateUtils.formatDisplayDateTime(session.keybox.toCalendar(), false)});
        details.addElement(new String[]{"Keybox Battery", session.getKeyboxBattery() + "%"});
        return details;
    }

    public static final Vector buildActionSummary(SessionReport session) {
        Vector details = new Vector();
        details.addElement(new String[]{"Start", DateUtils.formatDisplayDateTime(DateUtils.calendarOf(session.startTime), false)});
        details.addElement(new String[]{"End", DateUtils.formatDisplayDateTime(DateUtils.calendarOf(session.endTime), false)});
        details.addElement(new String[]{"Action", getActionLabel(session.action)});
        return details;
    }

    public static final void appendDetails(SessionReport session, StringBuffer summaryMsg, StringBuffer title, StringBuffer detail, StringBuffer detailMsg) {
        // Zero routes to success text built from the action; any other exit code routes to the
        // per-code error text. Both paths append to the same four buffers.
        if (session.exitCode == 0) {
            appendStatusDetails(session, summaryMsg, title, detail, detailMsg);
        } else {
            appendCommandDetails(session, summaryMsg, title, detail, detailMsg);
        }
    }

    public static final String getSupportFooter(boolean blankLine) {
        // The layout is an optional header line, then the contact prefix and contact on one line,
        // then the details line, then the closing, with no trailing line break.
        StringBuffer sb = new StringBuffer();
        if (blankLine) {
            sb.append(getString(StringKeys.SUPPORT_HEADER));
            sb.append("\r\n");
        }
        sb.append(getString(StringKeys.SUPPORT_CONTACT_PREFIX));
        sb.append(getString(StringKeys.SUPPORT_CONTACT));
        sb.append("\r\n");
        sb.append(getString(StringKeys.SUPPORT_DETAILS));
        sb.append("\r\n");
        sb.append(getString(StringKeys.SUPPORT_CLOSING));
        return sb.toString();
    }

    /**
     * The subclass maps a key to its text. Every getString call ends here after the initialization
     * check, so whatever this returns for an unknown key is what callers show.
     */
    protected abstract String getText(int i);
}
