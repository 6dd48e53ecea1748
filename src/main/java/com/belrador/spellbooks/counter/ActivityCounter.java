/*
 * Shows the counters of one spellbook in a list and lets the user create, edit, delete and reset
 * them through dialogs. onCreate reads the spellbook code and object from the intent extras, loads
 * every class and the spellbook's counters from DBHelper, and builds the adapter in LlenarLista.
 * Each write (insert, modify, delete, reset) goes to the database first, and ListaCounter is then
 * refetched and handed to a new adapter. The class spinner uses position 0 for "All", stored as
 * class id -1, and position n for the spellbook's class n-1. A keep-screen-on flag is applied from
 * a preference on every resume.
 */
package com.belrador.spellbooks.counter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrador.MainActivity;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.counter_detalle;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.spellsdd5.R;

import java.util.ArrayList;

public class ActivityCounter extends AppCompatActivity {
    /**
     * Counters of the current spellbook as last read from the database; ListView positions index
     * straight into it, so it must be the same list the adapter was built from.
     */
    ArrayList<counter_detalle> ListaCounter;
    ListView listView;
    DBHelper db;
    /**
     * Both this code and mSpellbook are set only when the intent carries extras; LlenarLista and
     * the dialog read mSpellbook's class list without a null check.
     */
    int codigoSpellbook;
    spellbook mSpellbook;
    TextView txtContador;
    //--Referencia clases--
    String[] mClasesSpellbook;
    /**
     * Every class from the database, used only to turn a spellbook class's getClase() value into a
     * display name.
     */
    ArrayList<clase> mListaClases;
    LinearLayout layoutButtonsSlots;
    CounterAdapter spellAdapter;
    /**
     * Selection handed in by CambiarActionBar.
     */
    ArrayList<Integer> SpellSeleccionado = new ArrayList<Integer>();
    //--Action mode---
    public boolean isActionModeShowing;
    ActionMode mMode;
    /**
     * Limit shown in the "N of limit" description counter; it is reset to 1000 each time a dialog
     * opens.
     */
    int totalCaracteres = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The class list and the name array are built before LlenarLista runs, because the adapter
        // receives both and indexes them together.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slots);
        db = new DBHelper(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            codigoSpellbook = extras.getInt("CODIGO_SPELLBOOK");
            mSpellbook=(spellbook)extras.getSerializable("SPELLBOOK");

            //---Traemos las clases de personaje de la DB
            mListaClases = db.TraerClases();
            mClasesSpellbook=TraerArrayClases();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle("Counters");
        listView = (ListView)findViewById(R.id.listViewSlots);
        ListaCounter=db.traerCounterPorSpellbook(codigoSpellbook);

        LlenarLista();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position is turned into a counter id, and the dialog then searches
                // ListaCounter by that id again.
                Dialog_New_Edit_Counter("edit",ListaCounter.get(i).getId());
            }
        });
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    }

    public void LlenarLista()
    {
        // A new adapter is built on every call, so changes to ListaCounter reach the screen only
        // when this method runs again.
        spellAdapter = new CounterAdapter(this,ListaCounter);
        spellAdapter.ListasClasesSpellbook=mSpellbook.getListaClases();
        spellAdapter.NombreClasesSpellbook=mClasesSpellbook;
        spellAdapter.notifyDataSetChanged();
        listView.setAdapter(spellAdapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_counter, menu);
        return true;
    }

    private String[] TraerArrayClases()
    {
        // For each spellbook class in list order, adds the name of every global class whose id
        // equals its getClase(). The names therefore follow the spellbook's class order. For
        // example, classes with getClase 7 then 3 give [name of 7, name of 3]. Returns null when
        // nothing matches, including an empty class list.
        ArrayList<String> nombreClases=new ArrayList<>();
        for (spellbookClass globalClass : mSpellbook.getListaClases())
        {
            for (int i=0;i<mListaClases.size();i++)
            {
                if (mListaClases.get(i).getId()==globalClass.getClase())
                {
                    nombreClases.add(mListaClases.get(i).getName());
                }
            }
        }
        if (nombreClases.size()==0)
        {
            return null;
        }
        String[] arrayClases=new String[nombreClases.size()];
        nombreClases.toArray(arrayClases);
        return arrayClases;
    }

    private int TraerPosicionArrayClases(int codigoClase)
    {
        // Returns the spinner position for a spellbook class id: list index plus one, because slot
        // 0 is "All". A match at index 1 gives 2. An id with no match, such as -1, gives 0, which
        // selects "All".
        for (int i=0;i<mSpellbook.getListaClases().size();i++)
        {
            if (mSpellbook.getListaClases().get(i).getId()==codigoClase)
            {
                return i+1;
            }
        }
        return 0;
    }

    private void Dialog_New_Edit_Counter(final String modo, int... Id){
        // "edit" needs Id[0] to be a counter id. In "new" mode Id is empty, posicion stays -1 and
        // mCounterEdit is null.
        int posicion=-1;
        String titulo="New counter";
        if(modo.equals("edit")){
            // The loop runs over the whole list, so if several counters share the id, the last
            // match wins.
            for (int i = 0; i< ListaCounter.size(); i++) {//Buscamos el counter para editar
                if (ListaCounter.get(i).getId() == Id[0]) {
                    posicion = i;
                }
            }
            titulo="Edit counter";
        }

        final counter_detalle mCounterEdit = (posicion==-1)?null:ListaCounter.get(posicion);

        final Dialog dialog = new Dialog(ActivityCounter.this,R.style.MyAlertDialogTheme);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        dialog.setContentView(R.layout.dialog_counter);

        final EditText txtName = (EditText) dialog.findViewById(R.id.counter_txtName);
        final EditText txtDescription = (EditText) dialog.findViewById(R.id.counter_txtDescription);
        final ImageButton btnAddTotal = (ImageButton) dialog.findViewById(R.id.Counter_btnAddTotal);
        final ImageButton btnSubstractTotal = (ImageButton) dialog.findViewById(R.id.Counter_btnRemoveTotal);
        final EditText txtTotal = (EditText) dialog.findViewById(R.id.counter_txtTotal);

        final ImageButton btnAddUsed = (ImageButton) dialog.findViewById(R.id.Counter_btnAddUsed);
        final ImageButton btnSubstractUsed = (ImageButton) dialog.findViewById(R.id.Counter_btnRemoveUsed);
        final EditText txtUsed = (EditText) dialog.findViewById(R.id.counter_txtUsed);
        // The shared TextWatcher writes to this field, so it is pointed at the view of the dialog
        // being opened before the watcher can fire.
        txtContador=(TextView)dialog.findViewById(R.id.txtContadorCaracteres);
        txtDescription.addTextChangedListener(mTextEditorWatcher);
        totalCaracteres=1000;
        TextView txtNewEdit = (TextView) dialog.findViewById(R.id.counter_txtTitle);
        txtNewEdit.setText(titulo);
        //---Metemos los levels-----
        ArrayList<String> levels = new ArrayList<>();
        for (int i = 0; i <= 20; i++) {
            levels.add(""+i);
        }

        final Spinner spnclass=(Spinner)dialog.findViewById(R.id.counter_spnClases);
        // The class row is shown only for spellbooks with more than one class. With a single
        // class, the save code ignores the spinner and uses that class's id.
        if (mSpellbook.getListaClases().size()>1)
        {
            // Slot 0 is "All" and slots 1..n copy mClasesSpellbook, so position p maps back to
            // getListaClases().get(p-1).
            String[] ArrayClase=new String[mClasesSpellbook.length+1];
            ArrayClase[0]="All";
            for (int i=0;i<mClasesSpellbook.length;i++)
            {
                ArrayClase[i+1]=mClasesSpellbook[i];
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, ArrayClase);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnclass.setAdapter(dataAdapter);
            dialog.findViewById(R.id.counter_linlayClass).setVisibility(View.VISIBLE);
        }
        else
        {
            dialog.findViewById(R.id.counter_linlayClass).setVisibility(View.GONE);
        }

        btnAddTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is first set to 0 instead of being incremented, so two taps on an
                // empty field show 0 and then 1. Text that is not an integer makes
                // Integer.parseInt throw NumberFormatException.
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("" + 0);
                } else {
                    int valorText = Integer.parseInt(txtTotal.getText().toString());
                    txtTotal.setText("" + (valorText + 1));
                }
            }
        });
        btnSubstractTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("" + 0);
                } else {
                    int valorText = Integer.parseInt(txtTotal.getText().toString());
                    // Decrements stop at 0, so the total never goes negative through this button.
                    if ((valorText > 0)) {
                        txtTotal.setText("" + (valorText - 1));
                    }
                }
            }
        });

        btnAddUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtUsed.getText().length() == 0) {
                    txtUsed.setText("" + 0);
                    return;
                }
                // Used may only rise while it is below the total. With used 3 and total 3 the
                // toast shows instead, and an empty total counts as 0, which blocks any increase.
                int valorTextUsed = Integer.parseInt(txtUsed.getText().toString());
                int valorTextTotal = (txtTotal.getText().length() == 0) ? 0 : Integer.parseInt(txtTotal.getText().toString());
                if (valorTextUsed<valorTextTotal)
                {
                    txtUsed.setText("" + (valorTextUsed + 1));
                }
                else {
                    Toast.makeText(ActivityCounter.this,"You've used all the counter!",Toast.LENGTH_SHORT).show();
                }

            }
        });
        btnSubstractUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtUsed.getText().length() == 0) {
                    txtUsed.setText("" + 0);
                } else {
                    int valorTextUsed = Integer.parseInt(txtUsed.getText().toString());
                    if ((valorTextUsed > 0)) {
                        txtUsed.setText("" + (valorTextUsed - 1));
                    }
                }
            }
        });

        if (modo.equals("edit")) {
            txtName.setText(mCounterEdit.getName());
            txtDescription.setText(mCounterEdit.getDescription());
            txtTotal.setText(mCounterEdit.getTotal()+"");
            txtUsed.setText(mCounterEdit.getUsed()+"");
            // Maps the stored class id back to a spinner slot; id -1 ("All") or an unknown id
            // lands on slot 0.
            spnclass.setSelection(TraerPosicionArrayClases(mCounterEdit.getIdSpellbookClass()));
        }

        Button btnEliminar = (Button) dialog.findViewById(R.id.counter_btnEliminar);
        if (modo.equals("edit")) {
            btnEliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCounter.this, R.style.MyAlertDialogTheme);
                    builder.setMessage("Are you sure to delete this counter?");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    // The list is refetched after the delete, and then both the
                                    // confirmation and the edit dialog are closed.
                                    db.eliminarDetalleCounter(mCounterEdit.getId());
                                    ListaCounter=db.traerCounterPorSpellbook(codigoSpellbook);
                                    LlenarLista();
                                    dialog.dismiss();
                                    dialogInterface.cancel();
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
            });
        }
        else
        {
            btnEliminar.setVisibility(View.GONE);
        }

        Button btnCancelar = (Button) dialog.findViewById(R.id.counter_btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final EditText txtNameCounter = txtName;
        final EditText txtDescriptionCounter = txtDescription;
        Button btnAceptar = (Button) dialog.findViewById(R.id.counter_btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both modes share the class-id rule. With more than one class, slot 0 saves -1
                // and slot p saves getListaClases().get(p-1).getId(); slot 2 therefore saves the
                // second class's id. With exactly one class, that class's id is saved. Empty used
                // or total fields are saved as 0.
                if (modo.equals("new")) {
                    counter_detalle nuevoCounter = new counter_detalle(0, -1,txtNameCounter.getText().toString(), txtDescriptionCounter.getText().toString(), (txtUsed.getText().toString().equals(""))?0:Integer.parseInt(txtUsed.getText().toString()), (txtTotal.getText().toString().equals(""))?0:Integer.parseInt(txtTotal.getText().toString()),
                            codigoSpellbook,(mSpellbook.getListaClases().size()>1)?((spnclass.getSelectedItemPosition()==0)?-1:mSpellbook.getListaClases().get(spnclass.getSelectedItemPosition()-1).getId()):mSpellbook.getListaClases().get(0).getId());
                    // With an empty name the counter is not inserted. Control still falls through
                    // to the reload and dismiss below, because this branch does not return.
                    if (txtNameCounter.getText().toString().equals("")) {
                        Toast.makeText(ActivityCounter.this, "You must set a counter name", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        // The insert happens only when no existing counter has the same name,
                        // ignoring case.
                        if (VerificarCounterExistente(nuevoCounter)) {
                            db.insertarDetalleCounter(nuevoCounter);
                        } else {
                            Toast.makeText(ActivityCounter.this, "This name is being used by another counter", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
                } else if (modo.equals("edit")) {
                    // The object inside ListaCounter is changed in place before the database
                    // update, and the refetch below then replaces the whole list.
                    mCounterEdit.setName(txtNameCounter.getText().toString());
                    mCounterEdit.setDescription(txtDescriptionCounter.getText().toString());
                    mCounterEdit.setTotal((txtTotal.getText().toString().equals(""))?0:Integer.parseInt(txtTotal.getText().toString()));
                    mCounterEdit.setUsed((txtUsed.getText().toString().equals(""))?0:Integer.parseInt(txtUsed.getText().toString()));
                    counter_detalle itemEdit=mCounterEdit;
                    itemEdit.setIdSpellbookClass((mSpellbook.getListaClases().size()>1)?((spnclass.getSelectedItemPosition()==0)?-1:mSpellbook.getListaClases().get(spnclass.getSelectedItemPosition()-1).getId()):mSpellbook.getListaClases().get(0).getId());
                    db.modificarDetalleCounter(mCounterEdit);
                }
                // Runs for both modes, including the rejected "new" cases, so the list always
                // reflects the database after the button is pressed.
                ListaCounter=db.traerCounterPorSpellbook(codigoSpellbook);
                LlenarLista();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns true when the name is free. "Fire" against an existing "fire" returns false. Each
     * counter already in ListaCounter must have a non-null name, because getName().toLowerCase()
     * is called on it.
     */
    private boolean VerificarCounterExistente(counter_detalle nuevoCounter) {
        for (counter_detalle counterExistente : ListaCounter) {
            if (counterExistente.getName().toLowerCase().equals(nuevoCounter.getName().toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_new_counter:
                Dialog_New_Edit_Counter("new");
                break;
            // Reset sets used to 0 on each in-memory counter and writes each one back
            // individually.
            case R.id.action_rest_all:
                final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCounter.this, R.style.MyAlertDialogTheme);
                builder.setMessage("Are you sure to restart all your counters?");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (int i=0;i<ListaCounter.size();i++)
                                {
                                    ListaCounter.get(i).setUsed(0);
                                    db.modificarDetalleCounter(ListaCounter.get(i));
                                }
                                // Rebuilds from the list just changed in memory instead of
                                // refetching, since the reset writes the same values to the
                                // database.
                                LlenarLista();
                                Toast.makeText(ActivityCounter.this, "Counters restarted", Toast.LENGTH_SHORT).show();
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
                break;
            case android.R.id.home:
                onBackPressed();
                break;

        }
        // Returns false even for items handled above.
        return false;
    }

    /**
     * Maps level labels to numbers: "All levels" gives 0 and "cantrips" gives -1 in any letter
     * case. "1st level" through "9th level" give 1-9 and must match exactly. Any other text gives
     * 0, so "Cantrips" gives -1 but "1ST LEVEL" gives 0.
     */
    private int ObtenerLevel(String nivel) {
        if (nivel.equals("All levels")) {
            return 0;
        }
        else if (nivel.toLowerCase().equals("cantrips"))
        {
            return -1;
        }
        else if (nivel.equals("1st level")) {
            return 1;
        } else if (nivel.equals("2nd level")) {
            return 2;
        } else if (nivel.equals("3rd level")) {
            return 3;
        } else if (nivel.equals("4th level")) {
            return 4;
        } else if (nivel.equals("5th level")) {
            return 5;
        } else if (nivel.equals("6th level")) {
            return 6;
        } else if (nivel.equals("7th level")) {
            return 7;
        } else if (nivel.equals("8th level")) {
            return 8;
        } else if (nivel.equals("9th level")) {
            return 9;
        }
        return 0;
    }

    public void SlotRemovido(spell spell, int posicion) {
        // Ignores both arguments and only rebuilds the adapter from ListaCounter.
        LlenarLista();
    }

    public void clearSeleccionSpells()
    {
    }

    //---Action mode
    public void CambiarActionBar(int cantidadItemsChecked, ArrayList<Integer> spellSelected) {
        // A positive count stores the selection, shows the button row and starts the action mode
        // only if none is showing. A count of 0 finishes the mode and hides the row.
        if (cantidadItemsChecked > 0) {
            SpellSeleccionado = spellSelected;
            layoutButtonsSlots.setVisibility(View.VISIBLE);
            if (!isActionModeShowing) {

                mMode = ActivityCounter.this.startActionMode(new MainActivity.AnActionModeOfEpicProportions(this));
                isActionModeShowing = true;
            }
        } else {
            if (null != mMode) {
                isActionModeShowing = false;
                mMode.finish();
            }
            layoutButtonsSlots.setVisibility(View.GONE);

            clearSeleccionSpells();
        }

        if (null != mMode) {
            // The title shows the number of checked items.
            mMode.setTitle(String.valueOf(cantidadItemsChecked));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is read again on every resume, so a change made elsewhere takes effect
        // when the user returns here.
        screenOn();
    }

    public void screenOn()
    {
        // When the "switch_preference_screen" preference is true (default false) the window keeps
        // the screen on; otherwise the flag is cleared.
        SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkMode= sp.getBoolean("switch_preference_screen",false);
        if (isDarkMode)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Attached to the description field of each dialog.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            //This sets a textview to the current length
            txtContador.setVisibility(View.VISIBLE);
            // A 42-character description shows "42 of 1000".
            txtContador.setText(String.valueOf(s.length()) + " of "+totalCaracteres);
        }

        public void afterTextChanged(Editable s) {
        }
    };

}
