/*
 * Serves the downloaded update APK to other apps through a read-only content URI. Each read entry
 * point validates the path through resolve(), which maps the single accepted path to the file from
 * Updates.apk(); insert, delete and update are refused.
 */
package app.cylanex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/// Отдаёт скачанный APK обновления только для чтения по единственному пути
/// /cylanex-update.apk.
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    private File resolve(Uri uri) {
        if (!"/cylanex-update.apk".equals(uri.getPath())) {
            // Any other path ends the call with an exception instead of a null result.
            throw new IllegalArgumentException();
        }
        return Updates.apk(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Called only to validate the URI; the file itself is not used here.
        resolve(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only mode "r" is served; write modes report the file as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(uri),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        File file = resolve(uri);
        if (projection == null) {
            // Without a projection, name and size are returned.
            projection = new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE};
        }
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                values[i] = "cylanex-update.apk";
            }
            // Columns other than name and size stay null.
            if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // A missing file yields an empty cursor instead of a row with size 0.
        if (file.isFile()) cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
