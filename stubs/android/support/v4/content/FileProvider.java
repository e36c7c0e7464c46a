package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the support library's FileProvider, which no registry serves. getUriForFile turns a
 * file below the app's files, cache or external storage folders into
 * content://authority/root-index/relative-path; the provider, declared in the manifest under that
 * authority, opens such URIs for the apps they are granted to (a camera writes its photo there).
 */
public class FileProvider extends ContentProvider {

    /**
     * The roots are these four fixed folders, unlike the support library's FileProvider, which
     * takes named roots from the XML resource in its manifest meta-data.
     */
    private static File[] roots(Context context) {
        return new File[] { context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null),
                Environment.getExternalStorageDirectory() };
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        File[] roots = roots(context);
        try {
            String path = file.getCanonicalPath();
            for (int i = 0; i < roots.length; i++) {
                String root = roots[i] == null ? null : roots[i].getCanonicalPath();
                if (root != null && path.startsWith(root + "/")) {
                    return new Uri.Builder().scheme("content").authority(authority).appendPath(String.valueOf(i))
                            .appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not resolve " + file, e);
        }
        throw new IllegalArgumentException("File is outside the shared folders: " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            File root = roots(getContext())[Integer.parseInt(uri.getPathSegments().get(0))];
            File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2)).getCanonicalFile();
            if (file.getPath().startsWith(root.getCanonicalPath() + "/")) {
                return file;
            }
        } catch (IOException | RuntimeException e) {
            // reported below
        }
        throw new FileNotFoundException("No shared file for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Shared files are only opened");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub refuses delete, unlike the support library's FileProvider, which deletes the
        // file and returns 1 or 0.
        throw new UnsupportedOperationException("Shared files are only opened");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Shared files are only opened");
    }
}
