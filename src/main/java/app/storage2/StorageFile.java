/*
 * Addresses one file under the external android/data area and supports existence checks, creation,
 * listing and whole-file reads and writes on it. The constructor chooses one backing: when the SDK
 * level exceeds 99 it builds a tree URI and a DocumentFile, and otherwise a plain java.io.File.
 * Every instance method repeats that same SDK test, so each one uses the backing that was built.
 * When PluginController's isUseFileExtenAPI31 flag is set on SDK above 30, construction goes
 * through initScoped, which reads the static packageName, so setPackageName must run first.
 */
package app.storage2;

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

import com.dalsatra.plugin_new_api.DirBrowser;
import com.dalsatra.plugin_new_api.PluginController;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageFile {
    private File file;
    private String uriString;
    /**
     * Fixed tree URI prefix shared by toTreeUri and toRelativePath; relative paths are appended
     * after it with every slash encoded as %2F.
     */
    private static String androidDataUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2F";
    private Context context;
    private ContentResolver resolver;
    private DocumentFile document;
    /**
     * Only the document branch honours this flag, through mode "rwt"; the File branch opens
     * FileOutputStream(File), which truncates either way.
     */
    public static boolean truncateWrites = false; //should we truncate the file when writing instead of just overwriting it?
    /**
     * Stored by requestAccess and requestAccessScoped before any DirBrowser launch; nothing in
     * this class calls it.
     */
    public static ResultCallback listener;

    /**
     * Assigned only by setPackageName under the scoped condition; initScoped passes it to indexOf,
     * which throws while it is still null.
     */
    private static String packageName;

    public StorageFile(String localPath, Context context) {

        // This is the same condition setPackageName checks, so scoped construction happens only
        // when packageName could have been set.
        if ((PluginController.getInstance().isUseFileExtenAPI31) && (Build.VERSION.SDK_INT > 30)) {
            initScoped(localPath, context);
            return;
        }

        this.context = context;
        resolver = context.getContentResolver();

        if (Build.VERSION.SDK_INT > 99) {
            uriString = toTreeUri(localPath);
            document = getDocumentFile(uriString);
        }
        else {

            // With external storage at /sd, the path "/sd/Android/data/x/y.txt" matches
            // case-insensitively and becomes "x/y.txt"; a path that is already relative is kept as
            // is.
            String droid_data = Environment.getExternalStorageDirectory() + "/android/data/";
            if (localPath.toLowerCase().contains(droid_data.toLowerCase())) { //strip an absolute /android/data/ prefix from the path
                localPath = localPath.substring(localPath.toLowerCase().indexOf(droid_data.toLowerCase()) + droid_data.length());
            }
            // On SDK above 29 the relative path is placed under the app cache directory instead of
            // external android/data.
            if(Build.VERSION.SDK_INT > 29)
                uriString = context.getCacheDir().getAbsolutePath() + "/" + localPath;
            else
                uriString = Environment.getExternalStorageDirectory() + "/android/data/" + localPath;

            file = new File(uriString);
        }
    }


    /**
     * On SDK above 29 it probes the tree prefix. If the prefix is absent, or the probe throws, it
     * starts DirBrowser and does not call cb; otherwise cb receives true at once.
     */
    public static void requestAccess(Context context, ResultCallback cb) {

        if ((PluginController.getInstance().isUseFileExtenAPI31) && (Build.VERSION.SDK_INT > 30)) {
            requestAccessScoped(context, cb);
            return;
        }
        //make sure we can access /android/data/ before we try to use storage access framework

        listener = cb;

        if(Build.VERSION.SDK_INT > 29) {

            try {
                DocumentFile android_data = DocumentFile.fromSingleUri(context, Uri.parse(androidDataUri));
                if (android_data.exists() == false) {

                    Intent intent = new Intent(context, DirBrowser.class);
                    startActivityChecked(context, intent);
                } else {
                    cb.onResult(true);
                }
            }
            catch(Exception ex) {
                Intent intent = new Intent(context, DirBrowser.class);
                startActivityChecked(context, intent);
            }
        }
        else
            cb.onResult(true);
    }

    /**
     * Scoped variant: the probe runs only when SDK exceeds 99. The DirBrowser intent carries
     * packageName as the "package" extra, except in the exception path, which starts it with no
     * extras; on lower levels cb receives true at once.
     */
    private static void requestAccessScoped(Context context, ResultCallback cb) {

        listener = cb;
        if(Build.VERSION.SDK_INT > 99) {

            try {
                DocumentFile android_data = DocumentFile.fromSingleUri(context, Uri.parse(androidDataUri));
                if (android_data.exists() == false) {

                    Intent intent = new Intent(context, DirBrowser.class);
                    intent.putExtra("package", packageName);
                    startActivityChecked(context, intent);
                } else {
                    cb.onResult(true);
                }
            }
            catch(Exception ex) {
                Intent intent = new Intent(context, DirBrowser.class);
                startActivityChecked(context, intent);
            }
        }
        else
            cb.onResult(true);
    }

    /**
     * Works like the plain constructor path but inserts packageName as a folder between the base
     * directory and the relative path. A localPath that begins with packageName, at index 0 only,
     * has that prefix removed first.
     */
    private void initScoped(String localPath, Context context) {

        if(localPath.indexOf(packageName) == 0) {
            localPath = localPath.substring(packageName.length()); //we want to trim out package part of the localpath we were handed
        }

        this.context = context;
        resolver = context.getContentResolver();

        if (Build.VERSION.SDK_INT > 99) {
            uriString = toTreeUri(localPath);
            document = getDocumentFile(uriString);
        }
        else {

            String droid_data = Environment.getExternalStorageDirectory() + "/android/data/";
            if (localPath.toLowerCase().contains(droid_data.toLowerCase())) { //strip an absolute /android/data/ prefix from the path
                localPath = localPath.substring(localPath.toLowerCase().indexOf(droid_data.toLowerCase()) + droid_data.length());
            }
            if(Build.VERSION.SDK_INT > 29)
                uriString = context.getCacheDir().getAbsolutePath() + "/" + packageName + "/" + localPath;
            else
                uriString = Environment.getExternalStorageDirectory() + "/android/data/"  + packageName + "/" + localPath;

            file = new File(uriString);
        }
    }

    /**
     * Normalises the path and appends it to the prefix; for example "/a//b/" collapses to "/a/b/",
     * loses its leading and then its trailing slash to give "a/b", and is encoded as "a%2Fb".
     */
    private String toTreeUri(String path) {

        path = path.replace("//", "/");
        if(path.indexOf("/") == 0)
            path = path.substring(1);

        if(path.lastIndexOf("/") == path.length()-1)
            path = path.substring(0, path.lastIndexOf("/"));

        path = path.replace("/", "%2F");

        return androidDataUri + path;
    }

    /**
     * Reverses toTreeUri: it drops the prefix and turns each %2F back into a slash, so prefix plus
     * "a%2Fb" gives "a/b"; other percent escapes stay encoded.
     */
    private String toRelativePath(String treeUri) {

        return treeUri.replace(androidDataUri, "").replace("%2F", "/");
    }

    private DocumentFile getDocumentFile(String uri) {

        return DocumentFile.fromSingleUri(context, Uri.parse(uriString));
    }

    /**
     * Reports true without probing on SDK 99 and below; above that, a probe that throws counts as
     * no access.
     */
    public static boolean isAccessGranted(Context context) {

        if(Build.VERSION.SDK_INT > 99) {

            try {
                DocumentFile android_data = DocumentFile.fromSingleUri(context, Uri.parse(androidDataUri));
                return android_data.exists();
            } catch (Exception ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ignores the call unless scoped mode applies, so packageName stays unset whenever the
     * constructor takes the plain path.
     */
    public static void setPackageName(String pkgName) {
        if ((!PluginController.getInstance().isUseFileExtenAPI31) || (Build.VERSION.SDK_INT <= 30)) {
            return;
        }
        packageName = pkgName;
    }

    /**
     * Returns true when the target already exists. Otherwise the document branch creates it under
     * the parent folder's tree URI, with MIME "asset/bundle" and getName3 as its display name, and
     * the File branch uses createNewFile. Both branches print any exception and return false.
     */
    public boolean createFile() {

        if(Build.VERSION.SDK_INT > 99) {

            if(exists3())
                return true;

            try {
                DocumentsContract.createDocument(resolver, Uri.parse(toTreeUri(getParentPath())), "asset/bundle", getName3());
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        else {

            if(exists3())
                return true;

            try {
                return file.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    public boolean exists3() {

        if(Build.VERSION.SDK_INT > 99) {
            return document.exists();
        }
        else
            return file.exists();
    }

    /**
     * Returns null when the target cannot be opened, so callers must check the result, as
     * readBytes does.
     */
    public FileInputStream openInputStream() {

        if(Build.VERSION.SDK_INT > 99) {

            try {
                return (FileInputStream)resolver.openInputStream(Uri.parse(uriString));
            } catch (FileNotFoundException ex) {
                Log.e("ERROR", "getFileInputStream");
                ex.printStackTrace();
                return null;
            }
        }
        else {

            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    public FileOutputStream openOutputStream() {

        if(Build.VERSION.SDK_INT > 99) {

            // A missing document is created first, so the URI has something to open for writing.
            if(!exists3())
                createFile();

            try {
                // Setting truncateWrites selects mode "rwt", which truncates the file; otherwise
                // the resolver's default write mode is used.
                if(truncateWrites)
                    return (FileOutputStream)resolver.openOutputStream(Uri.parse(uriString), "rwt");
                else
                    return (FileOutputStream)resolver.openOutputStream(Uri.parse(uriString));


            } catch (FileNotFoundException ex) {
                Log.e("PATH ERROR", uriString);
                Log.e("ERROR", "getFileOutputStream");
                ex.printStackTrace();
                return null;
            }
        }
        else {

            try {
                return  new FileOutputStream(file);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * In the document branch the name comes from the relative path, so "a/b/c.txt" gives "c.txt";
     * getParentPath gives "a/b" the same way.
     */
    public String getName3() {

        if(Build.VERSION.SDK_INT > 99) {
            return new File(toRelativePath(uriString)).getName();
        }
        else
            return file.getName();
    }

    public String getParentPath() {

        if(Build.VERSION.SDK_INT > 99) {

            return new File(toRelativePath(uriString)).getParentFile().getPath();
        }
        else {
            return file.getParentFile().getPath();
        }
    }

    public String getPath3() {

        if(Build.VERSION.SDK_INT > 99) {

            return toRelativePath(uriString);
        }
        else {

            return uriString;
        }
    }

    public boolean isFile() {

        if(Build.VERSION.SDK_INT > 99) {

            if(!document.exists())
                return false;

            if(!document.isFile())
                return false;

            return true;
        }
        else {

            if(!file.exists())
                return false;

            if(!file.isFile())
                return false;

            return true;
        }
    }

    /**
     * Returns -1 for a missing document, while java.io.File.length gives 0 for a missing file.
     */
    public long length() {

        if(Build.VERSION.SDK_INT > 99) {

            if(!document.exists())
                return -1;

            return document.length();
        }
        else {

            return file.length();
        }
    }

    /**
     * Matches child names case-insensitively by substring, so search "SAV" matches "game.sav". The
     * document branch skips directories only when removeDir is true and returns relative paths.
     * The File branch always skips directories, returns full paths, and gives an empty list when
     * listFiles returns null.
     */
    public List<String> findFiles(String search, boolean removeDir) {

        List<String> result = new ArrayList<>();

        if (Build.VERSION.SDK_INT > 99) {

            String path = toRelativePath(uriString);
            DocumentEntry[] files = queryChildNames(path);

            boolean is_directory = false;
            for(DocumentEntry entry : files) {

                // Directories are recognised by the standard document-directory MIME type.
                is_directory = entry.mimeType.equals("vnd.android.document/directory");
                if(removeDir == true && is_directory)
                    continue;

                if(entry.displayName.toLowerCase().contains(search.toLowerCase())) {

                    result.add(path + "/" + entry.displayName);
                }
            }
        }
        else {

            File[] files = file.listFiles();
            if (files == null)
                return result;
            for(File f : files) {

                if(f.isDirectory())
                    continue;

                if(f.getName().toLowerCase().contains(search.toLowerCase())) {
                    result.add(f.getPath());
                }
            }
        }

        return result;
    }

    /**
     * Returns true when the target already exists. Otherwise the document branch walks the
     * relative path one segment at a time from the tree prefix, calling createDocument for a
     * segment when isDirectoryAt reports false, and returns false on the first creation error. The
     * File branch uses mkdirs.
     */
    public boolean makeDirectories() {

        if(Build.VERSION.SDK_INT > 99) {

            if(exists3())
                return true;

            String[] path = toRelativePath(uriString).split("/");
            String parent_path = androidDataUri;
            String target_path = "";

            for(int i = 0; i < path.length; i++) {

                target_path = parent_path + "%2F" + path[i];

                if(!isDirectoryAt(target_path)) {

                    try {
                        DocumentsContract.createDocument(resolver, Uri.parse(parent_path), "vnd.android.document/directory", path[i]);
                    } catch (Exception ex) {

                        Log.e("ERROR", "createDirectory");
                        ex.printStackTrace();
                        return false;
                    }
                }

                // Each segment's URI becomes the parent for the next segment.
                parent_path = target_path;
            }

            return true;
        }
        else
            return file.mkdirs();
    }

    /**
     * Sizes the buffer from length() and fills it from the input stream. Returns null when the
     * target is missing, no stream opens, or an IOException occurs.
     */
    public byte[] readBytes() {

        if (!exists3())
            return null;

        // The long length is cast to int, so the file must fit in an int-sized array.
        byte[] result = new byte[(int)length()];

        try {
            FileInputStream stream = openInputStream();
            if (stream == null)
                return null;
            stream.read(result);
            stream.close();
            return result;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Try-with-resources closes the stream after the write. A null resource is allowed there and
     * simply skips close, so the early false return needs no cleanup.
     */
    public boolean writeBytes(byte[] data) {

        try (FileOutputStream stream = openOutputStream()) {

            if (stream == null)
                return false;
            stream.write(data);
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

    private boolean isDirectoryAt(String uri) {

        DocumentFile file = getDocumentFile(uri);
        return file.exists() && file.isDirectory();

    }

    /**
     * Lists the children of a relative folder by querying the tree's child-documents URI, whose
     * parent document ID is "primary:Android/data/" plus the path. Columns are read by index in
     * projection order, name first and then MIME type. Any exception, or the non-document branch,
     * yields an empty array.
     */
    private DocumentEntry[] queryChildNames(String path) {

        if(Build.VERSION.SDK_INT > 99) {

            try {

                Uri treeUri = Uri.parse(toTreeUri(path));
                String path_new = "Android/data/" + path;

                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, "primary:" + path_new);

                Cursor cursor = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                List<DocumentEntry> list = new ArrayList<>();
                String name;
                String mime;

                while (cursor.moveToNext()) {
                    name = cursor.getString(0);
                    mime = cursor.getString(1);
                    list.add(new DocumentEntry(name, mime));
                }
                cursor.close();

                return list.toArray(new DocumentEntry[list.size()]);

            } catch (Exception ex) {

                Log.e("ERROR ", "QueryDocumentsName");
                ex.printStackTrace();
                return new DocumentEntry[0];
            }
        }
        else {
            return new DocumentEntry[0];
        }
    }

    /**
     * Logs a fixed debug string through Logger.d, then starts the activity unless intent is null;
     * every caller here passes a new Intent.
     */
    public static void startActivityChecked(Context context, Intent intent) {

        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
            return;

        context.startActivity(intent);
    }
}
