package app.diag.codec;

import app.util.ByteUtils;
import app.util.Record;

public class EventRecord implements Record {

    /**
     * 40 bytes on the wire: 8+8 time, 4 flags, three single bytes, 2 priority, 1 state, 14 title.
     */
    public static final int SIZE = 40;

    public long   startTime;
    public long   endTime;
    public int    flags;
    public int    sequence;
    public int    priority;
    public int    hourOffset;
    public int    minuteOffset;
    public int    category;           // signed
    public int    state;
    public String title;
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
      // Offsets here must match the write order in encode; the title ends at 0x1a + 14 = 40 =
      // SIZE.
      startTime     = ByteUtils.readInt64(0, data, off + 0);
      endTime       = ByteUtils.readInt64(0, data, off + 8);
      flags         = ByteUtils.readInt32(0, data, off + 0x10);
      hourOffset    = ByteUtils.readUnsignedByte(data, off + 0x14);
      minuteOffset  = ByteUtils.readUnsignedByte(data, off + 0x15);
      category      = ByteUtils.readByte(data, off + 0x16);
      // Priority is a 2-byte field starting at the odd offset 0x17, between category and state.
      priority      = ByteUtils.readUint16(0, data, off + 0x17);
      state         = ByteUtils.readUnsignedByte(data, off + 0x19);
      title         = ByteUtils.decodeString(data, off + 0x1a, 0xe);

      return SIZE;
    }

    @Override
    public int encode(byte[] data, int off) {
        int o = 0;
        
        o += ByteUtils.writeInt64(0, data, off + o, startTime);
        o += ByteUtils.writeInt64(0, data, off + o, endTime);
        o += ByteUtils.writeInt32(0, data, off + o, flags);
        o += ByteUtils.writeUint8(data, off + o, hourOffset);
        o += ByteUtils.writeUint8(data, off + o, minuteOffset);
        // Category is stored as one signed byte, so the -1 set by reset fits in the single byte.
        o += ByteUtils.writeByte(data, off + o, (byte)category);
        o += ByteUtils.writeUint16(0, data, off + o, priority);
        o += ByteUtils.writeUint8(data, off + o, state);
        // the title always occupies a fixed 14-byte field
        ByteUtils.writeString(data, off + o, title, 0xe);
        // The title write's return value is not added to o, so the fixed 14 is added here: 26 + 14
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
      flags         = 0;
      priority      = 0;
      hourOffset    = 0;
      minuteOffset  = 0;
      // -1 is the reset value for category; the other numeric fields start at 0.
      category      = -1;
      state         = 0;
      title         = "";
      note          = "";
      location      = "";
    }
    
    public boolean hasFlag(int mask) {
    	return ByteUtils.hasFlag(state, mask);
    }

    public long getDuration() {
      // Negative when endTime is before startTime; 0 after reset.
      return endTime - startTime;
    }
}
