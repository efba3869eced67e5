/*
 * Fixed 32-byte record of four 64-bit values at offsets 0, 8, 16 and 24, in field order; decode
 * and encode always report 32.
 */
package app.ble.session;

import app.util.ByteUtils;
import app.util.Record;

/**
 * A remote-programming order: reference id, keybox serial, the system code it targets and the
 * new system code.
 */
public class RemoteProgrammingRecord implements Record {
    public long referenceId;
    public long keyboxSerial;
    public long targetSystemCode;
    public long newSystemCode;

    @Override
    public int size() {
        return 32;
    }

    @Override
    public int decode(byte[] buf, int off) {
        referenceId = ByteUtils.readInt64(0, buf, off);
        keyboxSerial = ByteUtils.readInt64(0, buf, off + 8);
        targetSystemCode = ByteUtils.readInt64(0, buf, off + 16);
        newSystemCode = ByteUtils.readInt64(0, buf, off + 24);
        return 32;
    }

    @Override
    public int encode(byte[] buf, int off) {
        // Writes the fields in the same order and layout that decode reads, so encode followed by
        // decode gives back all four values.
        ByteUtils.writeInt64(0, buf, off, referenceId);
        ByteUtils.writeInt64(0, buf, off + 8, keyboxSerial);
        ByteUtils.writeInt64(0, buf, off + 16, targetSystemCode);
        ByteUtils.writeInt64(0, buf, off + 24, newSystemCode);
        return 32;
    }

    @Override
    public Record copy() {
        // A new zeroed record; no fields are copied.
        return new RemoteProgrammingRecord();
    }
}
