package app.diag.codec;

import app.util.ByteUtils;
import app.util.Record;

public class EventRecord implements Record {

    /**
     * 40 bytes on the wire: 8+8 time, 4 exit code, three single bytes, 2 ignore time, 1 status
     * flags, 14 server time.
     */
    public static final int SIZE = 40;

    public long   startTime;
    public long   endTime;
    public int    exitCode;
    public int    sequence;
    public int    ignoreTime;
    public int    showingCount;
    public int    messageCount;
    public int    loggingLevel;       // signed
    public int    statusFlags;
    public String serverTime;
    public String note;
    public String location;

    public EventRecord() {
      reset();
    }

    @Override
    public int size() {
      return SIZE;
    }

    @Override
    public int decode(byte[] data, int off) {
      // Offsets here must match the write order in encode; the server time ends at 0x1a + 14 = 40 =
      // SIZE.
      startTime     = ByteUtils.readInt64(0, data, off + 0);
      endTime       = ByteUtils.readInt64(0, data, off + 8);
      exitCode      = ByteUtils.readInt32(0, data, off + 0x10);
      showingCount  = ByteUtils.readUnsignedByte(data, off + 0x14);
      messageCount  = ByteUtils.readUnsignedByte(data, off + 0x15);
      loggingLevel  = ByteUtils.readByte(data, off + 0x16);
      // The ignore time is a 2-byte field starting at the odd offset 0x17, between the logging
      // level and the status flags.
      ignoreTime    = ByteUtils.readUint16(0, data, off + 0x17);
      statusFlags   = ByteUtils.readUnsignedByte(data, off + 0x19);
      serverTime    = ByteUtils.decodeString(data, off + 0x1a, 0xe);

      return SIZE;
    }

    @Override
    public int encode(byte[] data, int off) {
        int o = 0;
        
        o += ByteUtils.writeInt64(0, data, off + o, startTime);
        o += ByteUtils.writeInt64(0, data, off + o, endTime);
        o += ByteUtils.writeInt32(0, data, off + o, exitCode);
        o += ByteUtils.writeUint8(data, off + o, showingCount);
        o += ByteUtils.writeUint8(data, off + o, messageCount);
        // The logging level is stored as one signed byte, so the -1 set by reset fits in the single
        // byte.
        o += ByteUtils.writeByte(data, off + o, (byte)loggingLevel);
        o += ByteUtils.writeUint16(0, data, off + o, ignoreTime);
        o += ByteUtils.writeUint8(data, off + o, statusFlags);
        // the server time always occupies a fixed 14-byte field
        ByteUtils.writeString(data, off + o, serverTime, 0xe);
        // The string write's return value is not added to o, so the fixed 14 is added here: 26 + 14
        // = 40.
        return o + 0xe;
    }

    @Override
    public Record copy() {
    	return new EventRecord();
    }

    public void reset() {
      startTime     = 0;
      endTime       = 0;
      exitCode      = 0;
      ignoreTime    = 0;
      showingCount  = 0;
      messageCount  = 0;
      // -1 is the reset value for the logging level; the other numeric fields start at 0.
      loggingLevel  = -1;
      statusFlags   = 0;
      serverTime    = "";
      note          = "";
      location      = "";
    }
    
    public boolean hasFlag(int mask) {
    	return ByteUtils.hasFlag(statusFlags, mask);
    }

    public long getDuration() {
      // Negative when endTime is before startTime; 0 after reset.
      return endTime - startTime;
    }
}
