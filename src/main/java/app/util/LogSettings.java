/*
 * Logging settings stored as a fixed 42-byte record. In order, it holds the level and the retain
 * count as one unsigned byte each, maxFileSize in 8 bytes, and fileName in a 32-byte field.
 */
package app.util;

public class LogSettings implements Record {
	public int level;
	public int retainCount;
	public long maxFileSize;
	public String fileName;

	public LogSettings() {
		setDefaults();
	}

	/** @see app.util.Record#size() */
	public int size() {
		// The 42 bytes are 1 + 1 + 8 + 32, matching the offsets that decode and encode advance.
		return 42;
	}

	/** @see app.util.Record#decode(byte[], int) */
	public int decode(byte[] buf, int startOffset) {
		int offset = startOffset;
		level = ByteUtils.readUnsignedByte(buf, offset);
		offset += 1;
		retainCount = ByteUtils.readUnsignedByte(buf, offset);
		offset += 1;
		maxFileSize = ByteUtils.readInt64(0, buf, offset);
		offset += 8;
		fileName = ByteUtils.decodeString(buf, offset, 32);
		offset += 32;
		return (offset - startOffset);
	}

	/** @see app.util.Record#encode(byte[], int) */
	public int encode(byte[] buf, int startOffset) {
		int offset = startOffset;
		offset += ByteUtils.writeUint8(buf, offset, level);
		offset += ByteUtils.writeUint8(buf, offset, retainCount);
		offset += ByteUtils.writeInt64(0, buf, offset, maxFileSize);
		ByteUtils.writeString(buf, offset, fileName, 32);
		offset += 32;
		return (offset - startOffset);
	}

	/** @see app.util.Record#copy() */
	public Record copy() {
		return new LogSettings();
	}

	/**
	 * Level 5 is ERROR in Logger.LEVEL_NAMES; 256 * 1024 makes maxFileSize 262144 bytes.
	 */
	public void setDefaults() {
		level = 5;
		retainCount = 0;
		maxFileSize = 256 * 1024;
		fileName = "Log.txt";
	}
}
