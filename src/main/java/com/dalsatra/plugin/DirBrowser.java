/*
 * Inherits the whole picker flow, starting folder and permission handling, and replaces only the
 * hook that receives the final answer.
 */
package com.dalsatra.plugin;

import app.storage.AndroidDataFile;

/**
 * The same folder request for the old API; the answer goes to AndroidDataFile.callback.
 */
public class DirBrowser extends com.dalsatra.plugin_new_api.DirBrowser {

    @Override
    protected void onAccessResult(boolean granted) {
        AndroidDataFile.callback.onAccessResult(granted);
    }
}
