/*
 * Holds a byte array together with an offset, a length and a count, stored exactly as passed.
 */
package app.storage;

public class ByteChunk {

    public byte[] data;
    public int offset;
    public int length;
    public int count;

    public ByteChunk(byte[] data, int offset, int length, int count) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.count = count;
    }
}
