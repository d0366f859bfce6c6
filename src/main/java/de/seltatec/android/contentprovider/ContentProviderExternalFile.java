package de.seltatec.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import de.seltatec.android.SeltatecAndroidApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

/**
 * Lets other apps read files of the book folder (the application's downloadDirectory): URI_PREFIX
 * followed by the absolute path of the file; other paths are not served. Declared in the manifest
 * not exported and with grantUriPermissions, so an app can read only the URIs it was granted with
 * FLAG_GRANT_READ_URI_PERMISSION.
 */
public class ContentProviderExternalFile extends ContentProvider {

    public static final String AUTHORITY = "eu.toa.toaeurope.externalfile";
    public static final String URI_PREFIX = "content://" + AUTHORITY;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The file the URI names, or null when it lies outside the book folder.
     */
    private File bookFile(Uri uri) {
        Path path = Paths.get(uri.getPath()).normalize();
        return path.startsWith(Paths.get(((SeltatecAndroidApplication) getContext().getApplicationContext()).downloadDirectory)) ? path.toFile() : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = bookFile(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(uri.getPath()).toLowerCase());
    }

    /**
     * Name and size of the file, which viewers ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = bookFile(uri);
        if (file == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
