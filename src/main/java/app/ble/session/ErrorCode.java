package app.ble.session;

/**
 * Used to inform the client of why an operation was not successful.
 */
enum ErrorCode {
    /**
     * Indicates that the operation did not complete in a timely manner.
     */
    Timeout(1),
    /**
     * Indicates that the client is not connected to the peer device.
     */
    NotConnected(2),
    /**
     * Indicates that the operation failed for some reason.
     */
    OperationFailed(3),
    /**
     * Indicates that the connection to the peer device failed.
     */
    ConnectionFailed(4),
    /**
     * Indicates that the peer device disconnected.
     */
    Disconnected(5),
    /**
     * Indicates that one or more of the parameters supplied to the operation were invalid
     */
    InvalidParam(6);

    /**
     * The individual constructor for each code item
     */
    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Codes run from 1 to 6 and are distinct. Use getCode rather than ordinal(), so reordering the
     * constants keeps the numbers.
     */
    private int code; // The code associated with the operation response

    /**
     * Gets the value associated with the code
     *
     * @return code value
     */
    public int getCode() {
        return code;
    }
}
