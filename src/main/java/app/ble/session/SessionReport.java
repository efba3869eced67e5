/*
 * Collects what one keybox session produced (times, exit code and state, an 11-byte status block,
 * counters and a TX/RX frame log) so it can be packed into a binary record through encode and
 * decode, or saved as an XML file. During a session callers fill the public fields and, while
 * loggingEnabled is set, add each frame through appendTxRxLog. saveSession then builds a
 * KeyboxSession root from the device info, SessionInfo and Metrics nodes and the log, and writes
 * it under the keybox sessions directory. reset clears the fields and starts a fresh log, and the
 * constructor calls it, so logNode starts non-null. Battery, temperature and count values are not
 * kept as fields but read on demand from fixed offsets in keyboxData.
 */
package app.ble.session;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

import app.diag.model.DateStamp;
import app.diag.model.SyncHelper;
import app.util.AppLog;
import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.DeviceTools;
import app.util.FileTools;
import app.util.Record;
import app.util.StringUtils;
import app.util.XmlBuilder;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class SessionReport implements Record
{
    /**
     * Start and end of the session, passed to DateUtils.calendarOf for the report timestamps and
     * the file name; their difference is getTotalTime.
     */
    public long startTime;
    public long endTime;
    public long keyboxSerial = 0;
    public long keyboxSystemCode = 0;
    public int cryptoVersionSys = 0;
    public int cryptoVersionOld = 0;
    public final DateStamp keybox = new DateStamp();
    /**
     * Status block copied whole by encode and decode. The getters below read it by offset: byte 0
     * battery as BCD, 1 cell voltage, 2 signed temperature, 3 to 4 shackle count, 5 to 6 access
     * count, 7 to 8 augmented count, 9 to 10 battery install days.
     */
    public final byte[] keyboxData = new byte[11];
    public final ProfileRecord profile = new ProfileRecord();
    public int familyCode = 0;
    public int productCode = 0;
    public int firmwareVersion = 0;
    public int action;
    public int pendingCount;
    public int exitCode;
    public int exitState;
    public Exception lastError;
    public int lastCommand;
    public boolean loggingEnabled;
    /**
     * Root of the frame log; appendTxRxLog adds to it and saveSession attaches it under the
     * session root. reset swaps in a new empty element.
     */
    public Element logNode = null;
    public String bluetoothAddress;
    public byte timezoneQuarters;
    public long lockCaps;
    public int lockStatus;
    public String locale;
    public boolean adFlag;
    public String adValue;
    /**
     * Counters and timings from here down to disconnectTime appear only in the Metrics XML node,
     * never in the binary record.
     */
    public int totalFrames;
    public int bytesSent;
    public int bytesReceived;
    public long transmitTime;
    public long firstFrameTime;
    public long discoveryTime;
    public long idleDiscoverTime;
    public long connectTime;
    public long beginSessionTime;
    public long executeActionTime;
    public long endSessionTime;
    public long disconnectTime;
    public int hardwareMajor;
    public int hardwareMinor;
    public String hardwareDescription;
    public int firmwareMajor;
    public int firmwareMinor;
    public String firmwareDescription;
    public int bluetoothMajor;
    public int bluetoothMinor;
    public String bluetoothDescription;

    public SessionReport()
    {
        // Sets every default, including the empty log element and lockStatus 2, before any caller
        // touches the fields.
        reset();
    }

    @Override
    public int size()
    {
        // Fixed length of the binary record. The fields other than the keybox stamp take 63 bytes,
        // so the stamp's encoded size must make up the rest for encode, decode and this value to
        // agree.
        return 69;
    }

    @Override
    public int decode(byte[] src, int pos)
    {
        // Fields are read in the exact order encode writes them, and any change must be made in
        // both. The first four fields are read at fixed offsets and pos is then moved 24 bytes in
        // one step.
        int start = pos;
        startTime = ByteUtils.readInt64(0, src, pos + 0);
        endTime = ByteUtils.readInt64(0, src, pos + 8);
        keyboxSerial = ByteUtils.readUint32(0, src, pos + 16);
        keyboxSystemCode = ByteUtils.readUint32(0, src, pos + 20);
        pos += 24;
        // The keybox stamp reports how many bytes it consumed, so every following offset depends
        // on its length.
        pos += keybox.decode(src, pos + 0);
        action = ByteUtils.readUnsignedByte(src, pos);
        pos++;
        exitCode = ByteUtils.readInt32(0, src, pos + 0);
        pos += 4;
        exitState = ByteUtils.readUnsignedByte(src, pos + 0);
        pos++;
        lastCommand = ByteUtils.readInt32(0, src, pos + 0);
        pos += 4;
        ByteUtils.copyBytes(src, pos, keyboxData, 0, keyboxData.length);
        pos += keyboxData.length;
        loggingEnabled = ByteUtils.readBoolean(src, pos);
        pos++;
        // The Bluetooth address always occupies 12 bytes whatever the text length, so pos advances
        // by a constant.
        bluetoothAddress = ByteUtils.decodeString(src, pos, 12);
        pos += 12;
        lockCaps = ByteUtils.readUint32(0, src, pos);
        pos += 4;
        lockStatus = ByteUtils.readUnsignedByte(src, pos);
        pos++;
        // number of bytes consumed
        return pos - start;
    }

    @Override
    public int encode(byte[] dst, int pos)
    {
        // Mirrors decode field for field. Each write helper returns its byte count, but after
        // copyBytes and writeString pos is moved by the fixed lengths 11 and 12.
        int start = pos;
        pos += ByteUtils.writeInt64(0, dst, pos + 0, startTime);
        pos += ByteUtils.writeInt64(0, dst, pos + 0, endTime);
        pos += ByteUtils.writeUint32(0, dst, pos + 0, keyboxSerial);
        pos += ByteUtils.writeUint32(0, dst, pos + 0, keyboxSystemCode);
        pos += keybox.encode(dst, pos + 0);
        pos += ByteUtils.writeUint8(dst, pos + 0, action);
        pos += ByteUtils.writeInt32(0, dst, pos + 0, exitCode);
        pos += ByteUtils.writeUint8(dst, pos + 0, exitState);
        pos += ByteUtils.writeInt32(0, dst, pos + 0, lastCommand);
        ByteUtils.copyBytes(keyboxData, 0, dst, pos + 0, keyboxData.length);
        pos += keyboxData.length;
        pos += ByteUtils.writeBoolean(dst, pos + 0, loggingEnabled);
        ByteUtils.writeString(dst, pos + 0, bluetoothAddress, 12);
        pos += 12;
        pos += ByteUtils.writeUint32(0, dst, pos + 0, lockCaps);
        pos += ByteUtils.writeUint8(dst, pos + 0, lockStatus);
        return pos - start;
    }

    @Override
    public Record copy()
    {
        // Returns a new instance in its reset state; no field values are carried over.
        return new SessionReport();
    }

    protected void appendMetricsNode(Element parent)
    {
        // Children are built first and the Metrics node is attached to parent only at the end, so
        // an exception partway leaves parent without a partial node and is only logged. Child type
        // 2 is kXML's element node type.
        try
        {
            String ns = parent.getNamespace();
            Node node = XmlBuilder.createElement(ns, "Metrics");
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "TotalFrames", String.valueOf(totalFrames)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "BytesSent", String.valueOf(bytesSent)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "BytesReceived", String.valueOf(bytesReceived)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "TotalTime", String.valueOf(getTotalTime())));
            // Total time minus the idle discovery time; for example 5000 ms total with 1200 idle
            // gives 3800.
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "TotalTimeNoIdle", String.valueOf(getTotalTime() - idleDiscoverTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "TotalTransmitTime", String.valueOf(transmitTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "IdleDiscoverTime", String.valueOf(idleDiscoverTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "AvgFrame", String.valueOf(getAvgFrame())));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "AvgFrame2Plus", String.valueOf(getAvgFrame2Plus())));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "FirstFrameTime", String.valueOf(firstFrameTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "DiscoveryTime", String.valueOf(discoveryTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "ConnectTime", String.valueOf(connectTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "BeginSessionTime", String.valueOf(beginSessionTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "ExecuteActionTime", String.valueOf(executeActionTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "EndSessionTime", String.valueOf(endSessionTime)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "DisconnectTime", String.valueOf(disconnectTime)));
            parent.addChild(2, node);
        }
        catch (Exception ex)
        {
            AppLog.logError(SessionReport.class, "appendMetricsNode", ex);
        }
    }

    protected void appendSessionInfoNode(Element parent)
    {
        try
        {
            // Same pattern as the metrics node: an exception while building any child is logged
            // and SessionInfo is not attached.
            int days;
            String ns = parent.getNamespace();
            Node node = XmlBuilder.createElement(ns, "SessionInfo");
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "StartTime", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(startTime))));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "EndTime", DateUtils.formatIsoTimestamp(DateUtils.calendarOf(endTime))));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "KeyboxTime", DateUtils.formatIsoTimestamp(keybox.toCalendar())));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "KeyboxSerial", String.valueOf(keyboxSerial)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "KeyboxSystemCode", StringUtils.intToHex((int) keyboxSystemCode)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "Action", KeyboxActionRunner.actionName(action)));
            // Exit code and state are written as hex followed by a readable name, for example a
            // hex code then its error text.
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "ExitCode", StringUtils.intToHex(exitCode) + ", " + ErrorMessages.describeError(exitCode)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "ExitState", StringUtils.intToHex(exitState) + ", " + KeyboxActionRunner.stateName(exitState)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "LastCommand", StringUtils.intToHex(this.lastCommand)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "KeyboxBattery", getKeyboxBattery() + "%"));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "CellVoltage", getCellVoltage() + "mV"));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "Temperature", getTemperature() + " C"));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "ShackleCount", String.valueOf(getShackleCount())));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "AccessCount", String.valueOf(getAccessCount())));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "AugmentedCount", String.valueOf(getAugmentedCount())));
            // battery install date is stored as days since 2000-01-01
            long date = DateUtils.toLocalMillis(2000, 1, 1, 0, 0, 0);
            // Adds whole days as 86400000 ms each; 31 days from 2000-01-01 gives 2000-02-01.
            date += 86400000L * (days = getBatteryInstallDays());
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "BatteryInstallDateRaw", String.valueOf(getBatteryInstallDays())));
            Calendar cal = DateUtils.calendarOf(date);
            // Calendar fields 1, 2 and 5 are year, zero-based month and day of month, hence the +1
            // on the month.
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "BatteryInstallDate", DateUtils.formatDate(cal.get(1), cal.get(2) + 1, cal.get(5))));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "CryptoVersionKOld", StringUtils.intToHex(cryptoVersionOld)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "CryptoVersionKSys", StringUtils.intToHex(cryptoVersionSys)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "FamilyCode", StringUtils.intToHex(familyCode)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "ProductCode", StringUtils.intToHex(productCode)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "FirmwareVersion", StringUtils.intToHex(firmwareVersion)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "BluetoothAddress", bluetoothAddress));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "LockCaps", String.valueOf(lockCaps)));
            node.addChild(2, XmlBuilder.createElementWithValue(ns, "LockStatus", String.valueOf(lockStatus)));
            parent.addChild(2, node);
        }
        catch (Exception ex)
        {
            AppLog.logError(SessionReport.class, "appendSessionInfoNode", ex);
        }
    }

    public void appendTxRxLog(boolean tx, String hex)
    {
        try
        {
            // Frames are dropped silently unless logging is on; logNode must be non-null, which
            // reset ensures.
            if (loggingEnabled)
            {
                // Each entry is a TX or RX element with a wall-clock millisecond Time attribute
                // and the hex string as a text child (kXML node type 4).
                Element node = XmlBuilder.createElement(logNode.getNamespace(), tx ? "TX" : "RX");
                node.setAttribute("", "Time", String.valueOf(System.currentTimeMillis()));
                node.addChild(4, hex);
                logNode.addChild(2, node);
            }
        }
        catch (Exception ex)
        {
            // A failure here is logged and not rethrown, so a logging problem does not interrupt
            // the caller's session.
            AppLog.logError(SessionReport.class, "appendTxRxLog", ex);
        }
    }

    public void reset()
    {
        // Clears the per-session fields so one instance can be reused across sessions.
        action = 0;
        exitCode = 0;
        exitState = 0;
        familyCode = 0;
        productCode = 0;
        firmwareVersion = 0;
        keyboxSerial = 0;
        keyboxSystemCode = 0;
        cryptoVersionSys = 0;
        cryptoVersionOld = 0;
        keybox.reset();
        profile.reset();
        pendingCount = 0;
        loggingEnabled = false;
        // Replaces the log with an empty one, so entries from an earlier session are dropped.
        // lastCommand, lastError and the hardware, firmware and Bluetooth version fields are not
        // touched here.
        logNode = XmlBuilder.createElement("", "TxRxLog");
        bluetoothAddress = "";
        timezoneQuarters = 0;
        lockCaps = 0;
        // lockStatus starts at 2 rather than 0, and that is the value encoded if no session sets
        // it.
        lockStatus = 2;
        locale = "";
        adFlag = false;
        adValue = "";
        totalFrames = 0;
        bytesSent = 0;
        bytesReceived = 0;
        transmitTime = 0;
        firstFrameTime = 0;
        startTime = 0;
        endTime = 0;
        discoveryTime = 0;
        idleDiscoverTime = 0;
        connectTime = 0;
        beginSessionTime = 0;
        executeActionTime = 0;
        endSessionTime = 0;
        disconnectTime = 0;
    }

    public int getAccessCount()
    {
        // Bytes 5 and 6 of keyboxData read as an unsigned 16-bit value, range 0 to 65535.
        return ByteUtils.readUint16(0, keyboxData, 5);
    }

    public int getAugmentedCount()
    {
        return ByteUtils.readUint16(0, keyboxData, 7);
    }

    public final float getAvgFrame()
    {
        // Plain average of transmit time per frame, for example 900 over 3 frames gives 300. With
        // zero frames float division gives NaN or infinity and does not throw.
        return (float) transmitTime / (float) totalFrames;
    }

    public final float getAvgFrame2Plus()
    {
        // Leaves out the first frame's time and the first frame. For example, a transmit time of
        // 900, a first frame of 300 and 3 frames give 300. With fewer than two frames the result
        // is NaN or -0.0.
        return (float) (transmitTime - firstFrameTime) / (float) (totalFrames - 1);
    }

    public int getBatteryInstallDays()
    {
        // Days counted from 2000-01-01, used by appendSessionInfoNode to derive the install date.
        return ByteUtils.readUint16(0, keyboxData, 9);
    }

    public int getCellVoltage()
    {
        return ByteUtils.readUnsignedByte(keyboxData, 1);
    }

    public int getKeyboxBattery()
    {
        // Byte 0 is decoded as BCD, so its two hex digits are read as decimal digits of the
        // percentage.
        return ByteUtils.readBcdByte(keyboxData, 0);
    }

    public final long getTotalTime()
    {
        // For example a start of 2000 and an end of 5000 give 3000; if endTime was never set the
        // result is negative.
        return endTime - startTime;
    }

    public int getShackleCount()
    {
        return ByteUtils.readUint16(0, keyboxData, 3);
    }

    public int getTemperature()
    {
        // Read as a signed byte, so temperatures below zero come out negative.
        return ByteUtils.readByte(keyboxData, 2);
    }

    public void saveSession()
    {
        ByteArrayOutputStream out = null;
        try
        {
            String dir = FileTools.getSubDirectory(SyncHelper.keyboxSessionsDir);
            // Nothing is written unless logging is on and the sessions directory resolves to a
            // path.
            if (loggingEnabled && dir != null)
            {
                // The file name is the directory as returned, then the compact start time, a dash,
                // the action name and .xml.
                StringBuffer pathBuffer = new StringBuffer();
                pathBuffer.append(dir);
                pathBuffer.append(DateUtils.formatCompactDateTime(DateUtils.calendarOf(startTime)));
                pathBuffer.append("-");
                pathBuffer.append(KeyboxActionRunner.actionName(action));
                pathBuffer.append(".xml");

                // The root uses the log's namespace. Children go in a fixed order: device info,
                // SessionInfo, Metrics, then the frame log.
                Element root = XmlBuilder.createElement(logNode.getNamespace(), "KeyboxSession");
                DeviceTools.appendDeviceInfoNode(root);
                appendSessionInfoNode(root);
                appendMetricsNode(root);
                root.addChild(2, logNode);

                // The whole document is serialized to memory as UTF-8 and written with a single
                // call, so a failed serialization writes no file.
                out = new ByteArrayOutputStream();
                XmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
                serializer.setOutput(out, "utf-8");
                root.write(serializer);
                serializer.flush();

                FileTools.writeFileBytes(pathBuffer.toString(), out.toByteArray());
            }
        }
        catch (Exception ex)
        {
            AppLog.logError(getClass(), "saveSession", ex);
        }
        finally
        {
            // Runs on every path, including when logging was off and out is still null.
            FileTools.closeOutputStream(out);
        }
    }
}
