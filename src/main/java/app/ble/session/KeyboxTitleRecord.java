/*
 * Fixed 32-byte record laid out as the serial at offset 0, a 16-byte name at 8 and the change time
 * at 24. decode and encode always report 32, whatever the name's length.
 */
package app.ble.session;

import app.util.ByteUtils;
import app.util.Record;

/**
 * A keybox title (listing code) changed by programming the keybox, kept until uploaded.
 */
public class KeyboxTitleRecord implements Record {
    /** keybox serial number */
    public long id;
    public String name = "";
    /** time of the change, in milliseconds */
    public long changeTime;

    @Override
    public int size() {
        return 32;
    }

    @Override
    public int decode(byte[] buf, int off) {
        id = ByteUtils.readInt64(0, buf, off);
        name = ByteUtils.decodeString(buf, off + 8, 16);
        changeTime = ByteUtils.readInt64(0, buf, off + 24);
        return 32;
    }

    @Override
    public int encode(byte[] buf, int off) {
        // Uses the same 0 first argument as decode's readInt64 calls, so both sides share one byte
        // order.
        ByteUtils.writeInt64(0, buf, off, id);
        ByteUtils.writeString(buf, off + 8, name, 16);
        ByteUtils.writeInt64(0, buf, off + 24, changeTime);
        return 32;
    }

    @Override
    public Record copy() {
        // Returns a fresh empty record; this record's fields are not copied.
        return new KeyboxTitleRecord();
    }
}
