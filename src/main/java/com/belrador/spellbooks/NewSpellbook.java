package com.belrador.spellbooks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.feature;
import com.belrador.db.featureDetalle;
import com.belrador.db.race;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.manage.clases.SpellByClassAdapter;
import com.belrador.utils.Other.FileMedia;
import com.spellsdd5.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Crea, edita o elimina un spellbook (personaje): nombre, raza/subraza, color, imagen, flags y sus
 * clases. Extras: CODIGO_SPELLBOOK (int, si no viene es nuevo) y VER (abierto desde TabsSpellbook,
 * no se ofrece eliminar). Al guardar o eliminar devuelve resultCode 1 con ACTUALIZAR=true.
 */
public class NewSpellbook extends AppCompatActivity {

    //ruta relativa a la carpeta publica donde se guardan las imagenes de los spellbooks
    public static String MY_RUTA_PICTURES = "5th_Edition_Spellbook/Pictures";
    private static final String IMAGEN_DEFAULT = "IMG-default.jpg";
    private static final int PICK_IMAGE = 100;

    //colores a elegir, guardados como "#FFrrggbb"
    private static final String[] NOMBRES_COLORES = {"Grey", "Red", "Pink", "Purple", "Indigo", "Blue",
            "Teal", "Green", "Orange", "Brown"};
    private static final String[] VALORES_COLORES = {"#FF607D8B", "#FFF44336", "#FFE91E63", "#FF9C27B0",
            "#FF3F51B5", "#FF2196F3", "#FF009688", "#FF4CAF50", "#FFFF9800", "#FF795548"};

    /**
     * True while the form can be changed; SpellByClassAdapter only removes classes when it is set.
     */
    public boolean activarElementos = true;

    DBHelper db;
    int codigoSpellbook = -1;
    boolean ver = false;
    spellbook mSpellbook;
    boolean imageSpellbook;
    boolean tipoLevelCero;
    boolean imagenCambiada = false;

    //todas las clases del personaje, tambien las marcadas DELETE hasta guardar
    ArrayList<spellbookClass> ListaClasesSpellbook = new ArrayList<>();
    ArrayList<clase> mListaClases;
    ArrayList<race> mListaRaces;
    //ids de las razas/subrazas mostradas en los spinners
    ArrayList<Integer> idsRaces = new ArrayList<>();
    ArrayList<Integer> idsSubraces = new ArrayList<>();
    int razaDeSubraces = -2;
    ArrayList<String> valoresColorSpellbook = new ArrayList<>();

