/*
 * Shows every spell from the database in a scrollable list for one spellbook, marks which spells
 * that spellbook already holds, and lets the user select spells and add them under one of the
 * spellbook's classes. onCreateView wires the views, loads the book and school lists into the
 * filter, and reads the spellbook code, LEVEL_PC and subclass from the arguments. onResume then
 * reuses or reloads the spell list through filtrar, narrows it to one class with ListarClases when
 * the class/level filter is on, inserts header rows with SortSpellByName or SortSpellByLevel, and
 * hands the result to a new adapter. SpellSeleccionado holds the selection and is handed to the
 * adapter by reference. CambiarActionBar, clearSeleccionSpells and the two buttons switch the
 * action mode, button bar and ad banner between selecting and browsing, while SharedPreferences
 * under PREFS_NAME carry the sort order, search text, class and level filters and reload flags.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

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
import com.belrador.db.spellbookClass;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.CustomListView;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnClickListener only for the add and clear buttons; onClick dispatches on the view
 * id.
 */
public class FragmentTabAllSpells extends BaseFragment implements
        View.OnClickListener {
    private final static String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private AdView adView;

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";

    CustomListView listView;
    Button btnAddSpellSeleccionado, btnClearSpellSeleccionado;
    SpellListAdapterSpellbook adapter;
    /**
     * Current selection; onResume assigns this same object to the adapter, and CambiarActionBar
     * replaces it with the list it receives, so agregarSpell and the sort methods read whatever
     * list was last assigned here.
     */
    public ArrayList<spell> SpellSeleccionado = new ArrayList<spell>();

    /**
     * Cached result of the spell query; filtrar reloads it only when it is null, a new filter came
     * in the arguments, or LISTA_CARGADA_ALL is false.
     */
    ArrayList<spell> ListaSpells = null;
    /**
     * Class-narrowed list built by ListarClases; onResume clears it first and sorts it instead of
     * ListaSpells when filtro_clase_level is set.
     */
    ArrayList<spell> ListaSpellsAux = new ArrayList<spell>();
    String FiltroClaseSeleccionada;
    int FiltroLevelSeleccionado;
    ArrayList<String> listaDescClase = new ArrayList<String>();
    ArrayList<clase> mListaClases;
    ArrayList<spellbookClass> mListaClasesSpellbook;
    ArrayList<Integer> listaCodigos;
    ArrayList<String> listaColor = new ArrayList<String>();
    String FiltroTextoBusqueda, FiltroTextoBusquedaAux;
    /**
     * Entries of this spellbook, each value a comma-separated pair whose first part is compared
     * with a spell id and second with a spellbook class id, so "12,3" means spell 12 filed under
     * class 3.
     */
    HashMap<Integer, String> mListaSpellsFromSpellbook = null;

    SharedPreferences settings;
    public static final String PREFS_NAME = "MyPrefsOrder";
    String PREFS_SORT;

    String filterBySchool;
    int filterByLevel = 0;
    /**
     * First visible row and its pixel offset from the list top, saved by guardarPosicionListView
     * and reapplied with setSelectionFromTop at the end of onResume.
     */
    int posicionListView, posicionTopListView;
    private static String STATE_SELECCION = "lista_spells_seleccionados",
            STATE_POSICION_LISTA = "posicionListView",
            STATE_TOP_LISTA = "topListView";
    int totalFiltroBook, totalFiltroSchool;
    ArrayList<book> ListaBook;
    ArrayList<school> ListaSchool;
    private boolean initialLayoutComplete = false;
    boolean search, filtro_clase_level;
    ActionMode mMode;

    DBHelper db;
    LinearLayout layoutButtonsSpells;
    int codigoSpellList, levelPC, subclase;
    boolean isActionModeShowing, LimpiarSeleccion;
    boolean PREFS_LISTA_MODIFICADA;
    BannerSpellbook mAdBanner;
    /**
     * When either flag is true, mostrarBannerAds leaves the layout untouched.
     */
    boolean donate = false, timeRemoveAds = false;
    boolean IsBuy = false;
    private static String TAG = "TAB_ALLSPELLS";

    public FragmentTabAllSpells() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_spellbook, container, false);

        listView = (CustomListView) view.findViewById(R.id.listView_class_my_spell_list);
        final View headerPadding = inflater.inflate(R.layout.padding, listView, false);
        setDummyDataWithHeader(listView, headerPadding);


        layoutButtonsSpells = (LinearLayout) view.findViewById(R.id.layoutButtons_tabs);
        // The add/clear bar starts hidden; CambiarActionBar shows it while at least one spell is
        // selected.
        layoutButtonsSpells.setVisibility(View.GONE);
        btnAddSpellSeleccionado = (Button) view
                .findViewById(R.id.btnAddSpellSeleccionado_tabs);
        btnClearSpellSeleccionado = (Button) view
                .findViewById(R.id.btnClearSpellSeleccionado_tabs);
        btnAddSpellSeleccionado.setOnClickListener(this);
        btnClearSpellSeleccionado.setOnClickListener(this);
        btnAddSpellSeleccionado.setVisibility(View.VISIBLE);
        btnClearSpellSeleccionado.setVisibility(View.VISIBLE);

        // The helper must exist before CrearFiltro, which reads books and schools through it.
        db = new DBHelper(getActivity());
        CrearFiltro();

        // The fragment must be created with arguments or this line fails; a missing key reads as
        // 0.
        codigoSpellList = getArguments().getInt("CODIGO_SPELL_LIST");
        levelPC = getArguments().getInt("LEVEL_PC");
        subclase = getArguments().getInt("CODIGO_SUBCLASE");
        search = false;
        filterByLevel = 0;
        filterBySchool = "All Schools";

        settings = getActivity().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        PREFS_SORT = settings.getString("SORT", "name");
        listaCodigos = new ArrayList<Integer>();

        // Only the position is restored here; onResume applies it after the new adapter is set.
        if (savedInstanceState != null) {
            posicionListView = savedInstanceState.getInt(STATE_POSICION_LISTA);
            posicionTopListView = savedInstanceState.getInt(STATE_TOP_LISTA);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is ignored and later positions shifted down by one, so the value sent
                // as ID_ITEM is an index into adapter.SpellFiltrado and into the lists built
                // below.
                if (position > 0) {
                    listaCodigos.clear();
                    listaDescClase.clear();
                    listaColor.clear();
                    ArrayList<spell> ListaCabecera = new ArrayList<spell>();
                    position = position - 1;
                    // Builds parallel lists over every filtered row, header rows included, so
                    // index i in each list describes the same row; rows with negative ids are the
                    // headers, also sent on their own as LISTA_CABECERA. E.g. rows [header -1,
                    // spell 7] give codes [-1, 7].
                    for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
                        listaCodigos.add(adapter.SpellFiltrado.get(i).getId());
                        listaDescClase.add(adapter.SpellFiltrado.get(i)
                                .getClases());
                        listaColor.add(TraerColor(adapter.SpellFiltrado.get(i)));
                        if (adapter.SpellFiltrado.get(i).getId() < 0) {
                            ListaCabecera.add(adapter.SpellFiltrado.get(i));
                        }
                    }

                    LimpiarSeleccion = false;

                    Intent intAbrirSpellDetail = new Intent(getActivity()
                            .getBaseContext(), SpellDetail.class);

                    FiltroTextoBusqueda = FiltroTextoBusquedaAux;
                    // An empty state writes only SORT and IS_FILTRO_BOOK_SCHOOL and leaves the
                    // reload flags as they are.
                    guardarPreferences("");

                    intAbrirSpellDetail.putExtra("ID_ITEM", position);
                    intAbrirSpellDetail.putIntegerArrayListExtra(
                            "LISTA_CODIGOS_SPELLS", listaCodigos);
                    intAbrirSpellDetail.putExtra("LISTA_DESC_CLASE",
                            listaDescClase);
                    intAbrirSpellDetail.putExtra("LISTA_CABECERA",
                            ListaCabecera);
                    intAbrirSpellDetail.putExtra("LISTA_COLOR", listaColor);

                    intAbrirSpellDetail.putExtra("SORT", PREFS_SORT);
                    intAbrirSpellDetail.putExtra("ID_SPELLBOOK",
                            codigoSpellList);
                    intAbrirSpellDetail.putExtra("COLOR_SPELLCARD",
                            db.TraerSpellListPorCodigo(codigoSpellList).getColor());
                    startActivity(intAbrirSpellDetail);
                }

            }
        });

        Activity parentActivity = getActivity();
        // Scroll callbacks and touch interception are wired only when the hosting activity
        // implements ObservableScrollViewCallbacks.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified offset after layout
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_INITIAL_POSITION)) {
                final int initialPosition = args.getInt(ARG_INITIAL_POSITION, 2);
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

        // Loaded here, before onResume, because LlenarNombreClasesSpellbook and the class lookups
        // by id or name all read this list.
        mListaClases = db.TraerClases();

        //ad banner
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        donate = prefs.getBoolean("preference_donate", false);

        mAdBanner = new BannerSpellbook(getActivity(), AD_UNIT_ID, TAG);
        // Both ad flags are read once per view creation; a later change shows up only when the
        // view is created again.
        timeRemoveAds = mAdBanner.checkTimeRemoveAds();
        mAdBanner.initAds(view);

        return view;
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean checkConnectivity() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the color of the spellbook class the spell is filed under, or a fixed default when
     * no class matches or mListaClasesSpellbook is not set yet.
     */
    private String TraerColor(spell mSpell) {
        spellbookClass mSpellbookClass;
        mSpellbookClass = TraerSpellbookClass(mSpell.getIdClaseSpellbook());
        if (mSpellbookClass != null) {
            return mSpellbookClass.getColor();
        } else {
            return "#ff455A64";
        }
    }

    /**
     * Linear search by id; null when the list is unset or no class has that id.
     */
    private spellbookClass TraerSpellbookClass(int desClaseSpellbook) {
        if (mListaClasesSpellbook != null) {
            for (spellbookClass x : mListaClasesSpellbook) {
                if (desClaseSpellbook == x.getId()) {
                    return x;
                }
            }
        }
        return null;
    }

    /**
     * Reuses an existing filter object but resets it to its defaults over the current books and
     * schools on each call, and keeps their counts.
     */
    private void CrearFiltro() {
        if (mFiltro == null) {
            mFiltro = new filtro();
        }

        ListaBook = db.traerBooks();
        ListaSchool = db.traerSchools();
        totalFiltroBook = ListaBook.size();
        totalFiltroSchool = ListaSchool.size();

        mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddSpellSeleccionado_tabs:
                btnAddSpellToSpellbook();
                break;

            case R.id.btnClearSpellSeleccionado_tabs:
                btnClearSpellSeleccionado();
                break;
        }
    }

    filtro mFiltro;

    /**
     * Keeps the cached ListaSpells unless a reload is needed, then rebuilds ListaSpellsAux for the
     * class name saved in FILTRO_CLASES when the class/level filter is on. E.g. with a cached
     * list, CrearFiltro false and IsListaCargada true, the spell query is skipped.
     */
    public void filtrar(boolean CrearFiltro, boolean IsListaCargada) {
        if (mListaSpellsFromSpellbook == null) {
            mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);

        }

        mFiltro.setActivo(true);
        db.mFiltro = mFiltro;

        if (ListaSpells == null || CrearFiltro == true || IsListaCargada == false) {
            ListaSpells = db.ListarSpells(PREFS_SORT, null);
            mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);
        }

        if (filtro_clase_level) {
            // A saved name that matches no class gives null, and ListarClases then copies the
            // whole list unchanged.
            ListarClases(TraerClasePorNombre(FiltroClaseSeleccionada));
        }
    }

    /**
     * Rebuilds the list from scratch on each resume, and also when clearSeleccionSpells calls it
     * directly, rereading preferences and arguments every time.
     */
    @Override
    public void onResume() {
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        boolean IsListaCargada, CrearFiltro;
        // Defaults to true, so a first run reuses the cache only if there is one; ListaSpells is
        // still null then, so filtrar queries anyway.
        IsListaCargada = settings.getBoolean("LISTA_CARGADA_ALL", true);
        CrearFiltro = false;
        // A filter passed in the arguments replaces the current one and forces filtrar to query
        // again.
        if (getArguments().getSerializable("FILTROS") != null) {
            mFiltro = (filtro) getArguments().getSerializable("FILTROS");
            CrearFiltro = true;
        }

        FiltroTextoBusqueda = settings.getString("FILTRO_BUSQUEDA_ALL", "");
        FiltroTextoBusquedaAux = FiltroTextoBusqueda;
        // An empty saved search turns search off; any text turns it on, and the same text is
        // applied through the adapter's filter below.
        if (FiltroTextoBusqueda.length() == 0) {
            search = false;
        } else {
            search = true;
        }
        PREFS_SORT = settings.getString("SORT", "name");
        if (ListaSpellsAux != null) {
            ListaSpellsAux.clear();
        }

        // The spellbook's classes come from the arguments on each resume and are then given
        // display names from mListaClases.
        mListaClasesSpellbook = (ArrayList<spellbookClass>) getArguments().getSerializable("LISTA_CLASES_SPELLBOOK");
        LlenarNombreClasesSpellbook();

        FiltroClaseSeleccionada = settings.getString("FILTRO_CLASES", null);
        FiltroLevelSeleccionado = settings.getInt("FILTRO_LEVEL", 0);

        if (getArguments().getBoolean("LIMPIAR_SELECCION", false) == true) {
            SpellSeleccionado.clear();
        }

        if (LimpiarSeleccion) {
            clearSeleccionSpells();
        }
        filtro_clase_level = getArguments().getBoolean("FILTRO_CLASE_LEVEL", false);
        filtrar(CrearFiltro, IsListaCargada);

        ArrayList<spell> ListaAux = new ArrayList<spell>();
        // Only "name" and "level" are handled; any other saved value leaves ListaAux empty, so the
        // list shows no rows.
        switch (PREFS_SORT) {
            case "name":
                if (filtro_clase_level) {
                    ListaAux = SortSpellByName(ListaSpellsAux);
                } else {
                    ListaAux = SortSpellByName(ListaSpells);
                }
                break;

            case "level":
                if (filtro_clase_level) {
                    ListaAux = SortSpellByLevel(ListaSpellsAux);
                } else {
                    ListaAux = SortSpellByLevel(ListaSpells);
                }
                break;
        }

        adapter = new SpellListAdapterSpellbook(ListaAux, getActivity().getApplicationContext(), codigoSpellList, "TabAllSpells", search, FiltroLevelSeleccionado, filterBySchool, levelPC, subclase, PREFS_SORT, SpellSeleccionado, null, null, this, ListaBook);
        // Same list object, not a copy, so the adapter and this fragment see one selection.
        adapter.SpellSeleccionado = SpellSeleccionado;
        adapter.ListasClasesSpellbook = mListaClasesSpellbook;
        adapter.filterByLevel = FiltroLevelSeleccionado;
        adapter.getFilter().filter(FiltroTextoBusqueda);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Restores the row and pixel offset saved by guardarPosicionListView or from the saved
        // state.
        listView.setSelectionFromTop(posicionListView, posicionTopListView);

        super.onResume();
    }

    /**
     * Copies each spellbook class's display name from the class with the same id; a class with no
     * match keeps its current name, and an absent argument list leaves nothing to do.
     */
    private void LlenarNombreClasesSpellbook() {
        if (mListaClasesSpellbook != null) {
            for (spellbookClass x : mListaClasesSpellbook) {
                for (clase y : mListaClases) {
                    if (x.getClase() == y.getId()) {
                        x.setName(y.getName());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {

        // Saving here lets the next onResume put the list back at the same row.
        guardarPosicionListView(false);
        super.onPause();

    }

    /**
     * Has no null check, so mListaClasesSpellbook must already be set.
     */
    private spellbookClass TraerSpellbookClassPorId(int idClase) {
        for (spellbookClass x : mListaClasesSpellbook) {
            if (x.getId() == idClase) {
                return x;
            }
        }
        return null;
    }

    /**
     * Inserts each selected spell under idClase unless that exact spell/class pair already exists;
     * the same spell under another class is still added. The prepared flag is false when the spell
     * is not among the filtered rows; for a filtered spell whose level is not -1, in a class that
     * prepares spells or has no class object, it is true only when the spell is in that class's
     * subclass list, and otherwise it stays true.
     */
    private void agregarSpell(int idClase) {
        boolean IsAgregado;
        boolean preparado;
        // Read fresh so the duplicate check sees rows written since the list was loaded.
        mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);
        ArrayList<Integer> ListaNoAgregadas = new ArrayList<Integer>();

        for (int x = 0; x < SpellSeleccionado.size(); x++) {
            IsAgregado = false;
            preparado = false;
            // E.g. selected spell 12 with idClase 3 matches the entry "12,3" but not "12,5".
            for (Map.Entry<Integer, String> mSpell : mListaSpellsFromSpellbook.entrySet()) {
                if (SpellSeleccionado.get(x).getId() == Integer.parseInt(mSpell.getValue().split(",")[0])
                        && idClase == Integer.parseInt(mSpell.getValue().split(",")[1])) {
                    IsAgregado = true;
                }
            }

            if (IsAgregado == false) {
                ListaNoAgregadas.add(SpellSeleccionado.get(x).getId());
            }

            if (IsAgregado == false) {

                for (spell mSpell : adapter.SpellFiltrado) {
                    if (mSpell.getId() == SpellSeleccionado.get(x).getId()) {
                        preparado = true;

                        if (mSpell.getLevel() != -1) {
                            spellbookClass s;
                            s = TraerSpellbookClassPorId(idClase);
                            boolean enSubclase = false;
                            ArrayList<spell> ListaSpellClase = db.traerSpells_SubClase(s.getSubClase(), "level", "", 0, 20);
                            for (spell x2 : ListaSpellClase) {
                                if (x2.getId() == mSpell.getId()) {
                                    enSubclase = true;
                                }
                            }

                            // Classes that don't prepare spells keep every spell prepared
                            if (s.getClaseObjeto() == null || s.getClaseObjeto().isPrepareSpell() == true) {
                                preparado = enSubclase;
                            }
                        }
                        break;
                    }
                }


                // The prepared flag is stored as 1 or 0.
                db.insertarDetalleSpellList(SpellSeleccionado.get(x).getId(), codigoSpellList, idClase, (preparado) ? 1 : 0);

            }
            // Runs once per selected spell, inserted or not, marking the prepared and spellbook
            // lists for reload while keeping this list marked loaded.
            guardarPreferences("pendiente");
        }

        // The wording follows how many spells were selected, not how many rows were inserted.
        if (SpellSeleccionado.size() > 1) {
            Toast.makeText(getActivity(), "Spells added",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Spell added",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns display names in the order of mListaClasesSpellbook, skipping classes with no
     * matching entry; null when none match, and that null becomes the dialog's item list.
     */
    private String[] TraerNombresClases() {
        ArrayList<String> NombreClases = new ArrayList<String>();
        String[] aux = null;

        for (int x = 0; x < mListaClasesSpellbook.size(); x++) {
            for (int y = 0; y < mListaClases.size(); y++) {
                if (mListaClases.get(y).getId() == mListaClasesSpellbook.get(x).getClase()) {
                    NombreClases.add(mListaClases.get(y).getName());
                    break;
                }
            }
        }

        if (NombreClases.size() == 0) {
            return null;
        }
        aux = new String[NombreClases.size()];
        NombreClases.toArray(aux);

        return aux;
    }

    /**
     * With several classes the user picks one in a dialog; with exactly one, the spells go
     * straight to it. ClaseSeleccionada is a one-element array so the anonymous listeners can
     * write to it.
     */
    public void btnAddSpellToSpellbook() {
        final int[] ClaseSeleccionada = {0};

        if (mListaClasesSpellbook.size() > 1) {

            AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
            dialogo.setTitle("Select your class").setSingleChoiceItems(TraerNombresClases(), -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The tapped index is used directly as an index into mListaClasesSpellbook,
                    // relying on the names array being in the same order.
                    ClaseSeleccionada[0] = mListaClasesSpellbook.get(which).getId();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 0 means nothing was picked, so pressing Ok without a choice only shows a
                    // toast and keeps the selection.
                    if (ClaseSeleccionada[0] != 0) {
                        agregarSpell(ClaseSeleccionada[0]);
                        guardarPosicionListView(false);
                        clearSeleccionSpells();
                    } else {
                        Toast.makeText(getActivity(),
                                "Select a class!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            dialogo.create().show();
        } else {
            agregarSpell(mListaClasesSpellbook.get(0).getId());
            guardarPosicionListView(false);
            clearSeleccionSpells();
            layoutButtonsSpells.setVisibility(View.GONE);
        }

    }

    public void btnClearSpellSeleccionado() {
        guardarPosicionListView(false);
        clearSeleccionSpells();
        layoutButtonsSpells.setVisibility(View.GONE);
    }

    /**
     * Writes the sort order and IS_FILTRO_BOOK_SCHOOL on every call; "cargada" also marks this
     * list loaded, while "pendiente" marks the prepared and spellbook lists stale and this one
     * loaded. Any other state writes nothing more.
     */
    private void guardarPreferences(String ESTADO) {
        final SharedPreferences settingsOrder = getActivity()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsOrder.edit();
        editor.putString("SORT", PREFS_SORT);
        editor.putBoolean("IS_FILTRO_BOOK_SCHOOL", true);
        if (ESTADO.length() > 0) {
            if (ESTADO.equals("cargada")) {
                editor.putBoolean("LISTA_CARGADA_ALL", true);
            }

            if (ESTADO.equals("pendiente")) {
                editor.putBoolean("LISTA_CARGADA_PREPARED", false);
                editor.putBoolean("LISTA_CARGADA_SPELLBOOK", false);
                editor.putBoolean("LISTA_CARGADA_ALL", true);
            }
        }
        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    /**
     * Linear search by id; null when no class matches.
     */
    private clase TraerClasePorCodigo(int codigoClase) {
        for (clase x : mListaClases) {
            if (x.getId() == codigoClase) {
                return x;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match; a null name matches nothing and gives null.
     */
    private clase TraerClasePorNombre(String nombreClase) {
        for (clase x : mListaClases) {
            if (x.getName().equals(nombreClase)) {
                return x;
            }
        }
        return null;
    }

    /**
     * With no class, copies ListaSpells as it is. Otherwise it collects the listed spells whose
     * class text contains the class name, then merges in the class's subclass spells, appending
     * descriptions to spells already present and adding the rest as new rows. E.g. "Bless" listed
     * as "Cleric" plus a subclass entry "Life" becomes "Cleric/Life".
     */
    private void ListarClases(clase mClase) {
        ListaSpellsAux.clear();
        if (mClase == null) {
            for (int x = 0; x < ListaSpells.size(); x++) {
                ListaSpellsAux.add(ListaSpells.get(x));
            }
        } else {
            boolean existe;
            ArrayList<spell> ListaIdSpellsSubclase = db.traerSpells_SubClase(mClase.getId(), PREFS_SORT, mClase.getType(), -1, 20);
            // The copy holds cloned spell objects, so setClases on one list is not seen through the
            // other.
            ArrayList<spell> ListaIdSpells = new ArrayList<>();
            // The clones are taken before merging, so the inner loop compares against the unmerged
            // descriptions.
            for (spell mSpellSub : ListaIdSpellsSubclase)
                ListaIdSpells.add(mSpellSub.Clone());
            // Merge the class descriptions of spells repeated within the subclass
            for (int x = 0; x < ListaIdSpellsSubclase.size(); x++) {
                String clases = ListaIdSpellsSubclase.get(x).getClases();
                for (int y = 0; y < ListaIdSpells.size(); y++) {
                    String clases2 = ListaIdSpells.get(y).getClases();
                    if (ListaIdSpellsSubclase.get(x).getId() == ListaIdSpells.get(y).getId()) {

                        // E.g. two entries for spell 9 reading "Cleric" and "Life" end up as
                        // "Cleric/Life" and "Life/Cleric"; an entry compared with its own clone is
                        // skipped because its text contains itself.
                        if (clases.contains(clases2) == false) {

                            ListaIdSpellsSubclase.get(x).setClases(clases = clases + "/" + clases2);
                        }
                    }
                }
            }

            for (int x = 0; x < ListaSpells.size(); x++) {
                // Case-insensitive substring match; clones keep the cached ListaSpells from being
                // changed by the appends below.
                if (ListaSpells.get(x).getClases().toLowerCase().contains(mClase.getName().toLowerCase())) {

                    ListaSpellsAux.add(ListaSpells.get(x).Clone());
                }
            }

            // Here the class-name check is case-sensitive; a subclass spell with no row in the
            // result is added as it is.
            for (int x = 0; x < ListaIdSpellsSubclase.size(); x++) {
                existe = false;
                for (int y = 0; y < ListaSpellsAux.size(); y++) {
                    if (ListaSpellsAux.get(y).getId() == ListaIdSpellsSubclase.get(x).getId()) {
                        existe = true;
                        if (ListaSpellsAux.get(y).getClases().contains(mClase.getName())) {
                            ListaSpellsAux.get(y).setClases(ListaSpellsAux.get(y).getClases() + "/" + ListaIdSpellsSubclase.get(x).getClases());
                        }
                        break;
                    }
                }
                if (existe == false) {
                    ListaSpellsAux.add(ListaIdSpellsSubclase.get(x));
                }
            }
        }
    }

    /**
     * For each spell, scans the spellbook entries: a match sets favorite, the SPELLBOOK icon and
     * the spellbook class id and stops; each non-matching entry before it sets UNCHECKED. With an
     * empty map the icons set by the caller stay as they are.
     */
    private void obtenerSpellsPreparados(ArrayList<spell> ListaSpells) {
        mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);
        //O(n2)
        for (int x = 0; x < ListaSpells.size(); x++) {
            for (Map.Entry<Integer, String> mSpell : mListaSpellsFromSpellbook.entrySet()) {
                if (Integer.parseInt(mSpell.getValue().split(",")[0]) == ListaSpells.get(x).getId()) {
                    ListaSpells.get(x).setFavorite(1);
                    ListaSpells.get(x).setIcon("SPELLBOOK");
                    ListaSpells.get(x).setIdClaseSpellbook(Integer.parseInt(mSpell.getValue().split(",")[1]));
                    break;
                } else {
                    ListaSpells.get(x).setIcon("UNCHECKED");
                }
            }
        }
    }

    /**
     * Sorting by name and then by level keeps names in order within each level, since
     * Collections.sort is stable. Each row is reset to GENERAL, then set to SPELLBOOK if it is in
     * the spellbook, then to CHECKED if selected, so a selected spellbook spell shows CHECKED.
     */
    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> ListaPrincipal) {
        // O(n2)
        Collections.sort(ListaPrincipal, new OrdenarSpellPorNombre());
        Collections.sort(ListaPrincipal, new OrdenarSpellPorLevel());

        ArrayList<spell> ListaAux = new ArrayList<spell>();
        int idSeparador = -1;
        try {
            int x = 0;
            for (spell s : ListaPrincipal) {
                boolean esSeparador = false;
                s.setIcon("GENERAL");
                // With an empty spellbook map, rows keep GENERAL and selected rows are not marked
                // CHECKED.
                if (mListaSpellsFromSpellbook.size() != 0) {
                    for (Map.Entry<Integer, String> mSpell : mListaSpellsFromSpellbook.entrySet()) {
                        if (s.getId() == Integer.parseInt(mSpell.getValue().split(",")[0])) {
                            ListaPrincipal.get(x).setFavorite(1);
                            ListaPrincipal.get(x).setIcon("SPELLBOOK");
                            ListaPrincipal.get(x).setIdClaseSpellbook(Integer.parseInt(mSpell.getValue().split(",")[1]));
                            break;
                        }
                    }

                    for (int y = 0; y < SpellSeleccionado.size(); y++) {
                        if (ListaPrincipal.get(x).getId() == SpellSeleccionado.get(y).getId()) {
                            ListaPrincipal.get(x).setIcon("CHECKED");
                            break;
                        }
                    }
                } else {
                    s.setIcon("GENERAL");
                }

                int actual = s.getLevel();

                // A header goes before the first spell and before each spell whose level differs
                // from the one above; e.g. levels 0,0,1 give header -1 (level 0), spell, spell,
                // header -2 (level 1), spell.
                esSeparador = (x == 0 && ListaPrincipal.get(x).isSeparator == false || actual != ListaPrincipal.get(x - 1).getLevel() && ListaPrincipal.get(x).isSeparator == false);
                if (esSeparador == true) {

                    // Header rows have negative ids counting down from -1, an empty name, the
                    // level of the spell below them and the separator flag set.
                    ListaAux.add(new spell(idSeparador, "", "", ListaPrincipal.get(x).getLevel(), "", "", "", "", "",
                            "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", esSeparador, "", false, false));
                    idSeparador = idSeparador - 1;
                }
                ListaAux.add(ListaPrincipal.get(x));
                x++;
            }
        } catch (Exception e) {
        }
        // If anything in the loop throws, the rows built so far are returned.
        return ListaAux;
    }

    /**
     * Sorts by name and puts a header row before each change of first character. A spell found in
     * the spellbook ends as SPELLBOOK even when selected, because its match breaks out of the
     * entry loop after any earlier CHECKED mark; otherwise a selected spell ends CHECKED and the
     * rest GENERAL.
     */
    public ArrayList<spell> SortSpellByName(ArrayList<spell> ListaPrincipal) {
        // O(n2)
        Collections.sort(ListaPrincipal, new OrdenarSpellPorNombre());


        ArrayList<spell> ListaAux = new ArrayList<spell>();
        try{
            int idSeparador = -1;
            for (int x = 0; x < ListaPrincipal.size(); x++) {
                if (mListaSpellsFromSpellbook.size() == 0) {
                    ListaPrincipal.get(x).setIcon("GENERAL");
                } else {
                    for (Map.Entry<Integer, String> mSpell : mListaSpellsFromSpellbook.entrySet()) {
                        try {
                            if (ListaPrincipal.get(x).getId() == Integer.parseInt(mSpell.getValue().split(",")[0])) {
                                ListaPrincipal.get(x).setIcon("SPELLBOOK");
                                ListaPrincipal.get(x).setIdClaseSpellbook(Integer.parseInt(mSpell.getValue().split(",")[1]));
                                break;
                            } else {

                                ListaPrincipal.get(x).setIcon("GENERAL");
                            }
                        } catch (Exception e) {
                        }

                        for (int y = 0; y < SpellSeleccionado.size(); y++) {
                            if (ListaPrincipal.get(x).getId() == SpellSeleccionado.get(y).getId()) {
                                ListaPrincipal.get(x).setIcon("CHECKED");
                                break;
                            }
                        }
                    }
                }

                boolean esSeparador = false;

                char[] mInicial;
                if (x == 0) {
                    // A space is appended so an empty name still has a first character to compare.
                    mInicial = (ListaPrincipal.get(x).getName() + " ").toCharArray();

                    esSeparador = true;
                } else {
                    char[] mInicialAnterior = (ListaPrincipal.get(x - 1).getName() + " ").toCharArray();


                    mInicial = (ListaPrincipal.get(x).getName() + " ").toCharArray();
                    // A header is added when the first character changes, compared
                    // case-sensitively. An empty name is grouped under a space.
                    esSeparador = !(mInicial[0] == mInicialAnterior[0]);
                }


                if (esSeparador == true) {
                    // The header's name is the shared first character and its level 0; e.g. "Aid",
                    // "Alarm", "Bane" give "A" (-1), Aid, Alarm, "B" (-2), Bane.
                    ListaAux.add(new spell(idSeparador, String.valueOf(mInicial[0]), "", 0, "", "", "", "", "",
                            "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", esSeparador, "", false, false));
                    idSeparador = idSeparador - 1;
                }

                ListaAux.add(ListaPrincipal.get(x));
            }
        }catch(Exception e){
        }

        return ListaAux;
    }

    /**
     * Saves the first visible row and its top offset so setSelectionFromTop can return to the same
     * pixel position; an empty list gives offset 0, and restart resets both to the top.
     */
    public void guardarPosicionListView(boolean restart) {
        if (restart == false) {
            posicionListView = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            posicionTopListView = (v == null) ? 0 : v.getTop();
        } else {
            posicionListView = 0;
            posicionTopListView = 0;
        }
    }

    /**
     * Called with the new selection count and list: a positive count adopts the list, shows the
     * button bar, starts the action mode once per selection session and hides the banner; zero
     * ends the action mode, hides the bar and shows the banner again. The action mode title shows
     * the count.
     */
    public void CambiarActionBar(int checkedcount, ArrayList<spell> ListaSeleccionadas) {
        if (checkedcount > 0) {
            SpellSeleccionado = ListaSeleccionadas;
            layoutButtonsSpells.setVisibility(View.VISIBLE);
            if (!isActionModeShowing) {
                // isActionModeShowing stops a second action mode from starting while one is open.
                mMode = ((TabsSpellbook) getActivity()).startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(getActivity()));
                isActionModeShowing = true;
                ((TabsSpellbook) getActivity()).PosicionFabButton(true);
            }
            mostrarBannerAds(false);
        } else {
            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            if (mMode != null) {
                mMode.finish();
                isActionModeShowing = false;
            }
            layoutButtonsSpells.setVisibility(View.GONE);
            mostrarBannerAds(true);
        }

        if (mMode != null) {
            mMode.setTitle(String.valueOf(checkedcount));
        }
    }

    /**
     * Resets every row to GENERAL, marks spellbook spells again, empties the selection the adapter
     * holds, ends the action mode and restores the banner, then calls onResume to rebuild the list
     * at the saved position. Without an adapter only the FAB call runs.
     */
    public void clearSeleccionSpells() {
        ((TabsSpellbook) getActivity()).PosicionFabButton(false);
        guardarPosicionListView(false);
        if (adapter != null) {
            for (int i = 0; i < adapter.SpellList.size(); i++) {
                adapter.SpellList.get(i).setIcon("GENERAL");
            }
            obtenerSpellsPreparados(adapter.SpellList);
            adapter.SpellSeleccionado.clear();
            adapter.checkedCount = 0;
            if (mMode != null) {
                mMode.finish();
            }
            isActionModeShowing = false;
            layoutButtonsSpells.setVisibility(View.GONE);
            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            mostrarBannerAds(true);
            onResume();
        }
    }

    /**
     * Swaps the list's ABOVE anchor between the banner container and the button bar, so the list
     * ends above whichever of them is visible.
     */
    private void mostrarBannerAds(boolean mostrar) {
        if (donate == false && timeRemoveAds == false) {
            if (mostrar) {
                mAdBanner.adContainerView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();

                // The old ABOVE rule is removed first so only the new anchor applies.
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
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs before onResume, which hands the restored selection to the new adapter.
            SpellSeleccionado = (ArrayList<spell>) savedInstanceState.getSerializable(STATE_SELECCION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The position is saved now so a restored fragment reopens at the same row.
        savedInstanceState.putSerializable(STATE_SELECCION, SpellSeleccionado);
        guardarPosicionListView(false);
        savedInstanceState.putInt(STATE_POSICION_LISTA, posicionListView);
        savedInstanceState.putInt(STATE_TOP_LISTA, posicionTopListView);
    }
}
