package app.diag.model;

import app.util.ByteUtils;
import app.util.StringUtils;
import java.util.Calendar;

/**
 * A one-time access code of 13 digits: the keybox serial's last 8 digits, a box-open delay level,
 * the issue time as 3 digits (15-minute slots since SyncHelper.epochMillis, modulo 1000) and a
 * check digit (the sum of the other digits, modulo 10).
 */
public class AccessCode {
    /** the keybox serial's last 8 digits */
    public long serial;
    /** the box-open delay in seconds */
    public int level;
    private int slot;

    /** Returns the code, or null when it is not 13 digits with a matching check digit. */
    public static AccessCode fromCode(String code) {
        if (!isChecked(code, 13)) {
            return null;
        }
        AccessCode result = new AccessCode();
        result.serial = Long.parseLong(code.substring(0, 8));
        result.level = durationForLevel(code.charAt(8) - '0');
        result.slot = Integer.parseInt(code.substring(9, 12));
        return result;
    }

    static boolean isChecked(String code, int length) {
        return code != null && code.length() == length && StringUtils.isDigits(code)
                && SerialNumber.checksum(code) == code.charAt(length - 1) - '0';
    }

    /**
     * True when the code names the keybox of the session key (its first 4 bytes are the keybox
     * serial) and was issued no more than duration 15-minute slots before now, with the clock
     * offset in minutes taken off now.
     */
    public static boolean isWithinWindow(AccessCode code, byte duration, int clockOffsetMin, byte[] sessionKey, Calendar now) {
        if (sessionKey == null || ByteUtils.readUint32(1, sessionKey, 0) % 100000000L != code.serial) {
            return false;
        }
        long slots = (now.getTime().getTime() - clockOffsetMin * 60000L - SyncHelper.epochMillis) / 900000L;
        return Math.floorMod(slots - code.slot, 1000L) <= (duration & 0xFF);
    }

    /** True when now, less the clock offset in minutes, lies within duration 15-minute slots after the cookie time. */
    public static boolean isWithinTolerance(Calendar cookieTime, int duration, int clockOffsetMin, Calendar now) {
        long age = now.getTime().getTime() - clockOffsetMin * 60000L - cookieTime.getTime().getTime();
        return age >= 0 && age <= duration * 900000L;
    }

    /** The box-open delay in seconds for a level digit: one minute per level. */
    public static int durationForLevel(int level) {
        return level * 60;
    }
}
