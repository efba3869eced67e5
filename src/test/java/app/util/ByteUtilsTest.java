/*
 * Checks low-level helpers: the binary layout of serial numbers and event records, local-time
 * conversion under a summer-time zone, string replacement, decimal formatting, the network check
 * behind a swappable platform backend, and log output. Byte expectations are written out as arrays
 * so each field's width, byte order and sign handling can be read off directly.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.diag.codec.EventRecord;
import app.diag.model.SerialNumber;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    /**
     * Casts each int to a byte, so values from 128 to 255, such as 0xF0, become their negative
     * byte forms.
     */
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
        // Ten bytes here: two for the sequence, four packed digits and four for the timestamp.
        byte[] buf = new byte[serial.size()];
        serial.encode(buf, 0);

        // sequence 12 with order 0, packed digits, timestamp with order 1
        assertArrayEquals(bytes(12, 0, 0x12, 0x34, 0x56, 0x78, 1, 2, 3, 4), buf);

        SerialNumber back = new SerialNumber();
        // 0x34, 0x12 give sequence 0x1234, low byte first; F0 00 00 01 give a timestamp above the
        // int range, so it is read as an unsigned 32-bit value.
        back.decode(bytes(0x34, 0x12, 0, 0, 0, 0, 0xF0, 0, 0, 1), 0);
        assertEquals(0x1234, back.sequence);
        assertEquals(0xF0000001L, back.timestamp);
    }

    @Test
    public void eventRecordRoundTripsSignedAndFixedWidthFields() {
        EventRecord record = new EventRecord();
        record.startTime = -2L;
        record.exitCode = 0x80000001;
        record.ignoreTime = 0xABCD;
        // Longer than the field, so the decoded title comes back cut to its first 14 characters.
        record.serverTime = "a title longer than 14";
        byte[] buf = new byte[EventRecord.SIZE];
        assertEquals(EventRecord.SIZE, record.encode(buf, 0));

        // -2 stored as eight bytes low byte first: FE at offset 0 and sign-filled FF up to offset
        // 7.
        assertEquals((byte) 0xFE, buf[0]);
        assertEquals((byte) 0xFF, buf[7]);
        assertEquals((byte) 0xFF, buf[0x16]); // logging level -1 as one signed byte
        // ignoreTime follows the level byte, with its low byte 0xCD first.
        assertEquals((byte) 0xCD, buf[0x17]);

        EventRecord back = new EventRecord();
        back.decode(buf, 0);
        assertEquals(-2L, back.startTime);
        assertEquals(0x80000001, back.exitCode);
        assertEquals(-1, back.loggingLevel);
        assertEquals(0xABCD, back.ignoreTime);
        assertEquals("a title longer", back.serverTime);
    }

    @Test
    public void nowUtcMillisTakesTheOffsetAtTheTimeOfDay() {
        TimeZone saved = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Picks a raw offset that puts local standard time in the noon hour: at 15:20 UTC raw is
        // -3 hours, local time 12:20, and 13:20 with summer time.
        int raw = (int) (12 * 3600000L - now % 86400000L / 3600000L * 3600000L);
        Calendar today = Calendar.getInstance(new SimpleTimeZone(raw, "test"));
        int month = today.get(Calendar.MONTH), day = today.get(Calendar.DAY_OF_MONTH);
        // it is past noon there, and summer time runs from 01:00 to 23:00 of this very day
        TimeZone.setDefault(new SimpleTimeZone(raw, "test", month, day, 0, 3600000, month, day, 0, 23 * 3600000));
        try {
            // The gap between system time and nowUtcMillis must be the raw offset plus the summer
            // hour, within one second; in the example, -2 hours.
            assertEquals(raw + 3600000, System.currentTimeMillis() - DateUtils.nowUtcMillis(), 1000);
        } finally {
            // Restoring the default zone keeps the change from leaking into other tests.
            TimeZone.setDefault(saved);
        }
    }

    @Test(timeout = 10000)
    public void replacingEndsWhenTheReplacementHoldsThePattern() {
        // Each '-' is replaced once and the inserted "--" is not scanned again; the test's timeout
        // bounds a run that keeps matching inside its own output.
        assertEquals("a--b--", StringUtils.replaceAll("a-b-", "-", "--"));
        // An empty pattern leaves the text unchanged.
        assertEquals("ab", StringUtils.replaceAll("ab", "", "x"));
        // a nickname holding the placeholder
        assertEquals("Key {0}", StringUtils.formatTokens("Key {0}", new String[] {"{0}"}));
    }

    @Test
    public void decimalsKeepTheirMagnitude() {
        // About 0.00098 rounds to 0.00; large values print in plain digits, not with an exponent
        // like Double.toString's "1.0E7".
        assertEquals("0.00", StringUtils.formatDecimal(1 / 1024d, 2));
        assertEquals("12345678.90", StringUtils.formatDecimal(12345678.9, 2));
        assertEquals("10000000.00", StringUtils.formatDecimal(1e7, 2));
    }

    @Test
    public void deviceIsOnlineWhileItsNetworkIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The check goes through the backend set here; clearing it in finally keeps later tests
        // off this context.
        DeviceTools.setBackend(new AndroidPlatform(context));
        try {
            assertTrue(DeviceTools.isOnline());
            // Removing Robolectric's active network makes the same check answer false.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertFalse(DeviceTools.isOnline());
        } finally {
            DeviceTools.clearBackend();
        }
    }

    @Test
    public void appLogEntriesReachTheDeviceLog() {
        new LogWriter(AppLog.TAG).addEntry("an entry");
        // Matched by suffix, as the device log message may carry text before the entry.
        assertTrue(ShadowLog.getLogsForTag("eKEY").stream().anyMatch(log -> log.msg.endsWith("an entry")));
    }
}
