/*
 * Opens the system folder picker at Android/data, or at a package folder inside it, and turns the
 * picker's result into one yes-or-no answer. When access is given the tree permission is kept. The
 * answer then goes to onAccessResult and the Activity closes itself.
 */
package com.dalsatra.plugin_new_api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import app.storage2.StorageFile;

/**
 * Asks the user for the Android/data folder (or the folder of the "package" extra in it), keeps
 * read and write access to the chosen tree and tells StorageFile.listener whether it was given.
 */
public class DirBrowser extends Activity {
    /**
     * The encoded path ends in a slash, so a package name can be appended as it is.
     */
    private static final String androidDataUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2F";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("package");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse(packageName == null ? androidDataUri : androidDataUri + packageName));
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted = resultCode == RESULT_OK && data != null && data.getData() != null;
        // Taking the persistable grant keeps read and write access to the chosen tree after this
        // Activity finishes and across restarts.
        if (granted)
            getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Also called on refusal, so the listener hears once for each picker result.
        onAccessResult(granted);
        finish();
    }

    /**
     * Default route for the answer; the old-API subclass overrides it.
     */
    protected void onAccessResult(boolean granted) {
        StorageFile.listener.onResult(granted);
    }
}
