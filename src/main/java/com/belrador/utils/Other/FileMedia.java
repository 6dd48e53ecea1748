package com.belrador.utils.Other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Archivos en el almacenamiento publico: las rutas son relativas a
 * Environment.getExternalStoragePublicDirectory. Los errores se loguean, no se lanzan.
 */
public class FileMedia {

    private static final String TAG = "FileMedia";

    // las rutas son publicas, el contexto no hace falta
    public FileMedia(Context context) {
    }

    /**
     * Crea el directorio si no existe. Devuelve true si el directorio existe al terminar.
     */
    public boolean createDirIfNotExists(String ruta) {
        File dir = Environment.getExternalStoragePublicDirectory(ruta);
        if (dir.isDirectory()) {
            return true;
        }
        boolean ok = dir.mkdirs();
        if (!ok) {
            Log.e(TAG, "No se pudo crear " + dir.getAbsolutePath());
        }
        return ok;
    }

    /**
     * Guarda la imagen del ImageView como ruta/nombre.jpg. Sin vista o sin imagen no hace nada.
     */
    public void SaveFile(String ruta, String nombre, ImageView imagen) {
        if (imagen == null || imagen.getDrawable() == null) {
            return;
        }
        Bitmap bitmap = toBitmap(imagen);
        if (bitmap == null) {
            return;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(ruta), nombre + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error al guardar " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Guarda el texto en ruta/nombreArchivo (UTF-8).
     */
    public void SaveFileShared(String ruta, String texto, String nombreArchivo) {
        File file = new File(Environment.getExternalStoragePublicDirectory(ruta), nombreArchivo);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(texto);
        } catch (IOException e) {
            Log.e(TAG, "Error al guardar " + file.getAbsolutePath(), e);
        }
    }

    // bitmap del drawable; si no es un BitmapDrawable se dibuja sobre fondo blanco
    private Bitmap toBitmap(ImageView imagen) {
        Drawable drawable = imagen.getDrawable();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : imagen.getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : imagen.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
