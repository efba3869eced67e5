package app.diag.model;

import app.util.ByteUtils;

/**
 * A keybox cookie as stored in the Cookies table and sent to the keybox unchanged. Header, in
 * frame byte order: Number u16 at 0, Type at 2, total length at 3, SystemCode u32 at 4,
 * SerialNumber u32 at 8; the payload starts at 12 and the last 4 bytes are the tail.
 */
public abstract class BaseRecord {
    public static final int HEADER_SIZE = 12;

    /** The Number column */
    public int code;
    /** The Type column */
    public int version;

    public static int readNumber(byte[] cookie) {
        return ByteUtils.readUint16(1, cookie, 0);
    }

    public static int readType(byte[] cookie) {
        return ByteUtils.readUnsignedByte(cookie, 2);
    }

    /** The SystemCode column */
    public static long readSystemCode(byte[] cookie) {
        return ByteUtils.readUint32(1, cookie, 4);
    }

    /** The SerialNumber column */
    public static long readSerialNumber(byte[] cookie) {
        return ByteUtils.readUint32(1, cookie, 8);
    }

    /** Puts a one-time access code's serial into the cookie's last 4 bytes. */
    public static void writeTail(byte[] cookie, long serial) {
        ByteUtils.writeUint32(1, cookie, cookie.length - 4, serial);
    }

    protected int decodeHeader(byte[] cookie, int offset) {
        code = ByteUtils.readUint16(1, cookie, offset);
        version = ByteUtils.readUnsignedByte(cookie, offset + 2);
        return HEADER_SIZE;
    }
}
