/*
 * Turns a session exit code into a constant-style name for logs and reports. Listed codes map
 * directly, and anything else falls through to one of two generic names.
 */
package app.ble.session;

/**
 * Names of keybox session exit codes: 0x9Axx codes come from the app side of the session, 0x90xx
 * codes are 0x9000 plus the status byte a keybox answered.
 */
public final class ErrorMessages {

    public static final String describeError(int code) {
        switch (code) {
            case 0:      return "SUCCESS";
            case 0x9A01: return "DISCOVER_TIMEOUT";
            case 0x9A02: return "REPLY_TOO_SHORT";
            case 0x9A03: return "REPLY_COMMAND_MISMATCH";
            case 0x9A04: return "RECEIVE_IO_ERROR";
            case 0x9A05: return "SEND_IO_ERROR";
            case 0x9A06: return "WRONG_REPLY_LENGTH";
            case 0x9A07: return "SESSION_KEY_UNAVAILABLE";
            case 0x9A08: return "KEY_ID_MISSING";
            case 0x9A09: return "KEY_ID_TOO_LONG";
            case 0x9A0A: return "CLIENT_BUSY";
            case 0x9A0B: return "READ_BLOCK_FAILED";
            case 0x9A0C: return "DISCOVERY_START_FAILED";
            case 0x9A0D: return "CONNECT_FAILED";
            case 0x9A0F: return "SAVE_KEYBOX_FAILED";
            case 0x9A10: return "SAVE_KEYBOX_TITLE_FAILED";
            case 0x9A11: return "NO_FRAME";
            case 0x9A12: return "RECEIVE_TIMEOUT";
            case 0x9A13: return "NO_AUTHORIZATION_COOKIE";
            case 0x9A14: return "BLUETOOTH_DISABLED";
            case 0x9A16: return "KEYBOX_SERIAL_MISMATCH";
            case 0x9A18: return "PIN_REQUIRED";
            case 0x9A1A: return "NOT_BONDED";
            case 0x9A1D: return "REMOVE_BOND_FAILED";
            case 0x9A1F: return "FIRMWARE_FILE_NOT_FOUND";
            case 0x9A20: return "CANCELLED";
            case 0x9A21: return "CONNECT_TIMEOUT";
            case 0x9A22: return "BOX_OPEN_DELAY";
            case 0x9A25: return "STOPPED";
            case 0x9A26: return "UNHANDLED_ERROR";
            case 0x9A27: return "BLUETOOTH_LE_NOT_SUPPORTED";
            default:
                // An unlisted code whose second byte is 0x90 becomes KEYBOX_STATUS_ plus its low
                // byte in hex. For example, 0x9035 gives KEYBOX_STATUS_35, and 0x9005 gives
                // KEYBOX_STATUS_5, since toHexString does not pad. Bits above 16 are masked off,
                // so 0x19035 matches too.
                if ((code & 0xFF00) == 0x9000)
                    return "KEYBOX_STATUS_" + Integer.toHexString(code & 0xFF).toUpperCase();
                // Any other code prints whole in hex: 0x9A0E, a gap in the list, gives
                // UNKNOWN_9A0E, and -1 gives UNKNOWN_FFFFFFFF.
                return "UNKNOWN_" + Integer.toHexString(code).toUpperCase();
        }
    }
}
