/*
 * Stand-in for a keybox, the Bluetooth device the app talks to (none is reachable on these
 * machines). It answers the request/reply frames of the app's keybox runner from its own state: a
 * serial number and system code, a clock, a memory image (reads return what is there, writes
 * land), counters and an activity log that its own key releases and shackle openings fill. It
 * checks no key material and decides nothing for the app. It is reached through the Bluetooth
 * socket Robolectric's shadows provide: the app's writes arrive on the socket's output sink, the
 * answers go into its input feeder.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.diag.model.DateStamp;
import app.util.ByteUtils;
import app.util.DateUtils;

public class Keybox {

    /** Memory address of the 16-bit offset of the public memory area. */
    public static final long PUBLIC_OFFSET_ADDRESS = 0x00F2;
    public static final long SECURE_VERSION_ADDRESS = 0x1400;
    public static final long PRODUCT_ADDRESS = 0xFFFF0038L;

    public final long serial;
    public final long systemCode;
    private final int firmwareVersion = 1;
    private final int timezoneQuarters = 0;

    private final Map<Long, Byte> memory = new HashMap<Long, Byte>();
    private final byte[] status = new byte[11];
    private final List<byte[]> activity = new ArrayList<byte[]>();
    private final List<Integer> commands = new ArrayList<Integer>();
    private final Map<Integer, Integer> refused = new HashMap<Integer, Integer>();
    private final Random random = new Random();
    private long clockOffsetMillis = 0;
    private byte[] cardId = new byte[4];
    private int nextRecord;

    /**
     * A keybox of the given family and product codes whose public memory area starts at
     * publicOffset; secure and public memory areas are version 1.1.
     */
    public Keybox(long serial, long systemCode, int familyCode, int productCode, int publicOffset) {
        this.serial = serial;
        this.systemCode = systemCode;
        write(PRODUCT_ADDRESS, new byte[] {(byte) familyCode, (byte) productCode});
        byte[] value = new byte[2];
        ByteUtils.writeUint16(0, value, 0, publicOffset);
        write(PUBLIC_OFFSET_ADDRESS, value);
        write(SECURE_VERSION_ADDRESS, new byte[] {1, 1});
        write(publicOffset, new byte[] {1, 1});
        status[0] = (byte) 0x85; // battery level 85 in BCD
        status[1] = (byte) 200;
        status[2] = 21;
    }

    /** Writes into the memory image. */
    public synchronized void write(long address, byte[] data) {
        for (int i = 0; i < data.length; i++)
            memory.put(address + i, data[i]);
    }

    /** Reads from the memory image; cells never written read 0. */
    public synchronized byte[] read(long address, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            Byte b = memory.get(address + i);
            data[i] = (b == null) ? 0 : b;
        }
        return data;
    }

    public synchronized int shackleCount() {
        return ByteUtils.readUint16(0, status, 3);
    }

    public synchronized int accessCount() {
        return ByteUtils.readUint16(0, status, 5);
    }

    /**
     * From now on answers each frame of the command with the status byte, as a keybox that cannot
     * take it.
     */
    public synchronized void refuse(int command, int status) {
        refused.put(command, status);
    }

    /** Command bytes received, in order. */
    public synchronized List<Integer> commands() {
        return new ArrayList<Integer>(commands);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /**
     * Serves one connection: reads the frames the app writes to {@code fromApp} and writes each
     * answer to {@code toApp}, until the connection ends.
     */
    public void attach(final InputStream fromApp, final OutputStream toApp) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    for (;;) {
                        int length = fromApp.read(buffer, 0, buffer.length);
                        if (length < 0)
                            return;
                        if (length == 0)
                            continue;
                        byte[] frame = new byte[length];
                        System.arraycopy(buffer, 0, frame, 0, length);
                        byte[] reply = answer(frame);
                        if (reply != null) {
                            toApp.write(reply);
                            toApp.flush();
                        }
                    }
                } catch (IOException e) {
                    // the connection has ended
                }
            }
        }, "stand-in keybox " + serial);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The answer to one frame, or null for a frame that gets none.
     */
    private synchronized byte[] answer(byte[] frame) {
        int command = frame[0] & 0xFF;
        commands.add(command);
        if (refused.containsKey(command))
            return new byte[] {(byte) command, refused.get(command).byteValue()};
        switch (command) {
            case '0':
                return startReply();
            case '2': {
                byte[] reply = reply(command, 6);
                ByteUtils.writeUint32(1, reply, 2, serial);
                return reply;
            }
            case '5':
                return null;
            case '@': {
                long address = ByteUtils.readUint32(1, frame, 1);
                int length = ByteUtils.readUint16(1, frame, 5);
                byte[] reply = new byte[length + 1];
                reply[0] = '@';
                System.arraycopy(read(address, length), 0, reply, 1, length);
                return reply;
            }
            case 'D': {
                long address = ByteUtils.readUint32(1, frame, 1);
                int length = ByteUtils.readUint16(1, frame, 5);
                byte[] data = new byte[length];
                System.arraycopy(frame, 7, data, 0, length);
                write(address, data);
                return reply(command, 2);
            }
            case 'H': {
                boolean withTimezone = ByteUtils.hasFlag(frame[1] & 0xFF, 2);
                byte[] reply = reply(command, withTimezone ? 9 : 8);
                new DateStamp(calendar(now())).encode(reply, 2);
                if (withTimezone)
                    reply[8] = (byte) timezoneQuarters;
                return reply;
            }
            case 'I': {
                DateStamp stamp = new DateStamp();
                stamp.decode(frame, 2);
                clockOffsetMillis = stamp.toCalendar().getTimeInMillis() - System.currentTimeMillis();
                return reply(command, 2);
            }
            case 'J':
                System.arraycopy(frame, 17, cardId, 0, 4);
                return reply(command, 2);
            case 'L':
                ByteUtils.writeUint16(0, status, 5, accessCount() + 1);
                log(0);
                return reply(command, 2);
            case 'N':
                ByteUtils.writeUint16(0, status, 3, shackleCount() + 1);
                log(1);
                return reply(command, 2);
            case 'S':
            case 'W': {
                if (frame[2] != 0)
                    nextRecord = 0;
                if (nextRecord >= activity.size())
                    return new byte[] {(byte) command, 0x7E};
                byte[] reply = reply(command, 48);
                System.arraycopy(activity.get(nextRecord++), 0, reply, 2, 46);
                return reply;
            }
            case 'f': {
                byte[] reply = reply(command, 64);
                reply[2] = 0x01;
                reply[3] = 0x00;
                byte[] label = ("stand-in keybox part " + frame[1]).getBytes();
                System.arraycopy(label, 0, reply, 4, label.length);
                return reply;
            }
            case '1':
            case '4':
            case '6':
            case 'K':
            case 'M':
            case 'X':
            case 'Y':
                return reply(command, 2);
            default:
                return new byte[] {(byte) command, 0x01};
        }
    }

    private byte[] startReply() {
        byte[] reply = reply('0', 50);
        int cursor = 2;
        System.arraycopy(read(PRODUCT_ADDRESS, 2), 0, reply, cursor, 2);
        cursor += 2;
        reply[cursor++] = (byte) firmwareVersion;
        cursor += ByteUtils.writeUint32(1, reply, cursor, serial);
        cursor += ByteUtils.writeUint32(1, reply, cursor, systemCode);
        cursor += ByteUtils.writeUint16(1, reply, cursor, 1);
        cursor += ByteUtils.writeUint16(1, reply, cursor, 1);
        cursor += new DateStamp(calendar(now())).encode(reply, cursor);
        System.arraycopy(status, 0, reply, cursor, status.length);
        cursor += status.length;
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        System.arraycopy(challenge, 0, reply, cursor, challenge.length);
        return reply;
    }

    /**
     * Adds an activity record: operation code, the card id given in the last 'J' frame and the
     * keybox time.
     */
    private void log(int operation) {
        byte[] record = new byte[46];
        record[0] = (byte) operation;
        System.arraycopy(cardId, 0, record, 1, 4);
        new DateStamp(calendar(now())).encode(record, 6);
        activity.add(record);
    }

    private static byte[] reply(int command, int length) {
        byte[] reply = new byte[length];
        reply[0] = (byte) command;
        return reply;
    }

    private static Calendar calendar(long millis) {
        return DateUtils.calendarOf(millis);
    }
}
