/*
 * Validates 10 to 12 digit serial-number strings and turns them into a record of four packed bytes
 * plus a sequence number, read and written as a 10-byte block. parse accepts a string only when
 * its last digit matches checksum. The first eight digits fill bytes, and the digits between them
 * and the check digit become sequence. decode and encode share one layout: sequence, then the four
 * bytes, then timestamp.
 */
package app.diag.model;

import app.util.ByteUtils;
import app.util.Record;
import app.util.StringUtils;

public final class SerialNumber implements Record {
    public final byte[] bytes = new byte[4];
    public int sequence = 0;
    public long timestamp = 0;

    public SerialNumber() {
    }

    // Check digit: sum of every digit except the last one, modulo 10.
    public static final int checksum(String serialNo) {
        // Null yields -1, which can never equal a digit.
        if (serialNo == null) {
            return -1;
        }
        byte[] serialDigits = ByteUtils.digitsToBytes(serialNo);
        int toLength = serialDigits.length - 1;
        int result = 0;
        for (int i = 0; i < toLength; i++) {
            result += serialDigits[i];
        }
        return result % 10;
    }

    public static final SerialNumber parse(String serialNo) {
        if (!isValid(serialNo)) {
            return null;
        }
        int checkDigit = checksum(serialNo);
        // The last character is the check digit, and isValid has already ensured it is a digit.
        int digit10 = Integer.parseInt(serialNo.substring(serialNo.length() - 1));
        if (checkDigit != digit10) {
            return null;
        }
        SerialNumber result = new SerialNumber();
        byte[] bytes = result.bytes;
        byte[] digits = ByteUtils.digitsToBytes(serialNo.substring(0, 8));
        // The first eight digits are packed two per byte.
        bytes[0] = (byte) (((digits[0] & 0xf) << 4) | (digits[1] & 0xf));
        bytes[1] = (byte) (((digits[2] & 0xf) << 4) | (digits[3] & 0xf));
        bytes[2] = (byte) (((digits[4] & 0xf) << 4) | (digits[5] & 0xf));
        bytes[3] = (byte) (((digits[6] & 0xf) << 4) | (digits[7] & 0xf));
        // With 12345678 as the first eight digits and 9 before the check digit, bytes become 0x12
        // 0x34 0x56 0x78 and sequence is 9. A 12-digit string yields a three-digit sequence.
        result.sequence = Integer.parseInt(serialNo.substring(8, serialNo.length() - 1), 10);
        return result;
    }

    public static boolean isValid(String serialNumber) {
        if (serialNumber == null) {
            return false;
        }
        int length = serialNumber.length();
        if (length < 10) {
            return false;
        }
        if (length > 12) {
            return false;
        }
        return StringUtils.isDigits(serialNumber);
    }

    @Override
    public int size() {
        return 10;
    }

    @Override
    public int decode(byte[] out, int offset) {
        // There is no bounds check here, so out needs size() bytes from offset. The two reads pass
        // different first arguments to ByteUtils, and encode passes the same ones.
        this.sequence = ByteUtils.readUint16(0, out, offset + 0);
        int len = this.bytes.length;
        ByteUtils.copyBytes(out, offset + 2, this.bytes, 0, len);
        this.timestamp = ByteUtils.readUint32(1, out, offset + 2 + len);
        return 2 + len + 4;
    }

    @Override
    public int encode(byte[] in, int offset) {
        int len = 0;
        len += ByteUtils.writeUint16(0, in, offset + len, this.sequence);
        int fieldLen = this.bytes.length;
        ByteUtils.copyBytes(this.bytes, 0, in, offset + len, fieldLen);
        len += fieldLen;
        len += ByteUtils.writeUint32(1, in, offset + len, this.timestamp);
        return len;
    }

    @Override
    public Record copy() {
        return new SerialNumber();
    }
}
