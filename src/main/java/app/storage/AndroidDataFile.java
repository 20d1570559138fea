/*
 * Reads, writes, creates and lists files under the external-storage Android/data directory. Above
 * API 29 it goes through the storage access framework, and at 29 and below through plain
 * java.io.File. The constructor resolves the path once into fullPath plus either a DocumentFile or
 * a File, and every later method branches on the same SDK test to use the matching one. Above 29,
 * paths travel as encoded content URIs built by toContentUri and turned back into relative paths
 * by toRelativePath. The static requestAccess reports through a callback when the tree is already
 * readable, and otherwise opens DirBrowser.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.dalsatra.plugin.DirBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidDataFile {
    private ContentResolver resolver;
    private Context context;
    /**
     * The constructor sets exactly one of file and documentFile: file at API 29 and below,
     * documentFile above. Methods choose between them with the same SDK test, so the unused one
     * stays null.
     */
    private File file;
    private DocumentFile documentFile;
    /**
     * Above API 29 this holds a full content URI string, and at 29 and below an absolute
     * filesystem path.
     */
    private String fullPath;

    /**
     * Tree URI for primary Android/data whose document part already ends in an encoded
     * "Android/data/". Relative paths are appended to it with each "/" written as "%2F".
     */
    private final String uriPrefix = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2F";

    /**
     * Shared by all instances; each requestAccess call replaces the previous callback.
     */
    public static AccessCallback callback;

    /**
     * path may be absolute or relative. On API 29 and below a case-insensitive external-storage
     * Android/data prefix is cut off, e.g. ".../Android/data/pkg/a.bin" becomes "pkg/a.bin", then
     * rebuilt under lowercase "android/data".
     */
    public AndroidDataFile(String path, Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        // Above API 29 Android/data is reached through the storage access framework
        if (Build.VERSION.SDK_INT > 29) {
            // For "pkg/files/a.bin" this is uriPrefix followed by "pkg%2Ffiles%2Fa.bin".
            fullPath = toContentUri(path);
            documentFile = getDocumentFile(fullPath);
        } else {
            String androidData = Environment.getExternalStorageDirectory() + "/android/data/";

            String relativePath = path;

            // A path that does not contain the prefix is treated as relative and appended as it
            // stands.
            if (path.toLowerCase().contains(androidData.toLowerCase()))
                relativePath = path.substring(path.toLowerCase().indexOf(androidData.toLowerCase()) + androidData.length());

            fullPath = Environment.getExternalStorageDirectory() + "/android/data/" + relativePath;
            file = new File(fullPath);
        }
    }

    public static void requestAccess(Context context, AccessCallback callback) {
        // Stored before any branch, so the callback stays reachable after DirBrowser is started.
        AndroidDataFile.callback = callback;
        if (Build.VERSION.SDK_INT > 29) {
            try {
                // Same text as uriPrefix, repeated here because that field is per-instance and
                // this method is static; the two must stay equal.
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2F");
                // If the Android/data document can be seen, access is granted at once. If it is
                // missing or the check throws, DirBrowser is started and this method does not
                // invoke the callback.
                if (DocumentFile.fromSingleUri(context, uri).exists())
                    callback.onAccessResult(true);
                else
                    context.startActivity(new Intent(context, DirBrowser.class));
            } catch (Exception e) {
                context.startActivity(new Intent(context, DirBrowser.class));
            }

        } else {
            callback.onAccessResult(true);
        }
    }

    /**
     * path is relative to Android/data, e.g. "pkg/files". Only direct children are returned, as
     * name and MIME type pairs.
     */
    private DocumentEntry[] queryChildren(String path) {
        if (Build.VERSION.SDK_INT > 29) {
            try {
                Uri uri = Uri.parse(toContentUri(path));
                // Reassigned after the tree URI is built, so the URI uses the bare relative path
                // while the document id becomes "primary:Android/data/pkg/files".
                path = "Android/data/" + path;
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    uri, "primary:" + path);
                // Display name and MIME type columns, read back below by index 0 and 1 in this
                // order.
                String projection[] = {
                    "_display_name", "mime_type"
                };
                Cursor cursor = resolver.query(childrenUri, projection, null, null, null);
                ArrayList<DocumentEntry> entries = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String mimeType = cursor.getString(1);
                    entries.add(new DocumentEntry(name, mimeType));
                }
                cursor.close();
                return entries.toArray(new DocumentEntry[entries.size()]);
            } catch (Exception e) {
                Log.e("ERROR ","QueryDocumentsName");
                e.printStackTrace();
                // Any failure, including the query itself, is logged and yields an empty array
                // rather than an exception.
                return new DocumentEntry[0];
            }
        } else {
            // At API 29 and below no query is made; findFiles lists children through File instead.
            return new DocumentEntry[0];
        }
    }


    private String toRelativePath(String uri) {
        // Inverse of toContentUri: uriPrefix + "pkg%2Ffiles%2Fa.bin" gives "pkg/files/a.bin".
        return ((uri.replace(uriPrefix, "")).replace("%2F", "/"));
    }
    private DocumentFile getDocumentFile(String path) {
        return DocumentFile.fromSingleUri(
            context, Uri.parse(fullPath));
    }

    private String toContentUri(String path) {
        // Trace for "/pkg//files/": doubled slash collapsed to "/pkg/files/", leading slash
        // dropped, trailing slash dropped, then encoded to "pkg%2Ffiles".
        String uri = path.replace("//", "/");
        if (uri.indexOf("/") == 0)
            uri = uri.substring(1);
        if (uri.lastIndexOf("/") == uri.length() - 1)
            uri = uri.substring(0, uri.lastIndexOf("/"));
        uri = uri.replace("/", "%2F");
        uri = uriPrefix + uri;
        return uri;
    }

    public boolean createFile() {
        if (Build.VERSION.SDK_INT > 29) {
            // An existing target counts as success and is left untouched.
            if (exists2())
                return true;
            try {
                // The parent is passed as a document URI built from its relative path, e.g.
                // "pkg/files". The new document gets the "asset/bundle" MIME type and the last
                // path segment as its display name.
                DocumentsContract.createDocument(resolver, Uri.parse(toContentUri(getParentPath())), "asset/bundle", getName2());
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (exists2())
                return true;
            try {
                // Because exists2 was checked first, a false here does not mean the file already
                // existed.
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean exists2() {
        if (Build.VERSION.SDK_INT > 29)
            return documentFile.exists();
        else
            return file.exists();
    }

    public FileInputStream openInputStream() {
        if (Build.VERSION.SDK_INT > 29)
            try {
                // Only FileNotFoundException is caught, so the cast depends on the resolver
                // handing back a FileInputStream subclass.
                return (FileInputStream) resolver.openInputStream(Uri.parse(fullPath));
            } catch (FileNotFoundException e) {
                Log.e("ERROR", "getFileInputStream");
                e.printStackTrace();
                return null;
            }
        else
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
    }

    /**
     * Above API 29 a missing document is created first and opened in "rwt" mode, as a plain "w"
     * may not truncate there; FileOutputStream creates and truncates the file itself. Null on
     * failure.
     */
    public FileOutputStream openOutputStream() {
        if (Build.VERSION.SDK_INT > 29) {
            // createFile's result is not checked; the open below runs either way.
            if (!exists2())
                createFile();
            try {
                return (FileOutputStream) resolver.openOutputStream(Uri.parse(fullPath), "rwt");
            } catch (FileNotFoundException e) {
                Log.e("PATH ERROR", fullPath);
                Log.e("ERROR", "getFileOutputStream");
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public String getName2() {
        if (Build.VERSION.SDK_INT > 29)
            return (new File(toRelativePath(fullPath))).getName();
        else
            return file.getName();
    }

    public String getParentPath() {
        if (Build.VERSION.SDK_INT > 29)
            return (new File(toRelativePath(fullPath))).getParentFile().getPath();
        else
            return file.getParentFile().getPath();
    }

    public String getPath2() {
        // The two branches return different forms: a path relative to Android/data above API 29,
        // and an absolute path at 29 and below.
        if (Build.VERSION.SDK_INT > 29)
            return toRelativePath(fullPath);
        else
            return fullPath;
    }

    public boolean isFile() {
        if (Build.VERSION.SDK_INT > 29) {
            if (!documentFile.exists())
                return false;
            if (!documentFile.isFile())
                return false;
        } else {
            if (!file.exists())
                return false;
            if (!file.isFile())
                return false;
        }
        return true;
    }

    public long getLength() {
        if (Build.VERSION.SDK_INT > 29) {
            if (!documentFile.exists())
                return -1L;
            else
                return documentFile.length();
        } else {
            return file.length();
        }
    }

    public List<String> findFiles(String keyword, boolean removeDir) {
        ArrayList<String> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT > 29) {
            // Children are reported as this relative path plus "/" plus their display name.
            String path = toRelativePath(fullPath);
            DocumentEntry docEntries[] = queryChildren(path);
            int i = docEntries.length;
            int j = 0;
            do {
                if (j >= i)
                    break;
                DocumentEntry doc = docEntries[j];
                // This MIME type is the one the documents contract uses for directories.
                boolean isDir = doc.mimeType.equals("vnd.android.document/directory");

                // Case-insensitive substring match. With keyword "SAV" and removeDir true, the
                // children "save1.dat" (a file), "Saves" (a directory) and "log.txt" yield only
                // "pkg/files/save1.dat". An empty keyword matches every child.
                if ((!removeDir || !isDir) && doc.name.toLowerCase().contains(keyword.toLowerCase())) {
                    result.add(path + "/" + doc.name);
                }
                j++;
            } while (true);
        } else {
            // listFiles returns null when the target is not a directory or cannot be read, and
            // that case ends in an empty list.
            File files[] = file.listFiles();
            if (files == null)
                return result;
            int k = files.length;
            int index = 0;
            do {
                if (index >= k)
                    break;
                File child = files[index];
                // This branch skips directories whatever removeDir says, and it returns absolute
                // paths.
                if (!child.isDirectory() && child.getName().toLowerCase().contains(keyword.toLowerCase())) {
                    result.add(child.getPath());
                }
                index++;
            } while (true);
        }
        return result;
    }

    /**
     * The buffer size comes from getLength. Null for a missing target and on I/O failure.
     */
    public byte[] readBytes() {
        if (!exists2())
            return null;
        // exists2 is checked first, so the -1 that getLength returns for a missing document never
        // sizes the buffer.
        byte buffer[] = new byte[(int) getLength()];
        try {
            FileInputStream input = openInputStream();
            if (input == null)
                return null;
            input.read(buffer);
            input.close();
            return buffer;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;

    }

    public boolean writeBytes(byte data[]) {
        // try-with-resources skips close for a null resource, so returning false inside the block
        // needs no extra handling.
        try (FileOutputStream fileoutputstream = openOutputStream()) {
            if (fileoutputstream == null)
                return false;
            fileoutputstream.write(data);
            return true;
        } catch (FileNotFoundException ex) {
            Log.e("ERROR", "writeFileBytes");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e("ERROR", "writeFileBytes");
            ex.printStackTrace();
        }
        return false;
    }

}
