package app.diag.model;

import app.util.ByteUtils;

/**
 * Pending remote-programming cookie: type 5 is addressed by system code, type 6 by keybox serial.
 * Its payload is the programming reference id (u32), then the frame data sent to the keybox.
 */
public class ShortFrame extends BaseRecord {
    /** The cookie's system code */
    public long systemCode;
    /** The cookie's keybox serial number */
    public long serialNumber;
    public long id;
    public byte[] data = new byte[0];

    public int decode(byte[] cookie, int offset) {
        decodeHeader(cookie, offset);
        systemCode = ByteUtils.readUint32(1, cookie, offset + 4);
        serialNumber = ByteUtils.readUint32(1, cookie, offset + 8);
        id = ByteUtils.readUint32(1, cookie, offset + HEADER_SIZE);
        data = new byte[Math.max(0, cookie.length - offset - HEADER_SIZE - 4)];
        ByteUtils.copyBytes(cookie, offset + HEADER_SIZE + 4, data, 0, data.length);
        return cookie.length - offset;
    }

    /** True when there is nothing to send. */
    public boolean isUnflagged() {
        return data.length == 0;
    }
}
