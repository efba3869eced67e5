/*
 * Copies a byte array or a slice of it, returning null instead of throwing for a null source,
 * negative arguments or a range past the end.
 */
package app.util;

public class ArrayUtils {

	public static byte[] copyOf(byte[] source) {
		if (source == null) {
			return null;
		}
		return copyOfRange(source, 0, source.length);
	}

	public static byte[] copyOfRange(byte[] source, int start, int length) {
		if (source == null || start < 0 || length < 0) {
			return null;
		}
		// For example, with a source of length 4, start 2 and length 3 would need bytes 2 to 4, so
		// null is returned.
		if (start + length > source.length) {
			return null;
		}
		byte[] newBytes = new byte[length];
		System.arraycopy(source, start, newBytes, 0, length);
		return newBytes;
	}
}
