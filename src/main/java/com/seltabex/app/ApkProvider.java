/*
 * Serves files from the directory returned by NativeUpdate.apkDir() through content URIs. Both
 * query and openFile resolve the URI through fileFor. A name that maps to no existing file gives a
 * null cursor from query and a FileNotFoundException from openFile. Insert, delete and update
 * change nothing.
 */
package com.seltabex.app;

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
 * 把 {@link NativeUpdate#apkDir()} 目录下的 APK 经 {@code content://} 以只读方式暴露出去，
 * 只按 URI「末段文件名」解析回该目录下的文件。
 *
 * 安全：只暴露 apk 目录；文件不存在时 query 返回 null，openFile 抛 FileNotFoundException。
 */
public final class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.seltabex.app.apk";

    private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    @Override
    public boolean onCreate() {
        // No setup is needed here, because the target directory is looked up again on every query
        // and openFile call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The package-archive MIME type is returned for every URI, without checking that a file
        // exists.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File f = fileFor(uri);
        if (f == null || !f.exists()) return null;
        // A null projection yields name and size; any other requested column is filled with null.
        String[] cols = projection != null ? projection : DEFAULT_COLUMNS;
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        // The file is always opened read-only, whatever mode the caller passes.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /** 取末段文件名（去掉其中的路径部分，防路径穿越），再定位 apk 目录下的文件。 */
    private static File fileFor(Uri uri) {
        File apkDir = NativeUpdate.apkDir();
        if (apkDir == null || uri == null) return null;
        String last = uri.getLastPathSegment();
        if (last == null) return null;
        // getLastPathSegment returns the decoded segment, so an encoded slash can survive into
        // last. For example, a segment that decodes to "../b.apk" is reduced to "b.apk" here.
        String safe = new File(last).getName();
        return new File(apkDir, safe);
    }
}
