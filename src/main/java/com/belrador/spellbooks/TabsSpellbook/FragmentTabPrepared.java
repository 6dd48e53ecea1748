/*
 * Shows the spells of one spellbook whose prepared value is 1, as a list broken up by level or
 * first-letter header rows, and lets the user select spells to rest them or to cast one into a
 * spell slot. onCreateView reads the spellbook code, character level, subclass and color from the
 * arguments, loads classes, books, schools and slots through DBHelper, and wires the buttons.
 * onResume then rereads slots and saved preferences, filters and sorts the spells, marks subclass
 * bonus spells and builds a new adapter. The selection lives in SpellSeleccionado, which is shared
 * with the adapter, and CambiarActionBar and clearSeleccionSpells switch the action mode, button
 * bar and banner from it. Casting writes the used slot to the database and calls onResume again,
 * so the headers show the new slot counts.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.android.gms.ads.AdView;
import com.belrador.SpellDetail.SpellDetail;
import com.belrador.db.DBHelper;
import com.belrador.db.OrdenarSpellPorLevel;
import com.belrador.db.OrdenarSpellPorNombre;
import com.belrador.db.book;
import com.belrador.db.clase;
import com.belrador.db.filtro;
import com.belrador.db.school;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.spellbooks.Slots.slot;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.CustomListView;
import com.belrador.utils.Other.SoundManager;
import com.spellsdd5.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Fragment behind the prepared list; its state is rebuilt on every onResume, so most fields below
 * are caches that onResume refills rather than lasting data.
 */
public class FragmentTabPrepared extends BaseFragment {

    /**
     * Passed to BannerSpellbook as its tag.
     */
    private static String TAG = "TAB_PREPARED";

    CustomListView listView;
    MediaPlayer mediaPlayer;
    SpellListAdapterSpellbook adapter;
    DBHelper db;
    filtro mFiltro;
    /**
     * ListaSpells holds the prepared spells loaded from the database and stays null until the
     * first filtrar call; ListaSpellsAux holds the subset ListarClases builds when the class/level
     * filter is on, and onResume clears it each time.
     */
    ArrayList<spell> ListaSpells, ListaSpellsAux;
    ArrayList<clase> mListaClases;

    boolean IsFiltroBookSchool = true;
    int totalFiltroBook, totalFiltroSchool;
    /**
     * Public and shared by reference with the adapter, so clearing it here also clears the
     * adapter's selection while both point to the same list.
     */
    public ArrayList<spell> SpellSeleccionado;
    ArrayList<slot> ListaSlot;
    ArrayList<book> ListaBook;
    ArrayList<school> ListaSchool;

    /**
     * Opened on the "MyPrefsOrder" file, which holds SORT, SORT_CLASS, the LISTA_CARGADA_* flags,
     * FILTRO_BUSQUEDA_PREPARED, FILTRO_CLASES and FILTRO_LEVEL.
     */
    SharedPreferences settings;
    String PREFS_SORT;
    public static final String PREFS_NAME = "MyPrefsOrder";
    /**
     * When LimpiarSeleccion is true, onResume clears the selection; an item click sets it false
     * before opening the detail screen.
     */
    boolean PREFS_LISTA_MODIFICADA, LimpiarSeleccion, search;
    /**
     * posicionListView and posicionTopListView are the first visible row and its pixel offset,
     * saved by guardarPosicionListView and reapplied after the adapter is replaced.
     */
    int filterByLevel, posicionListView, posicionTopListView, subclase, levelPC;
    String filterBySchool;
    //si es true la lista se ordenara por Nombre-Clase si no solo por nombre
    boolean SORT_CLASS;
    /**
     * Class chosen in the slot dialog; -1 means no class was chosen.
     */
    int idClaseSlot = -1;
    /**
     * Keys for the selection and scroll position in the saved-instance bundle.
     */
    private static String STATE_SELECCION = "lista_spells_seleccionados";
    private static String STATE_POSICION_LISTA = "posicionListView";
    private static String STATE_TOP_LISTA = "topListView";
    int codigoSpellList;
    spellbook mSpellbook;
    String colorSpellcard;
    /**
     * Folder under public external storage where PlaySound looks for "<name>.mp3".
     */
    public static String MY_PATH_AUDIO = "5th_Edition_Spellbook/Audio";
    SoundManager snd;
    /**
     * Parallel lists filled on each item click, one entry per filtered row, and sent to
     * SpellDetail as extras.
     */
    ArrayList<String> listaColor = new ArrayList<>(), listaBonus = new ArrayList<>(), listaDescClase = new ArrayList<>();
    ArrayList<Integer> listaCodigos;
    int laser, FiltroLevelSeleccionado;
    /**
     * Filled from the database each time obtenerSpellsPreparados runs.
     */
    HashMap<Integer, String> mListaSpellsFromSpellbook;
    ActionMode mMode;
    /**
     * Keeps CambiarActionBar from starting a second action mode while one is shown.
     */
    boolean isActionModeShowing;
    /**
     * When either donate or timeRemoveAds is true, mostrarBannerAds returns without touching the
     * banner.
     */
    boolean donate = false, timeRemoveAds = false;
    String FiltroClaseSeleccionada, FiltroTextoBusqueda, FiltroTextoBusquedaAux;

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    FloatingActionButton btnStop;
    Button btnClearSpellSeleccionado, btnCastSpellSeleccionado, btnRestSpellSeleccionado;
    LinearLayout layoutButtonsSpells;
    BannerSpellbook mAdBanner;
    private AdView adView;
    boolean PREFS_SOUND = false;
    /**
     * Set true just before a cast calls onResume; guardarPosicionListView(true) then resets it
     * instead of recording a position, so the list keeps the position saved when Cast was pressed.
     */
    boolean updateDescSlot = false;

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Creates the lists that onResume and the sort methods use before onCreateView has run;
     * ListaSpells stays null so the first filtrar loads it from the database.
     */
    public FragmentTabPrepared() {
        ListaSpellsAux = new ArrayList<>();
        SpellSeleccionado = new ArrayList<>();
        ListaSlot = new ArrayList<>();
        filterByLevel = 0;
        filtro_clase_level = false;
        SORT_CLASS = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_spellbook, container, false);
        listView = (CustomListView) view.findViewById(R.id.listView_class_my_spell_list);
        // The padding view goes in as a header row, which is why the click handler skips position
        // 0 and subtracts one.
        View paddingView = inflater.inflate(R.layout.padding, listView, false);
        setDummyDataWithHeader(listView, paddingView);

        layoutButtonsSpells = (LinearLayout) view.findViewById(R.id.layoutButtons_tabs);
        // The bar stays hidden until CambiarActionBar sees a selection.
        layoutButtonsSpells.setVisibility(View.GONE);

