/*
 * Collects the results and timings of one sync session and offers them three ways: a fixed-size
 * binary record (size, encode, decode), XML sections for a saved session file, and a text dump
 * (toString). Callers fill the public fields directly during a sync, add per-data-set results with
 * addInfoSource and acknowledgement errors with addAckError, and call reset to start over. Only
 * the outcome fields, counters and source flags go into the binary record. Metrics, download
 * totals, info sources and ack errors appear only in the saved XML or the text output.
 */
package app.sync.soap;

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

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * This class tracks the information that describes the state of the sync session.
 */
public class SyncSummary implements Record {
    /********************************************************/
    /*  Complete record of key information from sync        */
    /********************************************************/
    public long   startTime;       /* Sync start timestamp */
    public long   endTime;         /* Sync complete timestamp */
    public int    exitCode;        /* One of ErrorCodes */
    public int    exitState;       /* A state, see SyncTask.stateName */
    public int    exitSubState;    /* A sub-state, see SyncTask.subStateName */
    public int    errorCount;
    public int    warningCount;
    public int    launchType;      /* A sync mode, see SyncTask.syncModeName */
    /**
     * Holds one byte per data set, indexed by the data set's id and set from its result code by
     * addInfoSource. It is encoded as is, so its length of 64 is part of the record size.
     */
    public final byte[] sourceFlags = new byte[64];
    public boolean isComplete;

    public Element        faultNode;
    public Exception  lastError;
    /**
     * Gates saveSession and is stored in the binary record; reset turns it off.
     */
    public boolean    saveEnabled;
    public String     dsSyncError;
    public int        rosterResult;
    public int        listingResult;
    public int        syncOption;

    /**
     * Keyed by data set name; only the first entry for a given name is kept.
     */
    private Hashtable infoSources   = new Hashtable();
    /**
     * Acknowledgement error messages in arrival order, reported only by toString.
     */
    private final Vector ackErrors  = new Vector();

    /**
     * Per-data-set download time and record count, indexed like sourceFlags. reset sets every slot
     * to -1, which appendMetricsNode treats as unused.
     */
    public final long[] downloadTotals = new long[64];
    public final long[] downloadCounts = new long[64];


    /**** Web Session Metrics ****/
    public long authorizeTime;
    public long challengeTime;
    public long syncDataTime;
    public long getFilesTime;
    public long acknowledgeTime;
    public long processTime;
    public long bytesSent;
    public long bytesReceived;
    public long prepareTime;
    public long connectTime;
    public long sendTime;
    public long receiveTime;
    public long verifyTime;
    public long parseTime;
    /**
     * The divisor for every Avg getter. Zero makes those averages 0 instead of dividing by zero.
     */
    public int webCallCount;

    /************************************************************************/
    /*  public Methods                                                      */
    /************************************************************************/
    /**
     * CTOR
     */
    public SyncSummary()
    {
        /********************************************************/
        /*  Initialize the internal state                       */
        /********************************************************/
        reset();
    }

    /**
     * Returns the encoded record size
     */
    @Override
    public int size()
    {
        // The total follows encode: 8 + 8 for the times, 4 for exitCode, 1 each for the three
        // state bytes, 64 flag bytes, 1 + 1 for the booleans and 4 + 4 for the counters, which
        // adds up to 97. Change it whenever encode or decode gains or loses a field.
        return 97; /* 2 longs, 3 ints, 3 bytes, 64 flag bytes, 2 booleans */
    }

