/*
 * Edits an existing spell, or saves it as a copy under a new id, through a form filled from the
 * stored spell record. onCreate reads the spell id, highest id and mode from the launching intent,
 * then loads the spell (or restores it after recreation). Each spinner is then built from the
 * stored text, and LlenarFormulario parses the remaining stored strings back into text fields and
 * checkboxes. GuardarSpell does the reverse: it rebuilds the same strings from the widgets into
 * the same SpellSeleccionado object and writes it with an update or an insert, depending on the
 * mode. Classes are picked in a multi-choice dialog and the sound in a separate activity, and both
 * feed the form before saving.
 */
package com.belrador.Spells;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.clase;
import com.belrador.db.school;
import com.belrador.db.spell;
import com.belrador.manage.sound.ManageSounds;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class EditSpell extends AppCompatActivity {

    /**
     * GuardarSpell acts on "EDIT" (update the loaded record under its own id) and "COPY" (insert
     * it as a new record); read from the "MODO" extra.
     */
    public String modo;

    DBHelper db;

    LevelManager mLevelManager = new LevelManager();

    Spinner spnLevel;
    Spinner spnSchool;
    /**
     * Highest spell id, passed in as "MAX_ID"; a copy is inserted with this value plus one.
     */
    int ultimoID;

    TextView txtContador,txtClases,txtSound;
    EditText txtName;
    EditText txtCastingTime;
    EditText txtCastingTimeDesc;
    EditText txtRange;
    EditText txtDuration;
    EditText txtComponent;
    EditText txtDescription;
    EditText txtHighDescription;
    EditText txtPage;

    Spinner spnCastingTime;
    Spinner spnTypeRange;
    Spinner spnDistanceRange;
    Spinner spnDuration;
    Spinner spnBook;

    ArrayList<book> mListaLibros;
    ArrayList<school> mListaSchool;

    CheckBox chkVerbal;
    CheckBox chkSomatic;
    CheckBox chkMaterial;
    CheckBox chkConcentration;
    CheckBox chkRitual;

    LinearLayout LinLayClases,LinLaySound;

    //LISTA CLASES CON DATOS//
    ArrayList<String> mListClases;
    /**
     * Dialog labels are built from mListClases on the first open and reused afterwards; their
     * indices match mListClases, which the OK handler relies on when mapping ticks back to names.
     */
    CharSequence[] itemsClases;

    /**
     * Limit shown by the character counter; the focus listeners set it to 5000 for the description
     * and 1000 for the higher-level text, and it stays 0 until one of those fields gains focus.
     */
    int totalCaracteres = 0;

    /**
     * Spell being edited; every spinner builder and LlenarFormulario read it, so it must be set
     * before they run, and GuardarSpell overwrites its fields in place before writing it back.
     */
    spell SpellSeleccionado;
    public static String STATE_SPELL_SELECCIONADO = "spellSeleccionado";
    int idSpellSeleccionado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_spell_3);

        // Without extras the id and ultimoID stay 0 and modo stays null.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            idSpellSeleccionado = extra.getInt("ID_SPELL_SELECCIONADO");
            ultimoID = extra.getInt("MAX_ID");
            modo = extra.getString("MODO");
        }

        //INICIALIZAR VARIABLES GLOBALES DE LA APP//
        db = new DBHelper(this);
        // The class list, books and schools are all read through db, so it has to exist before
        // these calls.
        alimentarListaClases();
        mListaLibros = db.traerBooks();
        mListaSchool = db.traerSchools();

        // Obtener los objetos
        txtContador = (TextView) findViewById(R.id.txtContadorCaracteres);
        spnLevel = (Spinner) findViewById(R.id.spnLevel_new_spell);
        spnSchool = (Spinner) findViewById(R.id.spnSchool_new_spell);
        spnCastingTime = (Spinner) findViewById(R.id.spnCastingTime_new_spell);
        spnTypeRange = (Spinner) findViewById(R.id.spnTypeRange_new_spell);
        spnDistanceRange = (Spinner) findViewById(R.id.spnDistanceRange_new_spell);
        spnDuration = (Spinner) findViewById(R.id.spnDuration_new_spell);
        spnBook = (Spinner) findViewById(R.id.spnBook_new_spell);
        txtName = (EditText) findViewById(R.id.txtName_newSpell);
        txtCastingTime = (EditText) findViewById(R.id.txtCastingTime_newSpell);
        txtCastingTimeDesc = (EditText) findViewById(R.id.txtCastingTimeDesc_newSpell);
        txtRange= (EditText) findViewById(R.id.txtRange_newSpell);
        txtDuration= (EditText) findViewById(R.id.txtDuration_newSpell);
        txtComponent= (EditText) findViewById(R.id.txtComponent_newSpell);
        txtDescription= (EditText) findViewById(R.id.txtDescription_newSpell);
        txtHighDescription= (EditText) findViewById(R.id.txtHighDescription_newSpell);
        txtPage= (EditText) findViewById(R.id.txtPage_newSpell);
        chkVerbal = (CheckBox) findViewById(R.id.chkV);
        chkSomatic = (CheckBox) findViewById(R.id.chkS);
        chkMaterial = (CheckBox) findViewById(R.id.chkM);
        chkConcentration = (CheckBox) findViewById(R.id.chkConcentration);
        chkRitual = (CheckBox) findViewById(R.id.chkRitual);

        LinLayClases = (LinearLayout) findViewById(R.id.LayoutNewSpell_LinLayClases);
        LinLaySound = (LinearLayout) findViewById(R.id.LayoutNewSpell_LinLaySound);
        txtSound = (TextView) findViewById(R.id.LayoutNewSpell_txtSound);
        txtClases = (TextView) findViewById(R.id.LayoutNewSpell_txtClases);

        LinLayClases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the class picker; the choices are written into SpellSeleccionado and
                // txtClases only when OK is pressed.
                MostrarItemsClase();
            }
        });

        LinLaySound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is started in "select" mode with the current sound name and answers
                // through onActivityResult with request code 1.
                Intent intent = new Intent(EditSpell.this, ManageSounds.class);
                intent.putExtra("TYPE", "select");
                intent.putExtra("SOUND", txtSound.getText());
                startActivityForResult(intent, 1);
            }
        });

        chkMaterial.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The material text is only editable while M is ticked, and ObtenerComponentes
                // ignores it otherwise; this also runs when LlenarFormulario ticks M.
                if(isChecked){
                    txtComponent.setVisibility(View.VISIBLE);
                }else{
                    txtComponent.setVisibility(View.GONE);
                }

            }
        });

        txtDescription.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        EditText editText = findViewById(v.getId());
                        if(editText == (EditText) findViewById(R.id.txtDescription_newSpell)){
                            txtDescription.setText(txtDescription.getText() + "<br>");
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        txtDescription.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Enter is consumed by returning true, so no line break enters the field.
                    // Instead, a literal "<br>" is inserted at the cursor.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        EditText editText = findViewById(v.getId());
                        if(editText == (EditText) findViewById(R.id.txtDescription_newSpell)){
                            txtDescription.getText().insert(txtDescription.getSelectionStart(), "<br>");
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Both text areas share one watcher, so the counter shows the length of whichever field
        // changed last, against the limit set by the field that last gained focus.
        txtDescription.addTextChangedListener(mTextEditorWatcher);

        txtDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving either field hides the counter; the watcher shows it again on the next
                // edit.
                if (!hasFocus) {
                    txtContador.setVisibility(View.GONE);
                }
                else{
                    totalCaracteres = 5000;
                }
            }
        });

        txtHighDescription.addTextChangedListener(mTextEditorWatcher);

        txtHighDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    txtContador.setVisibility(View.GONE);
                }
                else{
                    totalCaracteres = 1000;
                }
            }
        });

        // After recreation the saved object is used instead of reloading, so class choices already
        // made in the dialog are kept.
        if (savedInstanceState != null) {
            SpellSeleccionado = (spell) savedInstanceState.getSerializable(STATE_SPELL_SELECCIONADO);
        }else{
            // Loads the record by the id from the extras.
            SpellSeleccionado = db.TraerSpell(idSpellSeleccionado);
        }

        // The spinners are built before LlenarFormulario; CrearSpinnerCastingTime also fills
        // txtCastingTimeDesc from the stored casting time.
        CrearSpinnerLevel();
        CrearSpinnerSchool();
        CrearSpinnerCastingTime();
        CrearSpinnerTypeRange();
        CrearSpinnerDuration();
        CrearSpinnerBook();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LlenarFormulario();
    }

    /**
     * Parses the stored display strings back into the form; the spinner builders select units and
     * types, and this method fills the numbers, checkboxes and free text.
     */
    private void LlenarFormulario() {
        txtName.setText(SpellSeleccionado.getName());
        chkRitual.setChecked(SpellSeleccionado.isRitual());

        //CASTING TIME//
        String[] tempCastingTime = SpellSeleccionado.getCasting_time().split(" ");
        // Only the first space-separated token goes to the number field, e.g. "1 action, which..."
        // gives "1"; the unit comes from CrearSpinnerCastingTime.
        txtCastingTime.setText(tempCastingTime[0]);
        //CASTING TIME//

        //RANGE//
        String temp = "";
        // Keeps every digit anywhere in the range, so "Self (15-foot cone)" gives "15"; digits
        // from separate numbers are joined together.
        for(int x =0;x < SpellSeleccionado.getRange().length();x++){
            if(Character.isDigit(SpellSeleccionado.getRange().charAt(x))){
                temp = temp + SpellSeleccionado.getRange().charAt(x);
            }
        }
        txtRange.setText(temp);
        //RANGE//

        //DURATION//
        temp = "";
        // Same digit extraction for the duration: "Concentration, up to 1 minute" gives "1".
        for(int x =0;x < SpellSeleccionado.getDuration().length();x++){
            if(Character.isDigit(SpellSeleccionado.getDuration().charAt(x))){
                temp = temp + SpellSeleccionado.getDuration().charAt(x);
            }
        }
        txtDuration.setText(temp);
        //DURATION//

        chkConcentration.setChecked(SpellSeleccionado.isConcentration());

        //COMPONENTES//
        if(SpellSeleccionado.getComponents().length() > 7){
            if(SpellSeleccionado.getComponents().split("\\(")[0].toLowerCase().contains("v,")){
                chkVerbal.setChecked(true);
            }
            if(SpellSeleccionado.getComponents().split("\\(")[0].toLowerCase().contains("s,")){
                chkSomatic.setChecked(true);
            }
            chkMaterial.setChecked(true);
        }else{
            // Short values such as "V, S" or "S, M" are matched by single letters,
            // case-insensitively.
            if(SpellSeleccionado.getComponents().toLowerCase().contains("v")){
                chkVerbal.setChecked(true);
            }
            if(SpellSeleccionado.getComponents().toLowerCase().contains("s")){
                chkSomatic.setChecked(true);
            }
            if(SpellSeleccionado.getComponents().toLowerCase().contains("m")){
                chkMaterial.setChecked(true);
            }
        }

        // Takes the text between the last "(" and the final character, which is taken to be ")":
        // "V, M (a feather)" gives "a feather".
        if(SpellSeleccionado.getComponents().contains("(")){
            int parentParIzquierdo = SpellSeleccionado.getComponents().lastIndexOf("(");
            int parentParDerecho = SpellSeleccionado.getComponents().length() - 1;

            String componentesEntreParenteceis = SpellSeleccionado.getComponents().substring(parentParIzquierdo + 1, parentParDerecho);
            txtComponent.setText(componentesEntreParenteceis);
        }
        //COMPONENTES//

        txtDescription.setText(SpellSeleccionado.getDescription());
        txtHighDescription.setText(SpellSeleccionado.getDescription_high());
        // The setText calls above fire the shared watcher and make the counter visible, so it is
        // hidden again here.
        txtContador.setVisibility(View.GONE);

        //FUENTE//
        String fontePage = "";
        // The page number is the digits of the book field, e.g. "ABC 211" gives "211"; the book
        // itself is selected by CrearSpinnerBook.
        for(int x =0;x < SpellSeleccionado.getBook().length();x++){
            if(Character.isDigit(SpellSeleccionado.getBook().charAt(x))){
                fontePage = fontePage + SpellSeleccionado.getBook().charAt(x);
            }
        }
        txtPage.setText(fontePage);
        //FUENTE//

        //CLASES//
        String tempClases = "";
        // Classes are shown one per line, and the trailing newline from the loop is dropped; a
        // null list leaves txtClases as it is.
        if(SpellSeleccionado.getListaClases() !=null) {
            for (int i = 0; i < SpellSeleccionado.getListaClases().size(); i++) {
                tempClases += SpellSeleccionado.getListaClases().get(i) + "\n";
            }

            if (tempClases.length() > 1 && tempClases.substring(tempClases.length() - 1).equals("\n")) {
                int parentParIzquierdo = 0;
                int parentParDerecho = tempClases.length() - 1;

                tempClases = tempClases.substring(parentParIzquierdo, parentParDerecho);
            }

            txtClases.setText(tempClases);
        }
        //CLASES//

        //SOUND//
        if(SpellSeleccionado.getSound() !=null) {
            txtSound.setText(SpellSeleccionado.getSound());
        }
        //SOUND//


    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtContador.setVisibility(View.VISIBLE);
            // Shows e.g. "120 of 5000".
            txtContador.setText(String.valueOf(s.length()) +" of " + totalCaracteres);
        }

        public void afterTextChanged(Editable s) {}

    };

    //MANEJAR MENU ACTIONBAR//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_spell, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home goes through onBackPressed, so it asks for the same confirmation as the back key.
        if(id == android.R.id.home) { //REGRESAR//
            onBackPressed();
        }

        if(id == R.id.action_save_spell) { //GUARDAR//
            GuardarSpell();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always asks first; only "Yes" leaves, through regresar.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setMessage("Are you sure to return, the data entered will be lost?");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                regresar();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void regresar() {
        // Runs the base back handling directly, skipping the confirmation dialog; GuardarSpell
        // also uses it to close after a save.
        super.onBackPressed();
    }
    //MANEJAR MENU ACTIONBAR//

    //GUARDAR SPELL//
    private void GuardarSpell() {

        // Any exception while reading widgets or writing to the database shows "Error saving" and
        // keeps the activity open with the form intact.
        try {
            SpellSeleccionado.setName(txtName.getText().toString());
            // When the level label contains "cantrip" the school comes first ("<school> <level>"),
            // otherwise the level comes first ("<level> <school>"). CrearSpinnerSchool reverses
            // exactly this order.
            SpellSeleccionado.setSchool( spnLevel.getSelectedItem().toString().toLowerCase().contains("cantrip") ? spnSchool.getSelectedItem().toString() + " " + spnLevel.getSelectedItem().toString() : spnLevel.getSelectedItem().toString() + " " + spnSchool.getSelectedItem().toString() );
            SpellSeleccionado.setLevel(mLevelManager.obtenerLevel(spnLevel.getSelectedItem().toString()));
            // Number, unit and optional description are joined, e.g. "1", "Action" and "which you
            // take..." become "1 Action, which you take..."; the ", " separator is what
            // CrearSpinnerCastingTime splits on.
            SpellSeleccionado.setCasting_time(txtCastingTime.getText().toString() + " " + spnCastingTime.getSelectedItem().toString() + (txtCastingTimeDesc.getText().length() > 0 ? ", " + txtCastingTimeDesc.getText() : ""));

            // Range by type: None gives "None"; Self gives "Self", or "Self, 15 Foot" when a
            // number is entered; Target gives just "30 Feet" with no type word; any other type is
            // stored as its label alone.
            if(spnTypeRange.getSelectedItem().toString().toLowerCase().equals("none"))
            {
                SpellSeleccionado.setRange(spnTypeRange.getSelectedItem().toString());
            }
            else if(spnTypeRange.getSelectedItem().toString().toLowerCase().equals("self"))
            {
                if(txtRange.getText().toString().equals("")){
                    SpellSeleccionado.setRange(spnTypeRange.getSelectedItem().toString());
                }
                else{
                    SpellSeleccionado.setRange(spnTypeRange.getSelectedItem().toString() + ", " + txtRange.getText().toString() + " " + spnDistanceRange.getSelectedItem().toString());
                }
            }
            else if(spnTypeRange.getSelectedItem().toString().toLowerCase().equals("target"))
            {
                SpellSeleccionado.setRange(txtRange.getText().toString() + " " + spnDistanceRange.getSelectedItem().toString());
            }
            else{
                SpellSeleccionado.setRange(spnTypeRange.getSelectedItem().toString());
            }

            SpellSeleccionado.setComponents(ObtenerComponentes());

            // The number is included only while its field is visible, i.e. for Round, Minute, Hour
            // or Day; otherwise the value starts with a space, e.g. " Instantaneous".
            SpellSeleccionado.setDuration((txtDuration.getVisibility() == View.VISIBLE ? txtDuration.getText().toString() : "") + " " + spnDuration.getSelectedItem().toString());
            SpellSeleccionado.setConcentration(chkConcentration.isChecked());
            SpellSeleccionado.setRitual(chkRitual.isChecked());
            SpellSeleccionado.setDescription(txtDescription.getText().toString());
            SpellSeleccionado.setDescription_high(txtHighDescription.getText().toString());
            // Book abbreviation plus page, e.g. "ABC 211", the form that LlenarFormulario and
            // CrearSpinnerBook parse.
            SpellSeleccionado.setBook(spnBook.getSelectedItem().toString() + " " + txtPage.getText().toString());

            // Any existing note is cleared on every save.
            SpellSeleccionado.setNote("");
            if(txtSound.getText() !=null) {
                SpellSeleccionado.setSound(txtSound.getText().toString());
            }

            SpellSeleccionado.LlenarListaClases();

            // EDIT rewrites the record under its original id; COPY inserts the edited values as a
            // new record with id ultimoID + 1.
            if(modo.equals("EDIT")) {
                //MODIFICAR SPELL//
                SpellSeleccionado.setId(idSpellSeleccionado);
                db.modificarSpell(SpellSeleccionado, null);
                //MODIFICAR SPELL//
            }
            if(modo.equals("COPY")) {
                //COPIAR SPELL//
                SpellSeleccionado.setId(ultimoID + 1);
                db.insertarSpell(SpellSeleccionado,txtDescription.getText());
                //COPIAR SPELL//
            }

            Toast.makeText(this, "Spell saved", Toast.LENGTH_SHORT).show();
            regresar();
        } catch (Exception e) {
            Toast.makeText(this, "Error saving", Toast.LENGTH_SHORT).show();
        }

    }
    //GUARDAR SPELL//

    private static String upperCaseFirst(String value) {

        // Uppercases only the first character so stored lowercase words match spinner labels, e.g.
        // "evocation" becomes "Evocation"; an empty string comes back unchanged.
        char[] array = value.toCharArray();

        if (array.length > 0) {
            array[0] = Character.toUpperCase(array[0]);
        }

        return new String(array);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is handled the same way; a result without data only shows a toast and
        // keeps the current sound.
        if(data !=null) {
            if(data.getStringExtra("NAME_SOUND")!=null) {
                txtSound.setText(data.getStringExtra("NAME_SOUND"));
            }
        }else{
            Toast.makeText(this, "No sound selected!", Toast.LENGTH_SHORT).show();
        }
    }

    private String ObtenerComponentes() {
        // Builds "V, S, M (text)" from the checkboxes, the inverse of the parsing in
        // LlenarFormulario.
        String temp = "";
        if(chkVerbal.isChecked()){
            temp = "V, ";
        }

        if(chkSomatic.isChecked()){
            temp = temp.concat("S, ");
        }

        if(chkMaterial.isChecked()){
            temp = temp.concat("M ");
        }

        if(!(txtComponent.getText().toString().equals("")) && (chkMaterial.isChecked())){
            temp = temp.concat("("+txtComponent.getText()+")");
        }

        // Drops a trailing ", " when M is not ticked: in "V, S, " the last comma is at index 4 of
        // length 6, so the result is "V, S". Values ending in "M " or ")" are left alone.
        if(temp.lastIndexOf(",") == temp.length() - 2)
            temp = temp.substring(0, temp.lastIndexOf(","));

        return temp;
    }

    private void CrearSpinnerLevel() {
        // Selects the label LevelManager gives for the stored level; getPosition returns -1 when
        // that label is not among the adapter items.
        String tempLevels = mLevelManager.obtenerDescripcionLevel(SpellSeleccionado.getLevel(), false);

        ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mLevelManager.getArrayLevel(31, "spell"));
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLevel.setAdapter(adaptador);

        int spinnerPosition = adaptador.getPosition(tempLevels);
        spnLevel.setSelection(spinnerPosition);

        spnLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerSchool() {
        // Recovers the school from the combined text GuardarSpell builds: without "cantrip" it
        // takes the last word, with it everything before the last space, so "<level> evocation"
        // gives "Evocation". A value without spaces is used whole.
        String tempSchool = SpellSeleccionado.getSchool();

            if(tempSchool.contains(" ")) {
                if(!tempSchool.toLowerCase().contains("cantrip")){
                    tempSchool = tempSchool.substring(tempSchool.lastIndexOf(" ") + 1);
                }else{
                    tempSchool = tempSchool.substring(0, tempSchool.lastIndexOf(" "));
                }
            }


        tempSchool = upperCaseFirst(tempSchool);

        // Labels are the school names from the database, in their stored order.
        ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ObtenerListaSpinnerSchool());
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSchool.setAdapter(adaptador);
        int spinnerPosition = adaptador.getPosition(tempSchool);
        spnSchool.setSelection(spinnerPosition);

        spnSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerCastingTime() {
        // Splits the stored value at the first comma: text after the comma (skipping ", ") goes to
        // the description field, and the unit is the last word before it. E.g. "1 reaction, which
        // you take..." sets the description to "which you take..." and selects "Reaction".
        String tempCastingTime = SpellSeleccionado.getCasting_time();
        String tempDescription = "";

        //DESCRIPCION//
        if(tempCastingTime.contains(",")){
            tempDescription = tempCastingTime.substring(0, tempCastingTime.indexOf(","));
            tempCastingTime = tempCastingTime.substring(tempCastingTime.indexOf(",") + 2, tempCastingTime.length());
            txtCastingTimeDesc.setText(tempCastingTime);
        }
        //DESCRIPCION//

        if(tempDescription.length() > 0){
            tempCastingTime = tempDescription.substring(tempDescription.lastIndexOf(" ") + 1);
        }else{
            // Without a comma the unit is the last word of the whole value: "1 action" gives
            // "Action".
            tempCastingTime = SpellSeleccionado.getCasting_time().substring(SpellSeleccionado.getCasting_time().lastIndexOf(" ") + 1);
        }

        ArrayAdapter adaptador = ArrayAdapter.createFromResource(this, R.array.casting_time_new_spell, android.R.layout.simple_spinner_item);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCastingTime.setAdapter(adaptador);
        int spinnerPosition = adaptador.getPosition(upperCaseFirst(tempCastingTime));
        spnCastingTime.setSelection(spinnerPosition);

        spnCastingTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerTypeRange() {
        // Target is the default, so values with no keyword, such as "60 feet" (the form
        // GuardarSpell writes for Target), select it. Keywords are tested in this order, so a
        // value containing "self" picks Self even if it holds other keywords.
        String tempTypeRange = "Target";

        if(SpellSeleccionado.getRange().toLowerCase().contains("self")){
            tempTypeRange = "Self";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("sight")){
            tempTypeRange = "Sight";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("special")){
            tempTypeRange = "Special";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("target")){
            tempTypeRange = "Target";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("touch")){
            tempTypeRange = "Touch";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("unlimited")){
            tempTypeRange = "Unlimited";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("none")){
            tempTypeRange = "None";
        }

        ArrayAdapter adaptador = ArrayAdapter.createFromResource(this, R.array.type_range_new_spell, android.R.layout.simple_spinner_item);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTypeRange.setAdapter(adaptador);
        int spinnerPosition = adaptador.getPosition(upperCaseFirst(tempTypeRange));
        spnTypeRange.setSelection(spinnerPosition);

        spnTypeRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Also runs for the initial selection, showing or hiding the distance widgets. Each
            // time they are shown, the unit spinner is rebuilt and reset to the unit found in the
            // stored range.
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                if(spnTypeRange.getSelectedItem().toString().toLowerCase().equals("self") || spnTypeRange.getSelectedItem().toString().toLowerCase().equals("target"))
                {
                    txtRange.setVisibility(LinearLayout.VISIBLE);
                    spnDistanceRange.setVisibility(LinearLayout.VISIBLE);
                    CrearSpinnerDistanceRange();
                }else{
                    txtRange.setVisibility(LinearLayout.GONE);
                    spnDistanceRange.setVisibility(LinearLayout.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerDistanceRange() {
        // The unit comes from the stored range: "15-foot cone" gives Foot and "30 feet" gives
        // Feet; no match selects "None".
        String tempTypeTime = "None";
        if(SpellSeleccionado.getRange().toLowerCase().contains("feet")){
            tempTypeTime = "Feet";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("foot")){
            tempTypeTime = "Foot";
        }else if(SpellSeleccionado.getRange().toLowerCase().contains("mile")){
            tempTypeTime = "Mile";
        }

        ArrayAdapter adaptador = ArrayAdapter.createFromResource(this, R.array.distance_range_new_spell, android.R.layout.simple_spinner_item);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDistanceRange.setAdapter(adaptador);
        int spinnerPosition = adaptador.getPosition(upperCaseFirst(tempTypeTime));
        spnDistanceRange.setSelection(spinnerPosition);

        spnDistanceRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerDuration() {
        // The unit is picked by keywords in the stored duration, in this order, so "Concentration,
        // up to 1 minute" gives Minute; no match leaves an empty label.
        String tempTypeTime = "";
        if(SpellSeleccionado.getDuration().toLowerCase().contains("round")){
            tempTypeTime = "Round";
        }else if(SpellSeleccionado.getDuration().toLowerCase().contains("minute")){
            tempTypeTime = "Minute";
        }else if(SpellSeleccionado.getDuration().toLowerCase().contains("hour")){
            tempTypeTime = "Hour";
        }else if(SpellSeleccionado.getDuration().toLowerCase().contains("day")){
            tempTypeTime = "Day";
        }else if(SpellSeleccionado.getDuration().toLowerCase().contains("instantaneous")){
            tempTypeTime = "Instantaneous";
        }else if(SpellSeleccionado.getDuration().toLowerCase().contains("special")){
            tempTypeTime = "Special";
        }

        ArrayAdapter adaptador = ArrayAdapter.createFromResource(this, R.array.duration_new_spell, android.R.layout.simple_spinner_item);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDuration.setAdapter(adaptador);
        int spinnerPosition = adaptador.getPosition(upperCaseFirst(tempTypeTime));
        spnDuration.setSelection(spinnerPosition);

        spnDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // The number field appears only for units that take a count, and GuardarSpell
                // reads this visibility to decide whether to include the number.
                if(spnDuration.getSelectedItem().toString().toLowerCase().equals("round") || spnDuration.getSelectedItem().toString().toLowerCase().equals("minute") || spnDuration.getSelectedItem().toString().toLowerCase().equals("hour")|| spnDuration.getSelectedItem().toString().toLowerCase().equals("day"))
                {
                    txtDuration.setVisibility(LinearLayout.VISIBLE);
                }else{
                    txtDuration.setVisibility(LinearLayout.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerBook() {
        String tempPage = "";
        // Every book is tested, and the last one whose abbreviation or full name appears in the
        // stored text wins; the result is an uppercased abbreviation, matching the labels from
        // ObtenerListaSpinnerBook.
        for(int i=0;i < mListaLibros.size();i++){
            if((SpellSeleccionado.getBook().toLowerCase().contains(mListaLibros.get(i).getAbreviatura().toLowerCase())) || (SpellSeleccionado.getBook().toLowerCase().contains(mListaLibros.get(i).getName().toLowerCase()))){
                tempPage = mListaLibros.get(i).getAbreviatura().toUpperCase();
            }
        }


        ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ObtenerListaSpinnerBook());
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBook.setAdapter(adaptador);
        int spinnerPosition = adaptador.getPosition(upperCaseFirst(tempPage));
        spnBook.setSelection(spinnerPosition);

        spnBook.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private ArrayList<String> ObtenerListaSpinnerBook() {
        // Labels are uppercased abbreviations in the order of mListaLibros; a null list gives an
        // empty spinner.
        ArrayList<String> Lista = new ArrayList<String>();
        if(mListaLibros!= null){
            for(int x = 0;x < mListaLibros.size();x++){
                Lista.add(mListaLibros.get(x).getAbreviatura().toUpperCase());
            }
        }
        return Lista;
    }

    private ArrayList<String> ObtenerListaSpinnerSchool() {
        ArrayList<String> Lista = new ArrayList<String>();
        if(mListaSchool != null){
            for(int x = 0;x < mListaSchool.size();x++){
                Lista.add(mListaSchool.get(x).getName());
            }
        }
        return Lista;
    }

    // Solo las clases base (sin subclases)
    private void alimentarListaClases() {
        ArrayList<clase> clases = db.TraerClases();
        mListClases = new ArrayList<String>();
        // The order of mListClases fixes the item indices used by the class dialog.
        for (int x = 0; x < clases.size(); x++) {
            if (clases.get(x).getSubClass() == 0) {
                mListClases.add(clases.get(x).getName());
            }
        }
    }

    private void MostrarItemsClase() {

        // Holds the chosen items as indices into itemsClases, which shares the order of
        // mListClases; nothing is written to the spell until OK, so Cancel discards the changes.
        final ArrayList selectedItems = new ArrayList();
        // Created fresh on every open, so the ticks always start from the spell's current class
        // list.
        final boolean[] ClasesSeleccionadas = new boolean[mListClases.size()];

        if(itemsClases == null) {
            itemsClases = new CharSequence[mListClases.size()];
            for (int i = 0; i < mListClases.size(); i++) {
                itemsClases[i] = (CharSequence) mListClases.get(i);
                ClasesSeleccionadas[i] = false;
            }
        }

        if(SpellSeleccionado!=null && SpellSeleccionado.getListaClases() !=null){
            for(int o = 0;o<SpellSeleccionado.getListaClases().size();o++){
                for (int i = 0; i < itemsClases.length; i++) {
                    // Stored names are compared exactly with the labels, so a name that differs in
                    // case or spelling is not ticked.
                    if(SpellSeleccionado.getListaClases().get(o).equals(itemsClases[i])){
                        selectedItems.add(i);
                        ClasesSeleccionadas[i] = true;
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setTitle("Select the Classes")
                .setMultiChoiceItems(itemsClases, ClasesSeleccionadas,  new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (isChecked) {
                            // Si el usuario seleccionó el ítem, lo agregamos a
                            // la lista de items seleccionados
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            // En caso de que se des-seleccionó el ítem, lo
                            // quitamos de los seleccionados si contiene el ítem
                            selectedItems.remove(Integer.valueOf(which));
                        }
                    }


                })
                // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Choosing every class, or none, is stored as the full base-class list and
                        // shown as "All"; the list is cloned so later changes to the spell's list
                        // leave mListClases intact.
                        if(selectedItems.size() ==itemsClases.length || selectedItems.size() ==0){
                            txtClases.setText("All");
                            SpellSeleccionado.setListaClases((ArrayList<String>) mListClases.clone());
                        }else{
                            txtClases.setText("");
                            // Otherwise the spell's list is emptied, or created if null, and
                            // refilled in the order the items were ticked, with txtClases showing
                            // one name per line.
                            if(SpellSeleccionado.getListaClases() !=null){
                                SpellSeleccionado.getListaClases().clear();
                            }else{
                                SpellSeleccionado.setListaClases(new ArrayList<>());
                            }
                            for(int i=0;i<selectedItems.size();i++){
                                SpellSeleccionado.getListaClases().add(mListClases.get((int)selectedItems.get(i)));
                                txtClases.setText((txtClases.getText().equals("") ? "" : txtClases.getText() + "\n") + itemsClases[(int)selectedItems.get(i)].toString());
                            }
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nada
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the spell object, including the class choices from the dialog, so onCreate can
        // restore it instead of reloading it from the database.
        outState.putSerializable(STATE_SPELL_SELECCIONADO, SpellSeleccionado);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, so a change to the setting takes effect when the user returns
        // here.
        screenOn();
    }

    public void screenOn(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The keep-screen-on flag follows the "switch_preference_screen" setting, which is off
        // when never set.
        boolean on = prefs.getBoolean("switch_preference_screen", false);
        if(on){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //el switch esta encendido
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //el switch esta apagado
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
