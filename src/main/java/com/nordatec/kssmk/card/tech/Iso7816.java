/*
 * Builds ISO 7816-4 and PBOC e-purse command APDUs as byte arrays and sends them over an IsoDep
 * connection, wrapping each answer in a Response. A Tag is connected first and every command
 * passes through the private transceive. That method turns any IOException into a Response with
 * status 6F 00 instead of throwing, so callers test isOkey rather than catch. The load and
 * purchase commands come in pairs: RunCreditInit or RunSpendInit opens the transaction, and RunPay
 * or RunSpend finishes it with date, time and MAC.
 */
package com.nordatec.kssmk.card.tech;

import android.nfc.tech.IsoDep;

import com.nordatec.kssmk.card.message.Msg;
import com.nordatec.kssmk.card.message.MsgOpt;
import com.nordatec.kssmk.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * ISO 7816-4 and PBOC e-purse commands over IsoDep
 */
public class Iso7816 {

    /**
     * Joins the arrays into one new array in argument order. This write overload declares no
     * IOException, so nothing needs handling.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * A card's answer: its data followed by the two bytes of the status word
     */
    public static final class Response {
        private final byte[] data;

        /**
         * Any answer shorter than two bytes is replaced, so the index arithmetic in isOkey and
         * size always has a status word to work on.
         */
        Response(byte[] data) {
            // A failed transceive answers 6F 00, no precise diagnosis
            this.data = (data == null || data.length < 2) ? new byte[]{0x6F, 0x00} : data;
        }

        /**
         * Only status word 90 00 counts as success; every other status is false, including the 6F
         * 00 substituted for failures.
         */
        public boolean isOkey() {
            return data[data.length - 2] == (byte) 0x90 && data[data.length - 1] == 0x00;
        }

        public byte[] getBytes() {
            // Copies the answer without its last two bytes; for the 6F 00 substitute this is an
            // empty array.
            return Arrays.copyOf(data, size());
        }

        public int size() {
            return data.length - 2;
        }
    }

    public static final class Tag {
        private final IsoDep nfc;

        public Tag(IsoDep nfc) {
            this.nfc = nfc;
        }

        /**
         * An IOException from connecting is dropped, so the caller gets no sign that the
         * connection failed.
         */
        public void connect() {
            try {
                nfc.connect();
            } catch (IOException e) {
            }
        }

        public void close() {
            try {
                nfc.close();
            } catch (IOException e) {
            }
        }

        /** the tag id in hex */
        public String getID() {
            byte[] id = nfc.getTag().getId();
            return Util.toHexString(id, 0, id.length);
        }

        /**
         * This is where an IOException becomes the 6F 00 response.
         */
        private Response transceive(byte... cmd) {
            try {
                return new Response(nfc.transceive(cmd));
            } catch (IOException e) {
                return new Response(null);
            }
        }

        /**
         * P1 00 selects by file identifier and Lc is the id length; for example, 3F 00 gives 00 A4
         * 00 00 02 3F 00.
         */
        public Response selectByID(byte[] id) {
            return transceive(concat(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, (byte) id.length}, id));
        }

        /**
         * P1 04 selects by DF name; the trailing 00 is Le and asks for the whole answer.
         */
        public Response selectByName(byte[] name) {
            return transceive(concat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, name,
                    new byte[]{0x00}));
        }

        /**
         * Bit 8 of P1 marks a short file identifier in its low five bits, so sfi 0x15 gives P1
         * 0x95; Le 00 asks for the whole file.
         */
        public Response readBinary(int sfi) {
            return transceive((byte) 0x00, (byte) 0xB0, (byte) (0x80 | sfi), (byte) 0x00, (byte) 0x00);
        }

        /** all records from the first */
        public Response readRecord(int sfi) {
            // P2 low bits 101 read from record P1 through the last record; for example, sfi 0x18
            // gives P2 0xC5.
            return transceive((byte) 0x00, (byte) 0xB2, (byte) 0x01, (byte) ((sfi << 3) | 0x05), (byte) 0x00);
        }

        public Response readRecord(int sfi, int index) {
            // P2 low bits 100 take the record number from P1; for example, sfi 0x18 and index 3
            // give P1 03 and P2 0xC4.
            return transceive((byte) 0x00, (byte) 0xB2, (byte) index, (byte) ((sfi << 3) | 0x04), (byte) 0x00);
        }

        public Response getBalance(boolean isEP) {
            // P2 is 02 when isEP and 01 otherwise; Le 04 asks for the four-byte balance.
            return transceive((byte) 0x80, (byte) 0x5C, (byte) 0x00, (byte) (isEP ? 0x02 : 0x01), (byte) 0x04);
        }

        public Response verify() {
            return transceive((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x03,
                    (byte) 0x12, (byte) 0x34, (byte) 0x56);
        }

        /** initialize for load */
        public Response RunCreditInit(byte a1, byte a2, byte a3, byte a4) {
            // Le 0x10 asks for 16 bytes back, one more than the purchase initialization.
            return initialize(0x00, 0x10, a1, a2, a3, a4);
        }

        /** initialize for purchase */
        public Response RunSpendInit(byte a1, byte a2, byte a3, byte a4) {
            // Le 0x0F asks for 15 bytes back.
            return initialize(0x01, 0x0F, a1, a2, a3, a4);
        }

        private Response initialize(int p1, int le, byte a1, byte a2, byte a3, byte a4) {
            // Lc 0x0B counts 11 data bytes: 01, the four bytes a1 to a4, and what zdsbbh decodes
            // to. That decoded value must therefore be six bytes long for Lc to match.
            return transceive(concat(new byte[]{(byte) 0x80, 0x50, (byte) p1, 0x02, 0x0B, 0x01, a1, a2, a3, a4},
                    Msg.hexStringToBytes(MsgOpt.zdsbbh), new byte[]{(byte) le}));
        }

        /** credit for load: date, time, MAC2 */
        public Response RunPay(byte d1, byte d2, byte d3, byte d4, byte t1, byte t2, byte t3,
                               byte m1, byte m2, byte m3, byte m4) {
            // Lc 0x0B covers four date, three time and four MAC bytes; Le 04 asks for four bytes
            // back.
            return transceive((byte) 0x80, (byte) 0x52, (byte) 0x00, (byte) 0x00, (byte) 0x0B,
                    d1, d2, d3, d4, t1, t2, t3, m1, m2, m3, m4, (byte) 0x04);
        }

        /** debit for purchase: terminal sequence number (the one MsgOpt sends), date, time, MAC1 */
        public Response RunSpend(byte d1, byte d2, byte d3, byte d4, byte t1, byte t2, byte t3,
                                 byte m1, byte m2, byte m3, byte m4) {
            // Lc 0x0F is 15 bytes: the fixed 00 00 00 03, then date, time and MAC as in RunPay; Le
            // 08 asks for eight bytes back.
            return transceive((byte) 0x80, (byte) 0x54, (byte) 0x01, (byte) 0x00, (byte) 0x0F,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03,
                    d1, d2, d3, d4, t1, t2, t3, m1, m2, m3, m4, (byte) 0x08);
        }
    }
}
