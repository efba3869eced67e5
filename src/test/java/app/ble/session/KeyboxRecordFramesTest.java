/*
 * Fills DemoKeyboxRunner's frame buffer by hand and checks that keybox frames decode into the
 * values that get stored. The clock-reply test follows a 6-byte stamp and a timezone byte into a
 * SessionReport, which is then encoded and decoded again. The activity-record test follows one
 * record frame into a TokenRecord and back out of its stored bytes. Robolectric supplies the
 * Android classes the code under test uses.
 */
package app.ble.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.diag.model.TokenRecord;
import app.util.AndroidLogBackend;
import app.util.ByteUtils;
import app.util.DateUtils;
import app.util.LogManager;
import app.util.LogSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboxRecordFramesTest {
    private static final byte[] STAMP = {24, 7, 15, 13, 45, 30};
    private static final long STAMP_MILLIS = DateUtils.toLocalMillis(2024, 7, 15, 13, 45, 30);

    private DemoKeyboxRunner runner;

    @Before
    public void setUp() {
        // Logging is set up before the runner is created, so code that asks LogManager for a
        // logger finds it ready.
        LogManager.initialize(new AndroidLogBackend(), new LogSettings());
        // Null arguments suffice, because only the parsing methods are exercised.
        runner = new DemoKeyboxRunner(null, null);
    }

    @Test
    public void clockReplyStampIsTheKeyboxTimeTheSessionReportKeeps() {
        // The frame layout used here: command 'H' at offset 0, the stamp in bytes 2 to 7, and the
        // signed timezone in byte 8.
        runner.frame[0] = 'H';
        ByteUtils.copyBytes(STAMP, 0, runner.frame, 2, 6);
        runner.frame[8] = -4;
        runner.parseClockReply(true);
        assertEquals(STAMP_MILLIS, runner.keyboxClock.toCalendar().getTime().getTime());
        assertEquals(-4, runner.keyboxTimezone);
        // Packing the expected millis gives STAMP back, so both directions of the stamp format
        // agree.
        assertArrayEquals(STAMP, DateUtils.toPackedBytes(STAMP_MILLIS));

        // the stored session report is 69 bytes only with a 6-byte stamp
        runner.result.keybox.copyFrom(runner.keyboxClock);
        byte[] stored = new byte[runner.result.size()];
        // encode must return the number of bytes it wrote, which has to equal size().
        assertEquals(stored.length, runner.result.encode(stored, 0));
        SessionReport read = new SessionReport();
        read.decode(stored, 0);
        assertEquals(STAMP_MILLIS, read.keybox.toCalendar().getTime().getTime());
    }

    @Test
    public void activityRecordFrameBecomesTheStoredActivity() {
        byte[] frame = runner.frame;
        frame[0] = 'S';
        frame[2] = 9;
        // 3000000001 is above Integer.MAX_VALUE (2147483647), so it only comes back intact if the
        // serial at offset 3 is read as an unsigned 32-bit value into a long.
        ByteUtils.writeUint32(1, frame, 3, 3000000001L);
        ByteUtils.copyBytes(STAMP, 0, frame, 8, 6);
        // A 33-byte, space-padded name-and-phone field at offset 15; the test expects it to be
        // split into its two parts with the padding dropped.
        ByteUtils.writeString(frame, 15, "JANE AGENT             5551234567", 33);

        TokenRecord token = new TokenRecord();
        token.keyboxSerial = 42L;
        // keyboxSerial is not in the frame; setting it first checks that it survives parsing,
        // encoding and decoding.
        runner.parseRecordFrame(token, frame);
        // The code byte 9 written at offset 2 is expected to come out as operationCode 11.
        assertEquals(11, token.operationCode);
        assertEquals(3000000001L, token.keySerial);
        assertEquals(STAMP_MILLIS, token.transactionTime.toCalendar().getTime().getTime());
        assertEquals("JANE AGENT", token.getAgentName());
        assertEquals("5551234567", token.getAgentPhone());

        byte[] stored = new byte[token.size()];
        token.encode(stored, 0);
        TokenRecord read = (TokenRecord) token.copy();
        read.decode(stored, 0);
        assertEquals(42L, read.keyboxSerial);
        assertEquals(3000000001L, read.keySerial);
        assertEquals(token.getTransactionTimeText(), read.getTransactionTimeText());
        assertEquals(token.agentNameAndPhone, read.agentNameAndPhone);
    }
}
