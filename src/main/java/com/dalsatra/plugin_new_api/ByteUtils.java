/*
 * Byte-level helpers for editing a binary table: searching for a byte pattern, swapping it for a
 * replacement of another length while keeping the zero padding after it aligned, and rewriting
 * 3-byte fields that hold offsets or lengths. Each replace method finds the first match, counts
 * the run of zero bytes that follows it, rebuilds the array around the replacement and returns the
 * new bytes with size deltas in a ByteSegment. Callers then hand such deltas to writeValueAt,
 * writeSumAt or writeAllValues to patch stored values. The static newApi flag picks which padding
 * rule replaceBytesWithTrace uses.
 */
package com.dalsatra.plugin_new_api;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import app.storage2.ByteSegment;
import app.storage2.LogStub;
import app.storage2.Span;

public class ByteUtils {
    /**
     * Read by replaceBytesWithTrace on every call; while false, that method takes the
     * replaceAndRealign path.
     */
    public static boolean newApi;
    
/**
 * Returns how many bytes bring end - start up to the next multiple of 8, or 0 if already aligned:
 * start 0 and end 13 give 13 % 8 = 5 and so 3. The result is also logged on each call.
 */
public static int countPadBytes(int start, int end){
    
    int n = 8 - ((end-start)%8);
    if (n == 8){
        n = 0;
    }
    
    Log.e("test countplusbytes ", String.valueOf(n));
    return n;
}

