/*
 * Scans one slice of a shared list of AssetChunk objects and records, by position, which chunks
 * carry the names listed in names1 and names2, so that index k in both arrays forms a pair.
 * Several tasks share the same arrays, map and count, each with its own offset from 0 to total -
 * 1, and together their slices cover the whole list. The task that finishes last posts
 * AssetApplyCallback to the main looper, which applies the pairs and fires cb.
 */
package com.dalsatra.plugin_new_api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

class AssetMatchTask implements Runnable
{
    final List names1;
    final AssetChunk[] assets1;
    final List names2;
    final AssetChunk[] assets2;
    final Map profileShift;
    final List assets;
    final int total;
    final int offset;
    final int[] count;
    final ClothesResconfEditor.BuildCallback cb;
    final ClothesResconfEditor owner;

    AssetMatchTask(ClothesResconfEditor owner, List assets, int total, int offset,
                   List names1, AssetChunk[] a1, List names2, AssetChunk[] a2,
                   Map profileShift, int[] count, ClothesResconfEditor.BuildCallback cb)
    {
        this.owner = owner;
        this.assets = assets;
        this.total = total;
        this.offset = offset;
        this.names1 = names1;
        this.assets1 = a1;
        this.names2 = names2;
        this.assets2 = a2;
        this.profileShift = profileShift;
        this.count = count;
        this.cb = cb;
    }

    @Override
    public void run()
    {
        // Each slice is size / total rounded down, and the last slice also takes the remainder: 10
        // assets with total 3 give [0, 3), [3, 6) and [6, 10). total must be at least 1.
        int startPos = (assets.size() / total) * offset;
        int endPos = 0;
        if ((offset + 1) == total) endPos = assets.size();
        else {
            endPos = (assets.size() / total) * (offset + 1);
        }
        for (int i = startPos; i < endPos; i++) {
            AssetChunk ai = (AssetChunk)assets.get(i);
            // indexOf compares with equals and returns the first position only, so a name listed
            // twice in names1 fills just its first slot.
            int ai1 = names1.indexOf(ai.name);
            if (ai1 != -1) {
                assets1[ai1] = ai;
            }
            int ai2 = names2.indexOf(ai.name);
            if (ai2 != -1) {
                assets2[ai2] = ai;
                // profileShift maps a names2 index, as an Integer key, to further assets2 indices
                // that must receive the same chunk; the entry is removed once applied, so each
                // list is used once.
                if (profileShift.containsKey(ai2)) {
                    List<Integer> tmpList = (List<Integer>)profileShift.get(ai2);
                    for (Integer val : tmpList) {
                        assets2[val] = ai;
                    }
                    profileShift.remove(ai2);
                }
            }
        }
        // count is shared by all workers and is raised under its lock. Only the worker that
        // brings it to total posts AssetApplyCallback.
        synchronized (count) {
            count[0]++;
            if (count[0] != total) {
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new AssetApplyCallback(this));
    }
}
