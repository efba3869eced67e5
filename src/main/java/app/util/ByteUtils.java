/*
 * Packs and unpacks fixed-width integers, flags, BCD digits, strings and bit rotations in byte
 * arrays at given offsets. The public readers and writers of 2, 4 and 8 bytes all go through read
 * and write, which differ only in the direction they walk the bytes. No bounds are checked beyond
 * those of the array itself.
 */
package app.util;

/**
 * Reads and writes values in byte arrays. Multi-byte values take an order first: 0 is
 * little-endian (low byte first, used by stored records), 1 is big-endian (high byte first, used
 * by keybox frame fields). Each write returns the number of bytes written.
 */
public final class ByteUtils {

	private static long read(int order, byte[] buf, int offset, int size) {
		long value = 0;
		for(int i = 0; i < size; i++) {
			// Builds the value from the highest byte down. Order 0 starts at the last byte, so
			// {0x34, 0x12} gives 0x1234, while order 1 starts at offset.
			int index = (order == 0) ? offset + size - 1 - i : offset + i;
			value = (value << 8) | (buf[index] & 0xFF);
		}
		return value;
	}

	private static int write(int order, byte[] buf, int offset, long value, int size) {
		for(int i = 0; i < size; i++) {
			// Byte i always takes bits 8i to 8i+7, lowest first; the order only picks where it
			// lands, so 0x1234 with order 1 writes {0x12, 0x34}.
			int index = (order == 0) ? offset + i : offset + size - 1 - i;
			buf[index] = (byte) (value >>> (8 * i));
		}
		return size;
	}

	public static int readUnsignedByte(byte[] buf, int offset) {
		return buf[offset] & 0xFF;
	}

	public static byte readByte(byte[] buf, int offset) {
		return buf[offset];
	}

	public static boolean readBoolean(byte[] buf, int offset) {
		return buf[offset] != 0;
	}

	/** Two BCD digits, so 0x85 gives 85. */
	public static int readBcdByte(byte[] buf, int offset) {
		return ((buf[offset] >> 4) & 0xF) * 10 + (buf[offset] & 0xF);
	}

	public static int readUint16(int order, byte[] buf, int offset) {
		// Two bytes give at most 0xFFFF, so the cast never turns negative.
		return (int) read(order, buf, offset, 2);
	}

	public static int readInt32(int order, byte[] buf, int offset) {
		// The cast keeps bit 31 as the sign, so four 0xFF bytes give -1, where readUint32 gives
		// 4294967295 for them.
		return (int) read(order, buf, offset, 4);
	}

	public static long readUint32(int order, byte[] buf, int offset) {
		return read(order, buf, offset, 4);
	}

	public static long readInt64(int order, byte[] buf, int offset) {
		// All 64 bits fit, so the high bit of the top byte is the sign with no cast needed.
		return read(order, buf, offset, 8);
	}

	public static int writeUint8(byte[] buf, int offset, int value) {
		// Only the low 8 bits are kept, so 300 is stored as 44.
		buf[offset] = (byte) value;
		return 1;
	}

	public static int writeByte(byte[] buf, int offset, byte value) {
		buf[offset] = value;
		return 1;
	}

	public static int writeBoolean(byte[] buf, int offset, boolean value) {
		buf[offset] = (byte) (value ? 1 : 0);
		return 1;
	}

	public static int writeUint16(int order, byte[] buf, int offset, int value) {
		return write(order, buf, offset, value, 2);
	}

	public static int writeInt32(int order, byte[] buf, int offset, int value) {
		return write(order, buf, offset, value, 4);
	}

	public static int writeUint32(int order, byte[] buf, int offset, long value) {
		return write(order, buf, offset, value, 4);
	}

	public static int writeInt64(int order, byte[] buf, int offset, long value) {
		return write(order, buf, offset, value, 8);
	}

	public static void copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	public static void clearBytes(byte[] buf, int offset, int length) {
		java.util.Arrays.fill(buf, offset, offset + length, (byte) 0);
	}

	/** A fixed field of length bytes, read up to its first zero byte. */
	public static String decodeString(byte[] buf, int offset, int length) {
		return StringUtils.nullTerminatedString(buf, offset, length);
	}

	/**
	 * Writes text as one byte per char into a fixed field of length bytes: longer text is cut,
	 * shorter text (or null) is padded with zero bytes.
	 */
	public static int writeString(byte[] buf, int offset, String text, int length) {
		// The cast keeps only the low byte of each char.
		for(int i = 0; i < length; i++)
			buf[offset + i] = (byte) ((text != null && i < text.length()) ? text.charAt(i) : 0);
		return length;
	}

	/** Digit characters to their values, so "123" gives {1, 2, 3}. */
	public static byte[] digitsToBytes(String digits) {
		byte[] result = new byte[digits.length()];
		for(int i = 0; i < result.length; i++)
			result[i] = (byte) (digits.charAt(i) - '0');
		return result;
	}

	public static boolean hasFlag(int value, int mask) {
		// True only when every bit of mask is set, so a mask of 0 always gives true.
		return (value & mask) == mask;
	}

	public static boolean hasFlagLong(long value, long mask) {
		return (value & mask) == mask;
	}

	public static int setFlag(int flags, int mask, boolean on) {
		return on ? (flags | mask) : (flags & ~mask);
	}

	/**
	 * Returns a new array holding the block rotated left by bits, the block read as one
	 * big-endian number (bit 7 of byte 0 is its highest bit).
	 */
	public static byte[] rotateBits(byte[] block, int bits) {
		int total = block.length * 8;
		byte[] result = new byte[block.length];
		for(int i = 0; i < total; i++) {
			// The modulo wraps positions past the end to the start, so {0x80, 0x01} rotated by 1
			// gives {0x00, 0x03}. An empty block skips the loop and never reaches the modulo.
			int from = (i + bits) % total;
			if((block[from >> 3] & (0x80 >> (from & 7))) != 0)
				result[i >> 3] |= (byte) (0x80 >> (i & 7));
		}
		return result;
	}
}