        btnStop = (FloatingActionButton) view.findViewById(R.id.tabSpellbook_fabStop);
        btnStop.setOnClickListener(onClickListener_BtnStop());

        btnClearSpellSeleccionado = (Button) view.findViewById(R.id.btnClearSpellSeleccionado_tabs);
        btnRestSpellSeleccionado = (Button) view.findViewById(R.id.btnRestSpellSeleccionado_tabs);
        btnCastSpellSeleccionado = (Button) view.findViewById(R.id.btnCastSpellSeleccionado_tabs);

        btnClearSpellSeleccionado.setOnClickListener(onClickListener_BtnClearSpellSeleccionado());
        btnRestSpellSeleccionado.setOnClickListener(onClickListener_BtnRestSpellSeleccionado());
        btnCastSpellSeleccionado.setOnClickListener(onClickListener_BtnCastSpellSeleccionado());

        // Only the enclosing layout's visibility is switched later; the three buttons themselves
        // stay visible.
        btnClearSpellSeleccionado.setVisibility(View.VISIBLE);
        btnRestSpellSeleccionado.setVisibility(View.VISIBLE);
        btnCastSpellSeleccionado.setVisibility(View.VISIBLE);

        // The helper has to exist before CrearFiltro, which reads books and schools through it.
        db = new DBHelper(getActivity());
        CrearFiltro();
        // The arguments bundle must be set; these keys are read without a null check.
        codigoSpellList = getArguments().getInt("CODIGO_SPELL_LIST");
        levelPC = getArguments().getInt("LEVEL_PC");
        subclase = getArguments().getInt("CODIGO_SUBCLASE");
        colorSpellcard = getArguments().getString("COLOR_SPELLCARD");
        search = false;
        filterByLevel = 0;
        filterBySchool = "All Schools";

        // mListaClases is loaded before AgregarClasesSpellbook, which matches spellbook classes
        // against it.
        mSpellbook = db.TraerSpellListPorCodigo(codigoSpellList);
        mListaClases = db.TraerClases();
        ListaBook = db.traerBooks();
        ListaSchool = db.traerSchools();

        AgregarClasesSpellbook();

        // Initial slot list; onResume and the Cast button both reread it, so counts shown follow
        // the database.
        ListaSlot = db.traerSlotsPorSpellbook(codigoSpellList, null);

        // Mode 0 is private; the sort falls back to "name" when none is stored.
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        PREFS_SORT = settings.getString("SORT", "name");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        PREFS_SOUND = preferences.getBoolean("switch_preference_sound", false);
        donate = preferences.getBoolean("preference_donate", false);

        listaCodigos = new ArrayList<Integer>();
        // Opening a spell sends the whole filtered list, header rows included, so the detail
        // screen can page through the same order.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Position 0 is the padding header, not a spell.
                if (position > 0) {
                    listaCodigos.clear();
                    listaDescClase.clear();
                    listaColor.clear();
                    listaBonus.clear();
                    final ArrayList<spell> listaCabecera = new ArrayList<spell>();

                    for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
                        listaCodigos.add(adapter.SpellFiltrado.get(i).getId());
                        listaDescClase.add(adapter.SpellFiltrado.get(i).getClases());
                        listaBonus.add(String.valueOf(adapter.SpellFiltrado.get(i).isBonus()));
                        // Header rows have negative ids; they go into LISTA_CABECERA and take the
                        // color of the row after them. For example rows [header -1, spell of a
                        // class colored red] give listaColor [red, red], while a header in last
                        // place adds no color.
                        if (adapter.SpellFiltrado.get(i).getId() < 0) {
                            listaCabecera.add(adapter.SpellFiltrado.get(i));
                            if ((i + 1) < adapter.SpellFiltrado.size()) {
                                listaColor.add(TraerColor(adapter.SpellFiltrado.get(i + 1)));
                            }
                        } else {
                            listaColor.add(TraerColor(adapter.SpellFiltrado.get(i)));
                        }
                    }

                    LimpiarSeleccion = false;
                    Intent intent = new Intent(getActivity().getBaseContext(), SpellDetail.class);
                    // Restores the search text to the saved one and saves with an empty state,
                    // which writes LISTA_CARGADA_PREPARED as true so the list is reused on return
                    // instead of reloaded.
                    FiltroTextoBusqueda = FiltroTextoBusquedaAux;
                    guardarPreferences("");

