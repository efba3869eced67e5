/*
 * Checks how access cookie blocks and typed codes are read. Each block test builds a header with
 * the cookie helper, adds the type-specific bytes, and decodes the block into StatusRecord,
 * TimeWindowRecord, ExtendedFrame or ComplexFrame, comparing fields and, for the validity cookie,
 * the re-encoded bytes. The later tests parse access and activation codes with their check digit
 * and test AccessCode's time windows. Some of these inputs are computed from the clock at the
 * moment the test runs.
 */
package app.diag.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.ByteUtils;
import app.util.DateUtils;

import java.util.Calendar;

import org.junit.Test;

public class CookieRecordsTest {

    /** A cookie with the header the Cookies table indexes: Number, Type, length, system code, serial. */
    private static byte[] cookie(int number, int type, int length, long systemCode, long serial) {
        // The block is exactly length bytes long, and length is also written into the single byte
        // 3, so values above 255 would wrap.
        byte[] data = new byte[length];
        ByteUtils.writeUint16(1, data, 0, number);
        data[2] = (byte) type;
        data[3] = (byte) length;
        ByteUtils.writeUint32(1, data, 4, systemCode);
        ByteUtils.writeUint32(1, data, 8, serial);
        return data;
    }

    private static String withCheckDigit(String digits) {
        // The check digit is computed over the digits with a 0 in the check position and then
        // appended; "123456783017" plus that digit gives the 13-character code used below.
        return digits + SerialNumber.checksum(digits + "0");
    }

    @Test
    public void keyIdentityBlockGivesTheStoreColumnsAndTheKey() {
        byte[] block = cookie(7, 0, 49, 0xA1B2C3L, 3000000001L);
        // 33 bytes from offset 12 end at offset 44, inside the 49-byte block.
        ByteUtils.writeString(block, 12, "North^12", 33);

        assertEquals(7, BaseRecord.readNumber(block));
        assertEquals(0, BaseRecord.readType(block));
        assertEquals(0xA1B2C3L, BaseRecord.readSystemCode(block));
        assertEquals(3000000001L, BaseRecord.readSerialNumber(block));

        // the keybox runner decodes the block where it sits in the '1' frame, after the command
        byte[] frame = new byte[50];
        ByteUtils.copyBytes(block, 0, frame, 1, 49);
        StatusRecord key = new StatusRecord();
        // decode is expected to return 49, the number of bytes it consumed.
        assertEquals(49, key.decode(frame, 1));
        // serialNumber is an int, so 3000000001 arrives as (int) 3000000001L, which is
        // -1294967295.
        assertEquals((int) 3000000001L, key.serialNumber);
        assertEquals(0xA1B2C3L, key.systemCode);
        // The hex form is zero-padded to eight digits: 0xA1B2C3 gives "00A1B2C3".
        assertEquals("00A1B2C3", key.getSystemCodeHex());
        assertEquals("North^12", key.organizationName);
    }

    @Test
    public void validityCookieComesBackWhole() {
        byte[] block = cookie(3, 1, 42, 0xA1B2C3L, 42L);
        // Bytes 21 to 41 hold their own index, so the byte-for-byte comparison after re-encoding
        // also covers the tail.
        for (int i = 21; i < 42; i++) {
            block[i] = (byte) i;
        }
        block[12] = (byte) -4;
        // 900000 ms is 15 minutes. slot counts 15-minute slots since SyncHelper.epochMillis,
        // measured four slots (an hour) before now, and the window runs from two slots before it
        // to two slots after.
        long slot = (DateUtils.nowUtcMillis() - 4 * 900000L - SyncHelper.epochMillis) / 900000L;
        ByteUtils.writeUint32(1, block, 13, slot - 2);
        ByteUtils.writeUint32(1, block, 17, slot + 2);

        TimeWindowRecord window = new TimeWindowRecord();
        window.decode(block, 0);
        assertEquals(3, window.code);
        assertEquals(-4, window.offset);
        assertEquals(slot - 2, window.getStartSlot());
        // The end is slot-based: end slot slot+2 gives epochMillis + (slot + 2) × 900000.
        assertEquals(SyncHelper.epochMillis + (slot + 2) * 900000L, window.getEndMillis());
        assertTrue(window.isActiveNow());

        // developer tools invalidate the cookie: zero both codes and write the block back
        ByteUtils.clearBytes(window.startCode, 0, 4);
        // Zeroing both four-byte codes must give the original block with bytes 13 to 20 cleared,
        // so startCode and endCode are encoded at offsets 13 and 17.
        ByteUtils.clearBytes(window.endCode, 0, 4);
        byte[] written = new byte[window.size()];
        window.encode(written, 0);
        ByteUtils.clearBytes(block, 13, 8);
        assertArrayEquals(block, written);
        window.decode(written, 0);
        // With both codes zero, the window is no longer active.
        assertFalse(window.isActiveNow());
    }

