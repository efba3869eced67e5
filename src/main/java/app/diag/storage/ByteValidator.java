/*
 * Declares a boolean check that accepts or rejects a byte array value.
 */
package app.diag.storage;

public interface ByteValidator {
    boolean validate(byte[] value);
}