    /**
     * Decodes the object from the input stream
     * 
     * @param stream is the source of bytes defining the record
     * @param offset is it's position in the stream
     * @return the size of the decoded record
     */
    @Override
    public int decode(byte[] stream, int offset)
    {
        // cursor counts bytes from offset, and each read advances it by the field's width. The
        // order here must match encode field for field.
        int cursor = 0;

        startTime = ByteUtils.readInt64(0, stream, offset + cursor); cursor += 8;
        endTime = ByteUtils.readInt64(0, stream, offset + cursor); cursor += 8;
        exitCode = ByteUtils.readInt32(0, stream, offset + cursor); cursor += 4;
        // The three state fields come back as unsigned bytes, giving values from 0 to 255. reset's
        // launchType of 255 is the top of that range.
        exitState = ByteUtils.readUnsignedByte(stream, offset + cursor); cursor += 1;
        exitSubState = ByteUtils.readUnsignedByte(stream, offset + cursor); cursor += 1;
        launchType = ByteUtils.readUnsignedByte(stream, offset + cursor); cursor += 1;
        // The flags are copied into the existing final array of 64 bytes, so the stream must hold
        // 64 bytes at this position.
        ByteUtils.copyBytes(stream, offset + cursor, sourceFlags, 0, sourceFlags.length); cursor += sourceFlags.length;
        isComplete = ByteUtils.readBoolean(stream, offset + cursor); cursor += 1;
        saveEnabled = ByteUtils.readBoolean(stream, offset + cursor); cursor += 1;
        errorCount = ByteUtils.readInt32(0, stream, offset + cursor); cursor += 4;
        warningCount = ByteUtils.readInt32(0, stream, offset + cursor); cursor += 4;
        // Returns the bytes consumed, 97, the same as size().
        return cursor;
    }

    /**
     * Encodes the object in the output stream
     * 
     * @param stream is the stream to be filled with the record
     * @param offset is the offset to start writing at
     * @return the size of the record
     */
    @Override
    public int encode(byte[] stream, int offset)
    {
        // Each write helper's result is added to cursor. The flag array's length is added
        // separately after its copy. The stream needs room for size() bytes starting at offset.
        int cursor = 0;

        cursor += ByteUtils.writeInt64(0, stream, offset + cursor, startTime); 
        cursor += ByteUtils.writeInt64(0, stream, offset + cursor, endTime); 
        cursor += ByteUtils.writeInt32(0, stream, offset + cursor, exitCode); 
        cursor += ByteUtils.writeUint8(stream, offset + cursor, exitState); 
        cursor += ByteUtils.writeUint8(stream, offset + cursor, exitSubState); 
        cursor += ByteUtils.writeUint8(stream, offset + cursor, launchType); 
        ByteUtils.copyBytes(sourceFlags, 0, stream, offset + cursor, sourceFlags.length); cursor += sourceFlags.length;
        cursor += ByteUtils.writeBoolean(stream, offset + cursor, isComplete); 
        cursor += ByteUtils.writeBoolean(stream, offset + cursor, saveEnabled); 
        cursor += ByteUtils.writeInt32(0, stream, offset + cursor, errorCount); 
        cursor += ByteUtils.writeInt32(0, stream, offset + cursor, warningCount);
        return cursor;
    }

    /**
     * Creates a new, empty record of this type.
     * 
     * @return a freshly reset record.
     */
    @Override
    public Record copy()
    {
        // The result is a freshly reset instance; none of this object's field values are carried
        // over.
        return new SyncSummary();
    }

    /**
     * Adds an ack error message
     */
    public void addAckError(String msg)
    {
        // Messages are appended in order and kept until reset.
        ackErrors.addElement(msg);
    }
    /**
     * Adds a data source info record unless one with the same name exists
     */
    public void addInfoSource(DataSetError ds)
    {
        // A repeated name is ignored entirely, so both the stored record and its flag keep the
        // first result seen. ds.id must lie between 0 and 63, the bounds of sourceFlags. Hashtable
        // also rejects a null name.
        if(!infoSources.containsKey(ds.name))
        {
            infoSources.put(ds.name, ds);
            // The cast to byte keeps only the low eight bits of the result code.
            sourceFlags[ds.id] = (byte)ds.getResultCode();
        }
    }

