/*
 * Reads and rewrites the key's 42-byte validity block. decode keeps the whole block, reads the
 * header, a one-byte offset at 12 and two 4-byte codes at 13 and 17. encode writes only those
 * three fields back into the kept block. The getters turn each code into a slot count and then
 * into milliseconds. isActiveNow shifts the present UTC time by the offset and tests it against
 * the half-open window. KeyboxStore.readSecurityFlags fills the record, and isUpdateAvailable
 * calls isActiveNow.
 */
package app.diag.model;

import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.Record;

/**
 * The key's validity cookie (block type 1, 42 bytes). Its payload holds the keyholder's time-zone
 * offset (signed, 15-minute steps) at 12, then the start and end codes, each a u32 count of
 * 15-minute slots since SyncHelper.epochMillis. The other bytes are kept as read, so encode gives
 * back the block with only the codes (and offset) written over it.
 */
public class TimeWindowRecord extends BaseRecord implements Record {
    private static final int SIZE = 42;

    public int offset;
    public final byte[] startCode = new byte[4];
    public final byte[] endCode = new byte[4];
    /**
     * Holds the last decoded block, so every byte outside the offset and codes is written back
     * unchanged. Until decode runs, those bytes are zero.
     */
    private final byte[] block = new byte[SIZE];

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        // The block is copied in first because the fields are read out of it and encode later
        // reuses it.
        ByteUtils.copyBytes(buf, off, block, 0, SIZE);
        decodeHeader(block, 0);
        offset = ByteUtils.readByte(block, 12);
        ByteUtils.copyBytes(block, 13, startCode, 0, 4);
        ByteUtils.copyBytes(block, 17, endCode, 0, 4);
        return SIZE;
    }

    @Override
    public int encode(byte[] buf, int off) {
        // The offset is cast to byte, so only its low 8 bits are kept.
        ByteUtils.writeByte(block, 12, (byte) offset);
        ByteUtils.copyBytes(startCode, 0, block, 13, 4);
        ByteUtils.copyBytes(endCode, 0, block, 17, 4);
        ByteUtils.copyBytes(block, 0, buf, off, SIZE);
        return SIZE;
    }

    @Override
    public Record copy() {
        return new TimeWindowRecord();
    }

    public long getStartSlot() {
        return ByteUtils.readUint32(1, startCode, 0);
    }

    public long getEndSlot() {
        return ByteUtils.readUint32(1, endCode, 0);
    }

    public long getStartMillis() {
        // One slot is 900000 ms (15 minutes). For example, slot 4 gives epochMillis + 3,600,000,
        // one hour after the epoch.
        return SyncHelper.epochMillis + getStartSlot() * 900000L;
    }

    public long getEndMillis() {
        return SyncHelper.epochMillis + getEndSlot() * 900000L;
    }

    /** True while the keyholder's present time lies from the start up to, not including, the end. */
    public boolean isActiveNow() {
        // The offset counts quarter hours. An offset of -8 moves now back two hours (-7,200,000
        // ms) before it is compared; a time equal to the end already counts as outside.
        long now = DateUtils.nowUtcMillis() + offset * 900000L;
        return now >= getStartMillis() && now < getEndMillis();
    }
}
