/*
 * Imports spells from a JSON text file that the user picks through the system content picker, and
 * can also open a web page in a browser. A picked file goes from pickFileToImport through
 * onActivityResult and readTextFile to DialogReplaceOrNot, where the user picks how duplicates are
 * handled before GetSpellFromSJON writes each spell. The replace choice runs GetSpellFromSJON
 * inside AsyncTaskExample behind a progress overlay, while the other two choices run it directly
 * on the UI thread. The book and class lists loaded in onCreate act as a cache that grows while an
 * import meets books or classes not yet stored.
 */
package com.belrador.Import;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.clase;
import com.belrador.db.spell;
import com.spellsdd5.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Import extends AppCompatActivity {

    LinearLayout btnImportSpells,btnGetMoreSpells;
    RelativeLayout rlProgressBar;
    DBHelper db ;
    /**
     * Loaded once in onCreate and then extended by VerificarClases, so classes created earlier in
     * an import are matched by later spells without another query.
     */
    ArrayList<clase> ListaClases;
    ArrayList<book> ListaBook;
    /**
     * Request code that onActivityResult compares against to recognise the file-picker result.
     */
    public static int PICK_FILE = 2;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        db = new DBHelper(Import.this);
        ListaClases = db.TraerClases();
        ListaBook = db.traerBooks();
        rlProgressBar = findViewById(R.id.rl_progress_bar);

        findViewById(R.id.btnGetSpells).setOnClickListener(v -> {
            OpenWeb();
        });

        findViewById(R.id.btnImportSpells).setOnClickListener(v -> {
            pickFileToImport();
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }


    /**
     * An ACTION_VIEW intent throws ActivityNotFoundException when nothing can open the link, and
     * that exception is turned into a toast here.
     */
    private void OpenWeb() {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.app-vendor.example/more-spells.html"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(Import.this, "No browser found.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home arrow is handled, by acting as the back button; the call then
        // still passes through to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    public void pickFileToImport() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        startActivityForResult(intent, PICK_FILE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // A cancelled picker or any other request code is ignored, so the dialog only appears
        // after a file was actually chosen.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FILE) {
                Uri uriFile = data.getData();

                String content = readTextFile(uriFile);

                DialogReplaceOrNot(content);
            }
        }

    }

    private void DialogReplaceOrNot(final String content) {

        final Dialog dialog = new Dialog(this, R.style.MyAlertDialogTheme);
        dialog.setContentView(R.layout.dialog_replace_or_not);


        LinearLayout cancel = dialog.findViewById(R.id.replace_btnImport);
        LinearLayout log_out = dialog.findViewById(R.id.dontImport_btnImport);
        LinearLayout keepBoth = dialog.findViewById(R.id.importKeepBoth_btnImport);



        // The view named cancel starts the replace import on a background task, with the progress
        // overlay shown while it runs.
        cancel.setOnClickListener(v -> {

            new AsyncTaskExample().execute(content,"replace");

            dialog.dismiss();
        });

        // The view named log_out imports only spells whose names are not already stored.
        log_out.setOnClickListener(v -> {
            GetSpellFromSJON(content,"dont_import");
            dialog.dismiss();
        });

        keepBoth.setOnClickListener(v -> {
           GetSpellFromSJON(content,"keep_both");
            dialog.dismiss();
        });



        dialog.show();
    }

    private void GetSpellFromSJON(String content, String whatDo) {

        JSONObject objPadre = null;
        try {
            JSONArray Arr = new JSONArray(content);

            // New ids continue from the table's current maximum, with -1 treated as empty; with a
            // maximum of 10 and three spells in the file, the ids are 11, 12 and 13. aux advances
            // even for spells that are replaced or skipped.
            int aux = db.obtenerMaxID("spell");
            if(aux == -1){
                aux=0;
            }


           // the spell list is stored under "data" in the third element
           JSONArray spellLst = Arr.getJSONObject(2).getJSONArray("data");


            // Any missing key or non-numeric level throws. The catch below then ends the whole
            // loop, so spells already written by earlier iterations stay stored.
            for (int y=0; y < spellLst.length(); y++){
                objPadre = spellLst.getJSONObject(y);

                spell newSpell = new spell();
                aux++;
                newSpell.setId(aux);
                newSpell.setName(objPadre.getString("name"));
                newSpell.setSchool(objPadre.getString("school"));
                newSpell.setLevel(Integer.parseInt(objPadre.getString("level")));
                newSpell.setCasting_time(objPadre.getString("casting_time"));
                newSpell.setRange(objPadre.getString("range"));
                newSpell.setComponents(objPadre.getString("components"));
                newSpell.setDuration(objPadre.getString("duration"));
                newSpell.setDescription(objPadre.getString("description"));
                newSpell.setDescription_high(objPadre.getString("description_high"));
                newSpell.setBook(objPadre.getString("book"));
                newSpell.setNote(objPadre.getString("note"));
                // The serialized object is searched for the key "classes", and "clases" is read
                // otherwise; if neither key exists, getString throws JSONException.
                if(objPadre.toString().contains("\"classes\"")) {
                    newSpell.setClases(objPadre.getString("classes"));
                } else {
                    newSpell.setClases(objPadre.getString("clases"));
                }

                // Any text other than "false", in any case, counts as true, so "FALSE" gives false
                // while "no" gives true.
                newSpell.setConcentration(!objPadre.getString("concentration").toLowerCase().equals("false"));
                newSpell.setRitual(!objPadre.getString("ritual").toLowerCase().equals("false"));
                newSpell.setSound(objPadre.getString("sound"));


               // Books and classes are checked before the spell is written, so anything the spell
               // refers to already exists in the database.
               VerificarLibro(newSpell.getBook());
               VerificarClases(newSpell.getListaClases());

               // A nonzero response is used as the stored spell's id, so zero means no spell with
               // that name exists.
               int response = db.SpellExist(newSpell.getName());

                if(response != 0){

                    switch (whatDo) {
                        case "replace":

                            newSpell.setId(response);

                            db.modificarSpell(newSpell,null);

                            break;
                        case "dont_import":

                            break;
                        case "keep_both":

                            // Keeping both stores the new copy under a starred name, so "Fireball"
                            // becomes "Fireball*".
                            newSpell.setName(newSpell.getName()+"*");
                            db.insertarSpell(newSpell,objPadre.getString("description"));


                            break;
                    }

                }else {
                    db.insertarSpell(newSpell,objPadre.getString("description"));
                }

            }

            // runOnUiThread lets these toasts work both from the background task and from a direct
            // call on the UI thread.
            runOnUiThread(() -> Toast.makeText(this, "Import successful", Toast.LENGTH_SHORT).show());

        } catch (JSONException | NumberFormatException e) {

            runOnUiThread(() -> Toast.makeText(this, "Import failed, try again", Toast.LENGTH_SHORT).show());
            e.printStackTrace();

        }


    }

    private void VerificarLibro(String Libro) {

        if (ListaBook==null) return;
        if (Libro.length()==0) return;

        boolean encontrado = false;

        for(book item : ListaBook){

            // Matching is a case-insensitive substring test, so a book value of "PHB 241" matches
            // a stored abbreviation "phb".
            if (Libro.toLowerCase().contains(item.getAbreviatura().toLowerCase())){
                encontrado = true;
                break;
            }
        }

           if(!encontrado){
               book newBook = new book();
               // An unknown book gets its first space-separated token as both name and
               // abbreviation, so "XGE 150" is stored as "XGE".
               newBook.setName(Libro.split(" ")[0]);
               newBook.setAbreviatura(Libro.split(" ")[0]);
               newBook.setId((int)db.insertarBook(newBook));

                ListaBook.add(newBook);
           }

    }

    private void VerificarClases(ArrayList<String> listaClases) {

        if (ListaClases==null) return;
        if (listaClases == null) return;


        for(String clase: listaClases){

            // Only one leading space is removed, so " Wizard" becomes "Wizard" and matches a
            // stored class regardless of case.
            if(clase.substring(0,1).equals(" "))
                clase = clase.substring(1,clase.length());

            boolean encontrado = false;

            for(clase item : ListaClases){

                if (Objects.equals(item.getName().toLowerCase(), clase.toLowerCase())) {
                    encontrado = true;
                    break;
                }

            }

            // An unknown class is created with bonus type "bonus", no spell preparation and
            // subclass 0, and its returned row id is kept.
            if(!encontrado){
                clase newClase = new clase();
                newClase.setName(clase);
                newClase.setBonusType("bonus");
                newClase.setPrepareSpell(false);
                newClase.setSubClass(0);
                newClase.setId((int)db.insertarClase(newClase));

                ListaClases.add(newClase);
            }

        }

    }

    private String readTextFile(Uri uri) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));

            String line = "";
            // readLine drops line terminators, so the lines are joined with no separator; JSON
            // still parses, but a line break inside a string value disappears.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }



    /**
     * params[0] is the file text and params[1] the duplicate mode; any exception from the import
     * is only logged, and the overlay is hidden afterwards in either case.
     */
    private class AsyncTaskExample extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowProgressBar(true);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                GetSpellFromSJON(params[0],params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ShowProgressBar(false);
         }
    }

    public void ShowProgressBar (boolean visible){
        // GONE removes the overlay from layout entirely instead of only hiding it.
        if (visible == true) {rlProgressBar.setVisibility(View.VISIBLE);}
        else if(visible == false) {rlProgressBar.setVisibility(View.GONE);}
    }
}