    @Test
    public void oneTimeAccessCookiesCarryDurationLabelAndTail() {
        byte[] extended = cookie(1, '3', 40, 0xA1B2C3L, 42L);
        // Byte 12 is read back as the priority, and the type byte '3' comes back as version.
        extended[12] = 8;
        ExtendedFrame access = new ExtendedFrame();
        access.decode(extended, 0);
        assertEquals(8, access.getPriority());
        assertEquals(0xA1B2C3L, access.systemCode);
        assertEquals('3', access.version);

        BaseRecord.writeTail(extended, 12345678L);
        // writeTail puts the value as a uint32 in the last four bytes, which is offset 36 of this
        // 40-byte block.
        assertEquals(12345678L, ByteUtils.readUint32(1, extended, 36));

        byte[] shadow = cookie(2, '4', 40, 0xA1B2C3L, 42L);
        // Flags 0x03 give both a D block and a label, whose 17 characters start at offset 13.
        shadow[12] = 0x03;
        ByteUtils.writeString(shadow, 13, "A20240715134530-3", 17);
        ComplexFrame container = new ComplexFrame();
        container.decode(shadow, 0);
        assertTrue(container.hasBlockD() && container.hasLabel());
        assertEquals("A20240715134530-3", container.label);
        assertEquals(42L, container.serialNumber);

        // With only 0x01 set, there is no label, and decoding again resets label to null instead
        // of keeping the earlier value.
        shadow[12] = 0x01;
        container.decode(shadow, 0);
        assertFalse(container.hasLabel());
        assertNull(container.label);
    }

    @Test
    public void codesNeedTheirLengthDigitsAndCheckDigit() {
        // Twelve digits plus the check digit; the test expects serial 12345678 (the first eight
        // digits) and level 180.
        String code = withCheckDigit("123456783017");
        AccessCode access = AccessCode.fromCode(code);
        assertEquals(12345678L, access.serial);
        assertEquals(180, access.level);

        // Adds one to the check digit modulo 10, so a 9 becomes 0 and the code always changes.
        char wrong = (char) ('0' + (code.charAt(12) - '0' + 1) % 10);
        assertNull(AccessCode.fromCode(code.substring(0, 12) + wrong));
        // Dropping the first character leaves 12 characters, one too few.
        assertNull(AccessCode.fromCode(code.substring(1)));
        // The right length, but with a letter among the digits.
        assertNull(AccessCode.fromCode("12345678301A5"));
        assertNull(AccessCode.fromCode(null));

        String activation = withCheckDigit("12345123451234512345123451234");
        assertTrue(CodeToken.parse(activation) != null);
        // Changes the thirtieth character, the check digit, to 9, or to 0 when it already is 9, so
        // the checksum must fail.
        assertNull(CodeToken.parse(activation.substring(0, 29) + (activation.charAt(29) == '9' ? '0' : '9')));
        // A 25-character prefix is too short to parse.
        assertNull(CodeToken.parse(activation.substring(0, 25)));
    }

    @Test
    public void accessCodeMustNameTheKeyboxAndBeRecent() {
        long now = System.currentTimeMillis();
        long slot = (now - SyncHelper.epochMillis) / 900000L;
        // The code names serial 12345678 and ends in the zero-padded last three digits of the slot
        // three slots (45 minutes) back; for example, current slot 100482 gives "479".
        AccessCode code = AccessCode.fromCode(withCheckDigit("123456780" + String.format("%03d", (slot - 3) % 1000)));
        byte[] sessionKey = new byte[16];
        // Only the first four bytes of the 16-byte session key are set; changing that value by one
        // below makes the check fail.
        ByteUtils.writeUint32(1, sessionKey, 0, 4012345678L);
        Calendar cal = DateUtils.calendarOf(now);

        // The code is three slots old: 4 accepts it and 2 rejects it, as the assertions show.
        assertTrue(AccessCode.isWithinWindow(code, (byte) 4, 0, sessionKey, cal));
        assertFalse(AccessCode.isWithinWindow(code, (byte) 2, 0, sessionKey, cal));
        // the clock offset (minutes) is taken off the present time
        assertTrue(AccessCode.isWithinWindow(code, (byte) 2, 15, sessionKey, cal));
        // Without a session key, the code is rejected.
        assertFalse(AccessCode.isWithinWindow(code, (byte) 4, 0, null, cal));
        ByteUtils.writeUint32(1, sessionKey, 0, 4012345679L);
        assertFalse(AccessCode.isWithinWindow(code, (byte) 4, 0, sessionKey, cal));
    }

    @Test
    public void shadowCookieIsValidForItsDurationAfterItsTime() {
        Calendar cookieTime = DateUtils.calendarOf(DateUtils.parseTimestamp("20240715134530"));
        Calendar later = DateUtils.calendarOf(cookieTime.getTime().getTime() + 30 * 60000L);
        // Thirty minutes after the cookie's time, level 2 accepts and level 1 rejects, unless a
        // 15-minute offset is given.
        assertTrue(AccessCode.isWithinTolerance(cookieTime, 2, 0, later));
        assertFalse(AccessCode.isWithinTolerance(cookieTime, 1, 0, later));
        assertTrue(AccessCode.isWithinTolerance(cookieTime, 1, 15, later));
        // A present time earlier than the cookie's own time is rejected.
        assertFalse(AccessCode.isWithinTolerance(later, 2, 0, cookieTime));
        // The test expects durationForLevel to map level 5 to 300.
        assertEquals(300, AccessCode.durationForLevel(5));
    }
}
