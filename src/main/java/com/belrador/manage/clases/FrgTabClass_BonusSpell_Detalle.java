/*
 * Shows one bonus-spell list in a ListView grouped by level. onResume takes the spell_subclass
 * list from SPELL_SELECCIONADO and matches each entry's spell id against the spells loaded from
 * DBHelper in onCreateView. LlenarLista then builds rows with a synthetic header spell before each
 * level. Two index lists map rows back to entries: ListaPosicionCabecera holds header row
 * positions, and ListaPosicionOriginales holds the SpellSeleccionado index of each spell row in
 * order. SpellRemovido uses them to mark the removed entry and redraw; tapping a row opens
 * SpellDetail with every row's id.
 */
package com.belrador.manage.clases;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrador.SpellDetail.SpellDetail;
import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.spell;
import com.belrador.db.spell_subclass;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class FrgTabClass_BonusSpell_Detalle extends Fragment {

    SpellByClassAdapter spellAdapter;

    /**
     * Entries to show, each with a state; only ADD and EDIT entries become rows.
     */
    ArrayList<spell_subclass> SpellSeleccionado = new ArrayList<>();
    ArrayList<spell> ListaSpells = new ArrayList<spell>();
    /**
     * Spells matched to SpellSeleccionado in onResume, read by the same index j as their entry.
     */
    ArrayList<spell> ListaSpellsAux = new ArrayList<spell>();
    ArrayList<spell> ListaAllSpells = new ArrayList<spell>();
    /**
     * Row positions of the header spells inside ListaSpells.
     */
    ArrayList<Integer> ListaPosicionCabecera = new ArrayList<Integer>();
    /**
     * For each spell row, in display order, its index in SpellSeleccionado.
     */
    ArrayList<Integer> ListaPosicionOriginales = new ArrayList<Integer>();
    ArrayList<book> ListaBooks = new ArrayList<book>();

    LevelManager mLevelManager = new LevelManager();

    protected PowerManager.WakeLock wakelock;

    ListView listView;
    DBHelper db;

    boolean onResumenCargado = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slots, container, false);

        listView = (ListView) view.findViewById(R.id.listViewSlots);

        db = new DBHelper(getActivity());

        // Loaded here so that onResume, which runs later, can resolve spell ids against it.
        ListaAllSpells = db.ListarSpells("", null);
        ListaBooks = db.traerBooks();

        return view;
    }

    /**
     * Rebuilds the rows. For example, entries of levels 1, 1 and 3 give: header -1, entry 0, entry
     * 1, header -2, entry 2. That yields ListaPosicionCabecera [0, 3] and ListaPosicionOriginales
     * [0, 1, 2]. Levels with no visible entry get no header.
     */
    public void LlenarLista() {
        int primerLevel = buscarMinimoLevel(SpellSeleccionado);
        int ultimoLevel = buscarMaximoLevel(SpellSeleccionado);

        ListaPosicionCabecera.clear();
        ListaPosicionOriginales.clear();
        ListaSpells.clear();

        boolean cabeceraAgregada;
        // Header rows get negative ids so they can be told apart from real spells
        int contadorCabecera = -1;

        for (int i = primerLevel; i <= ultimoLevel; i++) {
            cabeceraAgregada = false;

            spell spell;
            for (int j = 0; j < SpellSeleccionado.size(); j++) {
                // DELETE and DISCARD entries stay in SpellSeleccionado but are left out of the
                // rows.
                if (SpellSeleccionado.get(j).getLevel() == i && (SpellSeleccionado.get(j).getEstado().equals("ADD") || SpellSeleccionado.get(j).getEstado().equals("EDIT"))) {
                    ListaPosicionOriginales.add(j);

                    if (!cabeceraAgregada) {
                        spell = new spell(contadorCabecera, "BONUS " + mLevelManager.obtenerDescripcionLevel(SpellSeleccionado.get(j).getLevel(), false).toUpperCase(), "", SpellSeleccionado.get(j).getLevel(), "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", true, "", false, false);
                        ListaPosicionCabecera.add(ListaSpells.size());
                        ListaSpells.add(spell);
                        contadorCabecera--;
                        cabeceraAgregada = true;
                    }

                    // This relies on ListaSpellsAux holding the matched spell at the same index as
                    // its spell_subclass.
                    ListaSpells.add(ListaSpellsAux.get(j));
                }
            }
        }

        spellAdapter = new SpellByClassAdapter(ListaSpells, getActivity(), this, "spell", ListaBooks);
        spellAdapter.notifyDataSetChanged();
        listView.setAdapter(spellAdapter);

        OnItemClickListener();
    }

    private void OnItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Intent intent = new Intent(getActivity(), SpellDetail.class);
                ArrayList<Integer> ListaCodigosSpell = new ArrayList<Integer>();
                ArrayList<spell> ListaCabecera = new ArrayList<spell>();
                ArrayList<String> ListaClases = new ArrayList<String>();

                for (int i = 0; i < ListaSpells.size(); i++) {
                    ListaCodigosSpell.add(ListaSpells.get(i).getId());
                    ListaClases.add(ListaSpells.get(i).getClases());

                    // Header rows are recognized by their negative ids and sent separately as
                    // LISTA_CABECERA.
                    if(ListaSpells.get(i).getId() < 0) {
                        ListaCabecera.add(ListaSpells.get(i));
                    }
                }

                // The clicked position counts header rows, as does LISTA_CODIGOS_SPELLS, which
                // includes the negative header ids.
                intent.putExtra("ID_ITEM", position);
                intent.putExtra("BOOLEAN_ALL", false);
                intent.putExtra("BOOLEAN_FAVORITE", false);
                intent.putExtra("TEXTO_BUSQUEDA", false);
                intent.putExtra("FILTER_LEVEL", false);
                intent.putExtra("FILTER_SCHOOL", false);
                intent.putExtra("CLASE_SELECCIONADA", 0);
                intent.putExtra("SORT", "level");
                intent.putExtra("MODO", "vista");
                intent.putExtra("LISTA_CODIGOS_SPELLS", ListaCodigosSpell);
                intent.putExtra("LISTA_DESC_CLASE", ListaClases);
                intent.putExtra("LISTA_CABECERA", ListaCabecera);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading happens only when the arguments carry CARGAR; they are cleared afterwards, so a
        // later resume does nothing.
        onResumenCargado = getArguments().getBoolean("CARGAR", false);

        if (onResumenCargado) {
            onResumenCargado = false;

            SpellSeleccionado = (ArrayList<spell_subclass>) getArguments().getSerializable("SPELL_SELECCIONADO");

            if(SpellSeleccionado != null) {
                for (int i = 0; i < SpellSeleccionado.size(); i++) {
                    for (int j = 0; j < ListaAllSpells.size(); j++) {
                        // Each entry takes the first spell with the same id. An entry whose id has
                        // no match adds nothing.
                        if (SpellSeleccionado.get(i).getIdSpell() == ListaAllSpells.get(j).getId()) {
                            ListaSpellsAux.add(ListaAllSpells.get(j));
                            break;
                        }
                    }
                }
            }

            if (SpellSeleccionado != null)
                LlenarLista();

            getArguments().clear();
        }
    }

    /**
     * Turns a ListView position into an entry index by subtracting the headers above it. With rows
     * header, A, B, header, C and headers at [0, 3], position 4 counts headers 0 and 3, giving 4 -
     * 2 = 2, and ListaPosicionOriginales.get(2) is C's entry.
     */
    public void SpellRemovido(int posicion) {
        int posicionFinal = posicion;

        // Discount the header rows that come before the removed position
        int contador = 0;
        for (int i = 0; i < ListaSpells.size(); i++) {
            for (int j = 0; j < ListaPosicionCabecera.size(); j++) {
                if (i >= posicion)
                    break;

                if (i == ListaPosicionCabecera.get(j))
                    contador--;
            }
        }

        posicionFinal = posicionFinal + contador;

        // An ADD entry, not yet stored, is marked DISCARD. An EDIT entry is marked DELETE so that
        // SaveBonusSpell deletes it. Either way LlenarLista hides it on the redraw.
        if (SpellSeleccionado.get(ListaPosicionOriginales.get(posicionFinal)).getEstado().equals("ADD")) {
            SpellSeleccionado.get(ListaPosicionOriginales.get(posicionFinal)).setEstado("DISCARD");
            SpellSeleccionado.remove(ListaPosicionOriginales.get(posicionFinal));
        } else if (SpellSeleccionado.get(ListaPosicionOriginales.get(posicionFinal)).getEstado().equals("EDIT")){
            SpellSeleccionado.get(ListaPosicionOriginales.get(posicionFinal)).setEstado("DELETE");
        }

        LlenarLista();
    }

    /**
     * An empty list returns 100 here and -1 from buscarMaximoLevel, so LlenarLista's level loop
     * does not run and the list is empty.
     */
    private int buscarMinimoLevel(ArrayList<spell_subclass> ListaSpell) {
        int level = 100;

        for (spell_subclass spell : ListaSpell) {
            if (spell.getLevel() < level) {
                level = spell.getLevel();
            }
        }

        return level;
    }

    private int buscarMaximoLevel(ArrayList<spell_subclass> ListaSpell) {
        int level = -1;

        for (spell_subclass spell : ListaSpell) {
            if (spell.getLevel() > level) {
                level = spell.getLevel();
            }
        }

        return level;
    }
}
