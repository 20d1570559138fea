package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Returns the first non-directory entry whose full name, folder prefix included, equals s
     * ignoring case. Null when none matches or reading fails.
     */
    public static byte[] extractEntry(byte abyte0[], String s) {
        ZipInputStream zipinputstream = new ZipInputStream(
            new ByteArrayInputStream(abyte0));
        try {
            // read returns -1 at the end of the current entry, not of the archive.
            byte abyte1[] = new byte[8192];
            ZipEntry zipentry;
            do {
                zipentry = zipinputstream.getNextEntry();
                if (zipentry == null)
                    return null;
            } while (zipentry.isDirectory() || ! (zipentry.getName().toLowerCase()).equals(s.toLowerCase()));
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            try {
                while (true) {
                    int i = zipinputstream.read(abyte1);
                    if (i == -1)
                        break;
                    bytearrayoutputstream.write(abyte1, 0, i);
                }
            }
            finally {
                bytearrayoutputstream.close();
            }
            return bytearrayoutputstream.toByteArray();

        } catch(IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Like extractEntry but takes the first non-directory entry by position; null when the archive
     * holds only folders or nothing.
     */
    public static byte [] extractFirstEntry(byte [] bytes) {
        ZipInputStream zipinputstream = new ZipInputStream(
            new ByteArrayInputStream(bytes));
        try {
            byte abyte1[] = new byte[8192];
            ZipEntry zipentry;
            do {
                zipentry = zipinputstream.getNextEntry();
                if (zipentry == null)
                    return null;
            } while (zipentry.isDirectory());
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            try {
                while (true) {
                    int i = zipinputstream.read(abyte1);
                    if (i == -1)
                        break;
                    bytearrayoutputstream.write(abyte1, 0, i);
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
