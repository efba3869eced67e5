package app.diag.model;

import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.Record;
import java.util.Calendar;

/**
 * The keybox clock, 6 bytes: year since 2000, month (1-12), day, hour, minute and second, one
 * binary byte each. All zero means not set.
 */
public class DateStamp implements Record {
    private final byte[] fields = new byte[6];

    public DateStamp() {
    }

    public DateStamp(Calendar cal) {
        fields[0] = (byte) (cal.get(Calendar.YEAR) - 2000);
        fields[1] = (byte) (cal.get(Calendar.MONTH) + 1);
        fields[2] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        fields[3] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        fields[4] = (byte) cal.get(Calendar.MINUTE);
        fields[5] = (byte) cal.get(Calendar.SECOND);
    }

    @Override
    public int size() {
        return 6;
    }

    @Override
    public int decode(byte[] buf, int offset) {
        ByteUtils.copyBytes(buf, offset, fields, 0, 6);
        return 6;
    }

    /**
     * Decodes the stamp of a shifted record frame, where one byte follows it; returns the bytes
     * consumed.
     */
    public int decodeLength(byte[] buf, int offset) {
        return decode(buf, offset) + 1;
    }

    @Override
    public int encode(byte[] buf, int offset) {
        ByteUtils.copyBytes(fields, 0, buf, offset, 6);
        return 6;
    }

    @Override
    public Record copy() {
        return new DateStamp();
    }

    public void copyFrom(DateStamp other) {
        other.encode(fields, 0);
    }

    public void reset() {
        ByteUtils.clearBytes(fields, 0, 6);
    }

    /** The stamp's fields as a local calendar time. */
    public Calendar toCalendar() {
        return DateUtils.calendarOf(DateUtils.toLocalMillis(2000 + (fields[0] & 0xFF), fields[1], fields[2],
                fields[3], fields[4], fields[5]));
    }

    public String toStringOrDefault(String value) {
        return fields[1] == 0 ? value : DateUtils.formatIsoTimestamp(toCalendar());
    }
}
