/*
 * Holds one named chunk of a binary table: its prefix bytes, its current data, and a copy of the
 * data as first loaded, which replacements read from.
 */
package com.dalsatra.plugin_new_api;

class AssetChunk
{
    public String name;
    public byte[] data;
    public byte[] original;
    public byte[] prefix;
    public int offset;
    public int size;

    public AssetChunk(byte[] data, byte[] prefix, String name, int offset)
    {
        this.data = data;
        // The clone keeps original apart from the caller's array, so neither later setData calls
        // nor edits to that array change it.
        this.original = data.clone();
        this.prefix = prefix;
        this.name = name;
        this.offset = offset;
        this.size = data.length;
    }
    public void setData(byte[] data)
    {
        this.data = data;
        this.size = data.length;
    }
}
