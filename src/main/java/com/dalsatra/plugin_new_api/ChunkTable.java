/*
 * Keeps an ordered list of AssetChunk entries and serialises them back to bytes as prefix then
 * data for each chunk in list order. replaceData copies a source chunk's first-loaded bytes into a
 * target, and restoreChunks returns the list to the membership and order it had at construction.
 */
package com.dalsatra.plugin_new_api;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class ChunkTable
{
    public List<AssetChunk> chunks;
    private List<AssetChunk> originalChunks;

    public ChunkTable(byte[] original, List<AssetChunk> chunks)
    {
        this.chunks = chunks;
        // Copies only the list: the AssetChunk objects are shared, so data changed through setData
        // survives restoreChunks.
        originalChunks = new ArrayList<AssetChunk>(chunks);
    }

    private int totalLength()
    {
        int total = 0;
        for (int i = 0; i < chunks.size(); i++) {
            AssetChunk ai = chunks.get(i);
            total += ai.prefix.length + ai.data.length;
        }
        return total;
    }
    public byte[] padWith(byte[] source, int count)
    {
        byte[] e = new byte[count];
        for (int c = 0; c < count; c++) {
            // '$' is byte 0x24; source is left as is and a longer array is returned.
            e[c] = '$';
        }
        byte[] result = new byte[source.length + count];
        System.arraycopy(source, 0, result, 0, source.length);
        System.arraycopy(e, 0, result, source.length, count);
        return result;
    }
    public AssetChunk findByName(String name)
    {
        for (int i = 0; i < chunks.size(); i++) {
            AssetChunk ai = chunks.get(i);
            if (ai.name.equals(name)) {
                return ai;
            }
        }
        return null;
    }
    public byte[] toBytes()
    {
        ByteBuffer b = ByteBuffer.allocate(totalLength());
        for (int i = 0; i < chunks.size(); i++) {
            AssetChunk ai = chunks.get(i);
            b.put(ai.prefix).put(ai.data);
        }
        return b.array();
    }
    public void replaceData(AssetChunk aTarget, AssetChunk aSource)
    {
        // Takes aSource.original rather than its current data, so earlier replacements on aSource
        // are not passed on; aTarget.original stays unchanged and the array is shared, not copied.
        aTarget.setData(aSource.original);
    }
    
    public void restoreChunks()
    {
        // Another fresh copy, so later edits to chunks do not alter originalChunks.
        chunks = new ArrayList<AssetChunk>(originalChunks);
    }



}
