/*
 * Holds a set of numeric limits plus a version byte and a mode byte, serialized as a fixed 12-byte
 * block. The constructor and resetDefaults load default values. decode fills the fields from
 * bytes, falling back to the defaults for any limit read as zero, and encode writes the same
 * layout back.
 */
package app.diag.storage;

import app.util.ByteUtils;
import app.util.Record;

public class LimitsRecord implements Record {
    public int version;
    public int countLimit;
    public int keyboxLogLimit;
    public int heartbeatLogLimit;
    public int timeLimit;
    public int burstLimit;
    public int mode;

    public LimitsRecord() {
        resetDefaults();
    }

    @Override
    public int size() {
        return 12;
    }

    @Override
    public int decode(byte[] out, int offset) {
        // The layout puts version at byte 0, five two-byte limits at bytes 1, 3, 5, 7 and 9, and
        // mode at byte 11.
        this.version = ByteUtils.readUnsignedByte(out, offset + 0);
        this.countLimit = ByteUtils.readUint16(0, out, offset + 1);
        // A zero field falls back to its default, so a count stored as 00 00 becomes 100. version
        // and mode have no fallback, so a zero there is kept.
        if (this.countLimit <= 0) {
            this.countLimit = 100;
        }
        this.keyboxLogLimit = ByteUtils.readUint16(0, out, offset + 3);
        if (this.keyboxLogLimit <= 0) {
            this.keyboxLogLimit = 100;
        }
        this.heartbeatLogLimit = ByteUtils.readUint16(0, out, offset + 5);
        if (this.heartbeatLogLimit <= 0) {
            this.heartbeatLogLimit = 1000;
        }
        this.timeLimit = ByteUtils.readUint16(0, out, offset + 7);
        if (this.timeLimit <= 0) {
            this.timeLimit = 1000;
        }
        this.burstLimit = ByteUtils.readUint16(0, out, offset + 9);
        if (this.burstLimit <= 0) {
            this.burstLimit = 100;
        }
        this.mode = ByteUtils.readUnsignedByte(out, offset + 11);
        return 12;
    }

    @Override
    public int encode(byte[] in, int offset) {
        int len = 0;
        len += ByteUtils.writeUint8(in, offset + len, this.version);
        len += ByteUtils.writeUint16(0, in, offset + len, this.countLimit);
        len += ByteUtils.writeUint16(0, in, offset + len, this.keyboxLogLimit);
        len += ByteUtils.writeUint16(0, in, offset + len, this.heartbeatLogLimit);
        len += ByteUtils.writeUint16(0, in, offset + len, this.timeLimit);
        len += ByteUtils.writeUint16(0, in, offset + len, this.burstLimit);
        len += ByteUtils.writeUint8(in, offset + len, this.mode);
        return len;
    }

    @Override
    public Record copy() {
        return new LimitsRecord();
    }

    public void resetDefaults() {
        version = 2;
        countLimit = 100;
        keyboxLogLimit = 100;
        heartbeatLogLimit = 1000;
        timeLimit = 1000;
        burstLimit = 100;
        mode = 0;
    }
}
