/*
 * Holds one eagerly created, process-wide instance whose public flag any caller can read or change
 * without locking.
 */
package com.dalsatra.plugin_new_api;

/**
 * One instance for the whole plug-in. The host app sets isUseFileExtenAPI31 to make StorageFile
 * keep its files under the package set by StorageFile.setPackageName on API 31 and above.
 */
public class PluginController {
    private static final PluginController instance = new PluginController();

    public boolean isUseFileExtenAPI31;

    public static PluginController getInstance() {
        return instance;
    }
}
