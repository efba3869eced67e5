package app.ble.session;

import app.util.ByteUtils;
import app.util.Record;

/**
 * A remote-programming order: reference id, keybox serial, the system code it targets and the
 * new system code.
 */
public class LongRecord implements Record {
    public long partOne;
    public long partTwo;
    public long partThree;
    public long partFour;

    @Override
    public int size() {
        return 32;
    }

    @Override
    public int decode(byte[] buf, int off) {
        partOne = ByteUtils.readInt64(0, buf, off);
        partTwo = ByteUtils.readInt64(0, buf, off + 8);
        partThree = ByteUtils.readInt64(0, buf, off + 16);
        partFour = ByteUtils.readInt64(0, buf, off + 24);
        return 32;
    }

    @Override
    public int encode(byte[] buf, int off) {
        ByteUtils.writeInt64(0, buf, off, partOne);
        ByteUtils.writeInt64(0, buf, off + 8, partTwo);
        ByteUtils.writeInt64(0, buf, off + 16, partThree);
        ByteUtils.writeInt64(0, buf, off + 24, partFour);
        return 32;
    }

    @Override
    public Record copy() {
        return new LongRecord();
    }
}
