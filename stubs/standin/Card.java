package standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a citizen card in the phone's NFC field (a device, plain). A test or run makes a card
 * with its own data and taps it; {@link InField}, a Robolectric shadow of IsoDep registered in
 * robolectric.properties, hands each command to the card in the field. It answers the ISO 7816-4
 * and PBOC e-purse commands of the app: selection, file 0x15, balance, the log files, PIN, and the
 * load and purchase transactions, whose MAC must be the card's random number XOR the amount.
 */
public class Card {

    /** What a card lets select: MF 3F00 and DF 3F01; the PSE and the AID; nothing the app knows. */
    public static final byte[][] DF_3F01 = {{0x3F, 0x00}, {0x3F, 0x01}};
    public static final byte[][] PSE_AID = {"1PAY.SYS.DDF01".getBytes(),
            {(byte) 0xA0, 0, 0, 0, 0x03, (byte) 0x86, (byte) 0x98, 7, 1}};
    public static final byte[][] OTHER = {};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Card inField;

    private final byte[][] selectable;
    private final byte[] info = new byte[30];
    private final Map<Integer, List<byte[]>> logs = new HashMap<>();
    private int balance, onlineSeq, offlineSeq;
    /** false: the card refuses to read a whole log file at once */
    public boolean readAll = true;
    /** false: the card refuses to read file 0x15 */
    public boolean infoReadable = true;
    private int pending = -1, amount;
    private byte[] random, terminal;

    /**
     * @param selectable DF_3F01, PSE_AID or OTHER
     * @param serial  20 hex digits, bytes 10..19 of file 0x15
     * @param dates   16 hex digits, start and end dates, bytes 20..27 of file 0x15
     * @param balance in fen
     */
    public Card(byte[][] selectable, String serial, String dates, int balance) {
        this.selectable = selectable;
        System.arraycopy(hex(serial + dates), 0, info, 10, 18);
        this.balance = balance;
    }

    /** Adds a 23-byte record in front of the log file sfi; date yyyyMMdd and time HHmmss. */
    public Card log(int sfi, int type, int amount, String date, String time) {
        byte[] r = concat(new byte[5], int4(amount), new byte[]{(byte) type}, new byte[6], hex(date + time));
        logs.computeIfAbsent(sfi, k -> new ArrayList<>()).add(0, r);
        return this;
    }

    /** Puts this card in the field and gives the tag that the phone sees. */
    public Tag tap() {
        inField = this;
        return Tag.createMockTag(Arrays.copyOfRange(info, 16, 20), new int[]{TagTechnology.ISO_DEP},
                new Bundle[]{new Bundle()}, 0);
    }

    byte[] transceive(byte[] c) {
        int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(c, 5, Math.max(5, Math.min(c.length, 5 + (c[4] & 0xFF))));
        if (ins == 0xA4) {
            for (byte[] name : selectable) {
                if (Arrays.equals(data, name)) {
                    return OK;
                }
            }
            return sw(0x6A82);
        } else if (ins == 0xB0) {
            return p1 == 0x95 && infoReadable ? concat(info, OK) : sw(0x6A82);
        } else if (ins == 0xB2) {
            List<byte[]> log = logs.get(p2 >> 3);
            if (log == null || p1 < 1 || p1 > log.size()) {
                return sw(0x6A83);
            }
            if ((p2 & 7) == 4) {
                return concat(log.get(p1 - 1), OK);
            }
            return readAll ? concat(concat(log.subList(p1 - 1, log.size()).toArray(new byte[0][])), OK) : sw(0x6A81);
        } else if (ins == 0x5C) {
            // Ignores P2, so the ED and the EP give the same balance here, unlike a PBOC card,
            // which keeps the two apart.
            return concat(int4(balance), OK);
        } else if (ins == 0x20) {
            // Always answers 63C2, unlike an ISO 7816 card, which counts the remaining tries down
            // on each wrong PIN.
            return Arrays.equals(data, new byte[]{0x12, 0x34, 0x56}) ? OK : sw(0x63C2);
        } else if (ins == 0x50) {
            return initialize(p1, data);
        } else if (ins == 0x52 && pending == 0) {
            return finish(Arrays.copyOfRange(data, 7, 11), 1, 0x1A, 0x02, Arrays.copyOfRange(data, 0, 7));
        } else if (ins == 0x54 && pending == 1) {
            return finish(Arrays.copyOfRange(data, 11, 15), -1, 0x18, 0x06, Arrays.copyOfRange(data, 4, 11));
        }
        return sw(0x6D00);
    }

    private byte[] initialize(int type, byte[] data) {
        amount = toInt(data, 1);
        if (type == 1 && amount > balance) {
            return sw(0x9401);
        }
        pending = type;
        terminal = Arrays.copyOfRange(data, 5, 11);
        random = new byte[4];
        RANDOM.nextBytes(random);
        if (type == 0) {
            return concat(int4(balance), short2(onlineSeq), new byte[]{0x01, 0x00}, random, mac(), OK);
        }
        return concat(int4(balance), short2(offlineSeq), new byte[3], new byte[]{0x01, 0x00}, random, OK);
    }

    /** Credit (sign 1) or debit (sign -1) once the MAC checks, with a log record; answers TAC (and MAC2). */
    private byte[] finish(byte[] mac, int sign, int sfi, int type, byte[] dateTime) {
        if (!Arrays.equals(mac, mac())) {
            return sw(0x9302);
        }
        pending = -1;
        balance += sign * amount;
        int seq = sign > 0 ? onlineSeq++ : offlineSeq++;
        byte[] r = concat(short2(seq), new byte[3], int4(amount), new byte[]{(byte) type}, terminal, dateTime);
        logs.computeIfAbsent(sfi, k -> new ArrayList<>()).add(0, r);
        // The TAC is the random number XOR the new balance, unlike a real card's keyed cryptogram.
        byte[] tac = int4(toInt(random, 0) ^ balance);
        return sign > 0 ? concat(tac, OK) : concat(tac, mac, OK);
    }

    private byte[] mac() {
        return int4(toInt(random, 0) ^ amount);
    }

    private static int toInt(byte[] b, int s) {
        return (b[s] & 0xFF) << 24 | (b[s + 1] & 0xFF) << 16 | (b[s + 2] & 0xFF) << 8 | (b[s + 3] & 0xFF);
    }

    private static byte[] int4(int n) {
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    private static byte[] short2(int n) {
        return new byte[]{(byte) (n >> 8), (byte) n};
    }

    private static byte[] sw(int sw) {
        return short2(sw);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The phone's IsoDep, talking to the card in the field. */
    @Implements(IsoDep.class)
    public static class InField extends ShadowBasicTagTechnology {

        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            if (inField == null) {
                throw new IOException("no card in the field");
            }
            return inField.transceive(command);
        }
    }
}
