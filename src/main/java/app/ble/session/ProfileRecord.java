/*
 * Holds one keybox's stored profile as a fixed-size record. decode and encode walk the same field
 * order with a running offset, and the constructor, reset and copyFrom all go through that pair.
 * loadFrom overlays the identity, clock, codes, battery and lock status taken from a session, and
 * the is* methods read status and battery.
 */
package app.ble.session;

import app.diag.model.DateStamp;
import app.util.ByteUtils;
import app.util.Record;
import app.util.StringUtils;

/**
 * A keybox as last read or programmed: identity, state and battery from the session, and the
 * keybox memory contents (profile, four access windows, contact texts, title, owner and memo).
 * status holds the keybox lock status, one of the state codes below.
 */
public class ProfileRecord implements Record {
    /**
     * The fixed fields add up to 1376 bytes, so SIZE leaves 18 bytes for keyboxTime and the four
     * access windows together.
     */
    private static final int SIZE = 1394;

    /**
     * Lock status codes as kept in the status byte; 0, the reset value, matches none of them, so
     * every status check is false after reset.
     */
    private static final int SHACKLE_RELEASED = 1, KEY_RELEASED = 2, KEY_RETURNED = 3, LOCKED = 4,
            UNLOCKED = 5, KEY_MISSING = 6, RESTRICTED = 7, TIMED_OUT = 8, CANCELLED = 9,
            OUTSIDE_HOURS = 10, DENIED = 11;

    /** keybox serial number */
    public long id;
    /** keybox time when read */
    public final DateStamp keyboxTime = new DateStamp();
    /** family code */
    public int familyCode;
    /** product code */
    public int productCode;
    public boolean enabled;
    /**
     * Battery level in percent, as loadFrom takes it from the session; encoded as one unsigned
     * byte.
     */
    private int battery;
    private int status;
    public long updatedAt;
    public String prefix;
    public String suffix;
    public int category;
    /** 8 hex characters */
    public String tag;
    public final TimeWindow accessWindowOne = new TimeWindow();
    public final TimeWindow accessWindowTwo = new TimeWindow();
    public final TimeWindow accessWindowThree = new TimeWindow();
    public final TimeWindow accessWindowFour = new TimeWindow();
    public int kind;
    public String email;
    public String phone;
    public String code;
    public String city;
    public String note;
    public String title;
    public String owner;
    public final Block nested = new Block();
    public String memo;
    public final byte[] lockOptions = new byte[26];
    public int batteryVoltage;
    public int batteryHoldTime;

    /** The 177-byte block stored after the title and owner in keybox memory, kept as it is. */
    public static final class Block {
        private final byte[] data = new byte[177];

        public void readFrom(byte[] buf, int offset) {
            ByteUtils.copyBytes(buf, offset, data, 0, data.length);
        }

        public int writeTo(byte[] buf, int offset) {
            // Returns the 177 bytes written so encode can add them to its offset like the
            // ByteUtils writers.
            ByteUtils.copyBytes(data, 0, buf, offset, data.length);
            return data.length;
        }
    }

    public ProfileRecord() {
        // Builds the default state by decoding a zero-filled buffer, so id is 0 and isDefaultState
        // holds.
        reset();
    }

    public void reset() {
        decode(new byte[SIZE], 0);
        // The windows are reset after decode, replacing whatever decode read from the zero bytes.
        accessWindowOne.reset();
        accessWindowTwo.reset();
        accessWindowThree.reset();
        accessWindowFour.reset();
    }

    /** Takes the keybox identity, clock, codes, battery level and lock status of a session. */
    public void loadFrom(SessionReport session) {
        // Only these six fields change; the memory contents and the enabled flag keep their
        // earlier values.
        id = session.keyboxSerial;
        keyboxTime.copyFrom(session.keybox);
        familyCode = session.familyCode;
        productCode = session.productCode;
        battery = session.getKeyboxBattery();
        status = session.lockStatus;
    }

    public void copyFrom(ProfileRecord other) {
        // Round-trips through a SIZE-byte image, so the bytes of other's arrays are copied into
        // this record's own arrays and not shared.
        byte[] buf = new byte[SIZE];
        other.encode(buf, 0);
        decode(buf, 0);
    }

    /** True while no keybox was loaded into the record. */
    public boolean isDefaultState() {
        // A keybox whose serial is 0 also reads as default.
        return id == 0;
    }

    /** The battery level in percent. */
    public int batteryLevel() {
        return battery;
    }

    /** The product code in hex. */
    public String productCodeHex() {
        // decode fills productCode from one unsigned byte, so values that come from decode fit the
        // two hex digits.
        return StringUtils.intToHexPadded(productCode, 2);
    }

