/*
 * Checks AndroidDataFile under Robolectric, with the external-storage documents provider
 * registered so that document calls reach the emulated shared storage. Paths are given relative to
 * Android/data, as the expected getPath2 and getParentPath values show. One test lowers SDK_INT to
 * 29 to check the java.io route and restores it afterwards. Access answers are collected in a list
 * so each test can check how many came and what they were.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.externalstorage.ExternalStorageDocumentsProvider;
import com.dalsatra.plugin.DirBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidDataFileTest {
    private Activity activity;
    private File gameDir;
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Registered before any AndroidDataFile is made, so calls under this authority reach a
        // working provider.
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, "com.android.externalstorage.documents");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The package folder as java.io sees it. Tests create or inspect it directly to set up,
        // and to confirm, what the documents route does.
        gameDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.game");
    }

    @Test
    public void fileUnderAndroidDataIsWrittenAndReadThroughDocuments() {
        new File(gameDir, "files").mkdirs();
        AndroidDataFile file = new AndroidDataFile("com.example.game/files/a.bin", activity);
        // Before creation the file reads as absent, with a length of -1 rather than 0.
        assertFalse(file.exists2());
        assertEquals(-1, file.getLength());
        assertFalse(file.isFile());

        assertTrue(file.createFile());
        assertTrue(file.writeBytes(new byte[] {1, 2, 3}));

        assertTrue(file.exists2());
        assertTrue(file.isFile());
        assertEquals(3, file.getLength());
        assertArrayEquals(new byte[] {1, 2, 3}, file.readBytes());
        assertEquals("a.bin", file.getName2());
        assertEquals("com.example.game/files", file.getParentPath());
        assertEquals("com.example.game/files/a.bin", file.getPath2());
        // Confirms the bytes reached the real file under Android/data, not only the documents
        // view.
        assertTrue(new File(gameDir, "files/a.bin").isFile());
    }

    @Test
    public void missingFileOrFolderGivesNullOrFalse() {
        // A missing file reads as null. Writing into a missing folder fails instead of creating
        // that folder.
        assertNull(new AndroidDataFile("com.example.game/none.bin", activity).readBytes());
        assertFalse(new AndroidDataFile("com.example.game/none/a.bin", activity).writeBytes(new byte[] {1}));
    }

    @Test
    public void findFilesMatchesKeywordIgnoringCaseAndKeepsFoldersUnlessRemoved() throws Exception {
        new File(gameDir, "saves").mkdirs();
        new File(gameDir, "Save1.BIN").createNewFile();
        new File(gameDir, "other.txt").createNewFile();
        AndroidDataFile folder = new AndroidDataFile("com.example.game", activity);

        // Compared as sets because listing order is not fixed. SAVE matches both Save1.BIN and the
        // saves folder despite case, while other.txt is left out.
        assertEquals(new HashSet<>(Arrays.asList("com.example.game/Save1.BIN", "com.example.game/saves")),
            new HashSet<>(folder.findFiles("SAVE", false)));
        // With true, the folder is dropped and only the file remains.
        assertEquals(Arrays.asList("com.example.game/Save1.BIN"), folder.findFiles("save", true));
    }

    @Test
    public void requestAccessAnswersAtOnceWhenAndroidDataExists() {
        gameDir.mkdirs();
        AndroidDataFile.requestAccess(activity, answers::add);
        assertEquals(Arrays.asList(true), answers);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestAccessAsksTheUserThroughDirBrowser() {
        // Without the package folder, requestAccess starts the old-API DirBrowser instead of
        // answering at once.
        AndroidDataFile.requestAccess(activity, answers::add);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirBrowser.class.getName(), started.getComponent().getClassName());

        // The started intent is replayed into a real DirBrowser, and its picker is answered OK
        // with a tree URI. The answer reaches the list through AndroidDataFile.callback.
        DirBrowser browser = Robolectric.buildActivity(DirBrowser.class, started).setup().get();
        Intent picker = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")));

        assertEquals(Arrays.asList(true), answers);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void upToApi29FilesGoThroughJavaIo() {
        // SDK_INT is static, so it is set by reflection and restored in finally; otherwise later
        // tests would run at level 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // The folder is made with a lowercase android segment while the input path uses
            // Android. The expected getPath2 is the lowercase form.
            File game = new File(Environment.getExternalStorageDirectory(), "android/data/com.example.game");
            game.mkdirs();
            // An absolute path is accepted at this level. Later calls use the short
            // package-relative form for the same file.
            AndroidDataFile file = new AndroidDataFile(
                Environment.getExternalStorageDirectory() + "/Android/data/com.example.game/a.bin", activity);
            assertEquals(new File(game, "a.bin").getPath(), file.getPath2());
            assertTrue(file.createFile());
            assertTrue(file.writeBytes(new byte[] {4, 5}));
            assertArrayEquals(new byte[] {4, 5}, new AndroidDataFile("com.example.game/a.bin", activity).readBytes());
            assertNull(new AndroidDataFile("com.example.game/none.bin", activity).readBytes());
            // findFiles on a missing folder gives an empty list, not null.
            assertEquals(Arrays.asList(), new AndroidDataFile("com.example.game/none", activity).findFiles("", false));

            // At level 29, access is answered true at once.
            AndroidDataFile.requestAccess(activity, answers::add);
            assertEquals(Arrays.asList(true), answers);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
