/*
 * Runs the same zip cases against the old-API and new-API ZipUtils, which must agree. Entry names
 * match whole and ignore case, and folder entries yield nothing.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {

    /** Entries named by even indexes, each followed by its content, or null for a folder. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Steps by two over name and content pairs, so the array must have an even length.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null)
                    zip.write(entries[i + 1].getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A folder entry comes first, so extractFirstEntry must skip it to return item.
     */
    private static final String[] entries = {"dir/", null, "dir/Item.TXT", "item", "other.bin", "other"};

    @Test
    public void oldApiExtractsEntryByFullNameIgnoringCaseAndSkipsFolders() throws IOException {
        byte[] data = zip(entries);
        assertArrayEquals("item".getBytes(), ZipUtils.extractEntry(data, "DIR/item.txt"));
        // A bare file name without its folder does not match.
        assertNull(ZipUtils.extractEntry(data, "item.txt"));
        assertNull(ZipUtils.extractEntry(data, "dir/"));
        assertArrayEquals("item".getBytes(), ZipUtils.extractFirstEntry(data));
        // An archive holding only a folder has no first file, so the result is null.
        assertNull(ZipUtils.extractFirstEntry(zip("dir/", null)));
    }

    @Test
    public void newApiExtractsEntryByFullNameIgnoringCaseAndSkipsFolders() throws IOException {
        byte[] data = zip(entries);
        assertArrayEquals("item".getBytes(), app.storage2.ZipUtils.extractEntry(data, "DIR/item.txt"));
        assertNull(app.storage2.ZipUtils.extractEntry(data, "item.txt"));
        assertNull(app.storage2.ZipUtils.extractEntry(data, "dir/"));
        assertArrayEquals("item".getBytes(), app.storage2.ZipUtils.extractFirstEntry(data));
        assertNull(app.storage2.ZipUtils.extractFirstEntry(zip("dir/", null)));
    }
}
