/*
 * Carries an opaque byte payload as a record. decode takes every byte from offset to the end of
 * the array, whatever size says, and encode writes the payload back whole.
 */
package app.diag.storage;

import app.util.ByteUtils;
import app.util.Record;

final class RawBlock implements Record {
    public byte[] data;
    public final int size;

    public RawBlock(int size) {
        this.size = size;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public int decode(byte[] out, int offset) {
        int dataLen = out.length - offset;
        this.data = new byte[dataLen];
        ByteUtils.copyBytes(out, offset, this.data, 0, dataLen);
        return dataLen;
    }

    @Override
    public int encode(byte[] in, int offset) {
        int dataLen = this.data.length;
        ByteUtils.copyBytes(this.data, 0, in, offset, dataLen);
        return dataLen;
    }

    @Override
    public Record copy() {
        // The copy keeps the size but not the data.
        return new RawBlock(this.size);
    }
}