    // Web Session Metrics
    protected void appendMetricsNode(Element rootNode)
    {
        // All building happens inside the try, and the Metrics node is attached to the root last.
        // Any exception is logged and the root gets no partial Metrics section.
        try
        {
            String namespace = rootNode.getNamespace();

            Node metricsNode = XmlBuilder.createElement(namespace,
                    "Metrics");

            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace, "TotalBytesTX",
                            String.valueOf(bytesSent)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace, "TotalBytesRX",
                            String.valueOf(bytesReceived)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace, "TotalWebCalls",
                            String.valueOf(webCallCount)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalAuthorizeTime", String.valueOf(authorizeTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalChallengeTime", String.valueOf(challengeTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalSyncDataTime", String.valueOf(syncDataTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalGetFilesTime", String.valueOf(getFilesTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalAcknowledgeTime",
                            String.valueOf(acknowledgeTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalProcessTime", String.valueOf(processTime)));

            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalPrepareTime", String.valueOf(prepareTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalConnectTime", String.valueOf(connectTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalSendTime", String.valueOf(sendTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalReceiveTime", String.valueOf(receiveTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalVerifyTime", String.valueOf(verifyTime)));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "TotalParseTime", String.valueOf(parseTime)));

            // The averages come from the getters below, each a total divided by webCallCount.
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "AvgPrepareTime", String.valueOf(getAvgPrepareTime())));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "AvgConnectTime", String.valueOf(getAvgConnectTime())));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "AvgSendTime", String.valueOf(getAvgSendTime())));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "AvgReceiveTime", String.valueOf(getAvgReceiveTime())));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "AvgVerifyTime", String.valueOf(getAvgVerifyTime())));
            metricsNode.addChild(2,
                    XmlBuilder.createElementWithValue(namespace,
                            "AvgParseTime", String.valueOf(getAvgParseTime())));

            // Download Summary append - summarize download records

            Node downloadSummaryNode = XmlBuilder.createElement(namespace,
                    "DownloadSummary");

            // The loop walks all 64 indices and writes a summary only for slots whose total is not
            // -1. Each element is named with DataSetParser.typeName of its index.
            for (int i = 0; i < downloadTotals.length; i++)
            {
                long totalTime = downloadTotals[i];
                long recordCount = downloadCounts[i];

                if (totalTime != -1)
                {
                    float averageTimePerRecord = 0f;

                    // A record count of zero, or the -1 left by reset, keeps the average at 0. For
                    // example, a total of 500 over 4 records gives 125.0.
                    if (recordCount > 0)
                    {
                        averageTimePerRecord = (float) totalTime / recordCount;
                    }

                    Node nodeSummary = XmlBuilder.createElement(
                            namespace, DataSetParser.typeName(i));

                    nodeSummary.addChild(2,
                            XmlBuilder.createElementWithValue(namespace,
                                    "ProcessTime", String.valueOf(totalTime)));
                    nodeSummary.addChild(2,
                            XmlBuilder.createElementWithValue(namespace,
                                    "RecordCount", String.valueOf(recordCount)));
                    nodeSummary.addChild(2,
                            XmlBuilder.createElementWithValue(namespace,
                                    "AvgPerRecord",
                                    String.valueOf(averageTimePerRecord)));

                    downloadSummaryNode.addChild(2, nodeSummary);
                }

            }

            metricsNode.addChild(2, downloadSummaryNode);

            rootNode.addChild(2, metricsNode);
        } catch (Exception e)
        {
            AppLog.logError(SyncSummary.class, "appendMetricsNode", e);
        }
    }

    protected void appendSessionInfoNode(Element rootNode)
    {
        try
        {
            // As with the metrics, the section is attached only after all its children are built,
            // and exceptions are logged rather than thrown.
            String namespace = rootNode.getNamespace();

            Node sessionInfoNode = XmlBuilder.createElement(namespace,
                    "SessionInfo");

            // Start and end times use the ISO timestamp form, unlike the compact form used in the
            // saved file name.
            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "StartTime",
                            DateUtils.formatIsoTimestamp(DateUtils.calendarOf(startTime))));
            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "EndTime", DateUtils
                            .formatIsoTimestamp(DateUtils.calendarOf(endTime))));

            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "TotalTime", String
                            .valueOf(getTotalTime())));

            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "LaunchType",
                            SyncTask.syncModeName(launchType)));

            // Each exit field is shown as its hex value followed by a readable name; both come
            // from the same number.
            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "ExitCode",
                            StringUtils.intToHex(exitCode) + ", "
                                    + ErrorCodes.nameOf(exitCode)));
            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "ExitState",
                            StringUtils.intToHex(exitState) + ", "
                                    + SyncTask.stateName(exitState)));

            sessionInfoNode.addChild(2, XmlBuilder
                    .createElementWithValue(namespace, "ExitSubState",
                            StringUtils.intToHex(exitSubState) + ", "
                                    + SyncTask.subStateName(exitSubState)));

            rootNode.addChild(2, sessionInfoNode);
        } catch (Exception e)
        {
            AppLog.logError(SyncSummary.class, "appendSessionInfoNode", e);
        }
    }

    /**
     * Average connection process time.
     */
    public final float getAvgConnectTime()
    {
        // Example: a connectTime of 900 over 3 web calls gives 300.0.
        return webCallCount == 0 ? 0 : (float) connectTime / webCallCount;
    }

    /**
     * Average parse time.
     */
    public final float getAvgParseTime()
    {
        return webCallCount == 0 ? 0 : (float) parseTime / webCallCount;
    }

    /**
     * Average prepare time.
     */
    public final float getAvgPrepareTime()
    {
        return webCallCount == 0 ? 0 : (float) prepareTime / webCallCount;
    }

    /**
     * Average receive time.
     */
    public final float getAvgReceiveTime()
    {
        return webCallCount == 0 ? 0 : (float) receiveTime / webCallCount;
    }

    /**
     * Average send time.
     */
    public final float getAvgSendTime()
    {
        return webCallCount == 0 ? 0 : (float) sendTime / webCallCount;
    }

    /**
     * Average verify time.
     */
    public final float getAvgVerifyTime()
    {
        return webCallCount == 0 ? 0 : (float) verifyTime / webCallCount;
    }

    /**
     * Retrieves a data source error record
     * 
     * @param dsname is the data source name
     * @return the stored data source record, or null if there is none
     */
    public DataSetError getInfoSource(String dsname)
    {
        // Returns null both for an unknown name and when the table is absent. A null name would
        // make Hashtable.containsKey throw.
        if (infoSources == null)
        {
            return null;
        }

        if (!infoSources.containsKey(dsname))
        {
            return null;
        }

        return (DataSetError) infoSources.get(dsname);
    }

    /**
     * Returns the total time for the sync session.
     */
    public long getTotalTime()
    {
        // Both times are 0 after reset, giving 0. If only startTime has been set, the difference
        // is negative.
        return (endTime - startTime);
    }

    /**
     * Called to clear the state of the object.
     */
    public final void reset()
    {
        /********************************************************/
        /*  Initialize the internal state                       */
        /********************************************************/
        exitCode        = 0;
        // Because reset is final, the constructor's call always runs this version. Like faultNode
        // and lastError, rosterResult, listingResult and syncOption keep their values here.
        errorCount      = 0;
        warningCount    = 0;
        // The defaults 7, 7 and 255 all fit the one-byte encoding the three state fields use.
        exitState       = 7;
        exitSubState    = 7;
        launchType      = 255;
        dsSyncError     = null;

        /************************/
        /* Initialize times     */
        /************************/
        startTime       = 0;
        endTime         = 0;

        /********************************************************/
        /*  Clear arrays                                        */
        /********************************************************/
        ackErrors.removeAllElements();
        infoSources.clear();

        /************************/
        /* Flags                */
        /************************/
        isComplete      = false;
        saveEnabled     = false;

        // One loop clears the flags and marks every download slot unused with -1. It indexes all
        // three arrays by sourceFlags.length, so they must keep the same length.
        for (int i = 0; i < sourceFlags.length; ++i)
        {
            sourceFlags[i] = 0;
            downloadTotals[i] = -1;
            downloadCounts[i] = -1;
        }

        /************************/
        /* Metrics              */
        /************************/
        this.authorizeTime = 0L;
        this.challengeTime = 0L;
        this.syncDataTime = 0L;
        this.getFilesTime = 0L;
        this.acknowledgeTime = 0L;
        this.processTime = 0L;
        this.bytesSent = 0L;
        this.bytesReceived = 0L;

        this.prepareTime = 0L;
        this.connectTime = 0L;
        this.sendTime = 0L;
        this.receiveTime = 0L;
        this.verifyTime = 0L;
        this.parseTime = 0L;

        // faultNode and lastError are not touched here.
        this.webCallCount = 0;
    }

    /**
     * Writes the session summary as an XML file into the saved syncs
     * directory when saving is enabled.
     */
    public void saveSession()
    {
        ByteArrayOutputStream bytesOut = null;
        try
        {
            StringBuffer outputFilePath = null;

            // Nothing is written unless saveEnabled is true and the saved-syncs subdirectory is
            // available; otherwise the method returns without output.
            String baseDir = FileTools.getSubDirectory(SyncHelper.savedSyncsDir);

            if (saveEnabled && baseDir != null)
            {
                Element rootNode = null;

                // The file name is the compact form of startTime, a dash, the launch mode name and
                // ".xml", placed in the saved-syncs directory.
                outputFilePath = new StringBuffer().append(baseDir).append(
                        DateUtils.formatCompactDateTime(DateUtils.calendarOf(startTime))).append("-")
                        .append(SyncTask.syncModeName(launchType)).append(
                                ".xml");

                // The root has an empty namespace, which the append helpers copy to every child
                // they create.
                rootNode = XmlBuilder.createElement("", "SyncSummary");

                /***** Build document contents *****/
                DeviceTools.appendDeviceInfoNode(rootNode);
                // Sections go in the order device info, session info, metrics. The two append
                // methods catch their own exceptions, so a failed section is left out while the
                // file is still written.
                appendSessionInfoNode(rootNode);
                appendMetricsNode(rootNode);

                /********************************************************/
                /*  Allocate stream and XML serializer                  */
                /********************************************************/
                bytesOut = new ByteArrayOutputStream();

                /********************************************************/
                /*  Write the document to the internal stream           */
                /********************************************************/
                XmlSerializer xmlSerializer = new org.kxml2.io.KXmlSerializer();
                // Output is encoded as UTF-8 into the in-memory stream, so the file write below
                // happens only after the whole document is built.
                xmlSerializer.setOutput(bytesOut, "utf-8");

                // The whole tree is written through the serializer. The flush that follows pushes
                // any buffered text into bytesOut before it is copied to a byte array.
                rootNode.write(xmlSerializer);

                /********************************************************/
                /*  Flush the data                                      */
                /********************************************************/
                xmlSerializer.flush();

                /***** Write document to file *****/
                FileTools.writeFileBytes(outputFilePath.toString(), bytesOut
                        .toByteArray());
            }

        } catch (Exception e)
        {
            // A failure here is logged rather than passed to the caller.
            AppLog.logError(this.getClass(), "saveSession", e);
        }
        finally
        {
            // The stream is handed to closeOutputStream on every path, including when saving was
            // skipped and it is still null.
            FileTools.closeOutputStream(bytesOut);
        }
    }

    /**
     * For debugging and printing
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("\r\n Sync Summary:\r\n");
        buf.append(" ------------------------------------- \r\n");
        buf.append(" ExitCode: " + exitCode + "\r\n");
        buf.append(" ExitState: " + SyncTask.stateName(exitState) + "\r\n");
        buf.append(" ExitSubState: " + SyncTask.subStateName(exitSubState) + "\r\n");
        buf.append(" Start Time: " + startTime + "\r\n");
        buf.append(" End Time: " + endTime + "\r\n");
        // Duration is computed inline the same way as getTotalTime.
        buf.append(" Duration: " + (endTime - startTime) + " milliseconds\r\n");
        buf.append(" DSSyncError: " + dsSyncError + "\r\n");
        buf.append("\r\n Info Sources:\r\n");
        
        // Hashtable enumeration order is not defined, so info sources may print in any order. Ack
        // errors follow in the order they were added.
        for (Enumeration e = infoSources.elements(); e.hasMoreElements();) {
            DataSetError es = (DataSetError)e.nextElement();
            buf.append(es.toString() + "\r\n");
        }


        for (Enumeration e = ackErrors.elements(); e.hasMoreElements();) {
            String ackError = (String)e.nextElement();
            buf.append("Ack Error: " + ackError + "\r\n");
        }

        return buf.toString();
    }
}
