/*
 * Runs the form screen for entering a new spell and storing it through DBHelper. onCreate loads
 * base classes, books and schools, binds the views, and builds the spinners, whose range type and
 * duration choices show or hide the matching input fields. The class choice is made in a
 * multi-choice dialog and kept in SpellNuevo, which is the only thing placed in saved instance
 * state. Saving runs ValidarCampos, composes school, range, components and duration text into
 * SpellNuevo, inserts it, returns result code 1 and finishes. Back and the up arrow ask for
 * confirmation once any text field or the concentration or ritual box holds data.
 */
package com.belrador.Spells;

import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.Objects;

public class NewSpell extends AppCompatActivity {

    /**
     * Opened in onCreate and used both to load the class, book and school lists and to insert the
     * finished spell.
     */
    DBHelper db;
    Spinner spnLevel, spnSchool, spnCastingTime, spnTypeRange, spnDistanceRange, spnDuration, spnBook;
    LevelManager mLevelManager = new LevelManager();
    EditText txtName, txtCastingTime, txtCastingTimeDesc, txtRange, txtDuration, txtComponent, txtDescription, txtHighDescription, txtPage;
    CheckBox chkVerbal, chkSomatic, chkMaterial, chkConcentration, chkRitual;
    /**
     * Names of the classes whose getSubClass() is 0, in the order DBHelper returns them; the class
     * dialog's indices map straight into this list.
     */
    ArrayList<String> mListClases;
    ArrayList<book> mListaLibros;
    ArrayList<school> mListaSchool;
    /**
     * Holds the spell being built; the class dialog fills its class list before saving, and the
     * whole object is what onSaveInstanceState stores.
     */
    spell SpellNuevo;
    /**
     * Read from the LAST_ID extra; the new spell gets this plus one, so with no extras it stays 0
     * and the id becomes 1.
     */
    int ultimoID;
    /**
     * Set to true by activo() and never set back to false in this class, so once any field has
     * held content the back confirmation keeps appearing.
     */
    boolean isActive = false;
    TextView txtClases, txtSound, txtContador;
    LinearLayout LinLayClases, LinLaySound;
    /**
     * Dialog labels, built the first time the class dialog opens and reused on later openings.
     */
    CharSequence[] itemsClases;
    /**
     * Bundle key under which SpellNuevo is saved and read back.
     */
    public static String STATE_NEW_SPELL = "spell_nuevo";

