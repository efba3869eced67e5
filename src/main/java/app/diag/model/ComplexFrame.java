package app.diag.model;

import app.util.ByteUtils;

/**
 * Shadow cookie (type '4'). Its payload starts with a flag byte (0x01 block D present, 0x02
 * label present), followed by the 17-character label: 'A', the local time as yyyyMMddHHmmss, one
 * separator character and the box-open delay level digit.
 */
public class ComplexFrame extends BaseRecord {
    /** The cookie's keybox serial number */
    public long serialNumber;
    public String label;
    private int flags;

    public int decode(byte[] cookie, int offset) {
        decodeHeader(cookie, offset);
        serialNumber = ByteUtils.readUint32(1, cookie, offset + 8);
        flags = ByteUtils.readUnsignedByte(cookie, offset + HEADER_SIZE);
        label = hasLabel() ? ByteUtils.decodeString(cookie, offset + HEADER_SIZE + 1, 17) : null;
        return cookie.length - offset;
    }

    public boolean hasBlockD() {
        return ByteUtils.hasFlag(flags, 0x01);
    }

    public boolean hasLabel() {
        return ByteUtils.hasFlag(flags, 0x02);
    }
}
