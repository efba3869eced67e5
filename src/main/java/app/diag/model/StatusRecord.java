package app.diag.model;

import app.util.ByteUtils;
import app.util.StringUtils;

/**
 * Reads the key's identity cookie (block type 0, 49 bytes): the cookie header's SystemCode is the
 * key's system code and its SerialNumber the key's serial number; the payload holds the
 * organization name.
 */
public class StatusRecord {
    /** the key's serial number */
    public int serialNumber;
    /** the key's system code */
    public long systemCode;
    /** the organization name, possibly followed by '^' and a suffix */
    public String organizationName = "";

    public int decode(byte[] buf, int off) {
        systemCode = ByteUtils.readUint32(1, buf, off + 4);
        serialNumber = (int) ByteUtils.readUint32(1, buf, off + 8);
        organizationName = ByteUtils.decodeString(buf, off + BaseRecord.HEADER_SIZE, 33);
        return 49;
    }

    public String getSystemCodeHex() {
        return StringUtils.intToHex((int) systemCode);
    }
}
