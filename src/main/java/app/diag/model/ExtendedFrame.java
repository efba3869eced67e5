package app.diag.model;

import app.util.ByteUtils;

/**
 * One-time access cookie (type '3'). Its payload starts with the access duration in 15-minute
 * steps; 0 means one-time access is off.
 */
public class ExtendedFrame extends BaseRecord {
    /** The cookie's system code */
    public long systemCode;
    private int duration;

    public int decode(byte[] cookie, int offset) {
        decodeHeader(cookie, offset);
        systemCode = ByteUtils.readUint32(1, cookie, offset + 4);
        duration = ByteUtils.readUnsignedByte(cookie, offset + HEADER_SIZE);
        return cookie.length - offset;
    }

    public int getPriority() {
        return duration;
    }
}
