/*
 * Checks Util's hex, big-endian and reversed byte readers on one small array. It also checks that
 * amounts in fen print with two decimals that BigDecimal parses.
 */
package com.nordatec.kssmk.util;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

public class UtilTest {

    private final byte[] d = {0x00, (byte) 0x80, 0x00, 0x00, 0x64, (byte) 0xAB, 0x0F};

    @Test
    public void readsBytesAsTheCardCodeNeeds() {
        assertEquals("AB0F", Util.toHexString(d, 5, 2));
        assertEquals("0080000064", Util.toHexString(d, 0, 5));
        // 0x80000064 is a negative int; subtracting 0x80000000 wraps back to 100.
        assertEquals(100, Util.toInt(d, 1, 4) - 0x80000000);
        assertEquals(0x64, Util.toInt(d, 2, 3));
        // Reads d[5], d[4] and d[3], that is AB, 64 and 00, in that order.
        assertEquals(0xAB6400, Util.toIntR(d, 5, 3));
    }

    @Test
    public void amountsHaveTwoDecimalsThatBigDecimalReads() {
        assertEquals("50.00", Util.toAmountString(5000 / 100f));
        assertEquals("0.05", Util.toAmountString(5 / 100f));
        assertEquals("-1.50", Util.toAmountString(-150 / 100f));
        assertEquals(new BigDecimal("123.45"), new BigDecimal(Util.toAmountString(12345 / 100.0f)));
    }
}
