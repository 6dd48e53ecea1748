/*
 * Turns a user-picked Uri into a readable file path. getPath returns file: paths as they are,
 * rejects any scheme other than content, then asks the provider for its data column and keeps that
 * path only if the file can be read. Otherwise copyToCache streams the content into the app cache
 * directory under a name built by getDisplayName. Open and read failures come back as
 * URISyntaxException, so callers handle a single checked exception.
 */
package com.belrador.utils.Other;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/**
 * Ruta de archivo de un Uri elegido por el usuario. Si el proveedor no da una ruta legible,
 * el contenido se copia al cache con su nombre original.
 */
public class PathUtil {

    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // A null scheme also ends up here, because the string constant is the receiver of
        // equalsIgnoreCase.
        if (!"content".equalsIgnoreCase(scheme)) {
            throw new URISyntaxException(uri.toString(), "Unsupported scheme");
        }

        String path = getDataColumn(context, uri);
        // A data-column path is used only when canRead accepts it; otherwise the content is copied
        // even though a path was returned.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    // columna _data (ruta del archivo) si el proveedor la da, o null
    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Any exception from the query, such as a provider without this column, is swallowed
            // below, so the caller falls back to copying.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // el proveedor no tiene esa columna
        }
        return null;
    }

    // nombre visible del archivo, si no el ultimo segmento del uri
    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            name = null;
        }
        // The name falls back from the display name to the last path segment and then to a fixed
        // name. Slashes and colons become underscores so the result stays a single file inside the
        // cache directory; for example, primary:a/b.mp3 becomes primary_a_b.mp3.
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        return name.replace('/', '_').replace(':', '_');
    }

    private static String copyToCache(Context context, Uri uri) throws URISyntaxException {
        // A later Uri with the same display name overwrites the earlier cached copy, since
        // FileOutputStream truncates an existing file.
        File file = new File(context.getCacheDir(), getDisplayName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new URISyntaxException(uri.toString(), "Cannot open");
            }
            // Copies in 8 KB chunks until read returns -1; try-with-resources closes both streams
            // before the path is returned.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            throw new URISyntaxException(uri.toString(), "Cannot read: " + e.getMessage());
        }
        return file.getAbsolutePath();
    }
}
