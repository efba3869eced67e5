/*
 * Stores one timed store operation as a 22-byte row: start and end times, retries and attempts,
 * and a status. KeyboxStore.getDiagnosticAccessLog reads these rows newest first from the
 * database-log table.
 */
package app.diag.storage;

import app.util.ByteUtils;
import app.util.Record;

/**
 * 22-byte layout: start and end times at 8 bytes each, then retries and attempts at one unsigned
 * byte each, then a 4-byte status.
 */
public class DatabaseLogRecord implements Record {
    public long startTime;
    public long endTime;
    public int retries;
    public int attempts;
    public int status;

    @Override
    public int size() {
        return 22;
    }

    @Override
    public int decode(byte[] out, int offset) {
        this.startTime = ByteUtils.readInt64(0, out, offset + 0);
        this.endTime = ByteUtils.readInt64(0, out, offset + 8);
        // Single-byte fields, so decode yields only 0 to 255 for retries and attempts.
        this.retries = ByteUtils.readUnsignedByte(out, offset + 16);
        this.attempts = ByteUtils.readUnsignedByte(out, offset + 17);
        this.status = ByteUtils.readInt32(0, out, offset + 18);
        return 22;
    }

    @Override
    public int encode(byte[] in, int offset) {
        // The byte counts 8 + 8 + 1 + 1 + 4 add up to the 22 that size reports. writeUint8 stores
        // one byte, so retries or attempts above 255 cannot come back unchanged from decode.
        int len = 0;
        len += ByteUtils.writeInt64(0, in, offset + len, this.startTime);
        len += ByteUtils.writeInt64(0, in, offset + len, this.endTime);
        len += ByteUtils.writeUint8(in, offset + len, this.retries);
        len += ByteUtils.writeUint8(in, offset + len, this.attempts);
        len += ByteUtils.writeInt32(0, in, offset + len, this.status);
        return len;
    }

    @Override
    public Record copy() {
        return new DatabaseLogRecord();
    }
}
