/*
 * Pulls one file's bytes out of a zip archive held in memory. extractEntry returns the first
 * non-directory entry whose name matches, and extractFirstEntry returns the first non-directory
 * entry of any name. Both read entries in archive order and return null when nothing qualifies or
 * an IOException occurs.
 */
package app.storage2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static byte[] extractEntry(byte[] data, String entry_name) {

        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry entry;
            // An 8192-byte copy buffer, reused for every read.
            byte[] content = new byte[8192];
            while((entry = zip.getNextEntry()) != null)
			{
                if (entry.isDirectory())
                    continue;

                // Compares the full entry name, folders included, case-insensitively, so
                // "Data/Save.BIN" matches "data/save.bin" but not "save.bin".
                if(entry.getName().toLowerCase().equals(entry_name.toLowerCase())) {

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try
                    {
                        int read = 0;
                        // ZipInputStream.read returns -1 at the end of the current entry, so only
                        // this entry's data is copied.
                        while ((read = zip.read(content)) != -1) {
                            os.write(content, 0, read);
                        }
                    }
                    finally
                    {
                        os.close();
                    }

                    return os.toByteArray();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] extractFirstEntry(byte[] data) {

        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry entry;
            byte[] content = new byte[8192];
            // An archive with no entries, or with only directory entries, makes the loop end and
            // the method return null.
            while((entry = zip.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                    continue;

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try
                {
                    int read = 0;
                    while ((read = zip.read(content)) != -1) {
                        os.write(content, 0, read);
                    }
                }
                finally
                {
                    os.close();
                }

                return os.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