    public boolean isShackleReleased() { return status == SHACKLE_RELEASED; }
    public boolean isKeyReleased() { return status == KEY_RELEASED; }
    public boolean isKeyReturned() { return status == KEY_RETURNED; }
    public boolean isLocked() { return status == LOCKED; }
    public boolean isUnlocked() { return status == UNLOCKED; }
    public boolean isKeyMissing() { return status == KEY_MISSING; }
    public boolean isRestricted() { return status == RESTRICTED; }
    public boolean isTimedOut() { return status == TIMED_OUT; }
    public boolean isCancelled() { return status == CANCELLED; }
    public boolean isOutsideHours() { return status == OUTSIDE_HOURS; }
    public boolean isDenied() { return status == DENIED; }
    /**
     * Low means 11 to 25 percent and critical means 10 or below, so the two never overlap: 25 is
     * low, 10 is critical and 26 is neither.
     */
    public boolean isBatteryLow() { return battery > 10 && battery <= 25; }
    public boolean isBatteryCritical() { return battery <= 10; }

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        // Reads fields in the same order and widths that encode writes them; o starts at off, so
        // the record can sit inside a larger buffer.
        int o = off;
        id = ByteUtils.readInt64(0, buf, o); o += 8;
        // DateStamp.decode returns its own length, which moves the offset past the clock.
        o += keyboxTime.decode(buf, o);
        familyCode = ByteUtils.readUnsignedByte(buf, o++);
        productCode = ByteUtils.readUnsignedByte(buf, o++);
        enabled = ByteUtils.readBoolean(buf, o++);
        battery = ByteUtils.readUnsignedByte(buf, o++);
        status = ByteUtils.readUnsignedByte(buf, o++);
        // Every multi-byte read and write in both methods passes the same 0 first argument,
        // keeping decode and encode in one byte order.
        updatedAt = ByteUtils.readUint32(0, buf, o); o += 4;
        prefix = ByteUtils.decodeString(buf, o, 4); o += 4;
        suffix = ByteUtils.decodeString(buf, o, 4); o += 4;
        category = ByteUtils.readUint16(0, buf, o); o += 2;
        tag = ByteUtils.decodeString(buf, o, 8); o += 8;
        o += accessWindowOne.decode(buf, o);
        o += accessWindowTwo.decode(buf, o);
        o += accessWindowThree.decode(buf, o);
        o += accessWindowFour.decode(buf, o);
        kind = ByteUtils.readUnsignedByte(buf, o++);
        email = ByteUtils.decodeString(buf, o, 20); o += 20;
        phone = ByteUtils.decodeString(buf, o, 20); o += 20;
        code = ByteUtils.decodeString(buf, o, 8); o += 8;
        city = ByteUtils.decodeString(buf, o, 30); o += 30;
        note = ByteUtils.decodeString(buf, o, 500); o += 500;
        title = ByteUtils.decodeString(buf, o, 16); o += 16;
        owner = ByteUtils.decodeString(buf, o, 40); o += 40;
        // nested keeps its 177 bytes as they are; the offset moves by that fixed length.
        nested.readFrom(buf, o); o += 177;
        memo = ByteUtils.decodeString(buf, o, 500); o += 500;
        ByteUtils.copyBytes(buf, o, lockOptions, 0, 26); o += 26;
        batteryVoltage = ByteUtils.readUint16(0, buf, o); o += 2;
        batteryHoldTime = ByteUtils.readByte(buf, o++);
        // Returns the distance walked from off, which equals SIZE when keyboxTime and the windows
        // use their 18 bytes.
        return o - off;
    }

    @Override
    public int encode(byte[] buf, int off) {
        int o = off;
        o += ByteUtils.writeInt64(0, buf, o, id);
        o += keyboxTime.encode(buf, o);
        o += ByteUtils.writeUint8(buf, o, familyCode);
        o += ByteUtils.writeUint8(buf, o, productCode);
        o += ByteUtils.writeBoolean(buf, o, enabled);
        o += ByteUtils.writeUint8(buf, o, battery);
        o += ByteUtils.writeUint8(buf, o, status);
        o += ByteUtils.writeUint32(0, buf, o, updatedAt);
        o += ByteUtils.writeString(buf, o, prefix, 4);
        o += ByteUtils.writeString(buf, o, suffix, 4);
        o += ByteUtils.writeUint16(0, buf, o, category);
        o += ByteUtils.writeString(buf, o, tag, 8);
        o += accessWindowOne.encode(buf, o);
        o += accessWindowTwo.encode(buf, o);
        o += accessWindowThree.encode(buf, o);
        o += accessWindowFour.encode(buf, o);
        o += ByteUtils.writeUint8(buf, o, kind);
        o += ByteUtils.writeString(buf, o, email, 20);
        o += ByteUtils.writeString(buf, o, phone, 20);
        o += ByteUtils.writeString(buf, o, code, 8);
        o += ByteUtils.writeString(buf, o, city, 30);
        o += ByteUtils.writeString(buf, o, note, 500);
        o += ByteUtils.writeString(buf, o, title, 16);
        o += ByteUtils.writeString(buf, o, owner, 40);
        o += nested.writeTo(buf, o);
        o += ByteUtils.writeString(buf, o, memo, 500);
        // lockOptions is copied raw and copyBytes gives no count back, so the offset is moved by
        // 26 by hand.
        ByteUtils.copyBytes(lockOptions, 0, buf, o, 26); o += 26;
        o += ByteUtils.writeUint16(0, buf, o, batteryVoltage);
        // The cast keeps only the low 8 bits of batteryHoldTime.
        o += ByteUtils.writeByte(buf, o, (byte) batteryHoldTime);
        return o - off;
    }

    @Override
    public Record copy() {
        // Returns a new default record, not a copy of this one; copyFrom copies contents.
        return new ProfileRecord();
    }
}
