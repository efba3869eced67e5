/*
 * Binary record contract: fixed size, offset-based decode and encode, and copy.
 */
package app.util;

public interface Record {
	int size();
	int decode(byte[] buf, int offset);
	int encode(byte[] buf, int offset);
	Record copy();
}
