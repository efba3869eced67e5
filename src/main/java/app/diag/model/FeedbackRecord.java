package app.diag.model;

import app.util.ByteUtils;
import app.util.Record;

/**
 * A job note, uploaded as feedback: the keybox serial (job id), the job's start time in
 * milliseconds and the note.
 */
public class FeedbackRecord implements Record {
    private static final int SIZE = 124;

    /** the characters a note may hold */
    public static String defaultValue = SyncHelper.allowedChars;

    public long keyboxSerial;
    public long startTime;
    public String password = "";
    public String machineId = "";
    public String comment = "";
    public String username = "";

    @Override
    public int size() {
        return SIZE;
    }

    @Override
    public int decode(byte[] buf, int off) {
        keyboxSerial = ByteUtils.readInt64(0, buf, off);
        startTime = ByteUtils.readInt64(0, buf, off + 8);
        password = ByteUtils.decodeString(buf, off + 16, 16);
        machineId = ByteUtils.decodeString(buf, off + 32, 16);
        comment = ByteUtils.decodeString(buf, off + 48, 60);
        username = ByteUtils.decodeString(buf, off + 108, 16);
        return SIZE;
    }

    @Override
    public int encode(byte[] buf, int off) {
        ByteUtils.writeInt64(0, buf, off, keyboxSerial);
        ByteUtils.writeInt64(0, buf, off + 8, startTime);
        ByteUtils.writeString(buf, off + 16, password, 16);
        ByteUtils.writeString(buf, off + 32, machineId, 16);
        ByteUtils.writeString(buf, off + 48, comment, 60);
        ByteUtils.writeString(buf, off + 108, username, 16);
        return SIZE;
    }

    @Override
    public Record copy() {
        return new FeedbackRecord();
    }
}
