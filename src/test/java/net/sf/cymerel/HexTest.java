/*
 * Checks Hex byte formatting and how ProgressEvent caps progress and computes its percentage.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HexTest {
    @Test
    void breaksLinesAfterLineLengthBytes() {
        byte[] bytes = new byte[17];
        bytes[0] = -1;
        bytes[16] = 5;
        // Each byte is two lowercase digits and a space, with CRLF after sixteen bytes; the (0,
        // false) form drops spaces and breaks.
        assertEquals("ff 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 \r\n05 ", Hex.toHexString(bytes));
        assertEquals("ff00000000000000000000000000000005", Hex.toHexString(bytes, 0, false));
    }

    @Test
    void progressIsCappedAtTotal() {
        // 150 of 100 is cut to 100, giving 100 percent; 25 of 200 gives 12.5.
        ProgressEvent over = new ProgressEvent("x", 150, 100);
        assertEquals(100, over.getProgress());
        assertEquals(100F, over.getPercent());
        assertEquals(12.5F, new ProgressEvent("x", 25, 200).getPercent());
    }
}
