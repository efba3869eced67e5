package app.ble.session;

/**
 * This interface is used to get the value after a read call
 */
public interface ValueCallback {

    /**
     * The onValue method is called with the returned data in the OperationResult
     * parameter.
     */
    void onValue(GattDevice device, OperationResult result);
}
