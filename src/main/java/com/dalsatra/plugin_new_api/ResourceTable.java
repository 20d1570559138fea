/*
 * Holds the ordered ResourceEntry list of a resource table, a private copy of the raw bytes, and
 * the names and payloads as they were at construction. findEntry looks an entry up through that
 * name snapshot, swapPayloads exchanges payloads between two entries, and toBytes writes every
 * entry back as header, payload, data. saveEntries and restoreEntries take and bring back a deep
 * copy of the list, so swaps made after a save can be undone.
 */
package com.dalsatra.plugin_new_api;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class ResourceTable
{
    public byte[] source;
    private List<String> names;
    private List<byte[]> payloads;
    public List<ResourceEntry> entries;
    private List<ResourceEntry> originalEntries;

    public ResourceTable(byte[] original, List<ResourceEntry> entries)
    {
        // names is filled only here; findEntry uses its index to read entries, so entries must
        // keep this order.
        this.names = new ArrayList<String>();
        this.payloads = new ArrayList<byte[]>();
        this.originalEntries = new ArrayList<ResourceEntry>();

        this.source = original.clone();
        this.entries = entries;
        for (int i = 0; i < entries.size(); i++)
            names.add(entries.get(i).name);

        for (int p = 0; p < entries.size(); p++) 
        {
            payloads.add(entries.get(p).payload);
        }
    }

    private List<ResourceEntry> copyEntries(List<ResourceEntry> src)
    {
        List<ResourceEntry> dest = new ArrayList<ResourceEntry>();

        for (int i = 0; i < src.size(); i++) {
            dest.add(src.get(i).copy());
        }

        return dest;
    }

    private int totalLength()
    {
        int total = 0;

        for (int i = 0; i < entries.size(); i++) {
            ResourceEntry entry = entries.get(i);
            total += (entry.header.length + entry.data.length + entry.payload.length);
        }

        return total;
    }

    public ResourceEntry findEntry(String name)
    {
        int index = names.indexOf(name);
        // Returns null for an unknown name; after restoreEntries it returns the restored copy, a
        // different object from the one returned before.
        return (index == -1)? null: entries.get(index);
    }
    public byte[] toBytes()
    {
        ByteBuffer b = ByteBuffer.allocate(totalLength());

        for (int i = 0; i < entries.size(); i++) {
            ResourceEntry entry = entries.get(i);

            // Payload is written before data, the reverse of the constructor's argument order; the
            // buffer size comes from current array lengths, not the size fields.
            b.put(entry.header)
                    .put(entry.payload)
                    .put(entry.data);
        }

        return b.array();
    }
    public void swapPayloads(ResourceEntry aTarget, ResourceEntry aSource)
    {
        // Exchanges references, so both entries change; swapping the same pair again undoes it.
        byte[] tmp = aTarget.payload;
        aTarget.payload = aSource.payload;
        aSource.payload = tmp;
    }

    /**
     * Before the first saveEntries, originalEntries is the empty list from the constructor, so
     * restoring then empties entries.
     */
    public void restoreEntries()
    {
        this.entries = copyEntries(this.originalEntries);
    }
    public void saveEntries()
    {
        // Deep copies, so later payload swaps on entries do not change the saved state.
        this.originalEntries = copyEntries(this.entries);
    }
}
