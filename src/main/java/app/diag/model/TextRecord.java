/*
 * Stores a user message as four fixed-width text fields, packed back to back into a 294-byte row.
 * The date, message, title and source always sit at the same offsets, and
 * KeyboxStore.addTextRecord keeps these rows in its message table.
 */
package app.diag.model;

import app.util.ByteUtils;
import app.util.Record;

/**
 * A message for the user, such as a data set that failed to sync.
 */
public class TextRecord implements Record {
    /**
     * 294 = date 14 + message 200 + title 40 + source 40, at offsets 0, 14, 214 and 254.
     */
    private static final int SIZE = 294;

    public String date = "";
    public String message = "";
    public String title = "";
    public String source = "";

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        date = ByteUtils.decodeString(buf, off, 14);
        message = ByteUtils.decodeString(buf, off + 14, 200);
        title = ByteUtils.decodeString(buf, off + 214, 40);
        source = ByteUtils.decodeString(buf, off + 254, 40);
        return SIZE;
    }

    @Override
    public int encode(byte[] buf, int off) {
        ByteUtils.writeString(buf, off, date, 14);
        ByteUtils.writeString(buf, off + 14, message, 200);
        ByteUtils.writeString(buf, off + 214, title, 40);
        ByteUtils.writeString(buf, off + 254, source, 40);
        return SIZE;
    }

    @Override
    public Record copy() {
        return new TextRecord();
    }
}
