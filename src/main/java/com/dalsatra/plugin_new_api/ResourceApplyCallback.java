/*
 * On the main thread, once every ResourceMatchTask slice has finished, swaps the payloads of each
 * index pair found on both sides through the owner's clothesEntries, then calls the build callback
 * if one was given.
 */
package com.dalsatra.plugin_new_api;

class ResourceApplyCallback implements Runnable
{
    final ResourceMatchTask task;

    ResourceApplyCallback(ResourceMatchTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        for (int i = 0; i < task.entries1.length; i++) {
            if (task.entries1[i] != null && task.entries2[i] != null) {
                task.owner.clothesEntries.swapPayloads(task.entries1[i], task.entries2[i]);
            }
        }
        if (task.cb != null) {
            task.cb.onComplete();
        }
    }
}
