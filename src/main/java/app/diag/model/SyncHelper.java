package app.diag.model;

import android.telephony.PhoneNumberUtils;

import app.diag.storage.KeyboxStore;
import app.util.ByteUtils;
import app.util.CipherUtil;
import app.util.DateUtils;
import app.util.DeviceTools;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shared constants and helpers of the keybox and sync code: folder names, input character sets,
 * the server list, the auto-sync alarm and the key derivations.
 */
public final class SyncHelper {
    public static final String keyboxSessionsDir = "KeyboxSessions";
    public static final String savedSyncsDir = "SavedSyncs";
    public static final String savedCfgMktAreaDir = "SavedCfgMktArea";
    public static final String savedHeartbeatsDir = "SavedHeartbeats";
    public static final String filesFolder = "Files";
    public static final String syncXmlFolder = "SyncXml";

    /** characters a listing id may hold */
    public static final String allowedNameChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -";
    /** characters free text may hold */
    public static final String allowedChars = allowedNameChars + ".,:;!?'()/#@+*=_";

    /** sync hosts offered on the Edit DNS screen */
    public static final String[] knownServers = {"localhost"};

    /** local midnight of 1 January 2000 */
    public static final long epochMillis = DateUtils.toLocalMillis(2000, 1, 1, 0, 0, 0);

    private SyncHelper() {
    }

    public static int indexOfServer(String host) {
        return Arrays.asList(knownServers).indexOf(host);
    }

    public static String formatPhoneNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /** Packs the first 8 hex (or decimal) characters of id two per byte into out, padding with 0. */
    public static void packIdIntoBytes(String id, byte[] out) {
        String digits = (id == null ? "" : id) + "00000000";
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /** The key's daily auto-sync time: spread by key serial over 01:00 to 05:00, the next one after now. */
    public static long computeNextSyncMillis(int keySerial) {
        Calendar time = DateUtils.now();
        time.set(Calendar.HOUR_OF_DAY, 1);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.SECOND, Math.floorMod(keySerial, 4 * 3600));
        if (time.getTime().getTime() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time.getTime().getTime();
    }

    /** Sets the auto-sync alarm (AUTO_SYNC broadcast) for the stored key; without a key nothing is set. */
    public static void scheduleAutoSync(KeyboxStore store) {
        StatusRecord key = new StatusRecord();
        if (store.readStatusRecord(key) == 0) {
            long time = computeNextSyncMillis(key.serialNumber);
            DeviceTools.scheduleAutoSync(time, new String[] {"autosync", String.valueOf(time)});
        }
    }

    public static void cancelAutoSync() {
        DeviceTools.cancelAutoSync(null);
    }

    /** AES encryption under key of a block holding serial (frame byte order) in its first 4 bytes. */
    public static byte[] encrypt(byte[] key, long serial) {
        byte[] block = new byte[16];
        ByteUtils.writeUint32(1, block, 0, serial);
        return CipherUtil.encryptBlock(key, block);
    }

    /** AES-CFB decryption of in under the all-0xFF key and a zero iv, as the key exchange uses. */
    public static void decryptInto(byte[] in, byte[] out) {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0xFF);
        ByteUtils.copyBytes(CipherUtil.decryptBlock(key, new byte[16], in), 0, out, 0, out.length);
    }

    /** Derives the sync code from the KPIN token; returns its location, the code's first byte. */
    public static int computeKpinLocation(byte[] token, byte[] syncCode) {
        decryptInto(token, syncCode);
        return syncCode[0] & 0xFF;
    }
}
