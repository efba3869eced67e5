package app.diag.model;

import app.util.ByteUtils;

/**
 * The card id a single-box key sends to its keybox: the first 4 payload bytes of that keybox's
 * cookie.
 */
public class SerialPayload {
    public final byte[] payload = new byte[4];

    public int decode(byte[] cookie, int offset) {
        ByteUtils.copyBytes(cookie, offset + BaseRecord.HEADER_SIZE, payload, 0, payload.length);
        return payload.length;
    }
}
