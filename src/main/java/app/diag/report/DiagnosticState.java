/*
 * Holds the outcome of one diagnostic run: a timestamp, battery and free-memory readings, the last
 * heartbeat and sync results, and a table of per-check flags. Only the timestamp, the two readings
 * and the flag table pass through encode and decode, always as a fixed 80-byte block. heartbeat,
 * syncSummary, errorCode and mode stay in memory only. The integer constants name progress states,
 * run modes and flag slots that the diagnostic task posts and fills.
 */
package app.diag.report;

import app.diag.codec.EventRecord;
import app.sync.soap.SyncSummary;
import app.util.ByteUtils;
import app.util.Record;

public class DiagnosticState implements Record
{
    public int batteryLevel;
    public int freeMemory;
    public EventRecord heartbeat;
    public SyncSummary syncSummary;
    public long timestamp;
    public int errorCode;
    public int mode;

    /**
     * One byte per check slot, indexed by the EF_ constants. Each byte is FLAG_UNCHECKED,
     * FLAG_PASSED or FLAG_FAILED. The array is final and always 64 long, so size() never changes.
     */
    private final byte[] flagBytes;

    public DiagnosticState()
    {
        flagBytes = new byte[64];
        reset();
    }

    /**
     * Fixed at 8 + 8 + 64 = 80 bytes, which matches what encode writes and decode reads.
     */
    @Override public int size()
    {
        // timestamp (8) + two ints (4 each) + flag bytes
        return (8 + (4 * 2) + flagBytes.length);
    }

    /**
     * Reads the layout written by encode: timestamp at offset+0, batteryLevel at +8, freeMemory at
     * +12 and the flags at +16 to +79. The buffer must hold offset + 80 bytes. Returns 80 so the
     * caller can advance its own offset.
     */
    @Override public int decode(byte[] buffer, int offset)
    {
        int length = 0;

        timestamp = ByteUtils.readInt64(0, buffer, offset);
        offset += 8;
        length += 8;

        batteryLevel = ByteUtils.readInt32(0, buffer, offset);
        offset += 4;
        length += 4;

        freeMemory = ByteUtils.readInt32(0, buffer, offset);
        offset += 4;
        length += 4;

        ByteUtils.copyBytes(buffer, offset, flagBytes, 0, flagBytes.length);
        length += flagBytes.length;

        return length;
    }

    /**
     * Adds each helper's returned width to length so the next field lands right after it. Produces
     * the same 80-byte layout that decode reads and returns 80.
     */
    @Override public int encode(byte[] buffer, int offset)
    {
        int length = 0;

        length += ByteUtils.writeInt64(0, buffer, offset + length, timestamp);

        length += ByteUtils.writeInt32(0, buffer, offset + length, batteryLevel);

        length += ByteUtils.writeInt32(0, buffer, offset + length, freeMemory);

        ByteUtils.copyBytes(flagBytes, 0, buffer, offset + length, flagBytes.length);
        length += flagBytes.length;

        return length;
    }

    @Override public Record copy()
    {
        return (new DiagnosticState());
    }

    public void reset()
    {
        timestamp = 0;
        batteryLevel = 0;
        freeMemory = 0;
        heartbeat = null;
        syncSummary = null;

        // Every slot starts unchecked, so getFlag returns null for any check that has not run
        // since the last reset.
        for (int ii = 0; ii < flagBytes.length; ii++)
            flagBytes[ii] = FLAG_UNCHECKED;
    }

    /**
     * index must lie in 0..63 or the array access throws. true stores FLAG_PASSED and false stores
     * FLAG_FAILED; only reset can put a slot back to unchecked.
     */
    public void setFlag(int index, boolean flag)
    {
        flagBytes[index] = flag ? FLAG_PASSED : FLAG_FAILED;
    }

    /** @return whether the check passed, or null when it did not run */
    public Boolean getFlag(int index)
    {
        return (flagBytes[index] == FLAG_UNCHECKED) ? null : Boolean.valueOf(flagBytes[index] == FLAG_PASSED);
    }

    /**
     * Progress states that the task's updateState posts with event 1025 while it builds a report.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUN_PHASE_ONE = 1;
    public static final int STATE_RUN_PHASE_TWO = 2;
    public static final int STATE_RUN_PHASE_THREE = 3;
    public static final int STATE_RUN_PHASE_FOUR = 4;
    public static final int STATE_RUN_PHASE_FIVE = 5;
    public static final int STATE_RUN_PHASE_SIX = 6;
    public static final int STATE_RUN_PHASE_SEVEN = 7;
    public static final int STATE_RUN_PHASE_EIGHT = 8;
    public static final int STATE_RUN_PHASE_NINE = 9;
    public static final int STATE_RUN_PHASE_TEN = 10;
    public static final int STATE_RUN_PHASE_TWELVE = 12;
    public static final int STATE_ID_IDLE = 13;

    /**
     * Indices of the individual checks, posted with event 1026. They reuse the values 0 to 4 of
     * the run-phase states, so the event they travel with tells the two sets apart, not the value.
     */
    public static final int STATE_CHECK_CLOCK_SKEW = 0;
    public static final int STATE_CHECK_BATTERY = 1;
    public static final int STATE_CHECK_FLASH_STORAGE = 2;
    public static final int STATE_CHECK_DATABASE = 3;
    public static final int STATE_CHECK_SENSORS = 4;

    /**
     * These two also belong to the check-index space and go out with event 1026.
     */
    public static final int STATE_UPDATE_SETTINGS = 9;
    public static final int STATE_ID_WAIT_FOR_DIAGNOSTIC_REQUEST = 8;

    /**
     * Values of mode; run() picks its branch from these.
     */
    public static final int MODE_INITIALIZE = 0;
    public static final int MODE_RUN_TESTS = 1;
    public static final int MODE_SEND_REPORT = 2;

    /**
     * Indices into flagBytes, passed to setFlag and getFlag.
     */
    public static final int EF_CLOCK_SKEW_FLAG = 0;
    public static final int EF_BATTERY_CHECK_FLAG = 1;
    public static final int EF_FLASH_STORAGE_FLAG = 2;
    public static final int EF_DATABASE_CHECK_FLAG = 3;
    public static final int EF_GPS_FLAG = 4;
    public static final int EF_HEARTBEAT_FLAG = 8;
    public static final int EF_SYNC_FLAG = 9;

    /**
     * Tri-state encoding for each flag byte; zero means a check never ran, which is why a fresh
     * reset reads back as null.
     */
    private static final byte FLAG_UNCHECKED = 0;
    private static final byte FLAG_PASSED = 1;
    private static final byte FLAG_FAILED = 2;
}
