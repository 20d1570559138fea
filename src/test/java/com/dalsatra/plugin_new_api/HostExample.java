/*
 * Calls the library one step after another, as a host engine would, and prints results instead of
 * asserting, so it fails only if a call throws. It prepares Android/data/com.example.game and the
 * documents provider, so the old-API route has a folder to work in. It then covers access
 * requests, both file classes, CsvTable, ZipUtils, ByteUtils and a clothes rebuild.
 */
package com.dalsatra.plugin_new_api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.storage.AndroidDataFile;
import app.storage.ZipUtils;
import app.storage2.CsvTable;
import app.storage2.StorageFile;

/**
 * Does the game engine's part: its Activity is the Context, and it calls the library as the
 * engine would, printing what each call returned. Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity engine = Robolectric.buildActivity(Activity.class).setup().get();
        // The package folder exists before requestAccess, so the old-API request answers at once
        // instead of starting DirBrowser.
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.game").mkdirs();
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, "com.android.externalstorage.documents");

        System.out.println("isUseFileExtenAPI31: " + PluginController.getInstance().isUseFileExtenAPI31);
        AndroidDataFile.requestAccess(engine, granted -> System.out.println("AndroidDataFile access: " + granted));
        StorageFile.requestAccess(engine, granted -> System.out.println("StorageFile access: " + granted));

        AndroidDataFile oldFile = new AndroidDataFile("com.example.game/save.bin", engine);
        System.out.println("AndroidDataFile written: " + oldFile.writeBytes("old api".getBytes()));
        System.out.println("AndroidDataFile read: " + new String(oldFile.readBytes()) + " (" + oldFile.getLength() + " bytes)");
        // SAVE matches save.bin despite case, and true drops folders from the result.
        System.out.println("AndroidDataFile found: " + new AndroidDataFile("com.example.game", engine).findFiles("SAVE", true));

        // Made first, because StorageFile does not write into a missing folder.
        new StorageFile("com.example.game", engine).makeDirectories();
        StorageFile newFile = new StorageFile("com.example.game/items.csv", engine);
        System.out.println("StorageFile written: " + newFile.writeBytes("id,name\n1,Shirt\n2,Hat\n".getBytes()));
        // Newlines are shown as bars to keep each print on one line.
        System.out.println("StorageFile read: " + new String(newFile.readBytes()).replace("\n", "|"));
        System.out.println("StorageFile found: " + new StorageFile("com.example.game", engine).findFiles("ITEMS", false));

        CsvTable table = new CsvTable("com.example.game/items.csv", engine);
        // Finds the row whose column 1 is Hat and puts Cap in that cell. The file changes only on
        // save.
        table.setCell("Hat", 1, 1, "Cap");
        table.save();
        System.out.println("CSV after save: " + new String(newFile.readBytes()).replace("\n", "|"));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("assets/Shirt.txt"));
            zip.write("shirt data".getBytes());
        }
        System.out.println("Zip entry: " + new String(ZipUtils.extractEntry(zipped.toByteArray(), "ASSETS/shirt.txt")));

        // Eight zeros follow the name, more than the four that replaceAndRealign needs, so the
        // longer jacket fits and data is not read from null.
        byte[] named = {'s', 'h', 'i', 'r', 't', 0, 0, 0, 0, 0, 0, 0, 0, 7};
        System.out.println("Realigned: " + ByteUtils.toHexString(
            ByteUtils.replaceAndRealign(named, "shirt".getBytes(), "jacket".getBytes()).data));

        // shirt's marker plus its five data bytes take six bytes, so jacket starts at 6.
        AssetChunk shirt = new AssetChunk("shirt".getBytes(), new byte[] {'#'}, "shirt", 0);
        AssetChunk jacket = new AssetChunk("jacket".getBytes(), new byte[] {'#'}, "jacket", 6);
        ChunkTable clothes = new ChunkTable(new byte[0], Arrays.asList(shirt, jacket));
        new ClothesResconfEditor(clothes, null).buildClothesData(Arrays.asList("shirt"), Arrays.asList("jacket"),
            new HashMap<>(), 1, () -> System.out.println("Clothes rebuilt: " + new String(clothes.toBytes())));
        // Waits up to about a second while the main looper has nothing queued, that is, until the
        // worker posts its apply step. It then idles the looper so the callback prints.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
