package app.ble.session;

/**
 * Used to find out whether an operation on a device succeeded or not (onSuccess/onFailure)
 */
public interface ResultCallback {

    /**
     * The OnSuccess method is called when the operation was successful, 'result' is the
     * data returned by the operation.
     */
    void onSuccess(GattDevice device, OperationResult result);

    /**
     * The onFailure method is called when the operation was unsuccessful.
     */
    void onFailure(GattDevice device);
}
