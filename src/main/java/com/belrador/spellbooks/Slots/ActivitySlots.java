/*
 * Shows and edits the spell slots of one spellbook whose id and object come in the starting
 * Intent. LlenarLista flattens the slots into one list for SlotAdapter: each slot becomes a header
 * row followed by copies of the spells recorded as used in it. Each slot stores the list index of
 * its header, and both item clicks and SlotRemovido use that index to map a row back to its slot.
 * Every change goes through DBHelper, and the slots are then reloaded from the database and the
 * list rebuilt. A dialog creates, edits or deletes a slot, and a menu action clears all used
 * spells.
 */
package com.belrador.spellbooks.Slots;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class ActivitySlots extends AppCompatActivity {

    /**
     * State shared by the dialog, the menu and the adapter callbacks; ListaSlots is replaced on
     * every reload from the database.
     */
    ListView listView;
    DBHelper db;
    LinearLayout layoutButtonsSlots;
    SlotAdapter spellAdapter;
    ArrayList<Integer> SpellSeleccionado = new ArrayList<>();
    ArrayList<spell> ListaSpells = new ArrayList<>();
    ArrayList<spell> ListaSpellsAux = new ArrayList<>();
    ArrayList<slot> ListaSlots;
    public boolean isActionModeShowing;

    ActionMode mMode;
    spellbook mSpellbook;
    ArrayList<clase> mListaClases;
    String [] mClasesSpellbook;
    int codigoSpellbook;

    LevelManager mLevelManager = new LevelManager();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slots);
        db = new DBHelper(this);

        Bundle extras = getIntent().getExtras();
        // TraerArrayClases reads both mSpellbook and mListaClases, so it must run after both are
        // set.
        if (extras != null) {
            codigoSpellbook = extras.getInt("CODIGO_SPELLBOOK");
            mSpellbook = (spellbook) extras.getSerializable("SPELLBOOK");
            mListaClases=db.TraerClases();
            mClasesSpellbook=TraerArrayClases();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView=(ListView)findViewById(R.id.listViewSlots);
        layoutButtonsSlots=(LinearLayout)findViewById(R.id.layoutButtons_slots);

        // ListaSpellsAux is the pool of the spellbook's spells, ordered by level, that LlenarLista
        // copies into the slot rows.
        ListaSpellsAux=db.traerSpells_spellBook(codigoSpellbook,"level");
        ListaSlots=db.traerSlotsPorSpellbook(codigoSpellbook,null);
        LlenarLista();

        // Only a header row matches a slot's stored position, so taps on spell rows do nothing;
        // level-0 slots, shown as unlimited, are not opened for editing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < ListaSlots.size(); i++) {
                    if(position==ListaSlots.get(i).getPosicionLista()&&ListaSlots.get(i).getLevel_slot()!=0) {
                        Dialog_New_Edit_Slot("edit",ListaSlots.get(i).getId());
                    }
                }
            }
        });
    }

    /**
     * Rebuilds ListaSpells from ListaSlots and sets a new adapter. Two slots, the first with two
     * used spells, give rows header 0, spells 1 and 2, and header 3.
     */
    public void LlenarLista() {
        ListaSpells.clear();
        // Header rows get ids -1, -2 and so on, one per slot, so no two headers share an id.
        int idSLotAux=-1;
        for (int i=0;i<ListaSlots.size();i++){
            // Records the header's index before it is added; the click listener and SlotRemovido
            // rely on it.
            ListaSlots.get(i).setPosicionLista(ListaSpells.size());// guardamos la posicion lista del slot
            spell mSpell=new spell(idSLotAux,
                    "Slots used "+ListaSlots.get(i).getSlots_usados()+"/"+
            ((ListaSlots.get(i).getLevel_slot()==0)?"∞":ListaSlots.get(i).getCantidad_slot()),
                    "",
                    ListaSlots.get(i).getLevel_slot(),"","","","","","","",0,0,0,0,0,0,0,0,0,"",true,"",false,false);
            // The header carries the slot's class only when the spellbook assigns slots per class;
            // otherwise it carries -1.
            if(mSpellbook.isChooseSlot()){
                mSpell.setIdClaseSpellbook(ListaSlots.get(i).getIdSpellbookClass());
            }else{
                mSpell.setIdClaseSpellbook(-1);
            }

            ListaSpells.add(mSpell);
            idSLotAux--;
            for (int j=0;j<ListaSlots.get(i).getListaIdSpellUsado().size();j++){

                // The class of this use is set on the pooled spell before cloning, so each row
                // keeps its own class even when one spell fills several slots. Used ids not found
                // in the pool add no row.
                for (int k=0;k<ListaSpellsAux.size();k++){
                    if(ListaSlots.get(i).getListaIdSpellUsado().get(j).getId()==ListaSpellsAux.get(k).getId()) {
                        ListaSpellsAux.get(k).setIdClaseSpellbook(ListaSlots.get(i).getListaIdSpellUsado().get(j).getIdClaseSpellbook());
                        ListaSpells.add(ListaSpellsAux.get(k).Clone());
                        break;
                    }
                }

            }
        }

        // Passes ListaSlots to the adapter along with the spellbook's classes, their names and the
        // choose-slot flag it needs to draw headers.
        spellAdapter = new SlotAdapter(ListaSpells, this, true, false, false, 0, "All Schools", "level",ListaSlots);
        spellAdapter.ListasClasesSpellbook=mSpellbook.getListaClases();
        spellAdapter.NombreClasesSpellbook=mClasesSpellbook;
        spellAdapter.chooseSlot=mSpellbook.isChooseSlot();
        spellAdapter.notifyDataSetChanged();
        listView.setAdapter(spellAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_slot, menu);

        return true;
    }

    /**
     * Names follow the order of the spellbook's classes, so spinner position i lines up with
     * getListaClases().get(i) only when each class id matches exactly one class; returns null when
     * nothing matches.
     */
    private String [] TraerArrayClases(){
        String[] nombreClasesSpellbook=null;
        ArrayList<String> listaNombres=new ArrayList<>();
        for( spellbookClass mSpellbookClase:mSpellbook.getListaClases()){
                for (int i = 0; i < mListaClases.size(); i++) {
                    if(mListaClases.get(i).getId()==mSpellbookClase.getClase()) {
                        listaNombres.add(mListaClases.get(i).getName());
                    }
                }
        }
        if(listaNombres.size()==0) return null;
        nombreClasesSpellbook = new String[listaNombres.size()];
        nombreClasesSpellbook = listaNombres.toArray(nombreClasesSpellbook);
        return nombreClasesSpellbook;
    }
    /**
     * Returns the index of the spellbook class with this id, or -1 when none has it.
     */
    private int TraerPosicionArrayClases(int _idClaseSpellbook) {
        for (int i = 0; i <mSpellbook.getListaClases().size(); i++) {
            if(mSpellbook.getListaClases().get(i).getId()==_idClaseSpellbook){
                return i;
            }
        }
        return -1;
    }
    /**
     * accion is "new" or "edit"; for "edit", paramentros[0] is the slot id and the last slot with
     * that id is edited.
     */
    private void Dialog_New_Edit_Slot(final String accion,  int... paramentros) {
        EditText txtTotal;
        String titulo = "";
        int idSpellUsado = -1;
        if (accion.equals("edit")) {
            for (int i = 0; i < ListaSlots.size(); i++) {
                if (ListaSlots.get(i).getId() == paramentros[0]) {
                    idSpellUsado = i;
                }
            }
            titulo = "Edit spell slot";
        } else {
            titulo = "New spell slot";
        }
        final slot SlotEdit = (idSpellUsado == -1) ? null : ListaSlots.get(idSpellUsado);
        final Dialog dialog = new Dialog(this,R.style.MyAlertDialogTheme);
        int screen_with=getResources().getDisplayMetrics().widthPixels;
        dialog.setContentView(R.layout.dialog_slot);
        Spinner spnclass = (Spinner) dialog.findViewById(R.id.slot_spnClases);

        // The class picker appears only for per-class slots in a spellbook with more than one
        // class.
        if (mSpellbook.isChooseSlot()&&mSpellbook.getListaClases().size()>1) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mClasesSpellbook);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnclass.setAdapter(arrayAdapter);

            dialog.findViewById(R.id.slot_linlayClass).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.slot_linlayClass).setVisibility(View.GONE);
        }


        ((TextView) dialog.findViewById(R.id.slot_txtTitle)).setText(titulo);

        final Spinner spnlevel_slot = (Spinner) dialog.findViewById(R.id.spnlevel_slot);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mLevelManager.getArrayLevel(-1,""));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnlevel_slot.setAdapter(adapter);

        ImageButton btnAddTotal=(ImageButton)dialog.findViewById(R.id.slot_btnAddTotal);
        ImageButton btnRemoveTotal=(ImageButton)dialog.findViewById(R.id.slot_btnRemoveTotal);
        txtTotal=(EditText) dialog.findViewById(R.id.slot_txtTotal);

        // An empty total becomes "0" on the first press; after that each press adds one.
        btnAddTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("0");
                } else {
                    int cantidad = Integer.parseInt(txtTotal.getText().toString());
                    txtTotal.setText((cantidad + 1) + "");
                }
            }
        });
        // Decrements the total but never below 0.
        btnRemoveTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("0");
                } else {
                    int cantidad = Integer.parseInt(txtTotal.getText().toString());
                    if (cantidad > 0) {
                        txtTotal.setText((cantidad - 1) + "");
                    }
                }
            }
        });
        if (accion.equals("edit")) {
            // Uses level minus one as the spinner position, so level 3 selects the third entry.
            spnlevel_slot.setSelection(SlotEdit.getLevel_slot()-1);
            txtTotal.setText(SlotEdit.getCantidad_slot()+"");
            if(mSpellbook.isChooseSlot()){
                spnclass.setSelection(TraerPosicionArrayClases(SlotEdit.getIdSpellbookClass()));
            }else{
                spnclass.setSelection(TraerPosicionArrayClases(SlotEdit.getIdSpellbookClass()));
            }
        }
        // Delete is shown only when editing; it removes the slot and rebuilds the list from a
        // fresh read.
        final Button btnEliminarSpellSlot=(Button) dialog.findViewById(R.id.btnEliminarSlot);
        if (accion.equals("edit")) {
            btnEliminarSpellSlot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    db.eliminarSlot(SlotEdit.getId());
                    ListaSlots=db.traerSlotsPorSpellbook(codigoSpellbook,null);
                    LlenarLista();
                    dialog.dismiss();
                }
            });
        } else {
            btnEliminarSpellSlot.setVisibility(View.GONE);
        }

        Button btnCancelarSpellSlot = (Button) dialog.findViewById(R.id.btnCancelarSlot);
        btnCancelarSpellSlot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        Button btnAceptarSpellSlot = (Button) dialog.findViewById(R.id.btnAceptarSlot);
        btnAceptarSpellSlot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Picks the slot's class: with several classes and per-class slots it is the
                // picked spinner entry; with several classes and shared slots it stays -1; with
                // one class it is that class's id.
                int id_clase=-1;
                if(mSpellbook.getListaClases().size()>1) {
                    if (mSpellbook.isChooseSlot()) {
                        id_clase = mSpellbook.getListaClases().get(spnclass.getSelectedItemPosition()).getId();
                    }
                } else{
                    id_clase=mSpellbook.getListaClases().get(0).getId();
                }
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("0");
                }
                if (accion.equals("new")) {
                    // Creates a new slot with no uses and an empty used-spells string. An empty
                    // total field is read as 0.
                    slot mSlot=new slot(0,codigoSpellbook,mLevelManager.obtenerLevel(spnlevel_slot.getSelectedItem().toString()) ,Integer.parseInt(txtTotal.getText().toString()),0,"",id_clase);
                    // VerificarSlotExistente rejects a slot whose class and level match an
                    // existing one; a duplicate only shows the toast.
                    if(VerificarSlotExistente(mSlot)) {
                        db.insertarSlot(mSlot);
                    }else{
                        Toast.makeText(ActivitySlots.this,"This slot is already exists",Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } else {
                    // Edits the shared slot object in place before saving it.
                    if (accion.equals("edit")) {
                        SlotEdit.setCantidad_slot(Integer.parseInt(txtTotal.getText().toString()));
                        SlotEdit.setLevel_slot(mLevelManager.obtenerLevel(spnlevel_slot.getSelectedItem().toString()));
                        SlotEdit.setIdSpellbookClass(id_clase);
                        db.modificarSlot(SlotEdit,null);
                    }
                }
                // Runs after a create, an edit or a rejected duplicate, so the list always
                // reflects the database.
                ListaSlots=db.traerSlotsPorSpellbook(codigoSpellbook,null);
                LlenarLista();
                dialog.dismiss();
            }
        });
        dialog.show();
        // Sets the width after show(); on a 1080-pixel screen this is 1080*6/7 = 925 pixels.
        dialog.getWindow().setLayout( (screen_with)*6/7, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Returns true when no slot shares both class id and level with mSlot.
     */
    private boolean VerificarSlotExistente(slot mSlot) {
        for( slot mSlot2:ListaSlots){
            if(mSlot2.getIdSpellbookClass()==mSlot.getIdSpellbookClass() &&
                    mSlot2.getLevel_slot()==mSlot.getLevel_slot()){
                return false;
            }
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_new_slot:
                Dialog_New_Edit_Slot("new");
                break;
            case R.id.action_rest_all:
                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogTheme);
                builder.setMessage("Are you sure to rest all spell slots?");
                builder.setCancelable(true);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears each slot's used-spell string and reparses it through
                                // obtenerListaIdUsados before saving, so LlenarLista then finds no
                                // used spells.
                                for (int i = 0; i < ListaSlots.size(); i++) {
                                    ListaSlots.get(i).setId_spells_usados("");
                                    ListaSlots.get(i).obtenerListaIdUsados();
                                    db.modificarSlot(ListaSlots.get(i),null);

                                }
                                LlenarLista();
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
        }
        // Returns false for every item, including handled ones.
        return false;
    }
    /**
     * Resets each row's icon to "GENERAL", empties the adapter's selection, ends the action mode
     * and sets the adapter again so every row redraws.
     */
    public void clearSeleccionSpells() {
        if(spellAdapter!=null){
            for(int i=0;i<spellAdapter.SpellList.size();i++){
                if(!spellAdapter.SpellList.get(i).getIcon().equals("GENERAL")){
                    spellAdapter.SpellList.get(i).setIcon("GENERAL");
                }
            }
            spellAdapter.SpellSeleccionado.clear();
            spellAdapter.checkedCount = 0;
            if (mMode != null&&isActionModeShowing) {
                isActionModeShowing = false;
                mMode.finish();
            }
            listView.setAdapter(spellAdapter);
            layoutButtonsSlots.setVisibility(View.GONE);
        }
    }


    /**
     * Finds the slot whose used-spell rows hold posicion, treated as the header index plus 1
     * through the header index plus the used count; a header at 3 with 2 used covers rows 4 and 5.
     */
    public void SlotRemovido(spell mSpell,int posicion) {
        for (int i=0;i<ListaSlots.size();i++){
            if(posicion<= ListaSlots.get(i).getPosicionLista()+ListaSlots.get(i).getSlots_usados() && posicion> ListaSlots.get(i).getPosicionLista()){
                // Removes the first "spellId:classId," token; spell 12 of class 5 removes "12:5,".
                // The slot is saved, then reparsed before the list is rebuilt.
                ListaSlots.get(i).setId_spells_usados(ListaSlots.get(i).getId_spells_usados().replaceFirst(mSpell.getId()+":"+mSpell.getIdClaseSpellbook()+",", ""));
                db.modificarSlot(ListaSlots.get(i),null);
                ListaSlots.get(i).obtenerListaIdUsados();
            }
        }
        LlenarLista();
    }

    /**
     * A count above zero shows the buttons and starts the action mode once; zero ends it and
     * clears the selection. The title shows the count.
     */
    public void CambiarActionBar(int checkedCount,ArrayList<Integer> Spells) {
        if (checkedCount > 0) {
            SpellSeleccionado = Spells;
            layoutButtonsSlots.setVisibility(View.VISIBLE);
            if (!isActionModeShowing) {
                mMode=startActionMode(new MainActivity.AnActionModeOfEpicProportions(this));
                isActionModeShowing=true;
            }
        }else{
            if(mMode!=null){
                isActionModeShowing=false;
                mMode.finish();
            }
            layoutButtonsSlots.setVisibility(View.GONE);
            clearSeleccionSpells();
        }
        if(mMode!=null)mMode.setTitle(String.valueOf(checkedCount));

    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOn();
    }

    /**
     * Keeps the screen on only while the "switch_preference_screen" preference is set; it defaults
     * to off and is checked on each resume.
     */
    public void screenOn() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean switchPref = sharedPref.getBoolean("switch_preference_screen", false);
        if (switchPref) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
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

}
