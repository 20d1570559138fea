/*
 * Pulls one entry's bytes out of a ZIP archive held in memory. Both methods walk the entries in
 * stream order through ZipInputStream and skip directories until an entry qualifies. They then
 * copy that entry in 8192-byte chunks into a ByteArrayOutputStream. Each returns null when no
 * entry qualifies or an IOException occurs.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Returns the first non-directory entry whose full name, folder prefix included, equals name
     * ignoring case. Null when none matches or reading fails.
     */
    public static byte[] extractEntry(byte data[], String name) {
        ZipInputStream zipinputstream = new ZipInputStream(
            new ByteArrayInputStream(data));
        try {
            byte buffer[] = new byte[8192];
            ZipEntry zipentry;
            do {
                // A null entry means the archive is exhausted, and that also covers empty input.
                zipentry = zipinputstream.getNextEntry();
                if (zipentry == null)
                    return null;
            } while (zipentry.isDirectory() || ! (zipentry.getName().toLowerCase()).equals(name.toLowerCase()));
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            try {
                while (true) {
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so only one entry is copied.
                    int i = zipinputstream.read(buffer);
                    if (i == -1)
                        break;
                    bytearrayoutputstream.write(buffer, 0, i);
                }
            }
            finally {
                bytearrayoutputstream.close();
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // collected bytes after the finally block.
            return bytearrayoutputstream.toByteArray();

        } catch(IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    public static byte [] extractFirstEntry(byte [] bytes) {
        ZipInputStream zipinputstream = new ZipInputStream(
            new ByteArrayInputStream(bytes));
        try {
            byte buffer[] = new byte[8192];
            ZipEntry zipentry;
            do {
                zipentry = zipinputstream.getNextEntry();
                if (zipentry == null)
                    return null;
            } while (zipentry.isDirectory());
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            try {
                while (true) {
                    int i = zipinputstream.read(buffer);
                    if (i == -1)
                        break;
                    bytearrayoutputstream.write(buffer, 0, i);
                }
            } finally {
                bytearrayoutputstream.close();
            }
            return bytearrayoutputstream.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
