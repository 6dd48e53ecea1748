/*
 * Lists every spell-to-class link stored in the database, grouped under a header row each time the
 * class name changes, and lets a link be deleted. onCreateView and onResume both call
 * LlenarListas, which rebuilds three parallel lists, and then ConfigAdapter, which hands all three
 * to a new FixAdapter. The lists must stay index-aligned, because a row is the same position in
 * each list and RemoverItem removes that position from all three. Header rows carry a negative
 * class id and hold null in the spell and link lists.
 */
package com.belrador.manage.fixData;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.spell;
import com.belrador.db.spell_subclass;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;


public class FrgTabFix_Spells extends BaseFragment implements View.OnClickListener {

    DBHelper db;
    boolean isActionModeShowing;
    ListView listView;
    ActionMode mMode;


    /**
     * Argument key holding the list position to scroll to once the view is laid out.
     */
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    /**
     * Parallel to mListaSpellSubclase and mListaClases: after LlenarListas, index i in all three
     * describes the same row.
     */
    ArrayList<spell> mListaSpells = new ArrayList<>();
    ArrayList<clase> mListaClases = new ArrayList<>();
    ArrayList<spell_subclass> mListaSpellSubclase = new ArrayList<>();
    LevelManager mLevelManager = new LevelManager();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_tab_fix_spell, container, false);
        listView = (ListView) view.findViewById(R.id.listViewFixSpells);
        db = new DBHelper(getActivity());


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Scrolling only happens when the host activity implements the scroll callbacks and the
        // argument is present. setSelection runs from a global layout listener so it applies after
        // the list has been laid out.
        if (getActivity() instanceof ObservableScrollViewCallbacks) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_INITIAL_POSITION)) {
                final int initialPosition = args.getInt(ARG_INITIAL_POSITION, 0);
                ScrollUtils.addOnGlobalLayoutListener(listView, new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(initialPosition);
                    }
                });
            }
        }



        // onResume repeats this pair, so the lists are rebuilt from the database each time the
        // fragment returns to the foreground.
        LlenarListas();
        ConfigAdapter();
        return view;
    }//fin onCreateView



    /**
     * Builds the slot dialog and sizes its window to a fraction of the screen width.
     */
    private void Dialog_fix(final int posItem) {
        final spell_subclass item = mListaSpellSubclase.get(posItem);


        final Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialogTheme);
        DisplayMetrics display = this.getResources().getDisplayMetrics();
        int width = display.widthPixels;

        dialog.setContentView(R.layout.dialog_fix);

        Spinner spnClases = (Spinner) dialog.findViewById(R.id.slot_spnClases);


        TextView txtTitle = (TextView) dialog.findViewById(R.id.dialogFix_txtTitle);
        txtTitle.setText("New spell slot");

        final ImageButton btnAdd = (ImageButton) dialog.findViewById(R.id.slot_btnAddTotal);
        final ImageButton btnRemove = (ImageButton) dialog.findViewById(R.id.slot_btnRemoveTotal);
        final EditText txtTotal = (EditText) dialog.findViewById(R.id.slot_txtTotal);

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field is set to "0" instead of being incremented, so the first press on
                // an empty field shows 0 and a later press turns "3" into "4". Text that is not a
                // plain integer makes parseInt throw NumberFormatException.
                int Value = txtTotal.getText().length() == 0 ? 0 : Integer.parseInt(txtTotal.getText().toString());
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("0");
                } else {
                    Value = Value + 1;
                    txtTotal.setText("" + Value);
                }
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int Value = txtTotal.getText().length() == 0 ? 0 : Integer.parseInt(txtTotal.getText().toString());
                if (txtTotal.getText().length() == 0) {
                    txtTotal.setText("0");
                } else {
                    // Decrement stops at zero: "1" becomes "0", and "0" stays "0".
                    if (Value > 0) {
                        Value = Value - 1;
                        txtTotal.setText("" + Value);
                    }
                }
            }
        });

        // Integer arithmetic truncates the width, for example 1080 * 6 / 7 = 6480 / 7 = 925
        // pixels.
        dialog.getWindow().setLayout(width * 6 / 7, WindowManager.LayoutParams.WRAP_CONTENT);


    }


    /**
     * Matches each link to its spell and class, then inserts header rows between groups.
     */
    public void LlenarListas() {
        mListaSpellSubclase = db.traerAllSpells_SubClase();
        mListaSpells = new ArrayList<>();
        mListaClases = new ArrayList<>();

        //obtiene todos los datos de las spell para compararlos con la taba spell_subClass para obtener el hechizo correspondiente
        ArrayList<spell> todosLosHechizos = db.ListarSpells("name", null);
        ArrayList<clase> listaClases = db.TraerClases();

        String resumen = getArguments().getString("SHOW", "ALL");

        //Acomoda el los Spell de mListaSpellsClase en cada clase
        for (spell_subclass item : mListaSpellSubclase) {
            //Agrega los Spells
            spell spellEncontrado = null;
            // A linear search over every spell for each link. If no id matches, null is added, so
            // positions stay aligned with the link list.
            for (spell unSpell : todosLosHechizos) {
                if (item.getIdSpell() == unSpell.getId()) {
                    spellEncontrado = unSpell;
                    break;
                }
            }//Fin spell
            mListaSpells.add(spellEncontrado);

            //agrega las clases
            clase unClase = null;
            // The link's subclass id is compared against class ids. As with spells, a miss adds
            // null rather than skipping the row.
            for (clase clase : listaClases) {
                if (item.getIdSubclase() == clase.getId()) {
                    unClase = clase;
                    break;
                }
            }
            mListaClases.add(unClase);

        }
        /***copia los datos a listas auxiliares, insertando una cabezera antes de cada clase*/
        ArrayList<clase> mListClases_Aux = new ArrayList<>();
        ArrayList<spell> mListaSpells_Aux = new ArrayList<>();
        ArrayList<spell_subclass> mListaSpellSubclase_Aux = new ArrayList<>();

        //el proposito de esto es agregar un objeto nuevo para que el usuario sepa cual spell esta en cual clase
        int cabezera = -1;//id negativo del objeto que funcionara como cabezera de label del menu
        // A header is emitted before row 0 and before any row whose class name differs from the
        // previous row's. For example, classes [Wizard, Wizard, Cleric] become [header -1 Wizard,
        // Wizard, Wizard, header -2 Cleric, Cleric]. Only adjacent rows merge, so a class
        // appearing in two separate runs gets two headers.
        for (int z = 0; z < mListaSpellSubclase.size(); z++) {

            String ClaseBefore = "No class";
            // A class that was not found is named "No class", so consecutive unmatched links share
            // one header.
            String mClase = mListaClases.get(z) == null ? "No class" : mListaClases.get(z).getName();
            boolean hasSpellChange = true;

            if (z != 0) {
                ClaseBefore = mListaClases.get(z - 1) == null ? "No class" : mListaClases.get(z - 1).getName();

                if (mClase.equals(ClaseBefore))
                    hasSpellChange = false;
            }

            if (hasSpellChange) {
                // Inside this branch the fourth argument is always "true". Each header gets the
                // next lower negative id, so header ids are distinct from each other.
                mListClases_Aux.add(new clase(cabezera, mClase, -1, String.valueOf(hasSpellChange), "", ""));
                mListaSpells_Aux.add(null);
                mListaSpellSubclase_Aux.add(null);
                cabezera--;
            }
            mListClases_Aux.add(mListaClases.get(z));
            mListaSpells_Aux.add(mListaSpells.get(z));
            mListaSpellSubclase_Aux.add(mListaSpellSubclase.get(z));
        }

        // The header-expanded lists replace the originals, so adapter positions and RemoverItem
        // positions count header rows too.
        mListaClases = mListClases_Aux;
        mListaSpells = mListaSpells_Aux;
        mListaSpellSubclase = mListaSpellSubclase_Aux;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    FixAdapter spellAdapter;

    /**
     * Builds a fresh adapter over the current lists each time instead of updating the existing
     * one.
     */
    public void ConfigAdapter() {
        spellAdapter = new FixAdapter(getActivity(), this, mListaSpellSubclase, mListaSpells, mListaClases);
        spellAdapter.notifyDataSetChanged();
        listView.setAdapter(spellAdapter);
    }

    /**
     * posicion must point at a link row, because header rows hold null in mListaSpellSubclase. The
     * database row is deleted by the link's id, and then the same index is removed from all three
     * lists to keep them aligned.
     */
    public void RemoverItem(int posicion) {
        db.eliminarSpellSubclasePorCodigo(mListaSpellSubclase.get(posicion).getId());
        mListaSpellSubclase.remove(posicion);
        mListaSpells.remove(posicion);
        mListaClases.remove(posicion);
        ConfigAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up any database changes made while the fragment was not visible.
        LlenarListas();
        ConfigAdapter();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Gives each string an id equal to its index in the constructor list. A duplicate string
     * overwrites the earlier entry, so both positions report the later index.
     */
    private class mArrayAdapter extends ArrayAdapter<String> {
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public mArrayAdapter(Context context, int textViewResourceId,
                             List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    @Override
    public void onClick(View v) {

    }

}
