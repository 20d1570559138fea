/*
 * Pairs clothes items by name and rebuilds either asset chunks or resource entries from those
 * pairs. Both builds are set up the same way: arrays sized to the two name lists, one shared
 * counter, and total tasks. Each task gets an offset from 0 to total - 1, plus the same arrays,
 * maps and callback. A build reads only its own table, so the other table may be null.
 */
package com.dalsatra.plugin_new_api;

import java.util.List;
import java.util.Map;

/**
 * Swaps clothes assets or resource payloads by name. Each build starts total workers on their own
 * threads; the last one to finish applies the pairs on the main looper and calls the callback.
 */
public class ClothesResconfEditor
{
    public interface BuildCallback
    {
        void onComplete();
    }

    final ChunkTable clothesData;
    final ResourceTable clothesEntries;

    public ClothesResconfEditor(ChunkTable clothesData, ResourceTable clothesEntries)
    {
        this.clothesData = clothesData;
        this.clothesEntries = clothesEntries;
    }

    /**
     * Each chunk named names1[i] takes the original data of the chunk named names2[i]; profileShift
     * maps an index of names2 to more indexes that take the same chunk.
     */
    public void buildClothesData(List<String> names1, List<String> names2, Map<Integer, List<Integer>> profileShift, int total, BuildCallback cb)
    {
        // Index i of each array belongs to index i of its name list. Both arrays start as nulls
        // and are shared by every task of this build.
        AssetChunk[] assets1 = new AssetChunk[names1.size()];
        AssetChunk[] assets2 = new AssetChunk[names2.size()];
        // A one-element array, so every task holds the same counter object; a plain int would be
        // copied into each task.
        int[] count = new int[1];
        // With total at 0 no task starts, and the callback is never reached.
        for (int offset = 0; offset < total; offset++) {
            new Thread(new AssetMatchTask(this, clothesData.chunks, total, offset,
                names1, assets1, names2, assets2, profileShift, count, cb)).start();
        }
    }

    /**
     * Each entry named names1[i] exchanges its payload with the entry named names2[i].
     */
    public void buildClothesEntries(List<String> names1, List<String> names2, Map<Integer, List<Integer>> profileShift, int total, BuildCallback cb)
    {
        ResourceEntry[] entries1 = new ResourceEntry[names1.size()];
        ResourceEntry[] entries2 = new ResourceEntry[names2.size()];
        int[] count = new int[1];
        for (int offset = 0; offset < total; offset++) {
            new Thread(new ResourceMatchTask(this, clothesEntries.entries, total, offset,
                names1, entries1, names2, entries2, profileShift, count, cb)).start();
        }
    }
}
