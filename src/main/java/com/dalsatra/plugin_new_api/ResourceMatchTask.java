/*
 * Scans one slice of a shared list of ResourceEntry objects and records, by position, which
 * entries carry the names in names1 and names2, so index k of entries1 and entries2 forms a pair.
 * Several tasks share the same arrays, map and count, each with its own offset from 0 to total -
 * 1, and together their slices cover the whole list. The task that finishes last posts
 * ResourceApplyCallback to the main looper, which swaps the paired payloads and fires cb.
 */
package com.dalsatra.plugin_new_api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

class ResourceMatchTask implements Runnable
{
    final List names1;
    final ResourceEntry[] entries1;
    final List names2;
    final ResourceEntry[] entries2;
    final Map profileShift;
    final List entries;
    final int total;
    final int offset;
    final int[] count;
    final ClothesResconfEditor.BuildCallback cb;
    final ClothesResconfEditor owner;

    ResourceMatchTask(ClothesResconfEditor owner, List entries, int total, int offset,
                      List names1, ResourceEntry[] e1, List names2, ResourceEntry[] e2,
                      Map profileShift, int[] count, ClothesResconfEditor.BuildCallback cb)
    {
        this.owner = owner;
        this.entries = entries;
        this.total = total;
        this.offset = offset;
        this.names1 = names1;
        this.entries1 = e1;
        this.names2 = names2;
        this.entries2 = e2;
        this.profileShift = profileShift;
        this.count = count;
        this.cb = cb;
    }

    @Override
    public void run()
    {
        // Each slice is size / total rounded down, and the last slice also takes the remainder: 7
        // entries with total 2 give [0, 3) and [3, 7). total must be at least 1.
        int startPos = (entries.size() / total) * offset;
        int endPos = 0;
        if ((offset + 1) == total) endPos = entries.size();
        else {
            endPos = (entries.size() / total) * (offset + 1);
        }
        for (int i = startPos; i < endPos; i++) {
            ResourceEntry ei = (ResourceEntry)entries.get(i);
            // indexOf compares with equals and returns only the first position, so a duplicate
            // name in names1 fills just its first slot.
            int ei1 = names1.indexOf(ei.name);
            if (ei1 != -1) {
                entries1[ei1] = ei;
            }
            int ei2 = names2.indexOf(ei.name);
            if (ei2 != -1) {
                entries2[ei2] = ei;
                // profileShift maps a names2 index, boxed as an Integer key, to extra entries2
                // indices that receive the same entry; removing the key after use means each list
                // is applied once.
                if (profileShift.containsKey(ei2)) {
                    List<Integer> tmpList = (List<Integer>)profileShift.get(ei2);
                    for (Integer val : tmpList) {
                        entries2[val] = ei;
                    }
                    profileShift.remove(ei2);
                }
            }
        }
        // count is shared by all workers and is raised under its lock. Only the worker that
        // brings it to total posts ResourceApplyCallback.
        synchronized (count) {
            count[0]++;
            if (count[0] != total) {
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new ResourceApplyCallback(this));
    }
}