    EditText txtName;
    Spinner spnRace;
    Spinner spnSubrace;
    Spinner spnColor;
    CheckBox chkAddSpells;
    CheckBox chkChooseSlot;
    ImageView imgImagen;
    TextView txtLevel;
    ListView listClases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_spellbook);
        db = new DBHelper(this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        imageSpellbook = sharedPrefs.getBoolean("switch_preference_image_spellbook", false);
        tipoLevelCero = sharedPrefs.getBoolean("switch_preference_level", false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            codigoSpellbook = extras.getInt("CODIGO_SPELLBOOK", -1);
            ver = extras.getBoolean("VER", false);
        }

        mListaClases = db.TraerClases();
        mListaRaces = db.TraerRaces(null);

        txtName = (EditText) findViewById(R.id.newSpellbook_txtName);
        spnRace = (Spinner) findViewById(R.id.newSpellbook_spnRace);
        spnSubrace = (Spinner) findViewById(R.id.newSpellbook_spnSubrace);
        spnColor = (Spinner) findViewById(R.id.newSpellbook_spnColor);
        chkAddSpells = (CheckBox) findViewById(R.id.newSpellbook_chkAddSpells);
        chkChooseSlot = (CheckBox) findViewById(R.id.newSpellbook_chkChooseSlot);
        imgImagen = (ImageView) findViewById(R.id.newSpellbook_imgImagen);
        txtLevel = (TextView) findViewById(R.id.newSpellbook_txtLevel);
        listClases = (ListView) findViewById(R.id.newSpellbook_listClases);

        if (codigoSpellbook != -1) {
            mSpellbook = db.TraerSpellListPorCodigo(codigoSpellbook);
            if (mSpellbook == null) {
                Toast.makeText(this, "Spellbook not found", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            ListaClasesSpellbook = db.TraerClasesSpellbook(codigoSpellbook);
        } else {
            mSpellbook = new spellbook();
            mSpellbook.setRace("-1");
            mSpellbook.setColor(VALORES_COLORES[0]);
            mSpellbook.setRutaImagen(IMAGEN_DEFAULT);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(codigoSpellbook == -1 ? "New spellbook" : "Edit spellbook");

        //---Datos del spellbook
        txtName.setText(mSpellbook.getName() != null ? mSpellbook.getName() : "");
        chkAddSpells.setChecked(mSpellbook.isAddSpells());
        chkChooseSlot.setChecked(mSpellbook.isChooseSlot());
        CargarRaces();
        valoresColorSpellbook = CargarSpinnerColor(spnColor, mSpellbook.getColor());

        //---Imagen, solo si esta activada en settings
        if (imageSpellbook) {
            imgImagen.setVisibility(View.VISIBLE);
            if (codigoSpellbook != -1 && mSpellbook.getImagen() != null) {
                Picasso.with(this).load(new File(Environment.getExternalStoragePublicDirectory(MY_RUTA_PICTURES),
                        mSpellbook.getImagen())).error(R.drawable.cleric).into(imgImagen);
            }
            imgImagen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select picture"), PICK_IMAGE);
                }
            });
        }

        //---Clases
        ImageButton btnAddClass = (ImageButton) findViewById(R.id.newSpellbook_btnAddClass);
        btnAddClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogClase(null);
            }
        });
        listClases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DialogClase(TraerClasesVisibles().get(i));
            }
        });
        LlenarLista();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_new_spellbook, menu);
        // Eliminar solo al editar y si no viene de TabsSpellbook (no soporta un spellbook borrado)
        menu.findItem(R.id.action_delete_spellbook).setVisible(codigoSpellbook != -1 && !ver);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_spellbook:
                Guardar();
                break;
            case R.id.action_delete_spellbook:
                ConfirmarEliminar();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Razas
    //---------------------------------------------------------------------------------------------
    private void CargarRaces() {
        int raceActual;
        try {
            raceActual = Integer.parseInt(mSpellbook.getRace());
        } catch (Exception e) {
            raceActual = -1;
        }

        ArrayList<String> nombres = new ArrayList<>();
        idsRaces.clear();
        nombres.add("None");
        idsRaces.add(-1);
        int posicion = 0;
        for (race r : mListaRaces) {
            if (r.getSubRace() == 0) {//raza principal
                nombres.add(r.getName());
                idsRaces.add(r.getId());
                if (r.getId() == raceActual) posicion = idsRaces.size() - 1;
            }
        }
        spnRace.setAdapter(CrearAdapter(nombres));
        spnRace.setSelection(posicion);
        CargarSubraces(idsRaces.get(posicion), mSpellbook.getSubrace());

        spnRace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Solo se recargan las subrazas si cambio la raza (el spinner avisa tambien al iniciar)
                if (idsRaces.get(i) != razaDeSubraces) CargarSubraces(idsRaces.get(i), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void CargarSubraces(int idRace, int subraceActual) {
        razaDeSubraces = idRace;
        ArrayList<String> nombres = new ArrayList<>();
        idsSubraces.clear();
        nombres.add("None");
        idsSubraces.add(0);
        int posicion = 0;
        if (idRace > 0) {
            for (race r : mListaRaces) {
                if (r.getSubRace() == idRace) {
                    nombres.add(r.getName());
                    idsSubraces.add(r.getId());
                    if (r.getId() == subraceActual) posicion = idsSubraces.size() - 1;
                }
            }
        }
        spnSubrace.setAdapter(CrearAdapter(nombres));
        spnSubrace.setSelection(posicion);
    }

    private ArrayAdapter<String> CrearAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_spinner_selected_layout_left, items);
        adapter.setDropDownViewResource(R.layout.my_spinner_layout_left);
        return adapter;
    }

    /**
     * Fills a color spinner and selects colorActual. A stored color outside the list is kept as
     * "Current". Returns the "#FFrrggbb" value of each position.
     */
    private ArrayList<String> CargarSpinnerColor(Spinner spinner, String colorActual) {
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        int posicion = 0;
        for (int i = 0; i < VALORES_COLORES.length; i++) {
            nombres.add(NOMBRES_COLORES[i]);
            valores.add(VALORES_COLORES[i]);
            if (VALORES_COLORES[i].equalsIgnoreCase(colorActual)) posicion = i;
        }
        if (colorActual != null && !colorActual.equals("") && !valores.contains(colorActual.toUpperCase())) {
            nombres.add("Current");
            valores.add(colorActual);
            posicion = valores.size() - 1;
        }
        spinner.setAdapter(CrearAdapter(nombres));
        spinner.setSelection(posicion);
        return valores;
    }

    //---------------------------------------------------------------------------------------------
    // Clases
    //---------------------------------------------------------------------------------------------

    /**
     * Classes shown in the list, in order: every one except those marked DELETE.
     */
    private ArrayList<spellbookClass> TraerClasesVisibles() {
        ArrayList<spellbookClass> visibles = new ArrayList<>();
        for (spellbookClass sbc : ListaClasesSpellbook) {
            if (!sbc.getEstado().equals("DELETE")) visibles.add(sbc);
        }
        return visibles;
    }

    /**
     * Rebuilds the adapter with one row per shown class and updates the total level.
     */
    public void LlenarLista() {
        ArrayList<spell> filas = new ArrayList<>();
        int nivel = 0;
        for (spellbookClass sbc : TraerClasesVisibles()) {
            sbc.setName(NombreClase(sbc.getClase()));
            String subclase = sbc.getSubClase() != 0 ? NombreClase(sbc.getSubClase()) : "";
            String descripcion = "Ability mod " + ConSigno(sbc.getAbilityMod())
                    + " / Proficiency " + ConSigno(sbc.getProficiencyBonus());
            String color = (sbc.getColor() != null && sbc.getColor().length() == 9) ? sbc.getColor() : VALORES_COLORES[0];

            filas.add(new spell(sbc.getId(), sbc.getName(), color, sbc.getLevel(), "", "", "", "",
                    descripcion, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, subclase, "", ""));
            nivel += sbc.getLevel();
        }
        SpellByClassAdapter adapter = new SpellByClassAdapter(filas, this, null, "clases_spellbook", null);
        adapter.tipoLevelCero = tipoLevelCero;
        listClases.setAdapter(adapter);
        txtLevel.setText("Level " + nivel);
    }

    /**
     * Called by SpellByClassAdapter when the "x" of row position is tapped. A class from the
     * database is marked DELETE (removed on save); a new one is dropped.
     */
    public void ClaseRemovida(int position) {
        ArrayList<spellbookClass> visibles = TraerClasesVisibles();
        if (position < 0 || position >= visibles.size()) return;

        spellbookClass sbc = visibles.get(position);
        if (sbc.getEstado().equals("EDIT")) {
            sbc.setEstado("DELETE");
        } else {
            ListaClasesSpellbook.remove(sbc);
        }
        LlenarLista();
    }

    /**
     * Add (claseEditar null) or edit one class of the spellbook. Changes stay in memory until
     * Guardar.
     */
    private void DialogClase(final spellbookClass claseEditar) {
        // Clases principales (subclass 0)
        final ArrayList<clase> principales = new ArrayList<>();
        for (clase c : mListaClases) {
            if (c.getSubClass() == 0) principales.add(c);
        }
        if (principales.size() == 0) {
            Toast.makeText(this, "There are no classes", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog dialog = new Dialog(this, R.style.MyAlertDialogTheme);
        dialog.setContentView(R.layout.new_spellbook_class);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.newSpellbookClass_txtTitle);
        final Spinner spnClase = (Spinner) dialog.findViewById(R.id.newSpellbookClass_spnClase);
        final Spinner spnSubclase = (Spinner) dialog.findViewById(R.id.newSpellbookClass_spnSubclase);
        final Spinner spnColorClase = (Spinner) dialog.findViewById(R.id.newSpellbookClass_spnColor);
        final EditText txtLevelClase = (EditText) dialog.findViewById(R.id.newSpellbookClass_txtLevel);
        final EditText txtAbilityMod = (EditText) dialog.findViewById(R.id.newSpellbookClass_txtAbilityMod);
        final EditText txtProficiency = (EditText) dialog.findViewById(R.id.newSpellbookClass_txtProficiency);
        Button btnSave = (Button) dialog.findViewById(R.id.newSpellbookClass_btnSave);
        Button btnCancel = (Button) dialog.findViewById(R.id.newSpellbookClass_btnCancel);

        ArrayList<String> nombres = new ArrayList<>();
        int posicion = 0;
        for (int i = 0; i < principales.size(); i++) {
            nombres.add(principales.get(i).getName());
            if (claseEditar != null && principales.get(i).getId() == claseEditar.getClase()) posicion = i;
        }
        spnClase.setAdapter(CrearAdapter(nombres));
        spnClase.setSelection(posicion);

        // ids de las subclases mostradas; 0 = ninguna
        final ArrayList<Integer> idsSubclases = new ArrayList<>();
        final int[] claseDeSubclases = {-2};
        CargarSubclases(spnSubclase, idsSubclases, principales.get(posicion).getId(),
                claseEditar != null ? claseEditar.getSubClase() : 0);
        claseDeSubclases[0] = principales.get(posicion).getId();
        spnClase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (principales.get(i).getId() != claseDeSubclases[0]) {
                    claseDeSubclases[0] = principales.get(i).getId();
                    CargarSubclases(spnSubclase, idsSubclases, claseDeSubclases[0], 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final ArrayList<String> valoresColor;
        if (claseEditar != null) {
            txtTitle.setText("Edit class");
            valoresColor = CargarSpinnerColor(spnColorClase, claseEditar.getColor());
            txtLevelClase.setText("" + claseEditar.getLevel());
            txtAbilityMod.setText("" + claseEditar.getAbilityMod());
            txtProficiency.setText("" + claseEditar.getProficiencyBonus());
        } else {
            txtTitle.setText("New class");
            valoresColor = CargarSpinnerColor(spnColorClase, ColorLibre());
            txtLevelClase.setText("1");
            txtAbilityMod.setText("0");
            txtProficiency.setText("2");
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int level = LeerEntero(txtLevelClase, 0);
                if (level < 1) {
                    Toast.makeText(NewSpellbook.this, "The level must be 1 or more", Toast.LENGTH_SHORT).show();
                    return;
                }
                spellbookClass sbc = claseEditar;
                if (sbc == null) {
                    sbc = new spellbookClass();
                    sbc.setEstado("ADD");
                    sbc.setIdSpellbook(codigoSpellbook);
                    ListaClasesSpellbook.add(sbc);
                }
                sbc.setClase(principales.get(spnClase.getSelectedItemPosition()).getId());
                sbc.setSubClase(idsSubclases.get(spnSubclase.getSelectedItemPosition()));
                sbc.setColor(valoresColor.get(spnColorClase.getSelectedItemPosition()));
                sbc.setLevel(level);
                sbc.setAbilityMod(LeerEntero(txtAbilityMod, 0));
                sbc.setProficiencyBonus(LeerEntero(txtProficiency, 0));

                LlenarLista();
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void CargarSubclases(Spinner spinner, ArrayList<Integer> ids, int idClase, int subclaseActual) {
        ArrayList<String> nombres = new ArrayList<>();
        ids.clear();
        nombres.add("None");
        ids.add(0);
        int posicion = 0;
        for (clase c : mListaClases) {
            if (c.getSubClass() == idClase && idClase > 0) {
                nombres.add(c.getName());
                ids.add(c.getId());
                if (c.getId() == subclaseActual) posicion = ids.size() - 1;
            }
        }
        spinner.setAdapter(CrearAdapter(nombres));
        spinner.setSelection(posicion);
    }

    /**
     * First color of the list that no shown class uses yet, so each class gets its own color.
     */
    private String ColorLibre() {
        for (String color : VALORES_COLORES) {
            boolean usado = false;
            for (spellbookClass sbc : TraerClasesVisibles()) {
                if (color.equalsIgnoreCase(sbc.getColor())) usado = true;
            }
            if (!usado) return color;
        }
        return VALORES_COLORES[0];
    }

    private String NombreClase(int id) {
        for (clase c : mListaClases) {
            if (c.getId() == id) return c.getName();
        }
        return "";
    }

    private String ConSigno(int valor) {
        return valor >= 0 ? "+" + valor : "" + valor;
    }

    private int LeerEntero(EditText txt, int defecto) {
        try {
            return Integer.parseInt(txt.getText().toString().trim());
        } catch (Exception e) {
            return defecto;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Imagen
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap bitmap = CargarImagen(data.getData());
            if (bitmap != null) {
                // por si Picasso todavia esta cargando la imagen anterior
                Picasso.with(this).cancelRequest(imgImagen);
                imgImagen.setImageBitmap(bitmap);
                imagenCambiada = true;
            } else {
                Toast.makeText(this, "The picture could not be loaded", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the picked image scaled down to about 1024 px on its longest side; null on error.
     */
    private Bitmap CargarImagen(Uri uri) {
        try {
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opciones);
            in.close();

            int escala = 1;
            while (Math.max(opciones.outWidth, opciones.outHeight) / (escala * 2) >= 1024) {
                escala *= 2;
            }
            opciones = new BitmapFactory.Options();
            opciones.inSampleSize = escala;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opciones);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Guardar / eliminar
    //---------------------------------------------------------------------------------------------
    private void Guardar() {
        String nombre = txtName.getText().toString().trim();
        if (nombre.length() == 0) {
            Toast.makeText(this, "You must set a name", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<spellbookClass> visibles = TraerClasesVisibles();
        if (visibles.size() == 0) {
            Toast.makeText(this, "You must add at least one class", Toast.LENGTH_SHORT).show();
            return;
        }

        mSpellbook.setName(nombre);
        mSpellbook.setRace("" + idsRaces.get(spnRace.getSelectedItemPosition()));
        mSpellbook.setSubrace(idsSubraces.get(spnSubrace.getSelectedItemPosition()));
        mSpellbook.setColor(valoresColorSpellbook.get(spnColor.getSelectedItemPosition()));
        mSpellbook.setAddSpells(chkAddSpells.isChecked());
        mSpellbook.setChooseSlot(chkChooseSlot.isChecked());

        // level = suma de los levels de las clases
        int nivel = 0;
        for (spellbookClass sbc : visibles) nivel += sbc.getLevel();
        mSpellbook.setLevel(nivel);

        // datos antiguos (una sola clase) tomados de la primera clase
        spellbookClass primera = visibles.get(0);
        mSpellbook.setClase(primera.getClase());
        mSpellbook.setSubClass(primera.getSubClase());
        mSpellbook.setAbilityMod(primera.getAbilityMod());
        mSpellbook.setProficiencyBonus(primera.getProficiencyBonus());

        if (mSpellbook.getImagen() == null) mSpellbook.setRutaImagen(IMAGEN_DEFAULT);
        if (imageSpellbook && imagenCambiada) {
            try {
                String nombreImagen = "IMG-" + System.currentTimeMillis();
                FileMedia file = new FileMedia(this);
                file.createDirIfNotExists(MY_RUTA_PICTURES);
                file.SaveFile(MY_RUTA_PICTURES, nombreImagen, imgImagen);
                mSpellbook.setRutaImagen(nombreImagen + ".jpg");
            } catch (Exception e) {
                Toast.makeText(this, "The picture could not be saved", Toast.LENGTH_SHORT).show();
            }
        }

        if (codigoSpellbook == -1) {
            long id = db.insertarSpellList(mSpellbook);
            if (id == -1) {
                Toast.makeText(this, "The spellbook could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            codigoSpellbook = (int) id;
            mSpellbook.setId(codigoSpellbook);
        }
        // insertarSpellList no escribe clase/subclase/abilityMod/proficiency
        db.modificarSpellList(mSpellbook, null);

        for (spellbookClass sbc : ListaClasesSpellbook) {
            sbc.setIdSpellbook(codigoSpellbook);
            if (sbc.getEstado().equals("ADD")) {
                sbc.setId((int) db.insertarSpellbookClass(sbc, null));
                sbc.setEstado("EDIT");
            } else if (sbc.getEstado().equals("EDIT")) {
                db.modificarSpellbookClass(sbc);
            } else if (sbc.getEstado().equals("DELETE")) {
                // spells y slots los borra eliminarSpellbookClass; features y counters aparte
                db.eliminarSpellbookClass(sbc.getId());
                db.eliminarDetalleFeature_PorClaseSpellbook(codigoSpellbook, sbc.getId());
                db.eliminarDetalleCounter_PorClaseSpellbook(sbc.getId());
            }
        }
        for (spellbookClass sbc : TraerClasesVisibles()) VincularFeatures(sbc);

        // the spellbook screen reloads its tabs from the database (a removed class takes its spells)
        SharedPreferences.Editor listas = getSharedPreferences("MyPrefsOrder", MODE_PRIVATE).edit();
        listas.putBoolean("LISTA_CARGADA_PREPARED", false);
        listas.putBoolean("LISTA_CARGADA_SPELLBOOK", false);
        listas.putBoolean("LISTA_CARGADA_ALL", false);
        listas.commit();

        Intent r = new Intent();
        r.putExtra("ACTUALIZAR", true);
        setResult(1, r);
        finish();
    }

    /**
     * Links the features of the class and of its subclass to the class row, not active (the
     * Features tab activates them). Features already linked to the row are kept as they are.
     */
    private void VincularFeatures(spellbookClass sbc) {
        ArrayList<Integer> vinculados = new ArrayList<>();
        for (featureDetalle fd : db.traerFeatures_Spellbook_Class(codigoSpellbook, sbc.getId())) {
            vinculados.add(fd.getIdFeature());
        }
        ArrayList<feature> features = db.traerFeatures_Parent(sbc.getClase(), "class");
        if (sbc.getSubClase() != 0) features.addAll(db.traerFeatures_Parent(sbc.getSubClase(), "class"));
        for (feature f : features) {
            if (!vinculados.contains(f.getId())) {
                db.insertarDetalleFeature(new featureDetalle(-1, f.getId(), codigoSpellbook, sbc.getId(), 0, null));
            }
        }
    }

    private void ConfirmarEliminar() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(NewSpellbook.this, R.style.MyAlertDialogTheme);
        builder.setMessage("Are you sure to delete this spellbook?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                        Eliminar();
                    }
                });
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Deletes the spellbook with its spells, slots, features, counters and classes.
     */
    private void Eliminar() {
        db.eliminarSpellsDetalle_PorIdSpellbook(codigoSpellbook);
        db.eliminarSlot_PorSpellbook(codigoSpellbook);
        db.eliminarDetalleFeature_PorSpellbook(codigoSpellbook);
        db.eliminarDetalleCounter_PorSpellbook(codigoSpellbook);
        db.eliminarSpellbookClass_PorSpellbook(codigoSpellbook);
        db.eliminarSpellList(codigoSpellbook);

        Toast.makeText(this, "Spellbook deleted", Toast.LENGTH_SHORT).show();
        Intent r = new Intent();
        r.putExtra("ACTUALIZAR", true);
        setResult(1, r);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOn();
    }

    /**
     * Keeps the screen awake when the "switch_preference_screen" preference is on.
     */
    public void screenOn() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("switch_preference_screen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
