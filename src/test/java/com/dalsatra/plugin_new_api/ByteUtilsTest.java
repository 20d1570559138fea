/*
 * Pins the byte helpers with small hand-built arrays. It covers pattern replacement that reshapes
 * the zero run after a name, and three-byte size fields in either byte order. Most cases share
 * named: 9, abc, ten zeros, then 7, 7, which is 16 bytes. ByteUtils.newApi is static and changes
 * replaceBytesWithTrace, so tests that set it clear it in finally.
 */
package com.dalsatra.plugin_new_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.storage2.ByteSegment;
import app.storage2.Span;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    /** head, then zeros zero bytes, then tail. */
    private static byte[] bytes(byte[] head, int zeros, byte[] tail) {
        byte[] result = new byte[head.length + zeros + tail.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(tail, 0, result, head.length + zeros, tail.length);
        return result;
    }

    private static void assertSegment(byte[] data, int offset, int count, int size, ByteSegment segment) {
        assertArrayEquals(data, segment.data);
        assertEquals(Arrays.asList(offset, count, size), Arrays.asList(segment.offset, segment.count, segment.size));
    }

    private static final byte[] find = {'a', 'b', 'c'};
    private static final byte[] repl = {'a', 'b', 'c', 'd', 'e'};
    private static final byte[] named = bytes(new byte[] {9, 'a', 'b', 'c'}, 10, new byte[] {7, 7});

    @Test
    public void replaceAndRealignKeepsFourZerosAndPadsTheReplacement() {
        // 6 surplus zeros are dropped and "abcde" is padded by 7 to keep the alignment.
        assertSegment(bytes(new byte[] {9, 'a', 'b', 'c', 'd', 'e'}, 11, new byte[] {7, 7}), -1, 3, 2,
            ByteUtils.replaceAndRealign(named, find, repl));

        // Only 3 zeros follow the name here, fewer than the four that must remain, so null is
        // returned.
        assertNull(ByteUtils.replaceAndRealign(bytes(new byte[] {9, 'a', 'b', 'c'}, 3, new byte[] {7}), find, repl));
        assertNull(ByteUtils.replaceAndRealign(named, new byte[] {'x', 'y'}, repl));
    }

    @Test
    public void replaceBytesWithTraceCountsAllZerosOnlyForTheNewApi() {
        // Without newApi, the result has the same bytes and fields as replaceAndRealign.
        ByteSegment old = ByteUtils.replaceBytesWithTrace(named, find, repl);
        assertSegment(ByteUtils.replaceAndRealign(named, find, repl).data, -1, 3, 2, old);
        ByteUtils.newApi = true;
        try {
            // With newApi set, the result is 15 bytes instead of 19: abcde is followed by 7 zeros,
            // not 11.
            assertSegment(bytes(new byte[] {9, 'a', 'b', 'c', 'd', 'e'}, 7, new byte[] {7, 7}), -5, -1, 2,
                ByteUtils.replaceBytesWithTrace(named, find, repl));
        } finally {
            ByteUtils.newApi = false;
        }
    }

    @Test
    public void replaceAndResizeShrinksOrGrowsTheZeroRun() {
        byte[] head = {9, 1, 2};
        byte[] tail = {7, 7, 7, 7};
        // 17 bytes in all. repl has the same length as find, so only the zero run changes size.
        byte[] source = bytes(head, 10, tail);
        byte[] find = {1, 2};
        // In each case below the last field equals the change in array length: 17 to 13 is -4, 17
        // to 16 is -1, and 13 to 16 is +3.
        byte[] repl = {3, 4};
        // Within the 6 spare zeros only assets_count zeros are cut.
        assertSegment(bytes(new byte[] {9, 3, 4}, 6, tail), 0, 0, -4, ByteUtils.replaceAndResize(source, find, repl, 4));
        // Past them, the overflow of 3 rounds to n = 5: n + 4 zeros stay.
        assertSegment(bytes(new byte[] {9, 3, 4}, 9, tail), -4, 0, -1, ByteUtils.replaceAndResize(source, find, repl, 9));
        // With only 2 spare zeros n = 5 exceeds them and 3 zeros are inserted.
        assertSegment(bytes(new byte[] {9, 3, 4}, 9, tail), -4, 0, 3,
            ByteUtils.replaceAndResize(bytes(head, 6, tail), find, repl, 5));

        // With no match, the data equals source and all three fields are 0.
        assertSegment(source, 0, 0, 0, ByteUtils.replaceAndResize(source, new byte[] {5}, repl, 4));
    }

    @Test
    public void findsPatternAndItsZeroPadding() {
        // The third argument is where the search starts, so starting from 2 misses the match at
        // index 1.
        assertEquals(1, ByteUtils.indexOfBytes(named, find, 0));
        assertEquals(-1, ByteUtils.indexOfBytes(named, find, 2));
        assertTrue(ByteUtils.matchAt(named, find, 1));
        assertFalse(ByteUtils.matchAt(named, find, 2));
        // Three 7s at 14 would run past the 16-byte end, so the answer is false.
        assertFalse(ByteUtils.matchAt(named, new byte[] {7, 7, 7}, 14));

        assertArrayEquals(new int[] {5, 6}, ByteUtils.findPatternOffsets(named, find, 9));
        assertArrayEquals(new int[] {2, 6}, ByteUtils.findPatternOffsets(named, find, 4));
        assertArrayEquals(new int[] {-1, -1}, ByteUtils.findPatternOffsets(named, new byte[] {5}, 4));

        // Fits rounding the span between the arguments up to a multiple of four: 13 needs 3 more,
        // while 24 - 8 = 16 needs none.
        assertEquals(3, ByteUtils.countPadBytes(0, 13));
        assertEquals(0, ByteUtils.countPadBytes(8, 24));
    }

    @Test
    public void matchOrZeroRunAtTheEndStaysInsideTheArray() {
        byte[] tail = {7, 7};
        // named ends in only two 7s, so no method may match a three-7 pattern past the end.
        assertEquals(-1, ByteUtils.indexOfBytes(named, new byte[] {7, 7, 7}, 0));
        assertArrayEquals(new int[] {-1, -1}, ByteUtils.findPatternOffsets(named, new byte[] {7, 7, 7}, 4));
        assertNull(ByteUtils.replaceAndRealign(named, new byte[] {7, 7, 7}, repl));
        assertSegment(named, 0, 0, 0, ByteUtils.replaceAndResize(named, new byte[] {7, 7, 7}, repl, 4));

        byte[] zerosToEnd = bytes(new byte[] {9, 'a', 'b', 'c'}, 6, new byte[0]);
        assertArrayEquals(bytes(new byte[] {9, 'a', 'b', 'c', 'd', 'e'}, 11, new byte[0]),
            ByteUtils.replaceAndRealign(zerosToEnd, find, repl).data);
        ByteUtils.newApi = true;
        try {
            assertNull(ByteUtils.replaceBytesWithTrace(named, new byte[] {7, 7, 7}, repl));
            assertArrayEquals(bytes(new byte[] {9, 'a', 'b', 'c', 'd', 'e'}, 7, new byte[0]),
                ByteUtils.replaceBytesWithTrace(zerosToEnd, find, repl).data);
        } finally {
            ByteUtils.newApi = false;
        }
    }

    @Test
    public void sizeFieldsAreRewrittenWholeInBothByteOrders() {
        // Bytes 0 to 2 read high first are 0x011170, which is 70000.
        byte[] field = {0x01, 0x11, 0x70, 5};
        // Stores the span's value plus the delta, 70000 - 70000 + 300 = 300 = 0x012C, in the
        // span's three bytes. Byte 3 stays 5.
        ByteUtils.writeValueAt(field, ByteUtils.readOffsetValue(field, 0, false), -70000 + 300);
        assertArrayEquals(new byte[] {0, 0x01, 0x2C, 5}, field);
        // From byte 1, low byte first, the span covers 0x01, 0x2C, 5. writeSumAt stores the sum of
        // its last two arguments, 0x20, back in that order.
        Span reversed = ByteUtils.readOffsetValue(field, 1, true);
        ByteUtils.writeSumAt(field, reversed, reversed.length, 0x20 - reversed.length);
        assertArrayEquals(new byte[] {0, 0x20, 0, 0}, field);
    }

    @Test
    public void sizeFieldsAreReadAndRewrittenLittleEndian() {
        byte[] target = {0x10, 0x27, 0, 0x20, 0, 0};
        // Low byte first, 0x10, 0x27, 0 is 0x2710, which is 10000.
        Span first = ByteUtils.readOffsetValue(target, 0, true);
        assertEquals(10000, first.length);
        Span second = ByteUtils.readOffsetValue(target, 3, true);
        assertEquals(32, second.length);

        // A span keeps the value it was read with, so each write starts from 10000: +8 gives
        // 10008, and -16 gives 9984. writeAllValues then adds 100 to 10000 and to 32.
        ByteUtils.writeValueAt(target, first, 8);
        assertEquals(10008, ByteUtils.readOffsetValue(target, 0, true).length);
        ByteUtils.writeSumAt(target, first, 10000, -16);
        assertEquals(9984, ByteUtils.readOffsetValue(target, 0, true).length);
        ByteUtils.writeAllValues(target, Arrays.asList(first, second), 100);
        assertEquals(10100, ByteUtils.readOffsetValue(target, 0, true).length);
        assertEquals(132, ByteUtils.readOffsetValue(target, 3, true).length);
        assertEquals(0x102030, ByteUtils.readOffsetValue(new byte[] {0, 0x10, 0x20, 0x30}, 1, false).length);
    }

    @Test
    public void conversions() {
        assertEquals("0A FF", ByteUtils.toHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0, (byte) 0xFF}, ByteUtils.intToBytes(255));
        // Three bytes are read as a signed value, so 0xFF0000 becomes -65536.
        assertEquals(-65536, ByteUtils.toInt(new byte[] {(byte) 0xFF, 0, 0}));
        assertArrayEquals(new byte[] {3, 2, 1}, ByteUtils.reverseBytes(new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {2, 3}, ByteUtils.copyRange(new byte[] {1, 2, 3}, 1, 3));
        // cp1252 maps é to 0xE9 and the euro sign to 0x80, one byte each.
        assertArrayEquals(new byte[] {'C', (byte) 0xE9, (byte) 0x80}, ByteUtils.stringToCp1252("Cé€"));
        assertEquals("Cé€", ByteUtils.cp1252ToString(new byte[] {'C', (byte) 0xE9, (byte) 0x80}));
        assertEquals("é", ByteUtils.utf8ToString(new byte[] {(byte) 0xC3, (byte) 0xA9}));
    }
}
