/*
 * Copies a local file into shared storage, or reads content back from a Uri. insertImage,
 * insertVideo and insertAudio, and insertDownload on Android Q and above, fill in name, title,
 * MIME type and byte size from the source file, then hand off to write. write inserts a MediaStore
 * row and streams the file's bytes into it. Before Q, insertDownload instead copies the file into
 * the external Downloads folder and returns a file Uri. createUriSnapshot copies a content Uri
 * into one cache file, and getUriInfo reads chosen columns of a Uri's first row.
 */
package com.valretro.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaStoreUtil {

    /**
     * The file name serves as both display name and title, and the MIME type is looked up from
     * that name, so the file's extension decides the recorded type.
     */
    public static Uri insertImage(Context context, File srcFile) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, srcFile.getName());
        values.put(MediaStore.Images.Media.TITLE, srcFile.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, FileUtil.getMIMEType(srcFile.getName()));
        values.put(MediaStore.Images.Media.SIZE, srcFile.length());
        return write(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, srcFile);
    }

    public static Uri insertVideo(Context context, File srcFile) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, srcFile.getName());
        values.put(MediaStore.Video.Media.TITLE, srcFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, FileUtil.getMIMEType(srcFile.getName()));
        values.put(MediaStore.Video.Media.SIZE, srcFile.length());
        return write(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, srcFile);
    }

    /**
     * Same steps as insertImage, but with the audio collection and its column keys.
     */
    public static Uri insertAudio(Context context, File srcFile) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, srcFile.getName());
        values.put(MediaStore.Audio.Media.TITLE, srcFile.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, FileUtil.getMIMEType(srcFile.getName()));
        values.put(MediaStore.Audio.Media.SIZE, srcFile.length());
        return write(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, srcFile);
    }

    /**
     * MediaStore.Downloads exists only from Q on, which is why older versions take the direct file
     * copy below.
     */
    public static Uri insertDownload(Context context, File srcFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, srcFile.getName());
            values.put(MediaStore.Downloads.TITLE, srcFile.getName());
            values.put(MediaStore.Downloads.MIME_TYPE, FileUtil.getMIMEType(srcFile.getName()));
            values.put(MediaStore.Downloads.SIZE, srcFile.length());
            return write(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, srcFile);
        } else {
            // The target folder is Environment.DIRECTORY_DOWNLOADS under the external storage
            // root. Any missing folders are created first so the copy has a place to land.
            String saveFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
            File saveFolderFile = new File(saveFolder);
            if (!saveFolderFile.exists()) {
                saveFolderFile.mkdirs();
            }

            // DownloadUtil derives the target path from the source path and folder. The Uri
            // returned on this branch uses the file scheme, not a content one.
            String savePath = DownloadUtil.genDownloadPath(srcFile.getAbsolutePath(), saveFolder, null);
            FileUtil.copyFile(srcFile.getAbsolutePath(), savePath, true);
            return Uri.fromFile(new File(savePath));
        }
    }

    /**
     * 通过Uri创建一个文件快照
     */
    public static File createUriSnapshot(Context context, Uri uri) {
        // Every call reuses the same cache file name, so each new snapshot replaces the previous
        // one, and a File returned earlier then holds the new content.
        File snapshot = new File(context.getCacheDir().getAbsolutePath() + "/snapshot.tmp");
        if (snapshot.exists()) {
            snapshot.delete();
        }
        try {
            writeUriToFile(context, uri, snapshot);
        } catch (IOException e) {
            // An IOException from the copy is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
        return snapshot;
    }

    /**
     * 查询Uri内容
     */
    public static String[] getUriInfo(Context context, Uri uri, String[] projection) {
        ContentResolver resolver = context.getContentResolver();
        // Selection and sort order are null, so the query covers whatever rows the Uri addresses.
        // Only the first row is read.
        Cursor cursor = resolver.query(uri, projection, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Index i of the result holds the value of column projection[i], so the result keeps
            // the caller's column order.
            String[] returnValue = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A column absent from the cursor throws IllegalArgumentException rather than
                // yielding null.
                returnValue[i] = cursor.getString(cursor.getColumnIndexOrThrow(projection[i]));
            }
            cursor.close();
            return returnValue;
        }
        if (cursor != null) {
            cursor.close();
        }
        // Null means either a null cursor or zero rows. It is never an empty array.
        return null;
    }

    private static void writeUriToFile(Context context, Uri uri, File dstFile) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        InputStream inputStream = resolver.openInputStream(uri);
        OutputStream outputStream = new FileOutputStream(dstFile);

        try {
            // This is a one-megabyte buffer. read returns -1 at end of stream, and each write
            // copies only the len bytes actually read.
            byte[] buf = new byte[1024 * 1024];
            for (int len = 0; (len = inputStream.read(buf)) != -1; ) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } finally {
            // The output file is closed before the input stream, and both are closed even when the
            // copy throws.
            outputStream.close();
            inputStream.close();
        }
    }

    private static Uri write(Context context, Uri parentUri, ContentValues values, File srcFile) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The row is created before any bytes are written, and the Uri it returns is where the
        // output stream below writes.
        Uri fileUri = resolver.insert(parentUri, values);

        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = resolver.openOutputStream(fileUri);
            byte[] buf = new byte[1024 * 1024];
            for (int len = 0; (len = inputStream.read(buf)) != -1; ) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            return fileUri;
        } finally {
            // Either stream is still null when opening it failed.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

}
