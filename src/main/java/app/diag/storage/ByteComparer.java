/*
 * Declares an int-returning comparison between two byte arrays, supplied by callers.
 */
package app.diag.storage;

public interface ByteComparer {
    int compare(byte[] item1, byte[] item2);
}
