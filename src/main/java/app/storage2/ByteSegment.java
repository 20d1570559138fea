/*
 * Holds a byte array with offset, count and size values, each stored exactly as passed and never
 * checked.
 */
package app.storage2;

public class ByteSegment {
    public int offset;
    public int count;
    public int size;
    public byte[] data;

    public ByteSegment(byte[] data, int offset, int count, int size) {

        this.data = data;
        this.offset = offset;
        this.count = count;
        this.size = size;
    }
}
