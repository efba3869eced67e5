package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.diag.codec.EventRecord;
import app.diag.model.SerialNumber;

import org.junit.Test;

public class ByteUtilsTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void serialNumberKeepsOrderZeroLowByteFirstAndOrderOneHighByteFirst() {
        SerialNumber serial = SerialNumber.parse("12345678129");
        serial.timestamp = 0x01020304L;
        byte[] buf = new byte[serial.size()];
        serial.encode(buf, 0);

        // sequence 12 with order 0, packed digits, timestamp with order 1
        assertArrayEquals(bytes(12, 0, 0x12, 0x34, 0x56, 0x78, 1, 2, 3, 4), buf);

        SerialNumber back = new SerialNumber();
        back.decode(bytes(0x34, 0x12, 0, 0, 0, 0, 0xF0, 0, 0, 1), 0);
        assertEquals(0x1234, back.sequence);
        assertEquals(0xF0000001L, back.timestamp);
    }

    @Test
    public void eventRecordRoundTripsSignedAndFixedWidthFields() {
        EventRecord record = new EventRecord();
        record.startTime = -2L;
        record.flags = 0x80000001;
        record.priority = 0xABCD;
        record.title = "a title longer than 14";
        byte[] buf = new byte[EventRecord.SIZE];
        assertEquals(EventRecord.SIZE, record.encode(buf, 0));

        assertEquals((byte) 0xFE, buf[0]);
        assertEquals((byte) 0xFF, buf[7]);
        assertEquals((byte) 0xFF, buf[0x16]); // category -1 as one signed byte
        assertEquals((byte) 0xCD, buf[0x17]);

        EventRecord back = new EventRecord();
        back.decode(buf, 0);
        assertEquals(-2L, back.startTime);
        assertEquals(0x80000001, back.flags);
        assertEquals(-1, back.category);
        assertEquals(0xABCD, back.priority);
        assertEquals("a title longer", back.title);
    }
}
