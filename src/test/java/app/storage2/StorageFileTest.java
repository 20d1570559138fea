/*
 * Checks StorageFile under Robolectric, where relative paths land under the app cache folder. It
 * follows the new-API access request through DirBrowser, including a cancelled picker. One test
 * turns on PluginController's process-wide scoped flag and turns it off in finally, so the other
 * tests run with it unset.
 */
package app.storage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dalsatra.plugin_new_api.DirBrowser;
import com.dalsatra.plugin_new_api.PluginController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageFileTest {
    private Activity activity;
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void fileIsWrittenAndReadUnderTheCacheFolder() {
        // The parent folder is made first, since writing into a missing folder fails, as the
        // missing-file case shows.
        assertTrue(new StorageFile("com.example.game/files", activity).makeDirectories());
        StorageFile file = new StorageFile("com.example.game/files/save.bin", activity);
        assertFalse(file.exists3());

        assertTrue(file.writeBytes(new byte[] {1, 2, 3}));

        assertTrue(file.exists3());
        assertTrue(file.isFile());
        assertEquals(3, file.length());
        assertArrayEquals(new byte[] {1, 2, 3}, file.readBytes());
        assertEquals("save.bin", file.getName3());
        // Unlike AndroidDataFile, parent and full paths come back absolute, rooted at getCacheDir.
        String folder = activity.getCacheDir().getAbsolutePath() + "/com.example.game/files";
        assertEquals(folder, file.getParentPath());
        assertEquals(folder + "/save.bin", file.getPath3());
    }

    @Test
    public void findFilesMatchesKeywordIgnoringCaseAndKeepsOnlyFiles() {
        new StorageFile("com.example.game/Saves", activity).makeDirectories();
        new StorageFile("com.example.game/Save1.BIN", activity).createFile();
        new StorageFile("com.example.game/other.txt", activity).createFile();

        String folder = activity.getCacheDir().getAbsolutePath() + "/com.example.game";
        // Only Save1.BIN is returned. The Saves folder is left out even with false, and other.txt
        // does not match.
        assertEquals(Arrays.asList(folder + "/Save1.BIN"),
            new StorageFile("com.example.game", activity).findFiles("save", false));
    }

    @Test
    public void missingFileOrFolderGivesNullFalseOrNoMatches() {
        assertNull(new StorageFile("com.example.game/none.bin", activity).readBytes());
        // Writing does not create the missing none folder, and findFiles on it returns an empty
        // list, not null.
        assertFalse(new StorageFile("com.example.game/none/a.bin", activity).writeBytes(new byte[] {1}));
        assertEquals(Arrays.asList(), new StorageFile("com.example.game/none", activity).findFiles("", false));
    }

    @Test
    public void scopedModeKeepsFilesUnderThePackageSetOnlyWhileEnabled() {
        PluginController controller = PluginController.getInstance();
        try {
            // With the flag on and the package set, the written file still lands under the cache
            // folder, as the java.io check confirms.
            controller.isUseFileExtenAPI31 = true;
            StorageFile.setPackageName("com.example.game");
            new StorageFile("com.example.game/files", activity).makeDirectories();
            assertTrue(new StorageFile("com.example.game/files/a.bin", activity).writeBytes(new byte[] {7}));
            assertTrue(new File(activity.getCacheDir(), "com.example.game/files/a.bin").isFile());

            // In this mode requestAccess answers true at once.
            StorageFile.requestAccess(activity, answers::add);
            assertEquals(Arrays.asList(true), answers);

            // The package is changed while the flag is off. With the flag back on, the earlier
            // file is still read at the same path, so that change had no effect.
            controller.isUseFileExtenAPI31 = false;
            StorageFile.setPackageName("com.example.other");
            controller.isUseFileExtenAPI31 = true;
            assertArrayEquals(new byte[] {7}, new StorageFile("com.example.game/files/a.bin", activity).readBytes());
        } finally {
            // The flag is static state on the singleton, so it is reset even if an assertion
            // fails.
            controller.isUseFileExtenAPI31 = false;
        }
    }

    @Test
    public void requestAccessAsksTheUserThroughDirBrowser() {
        StorageFile.requestAccess(activity, answers::add);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirBrowser.class.getName(), started.getComponent().getClassName());

        DirBrowser browser = Robolectric.buildActivity(DirBrowser.class, started).setup().get();
        Intent picker = shadowOf(browser).getNextStartedActivityForResult().intent;
        // The picker opens at Android/data itself, because the starting intent carries no package
        // extra.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2F"),
            picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");
        // An OK result with a tree URI answers true, and that URI then appears among the content
        // resolver's persisted permissions.
        shadowOf(browser).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(Arrays.asList(true), answers);
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(browser.isFinishing());

        // A second browser made from the same intent is cancelled. The listener gets false,
        // appended after true.
        DirBrowser cancelled = Robolectric.buildActivity(DirBrowser.class, started).setup().get();
        shadowOf(cancelled).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(true, false), answers);
        // The grant persisted earlier still makes isAccessGranted true after the cancel.
        assertTrue(StorageFile.isAccessGranted(activity));
    }
}