    /**
     * Returns false rather than throwing when the pattern would run past the end of source; an
     * empty pattern matches at any offset up to source.length.
     */
    public static boolean matchAt(byte[] source, byte[] pattern, int offset) 
    {
        if ((offset + pattern.length) > source.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) 
        {
            if (source[offset+i]!=pattern[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Finds the first occurrence of pattern and returns {paddCount, paddOffset}, or {-1, -1} when
     * there is none. paddOffset is the count of zero bytes right after the match minus four, the
     * spare room. If assets_count fits into it, paddCount is the room left over; otherwise it is
     * the number of bytes that round the overflow up to a multiple of 8. With 10 zeros (spare 6),
     * assets_count 4 gives {2, 6} and assets_count 9 gives overflow 3 and {5, 6}.
     */
    public static int[] findPatternOffsets(byte[] source, byte[] pattern, int assets_count)
    {
        int paddCount = -1; // COUNT OF BYTES TO BE ADDED
        int paddOffset = -1; // NUMBER OF SPARE ZERO BYTES
        
        for (int i=0;i<=source.length-pattern.length;i++) 
        {
            if (source[i]==pattern[0])
            {
                boolean found = true;
                for (int p=0;p<pattern.length;p++)
                {
                    if (source[i+p]!=pattern[p])
                    {
                        found=false;
                        break;
                    }
                }
                
                if (found) {
                    byte[] firstPart = new byte[i];
                    for (int fp=0;fp<i;fp++) 
                    {
                        firstPart[fp] = source[fp];
                    }
                    
                    byte[] secondPart = new byte[source.length - i - pattern.length];
                    for (int sp=0;sp<secondPart.length;sp++)
                    {
                        secondPart[sp] = source[sp + i + pattern.length];
                    }
                    
                    
                    
                    int paddedBytesLength = 0;
                    
                    // Counts zeros from the end of the match up to the first non-zero byte or the
                    // end of the array.
                    for (int zerSearch = 0;zerSearch<secondPart.length;zerSearch++) 
                    {
                        if (source[zerSearch + i + pattern.length] == 0) 
                        {
                            paddedBytesLength++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // Four zero bytes are always held back, so the spare count goes negative when
                    // fewer than four zeros follow the match.
                    int originalOffset = paddedBytesLength-4;
                    paddedBytesLength = originalOffset;
                    
                    if ((assets_count > paddedBytesLength))
                    {
                        originalOffset = assets_count - originalOffset;
                        int n = 8 - (originalOffset%8);
                        if (n == 8) n = 0;
                        paddCount = n;
                        paddOffset = paddedBytesLength;
                    }
                    else
                    {
                        originalOffset = originalOffset - assets_count;
                        
                        paddCount = originalOffset;
                        paddOffset = paddedBytesLength;
                    }
                    
                    break;
                }
            }
        }
        
        
        return new int[]{paddCount,paddOffset};
    }
    
    
    /**
     * Decodes bytes as a signed big-endian two's-complement number, so {00, 01, 00} gives 256
     * while a first byte of 0x80 or more gives a negative result; more than four bytes keep only
     * the low 32 bits.
     */
    public static int toInt(byte[] bytes) 
    {
        return new BigInteger(bytes).intValue();
    }
    
    
    
    
    /**
     * Returns null, after printing the stack trace, when the runtime lacks the windows-1252
     * charset.
     */
    public static byte[] stringToCp1252(String self) 
    {
        try {
            return self.getBytes("windows-1252");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Unlike stringToCp1252, a missing windows-1252 charset here surfaces as an unchecked
     * exception from Charset.forName.
     */
    public static String cp1252ToString(byte[] self) 
    {
        return new String(self, Charset.forName("windows-1252"));
    }
    
    public static String utf8ToString(byte[] self) 
    {
        return new String(self, Charset.forName("UTF-8"));
    }
    
       /**
        * Reads the 3-byte field at offset, reversed first when reverse is set, and decodes it with
        * toInt, so stored bytes 6C 00 00 with reverse give 108. Because toInt is signed, a leading
        * byte of 0x80 or more after reversal decodes negative. The value is logged and returned
        * with the offset and reverse flag in a Span, the type that writeValueAt and writeSumAt
        * take to write a field back.
        */
       public static Span readOffsetValue(byte[] src, int offset, boolean reverse) 
    {
        byte[] buf = new byte[3];
        for (int i=0;i<3;i++) 
        {
            buf[i] = src[offset + i];
        }
        if (reverse) 
        {
            byte[] reversed = new byte[3];
            for (int r=0;r<3;r++) 
            {
                reversed[r] = buf[3 - r - 1];
            }
            buf = reversed;
        }
        int originalSize = toInt(buf);
        LogStub.log("GETVALUEBYOFFSET", String.valueOf(originalSize));
        return new Span(offset, originalSize, reverse);
    }
    
    /**
     * end is exclusive; Arrays.copyOfRange zero-fills the result if end passes bytes.length.
     */
    public static byte[] copyRange(byte[] bytes, int start, int end) 
    {
        return Arrays.copyOfRange(bytes, start, end);
    }
    
    /**
     * Formats each byte as two upper-case hex digits separated by spaces, negative bytes included,
     * so {0x0A, (byte)0xFF} gives 0A FF; trim drops the final space.
     */
    public static String toHexString(byte[] b) 
    {
        StringBuilder sb = new StringBuilder();

        for (int count = 0; count < b.length; count++)
        {
            sb.append(String.format("%02X", b[count])+ " ");
        }
        return sb.toString().trim();
    }
    
    /**
     * Returns the shortest two's-complement form, so the length varies: 1 gives {01}, 255 gives
     * {00, FF} and -1 gives {FF}.
     */
    public static byte[] intToBytes(int source) 
    {
        return BigInteger.valueOf(source).toByteArray();
    }
   
    
    /**
     * Returns the first index at or after stIndex where find occurs, or -1; find must be non-empty
     * because find[0] is read before the inner comparison.
     */
    public static int indexOfBytes(byte[] source, byte[] find, int stIndex) 
    {
        for (int i = stIndex; i <= source.length - find.length; i++) 
        {
            if (source[i] == find[0] )
            {
                boolean found = true;
                for (int p=0; p < find.length; p++) 
                {
                    if (source[i + p] != find[p]) 
                    {
                        found = false;
                            break;
                    }
                }

                if (found) return i;
            }
        }
        return -1;
    }

    
    /**
     * Replaces the first occurrence of find with repl, pads repl with zeros so that repl plus
     * padding ends 4 past a multiple of 8, and removes all but four of the zero bytes that
     * followed find. Returns null if find is absent or fewer than four zeros follow it.
     */
    public static ByteSegment replaceAndRealign(byte[] source, byte[] find, byte[] repl) 
    {
        int assetDifference = 0;
        
        for (int i = 0; i <= source.length - find.length; i++) 
        {
            boolean found = false;
            if (source[i] == find[0]) 
            {
                found = true;

                for (int p = 0; p < find.length; p++) 
                {
                    if (source[i + p] != find[p]) 
                    {
                        found = false;
                            break;
                    }
                }
            }
            
            if (found)
            {
                int paddedBytes = 0;
                int missingBytes = 0;
                for (int pad = 0; pad < source.length - i - find.length; pad++) 
                {
                    if (source[pad + i + find.length] == 0) 
                    {
                        paddedBytes++;

                    } 
                    else 
                    {
                        break;
                    }
                }
                // backPart then starts at the last four zeros of the run, so those four stay
                // between the new padding and the following data.
                paddedBytes = paddedBytes - 4; 

                if (paddedBytes < 0) {
                    LogStub.log("ERROR", "CAN'T REBUILD ASSET");
                    return null;
                }

                // zero bytes appended after the replacement to keep the alignment
                switch (repl.length % 8) {

                    // The table gives (4 - repl.length % 8) mod 8, so repl.length + missingBytes
                    // always ends 4 past a multiple of 8; remainder 4 has no case and keeps 0,
                    // which fits the same rule. Length 13 has remainder 5 and takes 7 zeros,
                    // making 20.
                    case (1): {
                        missingBytes = 3;
                    } break;
                    case (2): {
                        missingBytes = 2;
                    } break;
                    case (3): {
                        missingBytes = 1;
                    } break;
                    case (0): {
                        missingBytes = 4;
                    } break;
                    case (5): {
                        missingBytes = 7;
                    } break;
                    case (6): {
                        missingBytes = 6;
                    } break;
                    case (7): {
                        missingBytes = 5;
                    } break;

                }
                
                // New size minus old size of the edited region. With find 8 bytes, 10 following
                // zeros (6 removable) and repl 13 bytes: (13 + 7) - (8 + 6) = 6.
                assetDifference = (repl.length + missingBytes) - (find.length + paddedBytes);
                
                byte[] frontPart = new byte[i];
                for (int f = 0; f < i; f++) 
                {
                    frontPart[f] = source[f];
                }
                int backPartLength = source.length - i - find.length - paddedBytes;
                byte[] backPart = new byte[backPartLength];
                for (int b = 0; b < backPartLength; b++) 
                {
                    backPart[b] = source[b + i + find.length + paddedBytes];
                }
                
                
                byte[] addOnEnd = new byte[missingBytes];

                for (int w = 0; w < missingBytes; w++) 
                {
                    addOnEnd[w] = 0x00;
                }
                ByteBuffer b = ByteBuffer.allocate(frontPart.length + repl.length + backPartLength + addOnEnd.length);
                // Output order is prefix, replacement, new padding, then the kept zeros and
                // everything after them.
                b.put(frontPart).put(repl).put(addOnEnd).put(backPart);
                LogStub.log("REBUILD", "NEW_API");
                
                // When the padding is four bytes or more, four are taken off the first ByteSegment
                // value; the example above yields 2, 6 and 13 - 8 = 5.
                int alignShift = 0;
                if (missingBytes >= 4) 
                {
                    alignShift = 4;
                } 
                
                return new ByteSegment(b.array(), assetDifference - alignShift, assetDifference, repl.length - find.length);
            }
        }
        LogStub.log("ERROR", "CAN'T FIND TARGET BYTES TO REPL");
        return null;
    }
    
    /**
     * With newApi set, replaces find with repl using the padding rule below, and returns null only
     * when find is absent; without it, the result is whatever replaceAndRealign returns.
     */
    public static ByteSegment replaceBytesWithTrace(byte[] source, byte[] find, byte[] repl) {
        // CODE FOR OLD API
        if (!newApi) 
        {
            return replaceAndRealign(source, find, repl);
        }
        // new api: all trailing zero bytes are counted, no 4 bytes are kept back
         
        int assetDifference = 0;
        
        for (int i = 0; i <= source.length - find.length; i++) 
        {
            boolean found = false;
            if (source[i] == find[0]) 
            {
                found = true;

                for (int p = 0; p < find.length; p++) 
                {
                    if (source[i + p] != find[p]) 
                    {
                        found = false;
                            break;
                    }
                }
            }
            
            if (found)
            {
                int missingBytes = 0;
                
                int paddedBytes = 0;
                for (int pad = 0; pad < source.length - i - find.length; pad++) 
                {
                    if (source[pad + i + find.length] == 0) 
                    {
                        paddedBytes++;

                    } 
                    else 
                    {
                        break;
                    }
                }
                
                Log.e("TEST EMPTY", String.valueOf(paddedBytes));

                // Same padding table as replaceAndRealign: repl plus padding ends 4 past a
                // multiple of 8.
                switch (repl.length % 8) {

                    case (1): {
                        missingBytes = 3;
                    } break;
                    case (2): {
                        missingBytes = 2;
                    } break;
                    case (3): {
                        missingBytes = 1;
                    } break;
                    case (0): {
                        missingBytes = 4;
                    } break;
                    case (5): {
                        missingBytes = 7;
                    } break;
                    case (6): {
                        missingBytes = 6;
                    } break;
                    case (7): {
                        missingBytes = 5;
                    } break;

                }
                
                Log.e("MISSING COUNT", String.valueOf(missingBytes));
                
                // With find 8 bytes, 10 following zeros and repl 13 bytes: missingBytes 7 and (13
                // + 7) - (8 + 10) = 2, so the ByteSegment values are -2, 2 and 5.
                assetDifference = (repl.length + missingBytes) - (find.length + paddedBytes);
                
                Log.e("SPACE", String.valueOf(assetDifference));
                
                byte[] frontPart = new byte[i];
                for (int f = 0; f < i; f++) 
                {
                    frontPart[f] = source[f];
                }
                // backPart starts at the first non-zero byte after the run, so the old padding is
                // dropped entirely and only addOnEnd separates repl from the following data.
                int backPartLength = source.length - i - find.length - paddedBytes;
                byte[] backPart = new byte[backPartLength];
                for (int b = 0; b < backPartLength; b++) 
                {
                    backPart[b] = source[b + i + find.length + paddedBytes];
                }
                
                
                byte[] addOnEnd = new byte[missingBytes];

                for (int w = 0; w < missingBytes; w++) 
                {
                    addOnEnd[w] = 0x00;
                }
                ByteBuffer b = ByteBuffer.allocate(frontPart.length + repl.length + backPartLength + addOnEnd.length);
                b.put(frontPart).put(repl).put(addOnEnd).put(backPart);
                LogStub.log("REBUILD", "NEW_API");
                
                int alignShift = 0;
                if (missingBytes >= 4) 
                {
                    alignShift = 4;
                } 
                
                return new ByteSegment(b.array(), assetDifference - alignShift, assetDifference, repl.length - find.length);
            }
        }
        LogStub.log("ERROR", "CAN'T FIND TARGET BYTES TO REPL");
        return null;
    }
    
    /**
     * Replaces the first occurrence of find with repl and resizes the zero run after it to make
     * room for assets_count bytes, returning the new array with fstartOffset, fLength and
     * assetDifference in a ByteSegment. As in findPatternOffsets, the zeros after find minus four
     * are the spare room. When find is absent the source array comes back unchanged with all three
     * values 0. assetDifference counts only the change to the zero run, not repl.length -
     * find.length.
     */
    public static ByteSegment replaceAndResize(byte[] source, byte[] find, byte[] repl, int assets_count) 
    {
        int fstartOffset = 0;
        int fLength = 0;
        int assetDifference = 0;
        
        for (int i = 0; i <= source.length - find.length; i++) 
        {
            boolean found = false;
            if (source[i] == find[0]) 
            {
                found = true;

                for (int p = 0; p < find.length; p++) 
                    {
                    if (source[i + p] != find[p]) 
                        {
                        found = false;
                            break;
                    }
                }
            }
            if (found)
            {

                byte[] firstPart = new byte[i];
                    for (int c = 0;
                        c < i; c++) {
                    firstPart[c] = source[c];
                }

                    byte[] secondPart = new byte[source.length - i - find.length];
                    for (int b = 0; b < secondPart.length; b++) 
                {
                    secondPart[b] = source[b + i + find.length];
                }


                    int paddedBytesLength = 0;

                    for (int zerSearch = 0; zerSearch < secondPart.length; zerSearch++) 
                    {
                        if (source[zerSearch + i + find.length] == 0) 
                        {
                        paddedBytesLength++;
                        } 
                        else 
                        {
                            break;
                        }
                    }
                    int originalOffset = paddedBytesLength - 4;
                    paddedBytesLength = originalOffset;

                    if ((assets_count > paddedBytesLength))
                    {
                        // bytes that do not fit into the spare zero bytes
                        originalOffset = assets_count - originalOffset;
                        // For example, with 6 spare: assets_count 19 gives overflow 13, rest 5, n
                        // 3, fLength 8 and fstartOffset 8. assets_count 17 gives n 5, fLength 8
                        // and fstartOffset 4.
                        int rest = originalOffset % 8;
                    int n = 8 - rest;
                        if (n == 8) 
                    {
                            n = 0;
                        }
                        // In this branch the overflow is always positive, since assets_count
                        // exceeds the spare count.
                        if (originalOffset > 0)
                        {
                            if (rest != 0)
                            {
                                // Rounds the overflow down to a multiple of 8, so 13 becomes 8.
                                originalOffset = originalOffset - rest;
                            }
                            fLength = originalOffset;
                            if (n >= 4)
                            {
                                originalOffset = originalOffset - 4;
                            }
                        }
                        else
                        {
                            originalOffset = 0;
                        }
                        fstartOffset = originalOffset;

                        // If the spare room is smaller than n, the missing zeros go at the start
                        // of the tail: 5 zeros (spare 1) with assets_count 10 give overflow 9, n
                        // 7, six zeros inserted and assetDifference 6.
                        if (n > paddedBytesLength)
                        {
                            LogStub.log("change by 01", "test change");
                            int zeroCount = n - paddedBytesLength;
                            byte[] zeroPaddedBytes = new byte[zeroCount];
                            for (int zb = 0; zb < zeroCount; zb++) 
                            {
                                zeroPaddedBytes[zb] = 0x0;
                            }
                            int newLength = secondPart.length + zeroCount;
                            byte[] newSecondPart = new byte[newLength];
                            System.arraycopy(zeroPaddedBytes, 0, newSecondPart, 0, zeroCount);
                            System.arraycopy(secondPart, 0, newSecondPart, zeroCount, secondPart.length);
                            secondPart = newSecondPart;
                            assetDifference = n - paddedBytesLength;
                        }
                        else
                        {
                            LogStub.log("change by 02", "test change");
                            // Otherwise spare - n leading zeros are dropped, leaving four plus n:
                            // 10 zeros (spare 6) with assets_count 19 give n 3, drop 3 bytes and
                            // assetDifference -3.
                            int newLength = secondPart.length - paddedBytesLength + n;
                            byte[] newSecondPart = new byte[newLength];
                            System.arraycopy(secondPart, paddedBytesLength - n, newSecondPart, 0, newLength);
                            secondPart = newSecondPart;
                            assetDifference = n - paddedBytesLength;
                        }

                    } 
                else 
                {
                        // assets_count fits into the spare room, so exactly that many leading
                        // zeros are cut: spare 6 with assets_count 4 leaves 6 of the 10 zeros and
                        // assetDifference -4.
                        int newLength = secondPart.length - assets_count;
                        byte[] newSecondPart = new byte[newLength];
                        System.arraycopy(secondPart, assets_count, newSecondPart, 0, newLength);
                        assetDifference = -assets_count;
                        secondPart = newSecondPart;
                    }
                    // The result is prefix, repl, then the resized tail; the find bytes themselves
                    // are not kept.
                    int newTotalLength = firstPart.length + repl.length + secondPart.length;
                    byte[] newTotal = new byte[newTotalLength];
                    for (int fp = 0; fp < firstPart.length;
                            fp++) {
                        newTotal[fp] = firstPart[fp];
                    }
                    for (int fp = 0; fp < repl.length; fp++) 
                    {
                        newTotal[fp + firstPart.length] = repl[fp];
                    }
                    for (int fp = 0; fp < secondPart.length; fp++) 
                    {
                        newTotal[fp + firstPart.length + repl.length] = secondPart[fp];
                    }

                    // Only the first match is used; break stops the scan before it reaches the
                    // rebuilt array.
                    source = newTotal;
                    break;
                }
        }
        
        return new ByteSegment(source, fstartOffset, fLength, assetDifference);
    }

    /**
     * Writes offset + info.length as a 3-byte field at info.start, byte-reversed when info.active.
     * For example, length 100 with offset 8 writes 00 00 6C. Mutates target.
     */
    public static byte[] writeValueAt(byte[] target, Span info, int offset) 
    {
        // ByteBuffer writes big-endian, so bytes 1 to 3 are the low 24 bits and anything above is
        // dropped: 0x01000005 writes 00 00 05. Reversed, 108 is written as 6C 00 00.
        byte[] bytesValueLeft = copyRange(ByteBuffer.allocate(4).putInt(offset + info.length).array(), 1, 4);
        if (info.active) 
        {
            bytesValueLeft = reverseBytes(bytesValueLeft);
        }

        // Writes three bytes from info.start into the caller's array; the return value is that
        // same array.
        for (int t = 0; t < bytesValueLeft.length; t++) 
        {
            target[info.start + t] = bytesValueLeft[t];
        }
        return target;
    }
    
    /**
     * Writes currentValue + delta into target in place as a 3-byte field, like writeValueAt.
     */
    public static byte[] writeSumAt(byte[] target, Span offsetInfo, int currentValue, int delta) 
    {
        // currentValue 200 with delta -8 writes 00 00 C0; a sum beyond 24 bits loses its top byte,
        // and a negative sum is written as its low 24 bits, so -1 becomes FF FF FF.
        byte[] vb = copyRange(ByteBuffer.allocate(4).putInt(currentValue + delta).array(), 1, 4);
        if (offsetInfo.active) 
        {
            vb = reverseBytes(vb);
        }
        for (int j = 0; j < vb.length; j++) 
        {
            target[offsetInfo.start + j] = vb[j];
        }
        return target;
    }
    
    /**
     * Adds the same totalOffset to each record's length and writes it back at that record's start,
     * in list order, into target itself.
     */
    public static byte[] writeAllValues(byte[] target, List<Span> assetRecords, int totalOffset) 
    {
        for (int i = 0; i < assetRecords.size(); i++) 
        {
            Span ai = assetRecords.get(i);
            target = writeValueAt(target, ai, totalOffset);
        }
        return target;
    }
    
    
    
    /**
     * Returns a new array with source untouched; an empty input gives an empty result.
     */
    public static byte[] reverseBytes(byte[] source) 
    {
        byte[] res = new byte[source.length];
        int index = source.length;
        for (int i = 0; i < source.length; i++) 
        {
            index--;
            res[index] = source[i];
        }
        return res;
    }

   
}
