/*
 * Holds a three-byte schedule record made of a start slot, an end slot and a day mask. It reads
 * and writes that record at a given offset of a byte array, and renders it as text such as "08:30
 * to 17:00 Mon, Tue". decode and encode use the same byte order, so bytes written by one read back
 * through the other.
 */
package app.ble.session;

import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.Record;
import app.util.StringUtils;
import java.util.Vector;

public class TimeWindow implements Record {

    private int startSlot = 0;
    private int endSlot = 0;
    /**
     * Each bit flags one weekday; toString maps 0x02 through 0x40 to Sunday to Friday and 0x01 to
     * Saturday.
     */
    private int dayMask = 0;

    public TimeWindow() {
        reset();
    }

    /**
     * Uses a fixed calendar date, so only the hour and minute vary between results.
     */
    public static final long toTimestamp(int hh, int mm) {
        return DateUtils.toLocalMillis(1978, 4, 26, hh, mm, 0);
    }

    @Override
    public int size() {
        // Matches the three single bytes that decode reads and encode writes.
        return 3;
    }

    @Override
    public int decode(byte[] data, int off) {
        startSlot = ByteUtils.readUnsignedByte(data, off + 0x0);
        endSlot = ByteUtils.readUnsignedByte(data, off + 0x1);
        dayMask = ByteUtils.readUnsignedByte(data, off + 0x2);
        return 3;
    }

    @Override
    public int encode(byte[] data, int off) {
        int o = 0;
        o += ByteUtils.writeUint8(data, off + o, startSlot);
        o += ByteUtils.writeUint8(data, off + o, endSlot);
        o += ByteUtils.writeUint8(data, off + o, dayMask);
        return o;
    }

    @Override
    public Record copy() {
        return new TimeWindow();
    }

    public void copyFrom(TimeWindow time) {
        startSlot = time.startSlot;
        endSlot = time.endSlot;
        dayMask = time.dayMask;
    }

    /**
     * 0xff in every byte is the unset marker that toString checks.
     */
    public void reset() {
        startSlot = 0xff;
        endSlot = 0xff;
        dayMask = 0xff;
    }

    @Override
    public String toString() {
        // If any single field holds 0xff, the whole window counts as unset.
        if (startSlot == 0xff || endSlot == 0xff || dayMask == 0xff) {
            return "Not Set";
        } else {
            // slots are 15-minute steps
            int s, st, e, et;
            // For example, slot 34 gives 510 minutes, which is hour 8 and minute 30, so it prints
            // as 08:30.
            st = startSlot * 15;
            et = endSlot * 15;
            s = st / 60;
            st = st % 60;
            e = et / 60;
            et = et % 60;

            StringBuffer buf = new StringBuffer();
            buf.append(StringUtils.padLeft(String.valueOf(s), '0', 2));
            buf.append(":");
            buf.append(StringUtils.padLeft(String.valueOf(st), '0', 2));
            buf.append(" to ");
            buf.append(StringUtils.padLeft(String.valueOf(e), '0', 2));
            buf.append(":");
            buf.append(StringUtils.padLeft(String.valueOf(et), '0', 2));

            Vector days = new Vector();
            if (ByteUtils.hasFlag(dayMask, 0x02))
                days.addElement("Sun");
            if (ByteUtils.hasFlag(dayMask, 0x04))
                days.addElement("Mon");
            if (ByteUtils.hasFlag(dayMask, 0x08))
                days.addElement("Tue");
            if (ByteUtils.hasFlag(dayMask, 0x10))
                days.addElement("Wed");
            if (ByteUtils.hasFlag(dayMask, 0x20))
                days.addElement("Thu");
            if (ByteUtils.hasFlag(dayMask, 0x40))
                days.addElement("Fri");
            if (ByteUtils.hasFlag(dayMask, 0x01))
                days.addElement("Sat");

            int count = days.size();
            for (int i = 0; i < count; i++) {
                // The space comes only before the first day, and nothing is appended when no day
                // bit is set.
                if (i == 0)
                    buf.append(" ");
                buf.append(days.elementAt(i));
                if (i < count - 1)
                    buf.append(", ");
            }

            return buf.toString();
        }
    }
}
