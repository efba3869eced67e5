/*
 * Result handed to GATT callbacks; GattSession passes a null error on success, and either field
 * may be null.
 */
package app.ble.session;

/**
 * Outcome of a GATT operation: the data returned by the operation, or the error that ended it.
 */
public class OperationResult {

    public final byte[] value;

    public final ErrorCode error;

    OperationResult(byte[] value, ErrorCode error) {
        this.value = value;
        this.error = error;
    }
}
