/*
 * Stores one tracking entry as a fixed 205-byte row. decode and encode walk the same field order
 * with a running offset: integers, fixed-width text, 11 raw bytes, three doubles stored as their
 * 64-bit patterns, a one-byte time-zone value and a one-byte flag. KeyboxStore adds these rows,
 * reads them newest first, and removes an uploaded row by matching its exact encoded bytes.
 * isLeaveSiteEnabled there reads only status and extraFlag of the newest row. The two getters
 * format status and the start date for display.
 */
package app.diag.model;

import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.Record;
import app.util.StringUtils;

/**
 * One tracking record: an action at a keybox (or a logged code), uploaded with the next sync.
 * The dates are yyyyMMddHHmmss.
 */
public class TrackingRecord implements Record {
    /**
     * 205 = 4 + 8 + 8 + 14 + 14 + 11 + 3×8 + 14 + 2 + 32 + 50 + 8 + 1 + 1 + 14.
     */
    private static final int SIZE = 205;

    public int status;
    public long keySerial;
    public long keyboxSerial;
    public String startDate = "";
    public String endDate = "";
    /**
     * This field is copied as is in both directions and is never interpreted here.
     */
    public final byte[] rawBytes = new byte[11];
    public double latitude;
    public double longitude;
    public double altitude;
    public String sessionId = "";
    public String language = "";
    public String title = "";
    public String description = "";
    public long duration;
    public int timeZoneQuarters;
    public boolean extraFlag;
    public String stopTime = "";

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        int o = off;
        status = ByteUtils.readInt32(0, buf, o); o += 4;
        keySerial = ByteUtils.readInt64(0, buf, o); o += 8;
        keyboxSerial = ByteUtils.readInt64(0, buf, o); o += 8;
        startDate = ByteUtils.decodeString(buf, o, 14); o += 14;
        endDate = ByteUtils.decodeString(buf, o, 14); o += 14;
        ByteUtils.copyBytes(buf, o, rawBytes, 0, 11); o += 11;
        // The doubles are stored as their raw IEEE 754 bits in an int64, so decode restores
        // exactly the value that was encoded.
        latitude = Double.longBitsToDouble(ByteUtils.readInt64(0, buf, o)); o += 8;
        longitude = Double.longBitsToDouble(ByteUtils.readInt64(0, buf, o)); o += 8;
        altitude = Double.longBitsToDouble(ByteUtils.readInt64(0, buf, o)); o += 8;
        sessionId = ByteUtils.decodeString(buf, o, 14); o += 14;
        language = ByteUtils.decodeString(buf, o, 2); o += 2;
        title = ByteUtils.decodeString(buf, o, 32); o += 32;
        description = ByteUtils.decodeString(buf, o, 50); o += 50;
        duration = ByteUtils.readInt64(0, buf, o); o += 8;
        // Single byte, so encode keeps only the low 8 bits of timeZoneQuarters.
        timeZoneQuarters = ByteUtils.readByte(buf, o); o += 1;
        extraFlag = ByteUtils.readBoolean(buf, o); o += 1;
        stopTime = ByteUtils.decodeString(buf, o, 14); o += 14;
        return o - off;
    }

    @Override
    public int encode(byte[] buf, int off) {
        int o = off;
        o += ByteUtils.writeInt32(0, buf, o, status);
        o += ByteUtils.writeInt64(0, buf, o, keySerial);
        o += ByteUtils.writeInt64(0, buf, o, keyboxSerial);
        o += ByteUtils.writeString(buf, o, startDate, 14);
        o += ByteUtils.writeString(buf, o, endDate, 14);
        // copyBytes returns no length, so the offset is advanced by hand; it must stay in step
        // with decode.
        ByteUtils.copyBytes(rawBytes, 0, buf, o, 11); o += 11;
        o += ByteUtils.writeInt64(0, buf, o, Double.doubleToLongBits(latitude));
        o += ByteUtils.writeInt64(0, buf, o, Double.doubleToLongBits(longitude));
        o += ByteUtils.writeInt64(0, buf, o, Double.doubleToLongBits(altitude));
        o += ByteUtils.writeString(buf, o, sessionId, 14);
        o += ByteUtils.writeString(buf, o, language, 2);
        o += ByteUtils.writeString(buf, o, title, 32);
        o += ByteUtils.writeString(buf, o, description, 50);
        o += ByteUtils.writeInt64(0, buf, o, duration);
        o += ByteUtils.writeByte(buf, o, (byte) timeZoneQuarters);
        o += ByteUtils.writeBoolean(buf, o, extraFlag);
        o += ByteUtils.writeString(buf, o, stopTime, 14);
        return o - off;
    }

    @Override
    public Record copy() {
        return new TrackingRecord();
    }

    public String getStatusHex() {
        // Gives status as hex text padded to two places.
        return StringUtils.intToHexPadded(status, 2);
    }

    /** The start date for display, or "" when it is not a yyyyMMddHHmmss date. */
    public String getStartDateText() {
        // A negative result from parseTimestamp means the text did not parse, and an empty string
        // is returned instead.
        long time = DateUtils.parseTimestamp(startDate);
        return time < 0 ? "" : DateUtils.formatDisplayDateTime(DateUtils.calendarOf(time), false);
    }
}
