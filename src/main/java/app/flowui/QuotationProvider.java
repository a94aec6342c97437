/*
 * Serves quotation PDFs from the cache folder quotation-pdfs to other apps, read only. fileFor
 * checks each URI for both openFile and query: it must have exactly one path segment, a plain name
 * ending in .pdf, and an existing file. query returns one row with the display name and size, or
 * null when the name is refused. Every write method throws.
 */
package app.flowui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only access to the shared quotation PDFs in cacheDir/quotation-pdfs, by file name.
 */
public final class QuotationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    // Only a plain file name directly inside the folder is served.
    public File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // For example, "quote_12.pdf" passes. A path like "a/quote.pdf" has two segments and
        // fails, and "quote.PDF" fails because the extension is matched case-sensitively.
        if (uri.getPathSegments().size() != 1 || name == null || !name.matches("[A-Za-z0-9_.-]+\\.pdf")) {
            throw new FileNotFoundException("Unknown quotation");
        }
        File file = new File(new File(getContext().getCacheDir(), "quotation-pdfs"), name);
        // A name that fits the pattern but names no file, or names a folder, is reported as not
        // found too.
        if (!file.isFile()) throw new FileNotFoundException("Unknown quotation");
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", such as "w" or "rw", is refused before the file is looked up.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException missing) {
            // A refused or missing name gives a null cursor rather than an exception.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