                    // Maps the list position to an index in SpellFiltrado by removing the padding
                    // header; tapping position 3 sends 2.
                    intent.putExtra("ID_ITEM", position - 1);
                    intent.putIntegerArrayListExtra("LISTA_CODIGOS_SPELLS", listaCodigos);
                    intent.putExtra("LISTA_DESC_CLASE", listaDescClase);
                    intent.putExtra("LISTA_CABECERA", listaCabecera);
                    intent.putExtra("LISTA_COLOR", listaColor);
                    intent.putExtra("LISTA_BONUS", listaBonus);
                    intent.putExtra("MODO", "vista");
                    // The card color is read again from the database rather than taken from
                    // mSpellbook.
                    intent.putExtra("COLOR_SPELLCARD", db.TraerSpellListPorCodigo(codigoSpellList).getColor());
                    intent.putExtra("SORT", PREFS_SORT);
                    startActivity(intent);
                }
            }
        });

        // Connect the list scrolling to the parent activity
        Activity parentActivity = getActivity();
        // Scroll callbacks are wired only when the hosting activity implements them.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Restore the initial scroll position if one was passed in
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int initialPosition = args.getInt(ARG_SCROLL_Y, 0);
                // The initial selection waits for a layout pass so the list has rows to select.
                ScrollUtils.addOnGlobalLayoutListener(listView, new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(initialPosition);
                    }
                });
            }
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.root_prueba));
            listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        // Pins the selection button bar to the bottom of its parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutButtonsSpells.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutButtonsSpells.setLayoutParams(layoutParams);

        // The sound stream is set to music so the volume keys change spell sounds; laser keeps the
        // id returned by load.
        snd = new SoundManager(getActivity().getApplicationContext());
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        laser = snd.load(R.raw.you_shall_not_pass);

        mAdBanner = new BannerSpellbook(getActivity(), AD_UNIT_ID, TAG);
        // timeRemoveAds is read before initAds so mostrarBannerAds can check it later.
        timeRemoveAds = mAdBanner.checkTimeRemoveAds();
        mAdBanner.initAds(view);
        return view;
    }

    /**
     * Reloads this spellbook's classes from the database and gives each a clone of the matching
     * clase, stopping at the first match; a class with no match keeps no class object.
     */
    private void AgregarClasesSpellbook() {
        mSpellbook.setListaClases(db.TraerClasesSpellbook(mSpellbook.getId()));
        for (spellbookClass item : mSpellbook.getListaClases()) {
            for (clase claseDnD : mListaClases) {
                if (item.getClase() == claseDnD.getId()) {
                    item.setClaseObjeto(claseDnD.Clone());
                    break;
                }
            }
        }
    }

    /**
     * Returns the color of the spellbook class the spell belongs to, or the fixed gray color when
     * no class matches.
     */
    private String TraerColor(spell spell) {
        spellbookClass item = TraerSpellbookClass(spell.getIdClaseSpellbook());
        if (item != null) {
            return item.getColor();
        }
        return "#ff455A64";
    }

    /**
     * Linear search by spellbook-class id; returns null when the class list is null or nothing
     * matches.
     */
    private spellbookClass TraerSpellbookClass(int idClaseSpellbook) {
        if (mSpellbook.getListaClases() != null) {
            for (spellbookClass clase : mSpellbook.getListaClases()) {
                if (idClaseSpellbook == clase.getId()) {
                    return clase;
                }
            }
        }
        return null;
    }

    /**
     * The same spell can appear once per class, so a row matches only when both spell id and
     * spellbook-class id agree; returns null when no filtered row matches.
     */
    private spell TraerSpellPorCodigo(int idSpell, int idClaseSpellbook) {
        spell spell = null;

        for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
            if (adapter.SpellFiltrado.get(i).getId() == idSpell && adapter.SpellFiltrado.get(i).getIdClaseSpellbook() == idClaseSpellbook) {
                spell = adapter.SpellFiltrado.get(i);
                break;
            }
        }
        return spell;
    }

    /**
     * Rebuilds the whole list: rereads settings and slots, reloads or reuses the prepared spells,
     * sorts them into header-separated rows, marks bonus spells, then puts a new adapter in place
     * and restores the scroll position and selection. Casting and resting call it directly to
     * refresh.
     */
    @Override
    public void onResume() {
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);

        // Defaults to true, so only a stored false, written by the "pendiente" state, forces a
        // reload.
        boolean LISTA_CARGADA_PREPARED = settings.getBoolean("LISTA_CARGADA_PREPARED", true);
        boolean FILTRAR = false;

        // A filtro passed in the arguments replaces the current one and forces a reload.
        if (getArguments().getSerializable("FILTROS") != null) {
            mFiltro = (filtro) getArguments().getSerializable("FILTROS");
            FILTRAR = true;
        }

        // search is true exactly when the saved search text is non-empty.
        FiltroTextoBusquedaAux = settings.getString("FILTRO_BUSQUEDA_PREPARED", "");
        FiltroTextoBusqueda = FiltroTextoBusquedaAux;
        if (FiltroTextoBusqueda.length() == 0)
            search = false;
        else
            search = true;

        // Slots are reread on each pass so the header counts show slots used by a cast.
        ListaSlot = db.traerSlotsPorSpellbook(codigoSpellList, null);

        PREFS_SORT = settings.getString("SORT", "name");
        SORT_CLASS = settings.getBoolean("SORT_CLASS", false);
        if (ListaSpellsAux != null)
            ListaSpellsAux.clear();

        // Copies class names onto the spellbook classes so later code can compare names.
        LlenarNombreClasesSpellbook();

        if (SORT_CLASS) {
            if (mSpellbook.getListaClases().size() == 1) {
                //si solo tiene una clase no se puede ordenar por
                //clase
                SORT_CLASS = false;
            }
        }
        // May be null; TraerClasePorNombre then finds no class and ListarClases copies every
        // spell.
        FiltroClaseSeleccionada = settings.getString("FILTRO_CLASES", null);
        FiltroLevelSeleccionado = settings.getInt("FILTRO_LEVEL", 0);

        // The argument stays in the bundle, so when set it clears the selection on every resume.
        if (getArguments().getBoolean("LIMPIAR_SELECCION", false)) {
            SpellSeleccionado.clear();
        }

        if (LimpiarSeleccion) {
            clearSeleccionSpells();
        }

        // Decides whether sorting works on ListaSpellsAux, the class/level subset, or on the full
        // ListaSpells.
        filtro_clase_level = getArguments().getBoolean("FILTRO_CLASE_LEVEL", false);

        filtrar(FILTRAR, LISTA_CARGADA_PREPARED);

        // Stays empty when the stored sort is neither "level" nor "name".
        ArrayList<spell> listaOrdenada = new ArrayList<spell>();
        switch (PREFS_SORT) {
            case "level":
                if (filtro_clase_level) {
                    //si el filtro clase level es true significa que ya esta filtrando por clase entonces solo
                    //hay q ordenar los SpellsAux y no todos los filtrados
                    if (SORT_CLASS)
                        listaOrdenada = ordenarSpellsPorClase(ListaSpellsAux);
                    else {
                        // With a single class its id is passed so each level header shows that
                        // class's slot; -1 makes the header list the slots of every class.
                        int id = -1;
                        if (mSpellbook.getListaClases().size() == 1)
                            id = mSpellbook.getListaClases().get(0).getId();
                        listaOrdenada = SortSpellByLevel(ListaSpellsAux, id);
                    }
                } else {
                    if (SORT_CLASS) {
                        listaOrdenada = ordenarSpellsPorClase(ListaSpells);
                    } else {
                        int id = -1;
                        if (mSpellbook.getListaClases().size() == 1)
                            id = mSpellbook.getListaClases().get(0).getId();
                        listaOrdenada = SortSpellByLevel(ListaSpells, id);
                    }
                }
                break;

            case "name":
                if (filtro_clase_level) {
                    if (SORT_CLASS)
                        listaOrdenada = ordenarSpellsPorClase(ListaSpellsAux);
                    else
                        listaOrdenada = SortSpellByName(ListaSpellsAux);
                } else {
                    if (SORT_CLASS)
                        listaOrdenada = ordenarSpellsPorClase(ListaSpells);
                    else
                        listaOrdenada = SortSpellByName(ListaSpells);
                }
                break;
        }

        // A new adapter is built each time, carrying the sorted rows, search flag, filters and the
        // shared selection list.
        adapter = new SpellListAdapterSpellbook(listaOrdenada, getActivity().getApplicationContext(), codigoSpellList, "TabPrepared", search, filterByLevel, filterBySchool, levelPC, subclase, PREFS_SORT, SpellSeleccionado, FragmentTabPrepared.this, null, null, ListaBook);

        // Marks bonus spells: for each spellbook class, any row of that class whose spell id
        // appears in that class's subclass spell list gets setBonus(true). For example if spell 42
        // is in a class's subclass list, every row with id 42 and that class id is marked.
        for (spellbookClass claseSpellbook : mSpellbook.getListaClases()) {
            ArrayList<spell> spellsSubclase = db.traerSpells_SubClase(claseSpellbook.getSubClase(), PREFS_SORT, "", 0, 20);
            for (spell sSpellbook : adapter.SpellList) {
                if (sSpellbook.getIdClaseSpellbook() == claseSpellbook.getId()) {
                    for (spell sSubclase : spellsSubclase) {
                        if (sSpellbook.getId() == sSubclase.getId()) {
                            sSpellbook.setBonus(true);
                            break;
                        }
                    }
                }
            }
        }

        // The level filter from settings is set before filtering so the adapter filters by both
        // text and level.
        IsFiltroBookSchool = false;
        PREFS_LISTA_MODIFICADA = false;
        adapter.filterByLevel = FiltroLevelSeleccionado;

        adapter.getFilter().filter(FiltroTextoBusqueda);
        // The "cargada" state keeps LISTA_CARGADA_PREPARED true, so the next resume reuses
        // ListaSpells unless a filter argument or a rest forces a reload.
        guardarPreferences("cargada");
        // Hands the adapter the same list object, so selection changes made through either side
        // are seen by both.
        adapter.SpellSeleccionado = SpellSeleccionado;
        adapter.ListasClasesSpellbook = mSpellbook.getListaClases();
        adapter.notifyDataSetChanged();

        listView.setAdapter(adapter);
        // Reapplies the saved position, then records it again unless a cast just ran.
        listView.setSelectionFromTop(posicionListView,posicionTopListView);
        guardarPosicionListView(updateDescSlot);

        // A selection that survived, for example from saved state, brings back the action mode and
        // button bar.
        if (SpellSeleccionado.size() > 0) {
            CambiarActionBar(SpellSeleccionado.size(), SpellSeleccionado);
        }

        super.onResume();
    }

    /**
     * Counts of books and schools are kept, and the filter is reset to defaults built from them.
     */
    private void CrearFiltro() {
        //solo crear el filtro como nulo si es el primero
        //porque si es el segundo filtro debe mostrar los datos ya ingresados
        if (mFiltro == null)
            mFiltro = new filtro();
        ListaBook = db.traerBooks();
        ListaSchool = db.traerSchools();
        totalFiltroBook = ListaBook.size();
        totalFiltroSchool = ListaSchool.size();

        mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);
    }

    /**
     * Marks the filter active and hands it to DBHelper before any query, so the spell load uses
     * it.
     */
    public void filtrar(boolean FILTRAR, boolean LISTA_CARGADA_PREPARED) {
        mFiltro.setActivo(true);
        db.mFiltro = mFiltro;

        // Reloads only on the first call, when a filter came in the arguments, or after a rest
        // marked the list as not loaded.
        if (ListaSpells == null || FILTRAR || !LISTA_CARGADA_PREPARED)
            ListaSpells = obtenerSpellsPreparados(db.traerSpells_spellBook(codigoSpellList, PREFS_SORT));

        if (filtro_clase_level) {
            // Class names are matched exactly; a null or unknown name gives null here.
            clase claseSeleccionada = TraerClasePorNombre(FiltroClaseSeleccionada);
            ListarClases(claseSeleccionada);
        }
    }

    /**
     * Linear search over all classes by id; returns null when none matches.
     */
    private clase TraerClasePorCodigo(int id) {
        for (clase cs : mListaClases) {
            if (id == cs.getId())
                return cs;
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match; returns null when nombre is null or no class has that
     * name.
     */
    private clase TraerClasePorNombre(String nombre) {
        for (clase cs : mListaClases) {
            if (cs.getName().equals(nombre))
                return cs;
        }
        return null;
    }

    /**
     * Gives every spellbook class the name of the clase with the same id.
     */
    private void LlenarNombreClasesSpellbook() {
        for (clase claseDnD : mListaClases) {
            for (spellbookClass spellbookClass : mSpellbook.getListaClases()) {
                if (spellbookClass.getClase() == claseDnD.getId()) {
                    spellbookClass.setName(claseDnD.getName());
                }
            }
        }
    }

    public View.OnClickListener onClickListener_BtnStop() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopPlaying();
            }
        };
    }

    public View.OnClickListener onClickListener_BtnClearSpellSeleccionado() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is saved first because clearSeleccionSpells resets the adapter.
                guardarPosicionListView(false);
                clearSeleccionSpells();
                layoutButtonsSpells.setVisibility(View.GONE);
            }
        };
    }

    public View.OnClickListener onClickListener_BtnRestSpellSeleccionado() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                guardarPosicionListView(false);
                //los spells seleccionados se buscan en la lista filtrada
                //comparando el id del spell y el de la clase
                for (int s1 = 0; s1 < SpellSeleccionado.size(); s1++) {
                    for (int s2 = 0; s2 < adapter.SpellFiltrado.size(); s2++) {
                        if (SpellSeleccionado.get(s1).getId() == adapter.SpellFiltrado.get(s2).getId() && SpellSeleccionado.get(s1).getIdClaseSpellbook() == adapter.SpellFiltrado.get(s2).getIdClaseSpellbook()) {
                            // Zero quantity and prepared are written back, so after the reload the
                            // spell no longer has prepared 1 and leaves this list.
                            adapter.SpellFiltrado.get(s2).setCantidad(0);
                            adapter.SpellFiltrado.get(s2).setPrepared(0);
                            db.prepararSpell(codigoSpellList, SpellSeleccionado.get(s1).getIdClaseSpellbook(), SpellSeleccionado.get(s1).getId(), adapter.SpellFiltrado.get(s2).getPrepared(), adapter.SpellFiltrado.get(s2).getCantidad());
                        }
                    }
                }
                // "pendiente" marks the prepared, spellbook and all lists as not loaded, so this
                // onResume call and the other lists reload from the database.
                guardarPreferences("pendiente");
                clearSeleccionSpells();
                onResume();
                layoutButtonsSpells.setVisibility(View.GONE);
            }
        };
    }

    public View.OnClickListener onClickListener_BtnCastSpellSeleccionado() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                guardarPosicionListView(false);
                // Slots are reread so the dialogs work from current counts.
                ListaSlot = db.traerSlotsPorSpellbook(codigoSpellList, null);

                // Casting works on exactly one selected spell; more than one only shows a toast.
                if (SpellSeleccionado.size() == 1) {
                    spell spell = null;
                    // Looks up the displayed row for the selected spell by spell id and class id.
                    spell = TraerSpellPorCodigo(SpellSeleccionado.get(0).getId(), SpellSeleccionado.get(0).getIdClaseSpellbook());

                    // A level of -1 skips slot choice: the bar hides, the sound plays when sound
                    // is on and the spell has one, and the selection is cleared.
                    if (spell.getLevel() != -1) {
                        if (ListaSlot.size() > 0) {
                            // The class chooser appears only when the spellbook asks for it and
                            // has more than one class; otherwise slots of every class are offered.
                            if (mSpellbook.isChooseSlot() && mSpellbook.getListaClases().size() > 1)
                                MostrarDialogSeleccionClaseSlot(spell);
                            else
                                MostrarDialogSeleccionSlot(spell);
                        } else {
                            Toast.makeText(getActivity(), "You have no spell slots", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        layoutButtonsSpells.setVisibility(View.GONE);

                        if (!SpellSeleccionado.get(0).getSound().equals("") && PREFS_SOUND) {
                            ReproducirSonido(SpellSeleccionado.get(0).getSound());
                        }
                        clearSeleccionSpells();
                    }
                } else {
                    Toast.makeText(getActivity(), "You only cast a spell at a time!", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Collects, in ListaSlot order, the levels of slots at or above the spell's level, limited to
     * the given spellbook class unless it is -1. For example slots of levels 1, 2 and 3 and a
     * level 2 spell give {"2", "3"}; with -1, two classes holding level 2 slots give "2" twice.
     */
    private String[] ObtenerValoresSlots(spell spell, int idClaseSpellbook) {
        String[] listaValores = new String[100];
        String[] ArrayValores;
        int cont = 0;

        for (int i = 0; i < ListaSlot.size(); i++) {
            if (idClaseSpellbook != -1) {
                if (ListaSlot.get(i).getLevel_slot() >= spell.getLevel() && idClaseSpellbook == ListaSlot.get(i).getIdSpellbookClass()) {
                    listaValores[cont] = "" + ListaSlot.get(i).getLevel_slot();
                    cont++;
                }
            } else {
                if (ListaSlot.get(i).getLevel_slot() >= spell.getLevel()) {
                    listaValores[cont] = "" + ListaSlot.get(i).getLevel_slot();
                    cont++;
                }
            }
        }

        ArrayValores = new String[cont];
        for (int i = 0; i < cont; i++) {
            ArrayValores[i] = listaValores[i];
        }
        return ArrayValores;
    }

    private void MostrarDialogSeleccionClaseSlot(final spell spellSeleccionado) {
        // A one-element array lets the item listener store the choice; 0 stays when Ok is pressed
        // with nothing chosen, which only shows a toast.
        final int[] idClaseSeleccionada = {0};

        if (mSpellbook.getListaClases().size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
            builder.setTitle("Select your class")
                    .setSingleChoiceItems(TraerNombresClases(), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped index is used directly on the spellbook's class list,
                            // matching the order TraerNombresClases builds names in.
                            idClaseSeleccionada[0] = mSpellbook.getListaClases().get(which).getId();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int idClase = idClaseSeleccionada[0];
                            if (idClase != 0) {
                                idClaseSlot = idClase;
                                String[] arrayValores = ObtenerValoresSlots(spellSeleccionado, idClaseSlot);
                                if (arrayValores.length > 0) {
                                    MostrarDialogSeleccionSlot(spellSeleccionado, arrayValores, idClaseSlot);
                                } else {
                                    Toast.makeText(getActivity(), "You have no spell slots for the level of this spell!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Select a class!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Builds class names in spellbook-class order, skipping any class with no match in
     * mListaClases; returns null when none match.
     */
    private String[] TraerNombresClases() {
        ArrayList<String> listaNombres = new ArrayList<>();
        for (int i = 0; i < mSpellbook.getListaClases().size(); i++) {
            for (int j = 0; j < mListaClases.size(); j++) {
                if (mListaClases.get(j).getId() == mSpellbook.getListaClases().get(i).getClase()) {
                    listaNombres.add(mListaClases.get(j).getName());
                    break;
                }
            }
        }

        if (listaNombres.size() == 0)
            return null;

        String[] ArrayNombres = new String[listaNombres.size()];
        listaNombres.toArray(ArrayNombres);
        return ArrayNombres;
    }

    /**
     * Offers slots of every class, passing -1 as the class.
     */
    private void MostrarDialogSeleccionSlot(final spell spellSeleccionado) {
        String[] ArrayValores = ObtenerValoresSlots(spellSeleccionado, -1);
        if (ArrayValores.length > 0) {
            MostrarDialogSeleccionSlot(spellSeleccionado, ArrayValores, -1);
        } else {
            Toast.makeText(getActivity(), "You have no spell slots for the level of this spell!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a picker over the allowed slot levels and, on Ok, records the cast in the first
     * matching slot, saves it and refreshes the list through onResume.
     */
    private void MostrarDialogSeleccionSlot(final spell spellSeleccionado, final String[] ArrayValores, final int idClassSelected) {
        //CREATING AN ALERT DIALOG WITH THE PICKER AND THE BUTTONS
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        final NumberPicker aNumberPicker = new NumberPicker(getActivity());
        // The picker counts from 1 to the number of levels and shows the level strings in place of
        // those numbers.
        aNumberPicker.setMinValue(1);
        aNumberPicker.setDisplayedValues(ArrayValores);
        aNumberPicker.setMaxValue(ArrayValores.length);

        RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams aNumPicParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        aNumPicParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.setLayoutParams(numPicerParams);
        relativeLayout.addView(aNumberPicker, aNumPicParams);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme).setTitle("Select a slot:").setView(relativeLayout)

                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the picker value back into a level: with {"2", "3"} and the second
                        // entry picked, getValue() is 2, index 1, level 3.
                        int level_slot = Integer.parseInt(ArrayValores[aNumberPicker.getValue() - 1]);

                        for (int i = 0; i < ListaSlot.size(); i++) {
                            if (idClassSelected != -1) {
                                if ((ListaSlot.get(i).getLevel_slot() == level_slot) && (idClassSelected == ListaSlot.get(i).getIdSpellbookClass())) {
                                    // A slot is full when its used count has reached its quantity;
                                    // the user is warned and the dialog closed.
                                    if (ListaSlot.get(i).getCantidad_slot() <= ListaSlot.get(i).getSlots_usados()) {
                                        MostrarAviso("You can't cast this spell because you don't have more level " + ListaSlot.get(i).getLevel_slot() + " slots!");
                                        dialog.cancel();
                                    } else {
                                        if (mSpellbook.getListaClases().size() == 1) {
                                            // Used spells are stored as a comma-terminated string;
                                            // a single-class book adds "id," while several classes
                                            // add "id:classId,". For example an empty string and
                                            // spell 12 of class 4 becomes "12:4,".
                                            ListaSlot.get(i).setId_spells_usados((ListaSlot.get(i).getId_spells_usados().length() == 0) ? SpellSeleccionado.get(0).getId() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ",");
                                        } else {
                                            ListaSlot.get(i).setId_spells_usados((ListaSlot.get(i).getId_spells_usados().length() == 0) ? SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + ",");
                                            db.modificarSlot(ListaSlot.get(i), null);
                                        }
                                        db.modificarSlot(ListaSlot.get(i), null);
                                        ListaSlot.get(i).obtenerListaIdUsados();

                                        if (!spellSeleccionado.getSound().equals("") && PREFS_SOUND)
                                            ReproducirSonido(spellSeleccionado.getSound());
                                        // Warns when this cast has used the last slot of that
                                        // level.
                                        if (ListaSlot.get(i).getCantidad_slot() == ListaSlot.get(i).getSlots_usados())
                                            MostrarAviso("This is the last level " + ListaSlot.get(i).getLevel_slot() + " slot!");

                                        // Keeps the scroll position saved when Cast was pressed
                                        // through the onResume that follows.
                                        updateDescSlot = true;
                                        onResume();
                                    }
                                }
                            } else {
                                // With no class chosen, every slot of the picked level is checked
                                // in turn, whatever class it belongs to, until one is used.
                                if ((ListaSlot.get(i).getLevel_slot() == level_slot)) {
                                    if (ListaSlot.get(i).getCantidad_slot() <= ListaSlot.get(i).getSlots_usados()) {
                                        MostrarAviso("You can't cast this spell because you don't have more level " + ListaSlot.get(i).getLevel_slot() + " slots!");
                                        dialog.cancel();
                                    } else {
                                        if (mSpellbook.getListaClases().size() == 1) {
                                            // Here the single class's own id is written after the
                                            // spell id, so entries always take the "id:classId,"
                                            // form.
                                            ListaSlot.get(i).setId_spells_usados((ListaSlot.get(i).getId_spells_usados().length() == 0) ? SpellSeleccionado.get(0).getId() + ":" + mSpellbook.getListaClases().get(0).getId() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ":" + mSpellbook.getListaClases().get(0).getId() + ",");
                                        } else {
                                            ListaSlot.get(i).setId_spells_usados((ListaSlot.get(i).getId_spells_usados().length() == 0) ? SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + ",");
                                            db.modificarSlot(ListaSlot.get(i), null);
                                        }
                                        db.modificarSlot(ListaSlot.get(i), null);
                                        ListaSlot.get(i).obtenerListaIdUsados();

                                        if (!spellSeleccionado.getSound().equals("") && PREFS_SOUND)
                                            ReproducirSonido(spellSeleccionado.getSound());
                                        if (ListaSlot.get(i).getCantidad_slot() == ListaSlot.get(i).getSlots_usados())
                                            MostrarAviso("This is the last level " + ListaSlot.get(i).getLevel_slot() + " slot!");

                                        updateDescSlot = true;
                                        onResume();
                                        // Stops at the first slot of that level that still had
                                        // room.
                                        break;
                                    }

                                }
                            }
                        }
                        // Runs after the loop whatever the outcome, so the selection and bar are
                        // cleared even when no slot was used.
                        layoutButtonsSpells.setVisibility(View.GONE);
                        clearSeleccionSpells();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a message in a dialog with a single Ok button.
     */
    private void MostrarAviso(String Mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        builder.setMessage(Mensaje).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Set from the arguments on each resume; when true, filtrar builds ListaSpellsAux for the
     * selected class and sorting uses it.
     */
    boolean filtro_clase_level = false;

    /**
     * Fills ListaSpellsAux for one class: with no class it copies every prepared spell; otherwise
     * it keeps prepared spells whose class text names the class, then adds that class's subclass
     * spells, merging class texts when a spell is already in the list.
     */
    private void ListarClases(clase claseSelec) {
        ArrayList<spell> listaAux;
        ArrayList<spell> listaAux2;
        ListaSpellsAux.clear();

        if (claseSelec == null) {
            for (int i = 0; i < ListaSpells.size(); i++)
                ListaSpellsAux.add(ListaSpells.get(i));
        } else {
            //spells de la subclase
            listaAux = db.traerSpells_SubClase(claseSelec.getId(), PREFS_SORT, claseSelec.getType(), -1, 20);
            ListaSpellsAux.clear();
            listaAux2 = new ArrayList<>();
            // The clones keep the original class texts for comparison while listaAux rows are
            // being changed.
            for (spell mSpellSub : listaAux)
                listaAux2.add(mSpellSub.Clone());
            for (int i = 0; i < listaAux.size(); i++) {
                String claseNombre1 = listaAux.get(i).getClases();
                for (int j = 0; j < listaAux2.size(); j++) {
                    String claseNombre2 = listaAux2.get(j).getClases();

                    // listaAux2 holds cloned spell objects. When a spell id appears twice, each row
                    // gets both class texts. For example, rows for id 5 with "Cleric" and "Life"
                    // make the first row "Cleric/Life".
                    if (listaAux.get(i).getId() == listaAux2.get(j).getId() && !claseNombre1.contains(claseNombre2)) {
                        listaAux.get(i).setClases(claseNombre1 = claseNombre1 + "/" + claseNombre2);
                    }
                }
            }

            for (int i = 0; i < ListaSpells.size(); i++) {
                if (ListaSpells.get(i).getPrepared() != 0) {
                    // Case-insensitive: a row whose class text reads "Wizard/Sorcerer" matches the
                    // class "wizard".
                    if (ListaSpells.get(i).getClases().toLowerCase().contains(claseSelec.getName().toLowerCase())) {
                        ListaSpellsAux.add(ListaSpells.get(i));
                        // The row is the same object held in ListaSpells, so its class text there
                        // becomes the selected class name too.
                        ListaSpellsAux.get(ListaSpellsAux.size() - 1).setClases(claseSelec.getName());
                    }
                }
            }

            for (int i = 0; i < listaAux.size(); i++) {
                boolean existeEnFiltro = false;
                for (int j = 0; j < ListaSpellsAux.size(); j++) {
                    if (ListaSpellsAux.get(j).getId() == listaAux.get(i).getId()) {
                        existeEnFiltro = true;
                        //comprobar que los nombres sean iguales y sumarle
                        //la otra clase
                        if (ListaSpellsAux.get(j).getClases().equals(claseSelec.getName())) {
                            ListaSpellsAux.get(j).setClases(ListaSpellsAux.get(j).getClases() + "/" + listaAux.get(i).getClases());
                        }
                        break;
                    }
                }

                // A subclass spell not yet in the list is added only when it is prepared.
                if (!existeEnFiltro) {
                    if (listaAux.get(i).getPrepared() != 0)
                        ListaSpellsAux.add(listaAux.get(i));
                }
            }
        }
    }

    /**
     * Always stores the sort, marks the prepared list as loaded and saves the search text;
     * "pendiente" then marks the prepared, spellbook and all lists as not loaded. commit writes
     * synchronously before returning.
     */
    private void guardarPreferences(String estado) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("SORT", PREFS_SORT);
        editor.putBoolean("LISTA_CARGADA_PREPARED", true);
        editor.putString("FILTRO_BUSQUEDA_PREPARED", FiltroTextoBusqueda);
        if (estado.equals("pendiente")) {
            editor.putBoolean("LISTA_CARGADA_PREPARED", false);
            editor.putBoolean("LISTA_CARGADA_SPELLBOOK", false);
            editor.putBoolean("LISTA_CARGADA_ALL", false);
        }
        editor.commit();
    }

    /**
     * Keeps only spells whose prepared value is exactly 1 and sets their icon to PREPARED on the
     * same objects it returns; it also refreshes mListaSpellsFromSpellbook.
     */
    public ArrayList<spell> obtenerSpellsPreparados(ArrayList<spell> listaAux) {
        ArrayList<spell> ListaSpellsAux = new ArrayList<spell>();
        mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);

        for (int i = 0; i < listaAux.size(); i++) {
            if (listaAux.get(i).getPrepared() == 1) {
                ListaSpellsAux.add(listaAux.get(i));
                listaAux.get(i).setIcon("PREPARED");
            }
        }
        return ListaSpellsAux;
    }

    /**
     * Groups spells by spellbook class, in class-list order, and sorts each group with its own
     * headers using the current sort. Returns an empty list when the class list is null or has one
     * class, and drops spells whose class id matches none of them.
     */
    private ArrayList<spell> ordenarSpellsPorClase(ArrayList<spell> lista) {
        ArrayList<spell> listaOrdenada = new ArrayList<>();
        int c, i;
        if (mSpellbook.getListaClases() != null) {
            if (mSpellbook.getListaClases().size() > 1) {
                for (c = 0; c < mSpellbook.getListaClases().size(); c++) {
                    ArrayList<spell> listaAuxAux = new ArrayList<>();
                    for (i = 0; i < lista.size(); i++) {
                        if (lista.get(i).getIdClaseSpellbook() == mSpellbook.getListaClases().get(c).getId()) {
                            listaAuxAux.add(lista.get(i));
                        }
                    }
                    if (PREFS_SORT.equals("level")) {
                        listaOrdenada.addAll(SortSpellByLevel(listaAuxAux, mSpellbook.getListaClases().get(c).getId()));
                    } else
                        listaOrdenada.addAll(SortSpellByName(listaAuxAux));
                }
            }
        }
        return listaOrdenada;
    }

    /**
     * Sorts by name, then by level; Collections.sort is stable, so names stay alphabetical inside
     * each level. It then sets icons and inserts a header row before the first spell of each
     * level.
     */
    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> listaOrdenar, int idSpellbookClass) {
        Collections.sort(listaOrdenar, new OrdenarSpellPorNombre());
        Collections.sort(listaOrdenar, new OrdenarSpellPorLevel());
        ArrayList<spell> listaAux = new ArrayList<>();
        boolean pintar;
        int idSpellVacio = -1;
        String nombre;

        for (int i = 0; i < listaOrdenar.size(); i++) {
            // A spell is CHECKED when its id matches any selected spell, whatever the class;
            // otherwise it becomes PREPARED unless already CHECKED.
            if (SpellSeleccionado.size() != 0) {
                for (int j = 0; j < SpellSeleccionado.size(); j++) {
                    if (listaOrdenar.get(i).getId() == SpellSeleccionado.get(j).getId()) {
                        listaOrdenar.get(i).setIcon("CHECKED");
                        break;
                    } else {
                        if (!listaOrdenar.get(i).getIcon().equals("CHECKED")) {
                            listaOrdenar.get(i).setIcon("PREPARED");
                        }
                    }
                }
            } else {
                listaOrdenar.get(i).setIcon("PREPARED");
            }

            int nivel = listaOrdenar.get(i).getLevel();
            // A header is drawn before the first row and wherever the level differs from the row
            // before; rows flagged as separators get none.
            pintar = i == 0 && !listaOrdenar.get(i).isSeparator
                    || nivel != listaOrdenar.get(i - 1).getLevel() && !listaOrdenar.get(i).isSeparator;

            //mostrar separador
            if (pintar) {
                nombre = "";

                // Single-class header: shows this class's slot of this level in ListaSlot, or the
                // slot all classes share (class -1), for example "Slots used 2/4", or "No slots"
                // when none matches.
                if (idSpellbookClass != -1) {
                    nombre = "No slots";
                    for (slot Slot : ListaSlot) {
                        if (Slot.getLevel_slot() == nivel && (Slot.getIdSpellbookClass() == idSpellbookClass || Slot.getIdSpellbookClass() == -1)) {
                            nombre = "Slots used " + Slot.getSlots_usados() + "/" + Slot.getCantidad_slot();
                        }
                    }
                } else {
                    // For several classes, every slot of this level is listed as "used/total" in
                    // its class color, joined by gray dashes, and the text stays empty when no
                    // slot has this level.
                    for (slot Slot : ListaSlot) {
                        if (Slot.getLevel_slot() == nivel) {
                            if (nombre.length() != 0) {
                                nombre += getColoredSpanned("-", "#727272");
                            }
                            String slotDesc = Slot.getSlots_usados() + "/" + Slot.getCantidad_slot();
                            String colorSlot = "#727272";
                            if (TraerSpellbookClass(Slot.getIdSpellbookClass()) != null) {
                                // The color's "#FF" alpha prefix is removed for the font tag, so
                                // "#FF1E88E5" becomes "#1E88E5".
                                colorSlot = TraerSpellbookClass(Slot.getIdSpellbookClass()).getColor().replace("#FF", "#");
                            }
                            nombre += getColoredSpanned(slotDesc, colorSlot);
                        }
                    }
                    if (nombre.length() > 0) {
                        nombre = "Slots used " + nombre;
                    }
                }

                // Header rows are spells with negative ids counting down from -1, which is how the
                // click handler and the detail screen tell them apart.
                listaAux.add(new spell(idSpellVacio, nombre, "", listaOrdenar.get(i).getLevel(), "", "",
                        "", "", "", "", "", 0, 0, 0, 0, 0,
                        0, 0, 0, 0, "", pintar, "", false, false));
                idSpellVacio--;
            }
            listaAux.add(listaOrdenar.get(i));
        }
        return listaAux;
    }

    /**
     * Wraps text in an HTML font tag, for example ("1/3", "#727272") gives "<font
     * color=#727272>1/3</font>".
     */
    private String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Sorts by name, sets icons as SortSpellByLevel does, and inserts a header row holding the
     * first character before each new starting letter.
     */
    public ArrayList<spell> SortSpellByName(ArrayList<spell> listaOrdenar) {
        Collections.sort(listaOrdenar, new OrdenarSpellPorNombre());
        ArrayList<spell> listaAux = new ArrayList<spell>();
        char[] vectorAct, vectorAnt;
        boolean pintar;
        int idSpellVacio = -1;

        for (int i = 0; i < listaOrdenar.size(); i++) {
            if (SpellSeleccionado.size() != 0) {
                for (int j = 0; j < SpellSeleccionado.size(); j++) {
                    if (listaOrdenar.get(i).getId() == SpellSeleccionado.get(j).getId()) {
                        listaOrdenar.get(i).setIcon("CHECKED");
                        break;
                    } else {
                        if (!listaOrdenar.get(i).getIcon().equals("CHECKED")) listaOrdenar.get(i)
                                .setIcon("PREPARED");
                    }
                }
            } else
                listaOrdenar.get(i).setIcon("PREPARED");

            if (i == 0) {
                // A space is appended so an empty name still has a first character.
                vectorAct = (listaOrdenar.get(i).getName() + " ").toCharArray();
                pintar = true;
            } else {
                vectorAnt = (listaOrdenar.get(i - 1).getName() + " ").toCharArray();
                vectorAct = (listaOrdenar.get(i).getName() + " ").toCharArray();
                // Starts a new letter header when the first character changes. The comparison is
                // case-sensitive, and an empty name is grouped under a space.
                pintar = vectorAct[0] != vectorAnt[0];
            }
            //mostrar separador
            if (pintar) {
                // The header text is the first character; the level is fixed at 0 and the id
                // counts down from -1.
                listaAux.add(new spell(idSpellVacio, String.valueOf(vectorAct[0]), "", 0, "",
                        "", "", "", "", "", "", 0, 0, 0, 0, 0,
                        0, 0, 0, 0, "", pintar, "", false, false));
                idSpellVacio--;
            }

            listaAux.add(listaOrdenar.get(i));
        }
        return listaAux;
    }


    @Override
    public void onPause() {
        // The position is saved so onResume can return to it.
        guardarPosicionListView(false);
        super.onPause();
    }

    /**
     * With false, records the first visible row and its top offset, using 0 when no child is laid
     * out; with true, only resets updateDescSlot and leaves the saved position alone.
     */
    public void guardarPosicionListView(boolean desseleccionar) {
        if (!desseleccionar) {
            posicionListView = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            posicionTopListView = (v == null) ? 0 : v.getTop();
        } else {
            updateDescSlot = false;
        }
    }

    /**
     * Called with the selected count: above zero it takes the list, shows the button bar, starts
     * the action mode once and hides the banner; at zero it ends the mode, hides the bar and shows
     * the banner. The mode's title is then set to the count.
     */
    public void CambiarActionBar(int num, ArrayList<spell> listaSeleccionado) {
        if (num > 0) {
            SpellSeleccionado = listaSeleccionado;
            layoutButtonsSpells.setVisibility(View.VISIBLE);
            if (!isActionModeShowing) {
                this.mMode = ((TabsSpellbook) getActivity()).startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(getActivity()));
                isActionModeShowing = true;
                ((TabsSpellbook) getActivity()).PosicionFabButton(true);
            }
            mostrarBannerAds(false);
        } else {
            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            if (this.mMode != null) {
                this.mMode.finish();
                this.isActionModeShowing = false;
            }
            layoutButtonsSpells.setVisibility(View.GONE);
            mostrarBannerAds(true);
        }

        if (this.mMode != null) {
            this.mMode.setTitle(String.valueOf(num));
        }
    }

    /**
     * Does nothing without a banner container or when ads are turned off; otherwise moves the list
     * above the banner when shown, or above the button bar when hidden, so neither covers it.
     */
    private void mostrarBannerAds(boolean ver) {
        if (mAdBanner.adContainerView == null)
            return;

        if (donate || timeRemoveAds)
            return;

        if (ver) {
            mAdBanner.adContainerView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ABOVE, R.id.linlay_banner_ads);
            listView.setLayoutParams(params);
        } else {
            mAdBanner.adContainerView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ABOVE, R.id.layoutButtons_tabs);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Does nothing before the first onResume has built an adapter. Otherwise it resets every icon,
     * empties the shared selection, ends the action mode, reattaches the adapter so the rows
     * redraw, and restores the saved position.
     */
    public void clearSeleccionSpells() {
        guardarPosicionListView(false);
        if (adapter != null) {
            for (int i = 0; i < adapter.SpellList.size(); i++) {
                adapter.SpellList.get(i).setIcon("PREPARED");
            }
            adapter.SpellSeleccionado.clear();
            adapter.checkedCount = 0;

            if (this.mMode != null) {
                this.mMode.finish();
            }
            this.isActionModeShowing = false;

            listView.setAdapter(adapter);
            listView.setSelectionFromTop(posicionListView,posicionTopListView);
            layoutButtonsSpells.setVisibility(View.GONE);
            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            mostrarBannerAds(true);
        }
    }


    private void ReproducirSonido(String nameSound) {
        PlaySound(nameSound);
    }

    /**
     * Releases any earlier player, then prepares "<public external
     * storage>/5th_Edition_Spellbook/Audio/<name>.mp3" synchronously and starts it; the stop
     * button shows while it plays and StopPlaying runs when it completes. A missing or unreadable
     * file shows a toast and leaves no player.
     */
    public void PlaySound(String nameSound) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath() + "/" + nameSound + ".mp3");
            mediaPlayer.prepare();
            //Muestro botón para parar audio
            btnStop.showButtonInMenu(true);
            ((TabsSpellbook) getActivity()).HideFabMenuButton();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //Cuando acabe el audio oculto el botón de parar el audio

                    StopPlaying();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Audio file not found", Toast.LENGTH_LONG).show();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.start();
    }

    /**
     * Besides releasing the player and swapping the stop button back to the menu button, it clears
     * the selection, so the end of a sound also deselects the cast spell.
     */
    public void StopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        btnStop.hideButtonInMenu(true);
        ((TabsSpellbook) getActivity()).ShowFabMenuButton();
        clearSeleccionSpells();
    }

    /**
     * Stops playback only if audio is still playing when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                StopPlaying();
            }
        }
    }

    private void updateView() {
        //updating the view
        int position = 0;
        int i = 1;
        for (spell item : adapter.SpellFiltrado) {
            if (SpellSeleccionado.get(0).getId() == item.getId()) {
                position = i;
            }
            i++;
        }

        View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (v == null)
            return;

        ImageView imgView = (ImageView) v.findViewById(R.id.imgView);
        imgView.setVisibility(View.GONE);
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText("ASDASDASDASDASDASD");

    }

    /**
     * Runs before onResume, so a restored selection replaces SpellSeleccionado and is then handed
     * to the new adapter and brings back the action mode.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            SpellSeleccionado = (ArrayList<spell>) savedInstanceState.getSerializable(STATE_SELECCION);
            posicionListView = savedInstanceState.getInt(STATE_POSICION_LISTA, 0);
            posicionTopListView = savedInstanceState.getInt(STATE_TOP_LISTA, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The selection is stored as a serialized list together with the two scroll values that
        // onViewStateRestored reads back.
        outState.putSerializable(STATE_SELECCION, this.SpellSeleccionado);
        outState.putInt(STATE_POSICION_LISTA, this.posicionListView);
        outState.putInt(STATE_TOP_LISTA, this.posicionTopListView);
    }

}