    /**
     * Limit shown by the character counter; 5000 or 1000 once the main or higher-level description
     * gains focus, and 0 until either does.
     */
    int totalCaracteres = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_spell_3);
        // getInt returns 0 when LAST_ID is absent, and ultimoID also stays 0 when there are no
        // extras at all.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ultimoID = extras.getInt("LAST_ID");
        }
        db = new DBHelper(this);
        ArrayList<clase> Clases = db.TraerClases();
        mListClases = new ArrayList<>();
        // Only entries with getSubClass() equal to 0 are offered; for example three rows with
        // values 0, 1 and 0 yield two names.
        for (int i = 0; i < Clases.size(); i++) {
            if (Clases.get(i).getSubClass() == 0) {
                mListClases.add(Clases.get(i).getName());
            }
        }
        // Books and schools must be loaded before CrearSpinnerSchool and CrearSpinnerBook run,
        // since those read these fields; a null list just gives an empty spinner.
        mListaLibros = db.traerBooks();
        mListaSchool = db.traerSchools();
        txtContador = findViewById(R.id.txtContadorCaracteres);
        spnLevel = findViewById(R.id.spnLevel_new_spell);
        spnSchool = findViewById(R.id.spnSchool_new_spell);
        spnCastingTime = findViewById(R.id.spnCastingTime_new_spell);
        spnTypeRange = findViewById(R.id.spnTypeRange_new_spell);
        spnDistanceRange = findViewById(R.id.spnDistanceRange_new_spell);
        spnDuration = findViewById(R.id.spnDuration_new_spell);
        spnBook = findViewById(R.id.spnBook_new_spell);
        txtName = findViewById(R.id.txtName_newSpell);
        txtCastingTime = findViewById(R.id.txtCastingTime_newSpell);
        txtCastingTimeDesc = findViewById(R.id.txtCastingTimeDesc_newSpell);
        txtRange = findViewById(R.id.txtRange_newSpell);
        txtDuration = findViewById(R.id.txtDuration_newSpell);
        txtComponent = findViewById(R.id.txtComponent_newSpell);
        txtDescription = findViewById(R.id.txtDescription_newSpell);
        txtHighDescription = findViewById(R.id.txtHighDescription_newSpell);
        txtPage = findViewById(R.id.txtPage_newSpell);
        chkVerbal = findViewById(R.id.chkV);
        chkSomatic = findViewById(R.id.chkS);
        chkMaterial = findViewById(R.id.chkM);
        chkConcentration = findViewById(R.id.chkConcentration);
        chkRitual = findViewById(R.id.chkRitual);

        txtClases = findViewById(R.id.LayoutNewSpell_txtClases);
        txtSound = findViewById(R.id.LayoutNewSpell_txtSound);

        LinLayClases = findViewById(R.id.LayoutNewSpell_LinLayClases);
        LinLaySound = findViewById(R.id.LayoutNewSpell_LinLaySound);

        // Tapping the class row opens the multi-choice dialog that writes the selection into
        // SpellNuevo.
        LinLayClases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MostrarItemsClase();
            }
        });

        LinLaySound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launched with request code 1, passing TYPE select and the current sound label;
                // the reply is handled in onActivityResult through the NAME_SOUND extra.
                Intent i = new Intent(NewSpell.this, ManageSounds.class);
                i.putExtra("TYPE", "select");
                i.putExtra("SOUND", txtSound.getText());
                startActivityForResult(i, 1);
                //Aquí se llama al activity ManageSounds.java. Cuando este cierre automáticamente veremos si se seleccionó algún sonido o no
            }
        });

        // The material text box is only visible while M is ticked; ObtenerComponentes also ignores
        // its text unless M is ticked.
        chkMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtComponent.setVisibility(View.VISIBLE);
                } else {
                    txtComponent.setVisibility(View.GONE);
                }
            }
        });

        txtDescription.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Insert an HTML line break instead of a new line
                    EditText e = findViewById(v.getId());
                    // Enter is consumed and "<br>" is inserted at the cursor, so the description
                    // never holds a real newline.
                    if (e == (EditText) findViewById(R.id.txtDescription_newSpell)) {
                        txtDescription.getText().insert(txtDescription.getSelectionStart(), "<br>");
                    }
                    return true;
                }
                return false;
            }
        });

        // Both description fields share one watcher, so the counter shows the length of whichever
        // field is being edited, against the limit set when that field gained focus.
        txtDescription.addTextChangedListener(mTextEditorWatcher);
        txtDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the counter; it becomes visible again on the next text
                // change.
                if (!hasFocus) {
                    txtContador.setVisibility(View.GONE);
                } else {
                    totalCaracteres = 5000;
                }
            }
        });

        txtHighDescription.addTextChangedListener(mTextEditorWatcher);
        txtHighDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    txtContador.setVisibility(View.GONE);
                } else {
                    totalCaracteres = 1000;
                }
            }
        });

        CrearSpinnerLevel();
        CrearSpinnerSchool();
        CrearSpinnerCastingTime();
        CrearSpinnerTypeRange();
        CrearSpinnerDistanceRange();
        CrearSpinnerDuration();
        CrearSpinnerBook();
        // Shows the up arrow, which arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the saved SpellNuevo replaces a fresh one and its classes are shown one
        // per line; e.g. [Bard, Wizard] builds "Bard\nWizard\n" and the trailing newline is cut to
        // "Bard\nWizard". An "All" choice was stored as the full list, so after recreation the
        // label shows every name instead of "All".
        if (savedInstanceState != null) {
            SpellNuevo = ((spell) savedInstanceState.getSerializable(STATE_NEW_SPELL));
            String lista = "";
            if (SpellNuevo.getListaClases() != null) {
                for (int i = 0; i < SpellNuevo.getListaClases().size(); i++) {
                    lista = lista + SpellNuevo.getListaClases().get(i) + "\n";
                }
                // An empty class list leaves lista as "", so the trim is skipped and the label is
                // set to empty text.
                if (!Objects.equals(lista, "")) {
                    if (lista.substring(lista.length() - 1).equals("\n")) {
                        lista = lista.substring(0, lista.length() - 1);
                    }
                }
                txtClases.setText(lista);
            }
        } else {
            SpellNuevo = new spell();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_spell, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so it gets the same unsaved-data
            // confirmation as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save_spell:
                GuardarSpell();
                return true;
        }
        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned Intent carrying NAME_SOUND updates the label; neither the request code nor
        // the result code is checked. A null Intent leaves the label unchanged and shows a toast.
        if (data != null) {
            if (data.getStringExtra("NAME_SOUND") != null) {
                txtSound.setText(data.getStringExtra("NAME_SOUND"));
            }
        } else {
            Toast.makeText(this, "No sound selected!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // activo() must run first so isActive reflects the current contents of the fields.
        activo();
        if (isActive) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            builder.setMessage("Are you sure to return? The data entered will be lost");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // regresar calls the superclass back handling directly, so this
                            // overridden onBackPressed and its dialog are not entered again.
                            regresar();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        } else {
            // Nothing has been entered yet, so the screen closes without asking.
            super.onBackPressed();
        }
    }

    public void regresar() {
        super.onBackPressed();
    }

    private void GuardarSpell() {
        // All derived strings are built only after ValidarCampos passes; on failure each missing
        // field already carries its error marker.
        if (ValidarCampos()) {
            // Ids follow on from the caller's LAST_ID.
            SpellNuevo.setId(ultimoID + 1);
            SpellNuevo.setName(txtName.getText().toString());
            // Level text containing "cantrip" in any case puts the school first, as "<school>
            // <level>"; any other level gives "<level> <school>".
            SpellNuevo.setSchool(spnLevel.getSelectedItem().toString().toLowerCase().contains("cantrip") ? spnSchool.getSelectedItem().toString() + " " + spnLevel.getSelectedItem().toString() : spnLevel.getSelectedItem().toString() + " " + spnSchool.getSelectedItem().toString());
            // The numeric level comes from LevelManager reading the same spinner text.
            SpellNuevo.setLevel(mLevelManager.obtenerLevel(spnLevel.getSelectedItem().toString()));
            // Amount, unit and optional detail; e.g. amount 1, a unit U and detail "when hit" give
            // "1 U, when hit", and an empty detail drops the comma part.
            SpellNuevo.setCasting_time(txtCastingTime.getText().toString() + " " + spnCastingTime.getSelectedItem().toString() + (txtCastingTimeDesc.getText().length() > 0 ? ", " + txtCastingTimeDesc.getText() : ""));
            // Range types are compared in lower case. "none" stores the type alone, "self" stores
            // the type alone or "<type>, <number> <unit>", "target" stores "<number> <unit>", and
            // any other type stores the type alone.
            if (spnTypeRange.getSelectedItem().toString().toLowerCase().equals("none")) {
                SpellNuevo.setRange(spnTypeRange.getSelectedItem().toString());
            } else if (spnTypeRange.getSelectedItem().toString().toLowerCase().equals("self")) {
                if (txtRange.getText().toString().equals("")) {
                    SpellNuevo.setRange(spnTypeRange.getSelectedItem().toString());
                } else {
                    SpellNuevo.setRange(spnTypeRange.getSelectedItem().toString() + ", " + txtRange.getText().toString() + " " + spnDistanceRange.getSelectedItem().toString());
                }
            } else if (spnTypeRange.getSelectedItem().toString().toLowerCase().equals("target")) {
                SpellNuevo.setRange(txtRange.getText().toString() + " " + spnDistanceRange.getSelectedItem().toString());
            } else {
                SpellNuevo.setRange(spnTypeRange.getSelectedItem().toString());
            }
            SpellNuevo.setComponents(ObtenerComponentes());
            // A hidden amount field contributes nothing, so the result then starts with a space; a
            // visible one gives "<amount> <unit>".
            SpellNuevo.setDuration((txtDuration.getVisibility() == View.VISIBLE ? txtDuration.getText().toString() : "") + " " + spnDuration.getSelectedItem().toString());
            SpellNuevo.setConcentration(chkConcentration.isChecked());
            SpellNuevo.setRitual(chkRitual.isChecked());
            SpellNuevo.setDescription(txtDescription.getText().toString());
            SpellNuevo.setDescription_high(txtHighDescription.getText().toString());
            // Upper-case book abbreviation plus page number; an empty page leaves a trailing
            // space.
            SpellNuevo.setBook(spnBook.getSelectedItem().toString() + " " + txtPage.getText().toString());
            SpellNuevo.setNote("");
            if (txtSound.getText() != null) {
                SpellNuevo.setSound(txtSound.getText().toString());
            }
            SpellNuevo.LlenarListaClases();

            try {
                // The description Editable is passed alongside the spell. Any exception keeps the
                // screen open with an error toast, and nothing is returned to the caller.
                db.insertarSpell(SpellNuevo, txtDescription.getText());
                Toast.makeText(this, "Spell saved", Toast.LENGTH_SHORT).show();
                Intent returnIntent = new Intent();
                // Result code 1 tells the caller a spell was stored; the returned Intent carries
                // no extras.
                setResult(1, returnIntent);
                finish();

            } catch (Exception e) {
                Toast.makeText(this, "Error saving", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Data incomplete", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean ValidarCampos() {
        // Every check runs without an early return, so all empty required fields get their error
        // marker in one pass.
        boolean campos_correctos = true;
        if (txtName.getText().toString().trim().length() == 0) {
            txtName.setError("Spell name is required!");
            campos_correctos = false;
        }
        if (txtCastingTime.getText().toString().trim().length() == 0) {
            txtCastingTime.setError("Casting time is required!");
            campos_correctos = false;
        }
        // Range text is required only for target; self may stay empty, matching the two forms
        // GuardarSpell builds for self.
        if (txtRange.getText().toString().trim().length() == 0 && spnTypeRange.getSelectedItem().toString().toLowerCase().equals("target")) {
            txtRange.setError("Range is required!");
            campos_correctos = false;
        }
        // These four units are the same ones that make txtDuration visible in
        // CrearSpinnerDuration; the two lists must stay in step or a hidden field could be
        // required.
        if (txtDuration.getText().toString().trim().length() == 0 && (spnDuration.getSelectedItem().toString().toLowerCase().equals("round") || spnDuration.getSelectedItem().toString().toLowerCase().equals("minute") || spnDuration.getSelectedItem().toString().toLowerCase().equals("hour") || spnDuration.getSelectedItem().toString().toLowerCase().equals("day"))) {
            txtDuration.setError("Duration is required!");
            campos_correctos = false;
        }
        if (txtDescription.getText().toString().trim().length() == 0) {
            txtDescription.setError("Description is required!");
            campos_correctos = false;
        }
        // Not a check on the input: it gives SpellNuevo a non-null class list even when the class
        // dialog was never confirmed, before GuardarSpell goes on.
        if (SpellNuevo.getListaClases() == null) {
            SpellNuevo.setListaClases(new ArrayList<String>());
        }
        return campos_correctos;
    }

    /**
     * Upper-cases only the first character, e.g. "fire" becomes "Fire"; an empty string makes
     * arr[0] throw.
     */
    private static String upperCaseFirst(String val) {
        char[] arr = val.toCharArray();
        arr[0] = Character.toUpperCase(arr[0]);
        return new String(arr);
    }

    /**
     * Builds the component text, e.g. V and M ticked gives "V, M, ", trimmed to "V, M", then "V, M
     * (<material text>)" when M is ticked and the material field is not blank. With no box ticked
     * the result stays empty.
     */
    private String ObtenerComponentes() {
        String mComponentes = "";

        if (chkVerbal.isChecked()) {
            mComponentes = "V, ";
        }
        if (chkSomatic.isChecked()) {
            mComponentes = mComponentes.concat("S, ");
        }
        if (chkMaterial.isChecked()) {
            mComponentes = mComponentes + "M, ";
        }
        // Cuts the trailing ", " left by the last ticked box, e.g. "V, S, " becomes "V, S". With
        // nothing ticked, lastIndexOf gives -1 while length minus 2 gives -2, so the empty string
        // is kept.
        if (mComponentes.lastIndexOf(",") == mComponentes.length() - 2) {
            mComponentes = mComponentes.substring(0, mComponentes.lastIndexOf(","));
        }
        // The material text is appended when M is ticked and the text is not blank.
        if (chkMaterial.isChecked() && txtComponent.getText().toString().trim().length() != 0) {
            mComponentes += " (" + txtComponent.getText() + ")";
        }
        return mComponentes;
    }

    private void activo() {
        // Any non-empty text field or a ticked concentration or ritual box counts as entered data;
        // the V, S and M boxes, the spinners and the class choice do not.
        if (!txtName.getText().toString().equals("") || !txtCastingTime.getText().toString().equals("") ||
                !txtRange.getText().toString().equals("") || !txtDuration.getText().toString().equals("") ||
                !txtComponent.getText().toString().equals("") || !txtDescription.getText().toString().equals("") ||
                !txtHighDescription.getText().toString().equals("") || !txtPage.getText().toString().equals("") ||
                chkConcentration.isChecked() || chkRitual.isChecked()) {
            isActive = true;
        }
    }

    private void CrearSpinnerLevel() {

        // The labels come from LevelManager, and the chosen text is turned back into a number by
        // obtenerLevel when saving.
        ArrayAdapter<String> data = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mLevelManager.getArrayLevel(31, "spell"));

        data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLevel.setAdapter(data);
        spnLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerSchool() {
        // Items are the school names in the order DBHelper returned them.
        ArrayAdapter<String> data = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ObtenerListaSpinnerSchool());

        data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSchool.setAdapter(data);
        spnSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerCastingTime() {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.casting_time_new_spell, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCastingTime.setAdapter(adapter);
        spnCastingTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerTypeRange() {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.type_range_new_spell, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTypeRange.setAdapter(adapter);
        spnTypeRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Only self and target show the distance inputs, the same two types whose stored
                // range can use them in GuardarSpell.
                if (spnTypeRange.getSelectedItem().toString().toLowerCase().equals("self") || spnTypeRange.getSelectedItem().toString().toLowerCase().equals("target")) {
                    txtRange.setVisibility(View.VISIBLE);
                    spnDistanceRange.setVisibility(View.VISIBLE);
                } else {
                    txtRange.setVisibility(View.GONE);
                    spnDistanceRange.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerDistanceRange() {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.distance_range_new_spell, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDistanceRange.setAdapter(adapter);
        spnDistanceRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerDuration() {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.duration_new_spell, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDuration.setAdapter(adapter);
        spnDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Round, minute, hour and day need an amount, so only they reveal txtDuration; any
                // other choice hides it, and its text is then left out of the saved duration.
                if (spnDuration.getSelectedItem().toString().toLowerCase().equals("round") || spnDuration.getSelectedItem().toString().toLowerCase().equals("minute") || spnDuration.getSelectedItem().toString().toLowerCase().equals("hour") || spnDuration.getSelectedItem().toString().toLowerCase().equals("day")) {
                    txtDuration.setVisibility(View.VISIBLE);
                } else {
                    txtDuration.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void CrearSpinnerBook() {
        ArrayAdapter<String> data = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ObtenerListaSpinnerBook());
        data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBook.setAdapter(data);
        spnBook.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private ArrayList<String> ObtenerListaSpinnerBook() {
        ArrayList<String> values = new ArrayList<>();
        if (mListaLibros != null) {
            for (int i = 0; i < mListaLibros.size(); i++) {
                // Abbreviations are upper-cased for display, and this same text is what
                // GuardarSpell stores in the book field.
                values.add(mListaLibros.get(i).getAbreviatura().toUpperCase());
            }
        }
        return values;
    }

    private ArrayList<String> ObtenerListaSpinnerSchool() {
        ArrayList<String> values = new ArrayList<>();
        if (mListaSchool != null) {
            for (int i = 0; i < mListaSchool.size(); i++) {
                values.add(mListaSchool.get(i).getName());
            }
        }
        return values;
    }

    private void MostrarItemsClase() {

        // Indices into itemsClases, rebuilt on every opening from the spell's current class list.
        final ArrayList seletedItems = new ArrayList();
        // Sized from mListClases each time; a new boolean array starts all false, so only the
        // matches found below are pre-ticked.
        boolean[] checkedItems = new boolean[mListClases.size()];
        if (itemsClases == null) {
            itemsClases = new CharSequence[mListClases.size()];
            for (int i = 0; i < mListClases.size(); i++) {
                itemsClases[i] = mListClases.get(i);
                checkedItems[i] = false;
            }
        }

        if (SpellNuevo != null) {

            if (SpellNuevo.getListaClases() != null) {
                for (int i = 0; i < SpellNuevo.getListaClases().size(); i++) {
                    // Each saved class name is compared with every label; a name with no match is
                    // neither ticked nor added to seletedItems.
                    for (int j = 0; j < itemsClases.length; j++) {
                        if (SpellNuevo.getListaClases().get(i).equals(itemsClases[j])) {
                            seletedItems.add(j);
                            checkedItems[j] = true;
                        }
                    }
                }
            }
        }

        AlertDialog.Builder builderItems = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);

        builderItems.setTitle("Select the Classes")
                .setMultiChoiceItems(itemsClases, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            seletedItems.add(which);
                        } else if (seletedItems.contains(which)) {
                            // Integer.valueOf makes this a removal by value; remove(which) with a
                            // plain int would remove by position.
                            seletedItems.remove(Integer.valueOf(which));
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ticking every class or none stores a copy of the full list and shows
                        // "All"; e.g. with 8 classes, both 0 and 8 ticks give "All".
                        if (seletedItems.size() == itemsClases.length || seletedItems.size() == 0) {
                            txtClases.setText("All");
                            SpellNuevo.setListaClases((ArrayList<String>) mListClases.clone());
                        } else {
                            txtClases.setText("");
                            if (SpellNuevo.getListaClases() == null) {
                                SpellNuevo.setListaClases(new ArrayList<String>());
                            } else {
                                // The existing list is cleared in place rather than replaced, then
                                // refilled in the order the boxes were ticked.
                                SpellNuevo.getListaClases().clear();
                            }
                            // Each selected index adds the class name to SpellNuevo and appends
                            // its label on a new line.
                            for (int j = 0; j < seletedItems.size(); j++) {
                                SpellNuevo.getListaClases().add(mListClases.get((int) seletedItems.get(j)));
                                txtClases.setText((txtClases.getText().equals("") ? "" : txtClases.getText() + "\n") + itemsClases[(int) seletedItems.get(j)].toString());
                            }
                        }
                    }
                })


                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel drops the ticks made during this opening, since seletedItems is local
                    // and SpellNuevo is left untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    /**
     * Only onTextChanged acts: it shows the counter with the field's current length, e.g. 120
     * characters in the main description read "120 of 5000". The limit is displayed, not enforced
     * here.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtContador.setVisibility(View.VISIBLE);
            txtContador.setText(String.valueOf(s.length()) + " of " + totalCaracteres);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only SpellNuevo is stored, which carries the class selection made in the dialog;
        // onCreate reads it back under the same key.
        bundle.putSerializable(STATE_NEW_SPELL, SpellNuevo);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so a change to the screen preference takes effect when returning
        // to this screen.
        screenOn();
    }

    public void screenOn() {
        // The switch_preference_screen preference defaults to false, which clears the
        // keep-screen-on flag.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("switch_preference_screen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
