/*
 * Holds one named resource record as data and payload arrays plus a header that defaults to empty;
 * size is set to payload plus data length when built and is not updated when these arrays change.
 */
package com.dalsatra.plugin_new_api;

class ResourceEntry
{
    public String name;
    public byte[] data;
    public byte[] payload;
    public byte[] header = new byte[0];
    public int offset;
    public int size;

    public ResourceEntry(String name, byte[] data, byte[] payload, int offset)
    {
        this.payload = payload;
        this.data = data;
        this.name = name;
        this.offset = offset;
        // size leaves out the header.
        this.size = payload.length + data.length;
    }

    /**
     * Deep copy: the three arrays are cloned, so later edits or payload swaps on either entry do
     * not reach the other; name is shared.
     */
    public ResourceEntry copy()
    {
        ResourceEntry entry = new ResourceEntry();

        entry.data = this.data.clone();
        entry.payload = this.payload.clone();
        entry.header = this.header.clone();
        entry.name = this.name;
        entry.offset = this.offset;
        entry.size = this.size;

        return entry;
    }

    public ResourceEntry(){

    }
}
