/*
 * Maps one keybox activity to and from a fixed 61-byte slice of a byte buffer. decode and encode
 * use the same offsets, so a decoded record encodes back to the same layout. The name and phone
 * getters split the 33-character text field.
 */
package app.diag.model;

import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.Record;

/**
 * One keybox activity (showing) read from a keybox. agentNameAndPhone holds the agent name in
 * its first 23 characters and the agent's phone number after them.
 */
public class TokenRecord implements Record {
    /**
     * Sum of the layout: 8+4+6+6+1+1+1+1+33 = 61. decode and encode both return it so callers can
     * advance their offset.
     */
    private static final int SIZE = 61;
    private static final int NAME_LENGTH = 23;

    /** when the keybox was read */
    public final DateStamp readTime = new DateStamp();
    public final DateStamp transactionTime = new DateStamp();
    public boolean active;
    public boolean locked;
    /** keybox serial number */
    public long keyboxSerial;
    /**
     * Read and written as a signed byte, so only -128 to 127 round-trip; the cast in encode keeps
     * just the low 8 bits.
     */
    public int timezoneQuarters;
    /** operation code */
    public int operationCode;
    /** serial number of the key that opened the keybox */
    public long keySerial;
    public String agentNameAndPhone = "";

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        keyboxSerial = ByteUtils.readInt64(0, buf, off);
        keySerial = ByteUtils.readUint32(0, buf, off + 8);
        readTime.decode(buf, off + 12);
        transactionTime.decode(buf, off + 18);
        // Unsigned, so codes run from 0 to 255.
        operationCode = ByteUtils.readUnsignedByte(buf, off + 24);
        timezoneQuarters = ByteUtils.readByte(buf, off + 25);
        active = ByteUtils.readBoolean(buf, off + 26);
        locked = ByteUtils.readBoolean(buf, off + 27);
        // The final 33 bytes, offsets 28 to 60, hold the combined name and phone text.
        agentNameAndPhone = ByteUtils.decodeString(buf, off + 28, 33);
        return SIZE;
    }

    @Override
    public int encode(byte[] buf, int off) {
        ByteUtils.writeInt64(0, buf, off, keyboxSerial);
        ByteUtils.writeUint32(0, buf, off + 8, keySerial);
        readTime.encode(buf, off + 12);
        transactionTime.encode(buf, off + 18);
        ByteUtils.writeUint8(buf, off + 24, operationCode);
        ByteUtils.writeByte(buf, off + 25, (byte) timezoneQuarters);
        ByteUtils.writeBoolean(buf, off + 26, active);
        ByteUtils.writeBoolean(buf, off + 27, locked);
        ByteUtils.writeString(buf, off + 28, agentNameAndPhone, 33);
        return SIZE;
    }

    @Override
    public Record copy() {
        return new TokenRecord();
    }

    /** The agent name. */
    public String getAgentName() {
        // Clamps the end index so a text shorter than 23 characters, say 10, yields all 10 trimmed
        // instead of throwing.
        return agentNameAndPhone.substring(0, Math.min(NAME_LENGTH, agentNameAndPhone.length())).trim();
    }

    /** The agent's phone number. */
    public String getAgentPhone() {
        // With a full 33-character text the phone is the last 10 characters; a text of 23 or fewer
        // gives an empty string.
        return agentNameAndPhone.length() > NAME_LENGTH ? agentNameAndPhone.substring(NAME_LENGTH).trim() : "";
    }

    public String getReadTimeText() {
        return DateUtils.formatDisplayDateTimeNoSeconds(readTime.toCalendar());
    }

    public String getTransactionTimeText() {
        return DateUtils.formatDisplayDateTimeNoSeconds(transactionTime.toCalendar());
    }
}
