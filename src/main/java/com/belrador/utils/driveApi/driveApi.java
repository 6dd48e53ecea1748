package com.belrador.utils.driveApi;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belrador.MainActivity;
import com.belrador.db.DBHelper;
import com.spellsdd5.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Backup & Restore: copia la base de datos (DBHelper.DB_NAME) a un archivo que elige el usuario
 * (en el dispositivo o en un proveedor como Google Drive) y la restaura desde uno.
 */
public class driveApi extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_BACKUP = 1;
    private static final int REQUEST_RESTORE = 2;

    // DBHelper borra todo al abrir una version menor a 11, y no abre una mayor a la suya
    private static final int MIN_DB_VERSION = 11;

    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes();

    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_api);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Backup & Restore");

        txtStatus = (TextView) findViewById(R.id.txtStatusDrive);
        ((Button) findViewById(R.id.btnBackup)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnRestore)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == R.id.btnBackup) {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, "spells_backup_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".db");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, v.getId() == R.id.btnBackup ? REQUEST_BACKUP : REQUEST_RESTORE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        File dbFile = getDatabasePath(DBHelper.DB_NAME);
        try {
            if (requestCode == REQUEST_BACKUP) {
                // DBHelper cierra la base despues de cada uso, asi el archivo esta completo
                try (InputStream in = new FileInputStream(dbFile);
                     OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    IOUtils.copy(in, out);
                }
                mensaje("Backup saved.");
            } else {
                File temp = new File(getCacheDir(), "restore_" + DBHelper.DB_NAME);
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    FileUtils.copyInputStreamToFile(in, temp);
                }
                String error = VerificarBackup(temp);
                if (error != null) {
                    temp.delete();
                    mensaje(error);
                    return;
                }
                // Borra spells.db con sus -wal, -shm y -journal antes de poner el backup
                SQLiteDatabase.deleteDatabase(dbFile);
                FileUtils.moveFile(temp, dbFile);
                mensaje("Backup restored.");

                // Las listas se recargan desde el principio con los datos restaurados
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            mensaje("Error: " + e.getMessage());
        }
    }

    /**
     * null si el archivo es una base SQLite de una version que la app abre (11 a DBHelper.DB_VERSION),
     * si no el mensaje para el usuario.
     */
    private String VerificarBackup(File file) {
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            if (IOUtils.read(in, header) < header.length || !Arrays.equals(header, SQLITE_HEADER))
                return "This file is not a backup of the app.";
        } catch (Exception e) {
            return "The file could not be read.";
        }

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            int version = db.getVersion();
            if (version < MIN_DB_VERSION || version > DBHelper.DB_VERSION)
                return "This backup has a database version (" + version + ") that the app cannot open.";
        } catch (Exception e) {
            return "This file is not a backup of the app.";
        }
        return null;
    }

    private void mensaje(String texto) {
        txtStatus.setText(texto);
        Toast.makeText(this, texto, Toast.LENGTH_SHORT).show();
    }
}
