/*
 * Runs on the main thread once every AssetMatchTask slice has finished, applying each matched pair
 * of chunks through the owner's clothesData and then calling the build callback if one was given.
 */
package com.dalsatra.plugin_new_api;

class AssetApplyCallback implements Runnable
{
    final AssetMatchTask task;

    AssetApplyCallback(AssetMatchTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        // Assumes assets2 is at least as long as assets1; an index where either side found no
        // chunk is skipped.
        for (int i = 0; i < task.assets1.length; i++) {
            if (task.assets1[i] != null && task.assets2[i] != null) {
                task.owner.clothesData.replaceData(task.assets1[i], task.assets2[i]);
            }
        }
        if (task.cb != null) {
            task.cb.onComplete();
        }
    }
}
