/*
 * Lists every spell from the database in one tab, marks those already stored in the spellbook,
 * lets the user multi-select spells and add them to one of the spellbook's classes, and opens a
 * detail screen when a row is tapped. onCreateView builds the views, the database helper and the
 * book/school filter, and reads the spellbook id, level and subclass from the arguments. Each
 * onResume reloads saved preferences (sort, search text, class and level filter), calls filtrar to
 * load spells, then sorts the list and inserts header rows. It then builds a new adapter that
 * holds the fragment's SpellSeleccionado selection list. Adding or clearing a selection goes
 * through agregarSpell and clearSeleccionSpells, and clearSeleccionSpells calls onResume again to
 * rebuild the list. The preferences file named by PREFS_NAME carries the sort, the search text and
 * "loaded" flags whose keys also name the prepared and spellbook lists.
 */
package com.belrador.spellbooks.TabSpellbookNew;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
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
import com.belrador.utils.BaseFragment;
import com.belrador.utils.CustomListView;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host activity is cast to SpellbookTabActivity in CambiarActionBar and clearSeleccionSpells,
 * so those methods only work when the fragment sits in that activity.
 */
public class SpellbookTabAllSpells extends BaseFragment implements View.OnClickListener {
    /**
     * Preferences file read in onCreateView and onResume and written by guardarPreferences; it
     * holds SORT, FILTRO_BUSQUEDA_ALL, FILTRO_CLASES, FILTRO_LEVEL and the LISTA_CARGADA_* flags.
     */
    public static final String PREFS_NAME = "MyPrefsOrder";
    /**
     * Expected to be "name" or "level"; the switch in onResume has no default, so any other value
     * leaves the displayed list empty.
     */
    String PREFS_SORT;
    int codigoSpellList;
    int levelPC;

    int filterByLevel;

    AdapterSpellbookTab adapter;
    DBHelper db;
    ArrayList<String> listaDescClase = new ArrayList<>();
    ArrayList<String> listaColor = new ArrayList<>();
    SharedPreferences settings;
    Button btnAddSpellSeleccionado;
    Button btnClearSpellSeleccionado;
    /**
     * Ids of every row the adapter currently shows, header rows included (they have negative ids),
     * so index position-1 in the detail screen lines up with the tapped row.
     */
    ArrayList<Integer> listaCodigos;
    /**
     * Scroll position and pixel offset of the first visible row; saved on pause, on save-state and
     * before selection changes, and reapplied at the end of onResume.
     */
    int posicionListView;
    int posicionTopListView;
    CustomListView listView;
    private static String STATE_POSICION_LISTA = "posicionListView";
    private static String STATE_TOP_LISTA = "topListView";
    private static String STATE_SELECCION = "lista_spells_seleccionados";


    ArrayList<clase> mListaClases;
    ArrayList<spellbookClass> mListaClasesSpellbook;
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    /**
     * When true at the next onResume, the selection is cleared before the list is rebuilt; the row
     * click sets it false before opening the detail screen.
     */
    boolean LimpiarSeleccion;

    ActionMode mMode;
    /**
     * Guards CambiarActionBar so the action mode is started only once while spells are selected.
     */
    boolean isActionModeShowing;
    LinearLayout layoutButtonsSpells;

    private AdView adView;
    LinearLayout linlayAds;
    /**
     * Set by VerificarTipoRemoveAds; together with donate it suppresses the banner both at
     * creation and in mostrarBannerAds.
     */
    boolean timeRemoveAds;

    int FiltroLevelSeleccionado;
    String FiltroClaseSeleccionada;
    boolean search;
    String FiltroTextoBusqueda;
    String FiltroTextoBusquedaAux;

    ArrayList<book> ListaBook;
    ArrayList<school> ListaSchool;

    filtro mFiltro;
    int totalFiltroBook;
    int totalFiltroSchool;
    boolean IsBuy = false;
    int subclase;
    /**
     * The same list object is handed to the adapter in onResume, so clearing it through
     * adapter.SpellSeleccionado also empties this field while both point to it; CambiarActionBar
     * and state restore replace the reference.
     */
    public ArrayList<spell> SpellSeleccionado=new ArrayList<>();
    boolean donate = false;
    /**
     * Cached full spell list; null until the first filtrar call, which reloads it only when it is
     * null, a filter came in the arguments, or the list is flagged as not loaded.
     */
    ArrayList<spell> ListaSpells=null;


    /**
     * Map values are strings of the form "spellId,spellbookClassId"; every reader splits on the
     * comma and parses index 0 as the spell id and index 1 as the spellbook class id.
     */
    HashMap<Integer, String> mListaSpellsFromSpellbook;
    String filterBySchool;
    /**
     * Holds the class-filtered result built by ListarClases; onResume sorts this instead of
     * ListaSpells when filtro_clase_level is set.
     */
    ArrayList<spell> ListaSpellsAux=new ArrayList<>();

    boolean filtro_clase_level; // true indica que el usuario selecciono un filtro por class - level

    /**
     * Stores the spellbook's id, level, subclass and colour in the arguments. onResume also reads
     * FILTROS, LISTA_CLASES_SPELLBOOK, LIMPIAR_SELECCION and FILTRO_CLASE_LEVEL from the same
     * bundle, and this factory does not put those keys.
     */
    public static SpellbookTabAllSpells newInstance(spellbook spellbook) {
        SpellbookTabAllSpells f = new SpellbookTabAllSpells();
        Bundle b = new Bundle();
        b.putInt("CODIGO_SPELL_LIST", spellbook.getId());
        b.putInt("LEVEL_PC", spellbook.getLevel());
        b.putInt("CODIGO_SUBCLASE", spellbook.getSubClass());
        b.putString("COLOR_SPELLCARD", spellbook.getColor());
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_spellbook, container, false);

        // The list view must be found before the padding view is inflated against it and before
        // any listener is attached.
        listView = (CustomListView) view.findViewById(R.id.listView_class_my_spell_list);

        View paddingView = inflater.inflate(R.layout.padding, listView, false);

        // Adds the padding view to the list; the click handler treats position 0 as a non-spell
        // row and shifts every other position by one.
        setDummyDataWithHeader(listView, paddingView);

        layoutButtonsSpells = (LinearLayout) view.findViewById(R.id.layoutButtons_tabs);
        // The add/clear button bar stays hidden until CambiarActionBar reports at least one
        // selected spell.
        layoutButtonsSpells.setVisibility(View.GONE);
        btnAddSpellSeleccionado = (Button) view.findViewById(R.id.btnAddSpellSeleccionado_tabs);
        btnClearSpellSeleccionado = (Button) view.findViewById(R.id.btnClearSpellSeleccionado_tabs);
        btnAddSpellSeleccionado.setOnClickListener(this);
        btnClearSpellSeleccionado.setOnClickListener(this);
        btnAddSpellSeleccionado.setVisibility(View.VISIBLE);
        btnClearSpellSeleccionado.setVisibility(View.VISIBLE);

        // The helper must exist before CrearFiltro, which queries it for books and schools.
        db = new DBHelper(getActivity());
        CrearFiltro();
        codigoSpellList = getArguments().getInt("CODIGO_SPELL_LIST");
        levelPC = getArguments().getInt("LEVEL_PC");
        subclase = getArguments().getInt("CODIGO_SUBCLASE");
        search = false;
        filterByLevel = 0;
        filterBySchool = "All Schools";
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        PREFS_SORT = settings.getString("SORT", "name");
        listaCodigos = new ArrayList<Integer>();

        // Only the scroll position is restored here; the selection list is restored in
        // onViewStateRestored, and both are applied when onResume rebuilds the adapter.
        if (savedInstanceState != null) {
            posicionListView = savedInstanceState.getInt(STATE_POSICION_LISTA);
            posicionTopListView = savedInstanceState.getInt(STATE_TOP_LISTA);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Builds three parallel lists over the adapter's filtered rows (id, class
                // description, colour) plus a list of the header rows alone, and passes them to
                // SpellDetail with the tapped index.
                if (position > 0) {
                    listaCodigos.clear();
                    ArrayList<spell> listaSeparadoresFragma = new ArrayList<>();

                    listaDescClase.clear();
                    listaColor.clear();

                    for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
                        listaCodigos.add(adapter.SpellFiltrado.get(i).getId());
                        listaDescClase.add(adapter.SpellFiltrado.get(i).getClases());
                        listaColor.add(TraerColor(adapter.SpellFiltrado.get(i)));
                        if (adapter.SpellFiltrado.get(i).getId() < 0) {
                            //lista auxiliar en donde solo se almacenan los separadores
                            listaSeparadoresFragma.add((spell)adapter.SpellFiltrado.get(i));
                        }
                    }

                    LimpiarSeleccion = false;
                    Intent intent = new Intent(getActivity().getBaseContext(), SpellDetail.class);
                    // Puts back the search text read in onResume before guardarPreferences("")
                    // writes the current sort; with an empty argument only SORT and
                    // IS_FILTRO_BOOK_SCHOOL are written.
                    FiltroTextoBusqueda=FiltroTextoBusquedaAux;
                    guardarPreferences("");
                    intent.putExtra("ID_ITEM", (position - 1));
                    intent.putIntegerArrayListExtra("LISTA_CODIGOS_SPELLS", listaCodigos);
                    intent.putExtra("LISTA_DESC_CLASE", listaDescClase);
                    intent.putExtra("LISTA_CABECERA", listaSeparadoresFragma);
                    intent.putExtra("LISTA_COLOR", listaColor);
                    intent.putExtra("SORT", PREFS_SORT);
                    intent.putExtra("ID_SPELLBOOK", codigoSpellList);
                    // The spellbook's colour is read from the database at click time instead of
                    // from the arguments.
                    intent.putExtra("COLOR_SPELLCARD", db.TraerSpellListPorCodigo(codigoSpellList).getColor());
                    startActivity(intent);
                }
            }

        });
        final Activity parentActivity = getActivity();
        // Scroll wiring happens only when the host activity implements
        // ObservableScrollViewCallbacks; otherwise the list scrolls without reporting to it.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            //InitialPosition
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

            // TouchInterceptionViewGroup should be a parent view other than ViewPager.
            listView.setTouchInterceptionViewGroup((ViewGroup)parentActivity.findViewById(R.id.root_prueba));

            listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        // Loaded here because LlenarNombreClasesSpellbook, TraerNombresClases and
        // TraerClasePorNombre all search this list, and onResume runs after onCreateView.
        mListaClases = db.TraerClases();

        //banners publicitarios
        adView = new AdView(getActivity());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        donate = sharedPreferences.getBoolean("preference_donate", false);

        // Must run before the visibility check below, since it sets timeRemoveAds.
        VerificarTipoRemoveAds();
        linlayAds = (LinearLayout) view.findViewById(R.id.linlay_banner_ads);

        //mostrar Banners Ads
        if (donate || timeRemoveAds)
            linlayAds.setVisibility(View.GONE);
        else {
            linlayAds.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        //validar si hay conexion internet
        if (!checkConnectivity()) {
            linlayAds.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Reads two stored timestamps; both at -1 means nothing was recorded and ads stay on. If the
     * current time is earlier than LAST_TIME_REMOVE_ADS (clock set back), ads stay on. Otherwise
     * ads are off only while less than 7,200,000 ms (two hours) have passed since
     * CLICK_TIME_REMOVE_ADS; for example, a click 3,600,000 ms ago gives true and one 8,000,000 ms
     * ago gives false.
     */
    private void VerificarTipoRemoveAds()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long clickTime=sharedPreferences.getLong("CLICK_TIME_REMOVE_ADS",-1);
        long lastTime=sharedPreferences.getLong("LAST_TIME_REMOVE_ADS",-1);
        if(clickTime==-1 && lastTime==-1)
        {
            //usuario no ha comprado el RemoveAds
            timeRemoveAds=false;
            return;
        }
        //validar que lastTime no de negativo si el usuario actualiza la fecha
        long time_out=Calendar.getInstance().getTimeInMillis()-lastTime;
        if(time_out<0)
        {
            timeRemoveAds=false;
            return;
        }

        if((Calendar.getInstance().getTimeInMillis()-clickTime) < 7200000) {
            timeRemoveAds=true;
        }
        else
        {
            timeRemoveAds=false;
        }

    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable())
            return true;
        else
            return false;

    }

    /**
     * Finds the spellbook class matching the spell's spellbook-class id and returns its colour; a
     * null class list or no match gives the fixed default colour string.
     */
    private String TraerColor(spell pSpell) {

        spellbookClass mSpellbookClass = TraerSpellbookClass(pSpell.getIdClaseSpellbook());
        if (mSpellbookClass != null)
            return mSpellbookClass.getColor();
        else
            return "#ff455A64";
    }

    /**
     * Linear search that tolerates a null class list by returning null.
     */
    private spellbookClass TraerSpellbookClass(int pIdClaseSpellbook) {
        if (mListaClasesSpellbook != null) {
            for (spellbookClass item : mListaClasesSpellbook) {
                if (pIdClaseSpellbook==item.getId())
                    return item;
            }
        }
        return null;
    }

    /**
     * Keeps an existing filter object but reloads books and schools from the database and resets
     * the filter to defaults built from them, recording how many of each exist.
     */
    private void CrearFiltro() {
        if (mFiltro == null)
            mFiltro = new filtro();
        ListaBook = db.traerBooks();
        ListaSchool = db.traerSchools();

        totalFiltroBook = ListaBook.size();
        totalFiltroSchool = ListaSchool.size();
        mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddSpellSeleccionado_tabs:
                btnAddSpellToSpellbook();
                break;
            case R.id.btnClearSpellSeleccionado_tabs:
                btnClearSpellSeleccionado();
                break;
        }
    }

    /**
     * Loads the stored spell entries if needed, marks the filter active and sets it on the helper
     * before ListarSpells runs, and reloads spells only when required. When a class-level filter
     * is active, it narrows the result into ListaSpellsAux by class name; a name that is not found
     * gives null, and ListarClases then copies every spell.
     */
    public void filtrar(boolean HayFiltro, boolean IsListaCargada) {
        if (mListaSpellsFromSpellbook == null)
            mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);//retorna los codigos de todos los spells que ya se preparates para el spellList
        mFiltro.setActivo(true);
        db.mFiltro = mFiltro;
        if (ListaSpells == null || HayFiltro ||!IsListaCargada) {
            ListaSpells = db.ListarSpells(PREFS_SORT,null);
            mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);//retorna los codigos de todos los spells que ya se preparates para el spellList
        }

        if (filtro_clase_level)
            ListarClases(TraerClasePorNombre(FiltroClaseSeleccionada));
    }

    /**
     * Order matters: arguments and preferences are read first, the spellbook classes get their
     * names, the selection is cleared if asked, filtrar loads the data, and only then is the list
     * sorted and handed to a new adapter. A missing LISTA_CARGADA_ALL preference counts as loaded.
     */
    @Override
    public void onResume() {
        //obtener filtros

        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        //verificar si la lista esta cargada completa
        boolean IsListaCargada=settings.getBoolean("LISTA_CARGADA_ALL",true);

        //verificar si hay filtros de spells en los argumentos
        boolean HayFiltro=false;
        if (getArguments().getSerializable("FILTROS") != null) {
            mFiltro = (filtro) getArguments().getSerializable("FILTROS");
            HayFiltro=true;
        }
        FiltroTextoBusqueda=settings.getString("FILTRO_BUSQUEDA_ALL","");
        FiltroTextoBusquedaAux=FiltroTextoBusqueda;
        // An empty saved search text turns search mode off; any text turns it on and is applied
        // below through the adapter's filter.
        if (FiltroTextoBusqueda.length() == 0)
            search = false;
        else
            search = true;
        PREFS_SORT = settings.getString("SORT","name");
        if(ListaSpellsAux!=null)
        ListaSpellsAux.clear();
        mListaClasesSpellbook = (ArrayList<spellbookClass>) getArguments().getSerializable("LISTA_CLASES_SPELLBOOK");
        LlenarNombreClasesSpellbook();

        // A null class name makes TraerClasePorNombre return null, since equals(null) is false for
        // every class, so ListarClases then keeps all spells.
        FiltroClaseSeleccionada=settings.getString("FILTRO_CLASES", null);
        FiltroLevelSeleccionado = settings.getInt("FILTRO_LEVEL",0);

        //limpia la lista de spells seleccionados
        if (getArguments().getBoolean("LIMPIAR_SELECCION", false)) {
            SpellSeleccionado.clear();
        }

        //limpiar seleccion
        if(LimpiarSeleccion)
        {
            clearSeleccionSpells();
        }

        filtro_clase_level=getArguments().getBoolean("FILTRO_CLASE_LEVEL",false);
        filtrar(HayFiltro, IsListaCargada);

        // Stays empty unless PREFS_SORT is "name" or "level".
        ArrayList<spell> ListaFinal=new ArrayList<>();
        //creo lista de spells
        switch (PREFS_SORT) {
            case "name":
                if(filtro_clase_level)
                    ListaFinal=SortSpellByName(ListaSpellsAux);
                else
                    ListaFinal=SortSpellByName(ListaSpells);
                break;
            case "level":
                if(filtro_clase_level)
                    ListaFinal=SortSpellByLevel(ListaSpellsAux);
                else
                    ListaFinal=SortSpellByLevel(ListaSpells);
                break;
        }

        // A fresh adapter is built on every resume, so row state such as icons comes from the sort
        // methods run just above.
        adapter = new AdapterSpellbookTab(ListaFinal, getActivity().getApplicationContext(), codigoSpellList,"TabAllSpells",
                search, FiltroLevelSeleccionado,filterBySchool, levelPC, subclase, PREFS_SORT,SpellSeleccionado,null,null,this,ListaBook);

        adapter.SpellSeleccionado=SpellSeleccionado;

        adapter.ListasClasesSpellbook=mListaClasesSpellbook;
        adapter.filterByLevel=FiltroLevelSeleccionado;
        adapter.getFilter().filter(FiltroTextoBusqueda);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Reapplies the scroll position saved by guardarPosicionListView or restored from the
        // saved state.
        listView.setSelectionFromTop(posicionListView, posicionTopListView);

        super.onResume();

    }

    /**
     * Copies each class name onto the spellbook class entry with the same class id; entries
     * without a match keep their current name.
     */
    private void LlenarNombreClasesSpellbook() {
        if (mListaClasesSpellbook != null) {
            for (spellbookClass itemSC : mListaClasesSpellbook) {
                for (clase itemClase : mListaClases) {
                    if (itemSC.getClase() == itemClase.getId()) {
                        itemSC.setName(itemClase.getName());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        guardarPosicionListView(false);
        super.onPause();
    }

    /**
     * Unlike TraerSpellbookClass, this search does not check the list for null.
     */
    private spellbookClass TraerSpellbookClassPorId(int pIdSpellbookClass) {
        for (spellbookClass item : mListaClasesSpellbook) {
            if (item.getId() == pIdSpellbookClass)
                return item;
        }
        return null;
    }

    /**
     * Reloads the stored entries, then for each selected spell checks whether the same spell id is
     * already stored under the chosen spellbook class id; only spells not yet stored are inserted.
     * The flag passed to insertarDetalleSpellList is 0 when the spell is not in the adapter's
     * filtered rows and 1 when it is. For a spell whose level is not -1, whose class object is
     * null or prepares spells, the flag is instead 1 only if the spell appears in the subclass
     * list. For example, spell 12 at level 3 that is missing from that list gets 0.
     */
    private void agregarSpell(int pIdSpellbookClass) {

        mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);
        ArrayList<Integer> listaCodigosSpellsUnicos = new ArrayList<>();
        boolean existe;

        for (int i = 0; i < SpellSeleccionado.size(); i++) {
            existe = false;
            for (Map.Entry<Integer, String> item : mListaSpellsFromSpellbook.entrySet()) {
                if (SpellSeleccionado.get(i).getId() == Integer.parseInt(item.getValue().split(",")[0]))
                    if (pIdSpellbookClass == Integer.parseInt(item.getValue().split(",")[1])) {
                        existe = true;
                    }
            }
            if (existe == false)
                listaCodigosSpellsUnicos.add(SpellSeleccionado.get(i).getId());
            if (!existe) {
                //0 si el spell no esta en la lista filtrada; si la clase prepara spells, 1 solo si el spell es de la subclase
                int isAdding = 0;
                for (spell item : adapter.SpellFiltrado) {
                    if (item.getId() == SpellSeleccionado.get(i).getId()) {
                        isAdding = 1;
                        if (item.getLevel() != -1) {
                            spellbookClass spellbookClass = TraerSpellbookClassPorId(pIdSpellbookClass);

                            int enSubClase = 0;
                            for (spell spSubClase : db.traerSpells_SubClase(spellbookClass.getSubClase(), "level", "", 0, 20)) {
                                if (spSubClase.getId() == item.getId()) {
                                    enSubClase = 1;
                                }
                            }
                            if (spellbookClass.getClaseObjeto() == null || spellbookClass.getClaseObjeto().isPrepareSpell())
                                isAdding = enSubClase;
                        }
                        break;
                    }
                }
                db.insertarDetalleSpellList(SpellSeleccionado.get(i).getId(), codigoSpellList, pIdSpellbookClass, isAdding);
            }
            // Runs once per selected spell and marks the prepared and spellbook lists as needing a
            // reload.
            guardarPreferences("pendiente");
        }
        // The plural text depends on how many spells were selected, not on how many were actually
        // inserted.
        Toast.makeText(getActivity(), (SpellSeleccionado.size() > 1) ? "Spells added" : "Spell added", Toast.LENGTH_SHORT).show();
    }

    /**
     * Names follow the order of mListaClasesSpellbook; a spellbook class whose class id is not
     * found in mListaClases adds no name. Returns null when no name is found.
     */
    private String[] TraerNombresClases() {
        ArrayList<String> listaNombreClases = new ArrayList<String>();

        for (int i = 0; i < mListaClasesSpellbook.size(); i++) {
            for (int j = 0; j < mListaClases.size(); j++) {
                if (mListaClases.get(j).getId() == mListaClasesSpellbook.get(i).getClase()) {
                    listaNombreClases.add(mListaClases.get(j).getName());
                    break;
                }
            }
        }
        if (listaNombreClases.size() == 0)
            return null;
        String[] mNombreClaseArray = new String[listaNombreClases.size()];
        listaNombreClases.toArray(mNombreClaseArray);
        return mNombreClaseArray;
    }

    /**
     * With more than one spellbook class the user picks one in a dialog; otherwise the only class
     * is used directly. The one-element array lets the anonymous listener store the choice, and 0
     * means nothing was picked, so Ok with no choice shows a toast and adds nothing.
     */
    public void btnAddSpellToSpellbook() {
        final int[] id_spellbookclass_seleccionado = {0};

        if (mListaClasesSpellbook.size() > 1) {
            AlertDialog dialog1 = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogTheme)
                    .setTitle("Select your class")
                    .setSingleChoiceItems(TraerNombresClases(), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            id_spellbookclass_seleccionado[0] = mListaClasesSpellbook.get(which).getId();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int idSpellClassSelect = id_spellbookclass_seleccionado[0];
                            if (idSpellClassSelect != 0) {
                                agregarSpell(idSpellClassSelect);
                                guardarPosicionListView(false);
                                // Clearing the selection also hides the button bar and calls
                                // onResume, so the list is rebuilt with the new spellbook icons.
                                clearSeleccionSpells();

                            } else {
                                Toast.makeText(getActivity(), "Select a class!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create();
            dialog1.show();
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
     * Always writes the sort and sets IS_FILTRO_BOOK_SCHOOL. "cargada" only marks the all-spells
     * list loaded, while "pendiente" also marks the prepared and spellbook lists not loaded.
     * commit writes synchronously, so the values are stored before startActivity or the toast that
     * follows.
     */
    private void guardarPreferences(String pCargar) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString("SORT", PREFS_SORT);
        editor.putBoolean("IS_FILTRO_BOOK_SCHOOL", true);

        //verificar si la lista esta cargada
        if(pCargar.length()>0)
        {
            //la lista ya esta cargada
            if(pCargar.equals("cargada"))
            {
                editor.putBoolean("LISTA_CARGADA_ALL", true);
            }
            //agregar un nuevo spell a la lista, esto ya no esta cargada
            if(pCargar.equals("pendiente"))
            {
                editor.putBoolean("LISTA_CARGADA_PREPARED", false);
                editor.putBoolean("LISTA_CARGADA_SPELLBOOK",false);
                editor.putBoolean("LISTA_CARGADA_ALL", true);
            }

        }
        editor.commit();
    }

    private clase TraerClasePorCodigo(int pIdClase) {
        for (clase item : mListaClases) {
            if (item.getId() == pIdClase)
                return item;
        }
        return null;
    }
    /**
     * Exact, case-sensitive match on the class name; returns null when none matches.
     */
    private clase TraerClasePorNombre(String pName) {
        for (clase item : mListaClases) {
            if (item.getName().equals(pName))
                return item;
        }
        return null;
    }
    /**
     * Rebuilds ListaSpellsAux for one class. A null class copies every spell object without
     * cloning. Otherwise it merges subclass spells that share an id, clones each spell whose class
     * text contains the class name (case-insensitive), and then adds the subclass spells. A
     * subclass spell whose id is already present is not added again; its description is appended
     * to the existing row only when that row's class text contains the class name
     * case-sensitively.
     */
    private void ListarClases(clase  pClaseFiltro)
    {
        ArrayList<spell> ListaTemp=new ArrayList<>();
        ListaSpellsAux.clear();

        if(pClaseFiltro==null)
        {
            //lista todos los spells
            for(int i=0;i<ListaSpells.size();i++)
            {
                ListaSpellsAux.add(ListaSpells.get(i));
            }
        }
        else
        {
            //traer todos los spells de la subclase
            ArrayList<spell> ListaSpellSubClase=db.traerSpells_SubClase(pClaseFiltro.getId(),PREFS_SORT,pClaseFiltro.getType(),-1, 20);
            // ListaTemp holds cloned spell objects; a description changes only when two rows share
            // an id, e.g. "Wizard" and "Cleric" give "Wizard/Cleric".
            for(spell sp:ListaSpellSubClase)
                ListaTemp.add(sp.Clone());
            //buscar si el spells es el mismo y existen con distintas clases actualizar la descripcion de la clase
            for(int posSubClase=0;posSubClase<ListaSpellSubClase.size();posSubClase++)
            {
                String mDescSubClase=ListaSpellSubClase.get(posSubClase).getClases();

                for(int posTemp=0;posTemp<ListaTemp.size();posTemp++)
                {
                    String mDescTemp=ListaTemp.get(posTemp).getClases();
                    if(ListaSpellSubClase.get(posSubClase).getId()==ListaTemp.get(posTemp).getId() && !mDescSubClase.contains(mDescTemp))
                        ListaSpellSubClase.get(posSubClase).setClases(mDescSubClase=mDescSubClase+"/"+mDescTemp);
                }
            }

            //filtar todos los spells en donde el texto contenga el nombre de la clase
            for(int i=0;i<ListaSpells.size();i++)
            {
                //listar todos los de la clase, spells
                if(ListaSpells.get(i).getClases().toLowerCase().contains(pClaseFiltro.getName().toLowerCase()))
                    ListaSpellsAux.add(ListaSpells.get(i).Clone());
            }

            //en ListaSpellSubClase tengo los spells, y en ListaSpellAux tengo los spells que tienen la palabra, ahora con ifs lo agrego a lista auxiliar
            for(int j=0;j<ListaSpellSubClase.size();j++) {
                boolean isRepeated = false;
                for (int i = 0; i < ListaSpellsAux.size(); i++) {
                    if (ListaSpellsAux.get(i).getId() == ListaSpellSubClase.get(j).getId()) {
                        if (ListaSpellsAux.get(i).getClases().contains(pClaseFiltro.getName()))
                            ListaSpellsAux.get(i).setClases(ListaSpellsAux.get(i).getClases() + "/" + ListaSpellSubClase.get(j).getClases());
                        isRepeated=true;
                        break;
                    }
                }
                if(!isRepeated)
                    ListaSpellsAux.add(ListaSpellSubClase.get(j));
            }
        }
    }

    /**
     * For each spell, scans the stored entries. A match sets favourite, the SPELLBOOK icon and the
     * spellbook class id, then stops; every non-matching entry scanned before it sets UNCHECKED.
     * So an unstored spell ends as UNCHECKED, while an empty map leaves whatever icon the caller
     * set.
     */
    private void obtenerSpellsPreparados(ArrayList<spell> pListaSpell)
    {
        //obtener spells preparados desde spellbook
        mListaSpellsFromSpellbook = db.traerCodigosSpells_spellList(codigoSpellList);
        for (int i = 0; i < pListaSpell.size(); i++) {
            for (Map.Entry<Integer, String> item : mListaSpellsFromSpellbook.entrySet()) {
                if (Integer.parseInt(item.getValue().split(",")[0]) == pListaSpell.get(i).getId()) {
                    pListaSpell.get(i).setFavorite(1);
                    pListaSpell.get(i).setIcon("SPELLBOOK");
                    pListaSpell.get(i).setIdClaseSpellbook(Integer.parseInt(item.getValue().split(",")[1]));
                    break;
                }
                pListaSpell.get(i).setIcon("UNCHECKED");
            }
        }
    }

    /**
     * Sorts by name and then by level; Collections.sort is stable, so names stay alphabetical
     * within each level. Each spell starts as GENERAL, becomes SPELLBOOK if stored, and becomes
     * CHECKED if selected, so selection wins; the selection is only checked when the spellbook has
     * entries. A header row with a decreasing negative id (-1, -2, …) is inserted at the first row
     * and whenever the level changes. Levels 0,0,1 give header -1, two spells, header -2, one
     * spell.
     */
    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> pListaSpells) {

        Collections.sort(pListaSpells, new OrdenarSpellPorNombre());
        Collections.sort(pListaSpells, new OrdenarSpellPorLevel());

        ArrayList<spell> listaAuxAdapter = new ArrayList<>();
        int letterInit=-1;
        int level;
        boolean cabecera=false;

        // Any exception ends the loop silently and returns the rows built so far.
        try {
            int i = 0;
            for (spell item : pListaSpells) {
                item.setIcon("GENERAL");
                //obtener spells preparados desde spellbook
                if (mListaSpellsFromSpellbook.size() != 0) {
                    for (Map.Entry<Integer, String> spell : mListaSpellsFromSpellbook.entrySet()) {
                        if (item.getId() == Integer.parseInt(spell.getValue().split(",")[0])) {
                            pListaSpells.get(i).setFavorite(1);
                            pListaSpells.get(i).setIcon("SPELLBOOK");
                            pListaSpells.get(i).setIdClaseSpellbook(Integer.parseInt(spell.getValue().split(",")[1]));
                            break;

                        }
                    }

                    //esto es por el lado del filtro select spell
                    for (int k = 0; k < SpellSeleccionado.size(); k++) {
                        if (pListaSpells.get(i).getId() == SpellSeleccionado.get(k).getId()) {
                            pListaSpells.get(i).setIcon("CHECKED");
                            break;
                        }
                    }
                } else
                    item.setIcon("GENERAL");
                level = item.getLevel();
                cabecera = false;
                if (i == 0 && !pListaSpells.get(i).isSeparator) {
                    cabecera = true;
                } else {
                    if (level != pListaSpells.get(i - 1).getLevel() && !pListaSpells.get(i).isSeparator) {
                        cabecera = true;
                    }
                }

                if (cabecera) {
                    listaAuxAdapter.add(new spell(letterInit, "", "", pListaSpells.get(i).getLevel(), "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", cabecera, "", false, false));
                    letterInit--;
                }

                listaAuxAdapter.add(pListaSpells.get(i));
                i++;
            }

        } catch (Exception e) {

        }
        return listaAuxAdapter;
    }

    /**
     * Sorts by name and inserts a header whenever the first character differs from the previous
     * name's, using ids -1, -2, … so the row click can tell headers apart by a negative id. "Aid",
     * "Alarm", "Bane" give header "A" (-1), Aid, Alarm, header "B" (-2), Bane; the character
     * comparison is case-sensitive.
     */
    public ArrayList<spell> SortSpellByName(ArrayList<spell> pListaSpells) {

        Collections.sort(pListaSpells, new OrdenarSpellPorNombre());
        int letterInit=-1;
        boolean cabecera;
        ArrayList<spell> listaAuxAdapter = new ArrayList<>();
        char[] letter = null;

        try {
            for (int i = 0; i < pListaSpells.size(); i++) {

                if (mListaSpellsFromSpellbook.size() == 0) {
                    pListaSpells.get(i).setIcon("GENERAL");
                } else {
                    // Each non-matching entry resets the icon to GENERAL and then applies CHECKED
                    // if the spell is selected, while a matching entry sets SPELLBOOK and breaks
                    // first. A stored spell therefore ends as SPELLBOOK even when selected, and an
                    // unstored selected spell ends as CHECKED.
                    for (Map.Entry<Integer, String> spell : mListaSpellsFromSpellbook.entrySet()) {
                        try {
                            if (pListaSpells.get(i).getId() == Integer.parseInt(spell.getValue().split(",")[0])) {
                                pListaSpells.get(i).setIcon("SPELLBOOK");
                                pListaSpells.get(i).setIdClaseSpellbook(Integer.parseInt(spell.getValue().split(",")[1]));
                                break;
                            } else {
                                pListaSpells.get(i).setIcon("GENERAL");
                            }
                        } catch (Exception e) {

                        }

                        //esto es por el lado del filtro select spell
                        for (int k = 0; k < SpellSeleccionado.size(); k++) {
                            if (pListaSpells.get(i).getId() == SpellSeleccionado.get(k).getId()) {
                                pListaSpells.get(i).setIcon("CHECKED");
                                break;
                            }
                        }
                    }
                }

                //si cabecera es verdadero agrego una cabecera a la lista
                if (i == 0) {
                    cabecera = true;
                    // A space is appended so that an empty name still has a first character to
                    // compare.
                    letter = (pListaSpells.get(i).getName() + " ").toCharArray();
                } else {
                    char[] letter_l = (pListaSpells.get(i - 1).getName() + " ").toCharArray();
                    letter = (pListaSpells.get(i).getName() + " ").toCharArray();
                    if (letter_l[0] == letter[0])
                        cabecera = false;
                    else
                        cabecera = true;
                }

                if (cabecera) {
                    listaAuxAdapter.add(new spell(letterInit, String.valueOf(letter[0]), "", 0, "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", cabecera, "", false, false));
                    letterInit--;
                }
                listaAuxAdapter.add(pListaSpells.get(i));
            }

        } catch (Exception e) {

        }
        return listaAuxAdapter;
    }

    /**
     * Records the first visible position and the top offset of the first child (0 when no child
     * exists); passing true resets both to zero instead.
     */
    public void guardarPosicionListView(boolean pBorrar) {
        if (!pBorrar) {
            posicionListView = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            posicionTopListView = (v == null) ? 0 : (v.getTop());
        } else {
            posicionListView = 0;
            posicionTopListView = 0;
        }
    }

    /**
     * With a positive count it adopts the passed list as the selection, shows the button bar,
     * starts the action mode once and hides the banner. With zero it ends the action mode, hides
     * the bar and shows the banner again. The action mode title shows the count.
     */
    public void CambiarActionBar(int pSpellSeleccionado, ArrayList<spell> pListaSelecion) {
        if (pSpellSeleccionado > 0) {
            SpellSeleccionado = pListaSelecion;
            layoutButtonsSpells.setVisibility(View.VISIBLE);
            if (!isActionModeShowing) {
                mMode = ((SpellbookTabActivity) getActivity()).startSupportActionMode(new SpellbookTabActivity.AnActionModeOfEpicProportions(getActivity()));
                isActionModeShowing = true;
                ((SpellbookTabActivity) getActivity()).PosicionFabButton(true);
            }
            mostrarBannerAds(false);
        } else {
            ((SpellbookTabActivity) getActivity()).PosicionFabButton(false);
            if (mMode != null) {
                mMode.finish();
                isActionModeShowing = false;
            }
            layoutButtonsSpells.setVisibility(View.GONE);
            mostrarBannerAds(true);
        }
        if (mMode != null)
            mMode.setTitle(String.valueOf(pSpellSeleccionado));

    }

    /**
     * Resets every adapter row to GENERAL and re-marks the stored spells, then empties the
     * selection and the checked count, ends the action mode, hides the bar and restores the
     * banner. It calls onResume directly so the list is rebuilt; when no adapter exists yet, only
     * the FAB position is reset.
     */
    public void clearSeleccionSpells() {
        ((SpellbookTabActivity) getActivity()).PosicionFabButton(false);
        guardarPosicionListView(false);
        if (adapter != null) {
            for (int i = 0; i < adapter.SpellList.size(); i++)
                adapter.SpellList.get(i).setIcon("GENERAL");
            obtenerSpellsPreparados(adapter.SpellList);

            adapter.SpellSeleccionado.clear();
            adapter.checkedCount = 0;
            if (mMode != null)
                mMode.finish();
            isActionModeShowing = false;
            layoutButtonsSpells.setVisibility(View.GONE);
            ((SpellbookTabActivity) getActivity()).PosicionFabButton(false);
            mostrarBannerAds(true);

            onResume();
        }
    }

    /**
     * Does nothing when ads are disabled. Otherwise it shows or hides the banner and re-anchors
     * the list above the banner or above the button bar, so the list never sits under the visible
     * one.
     */
    private void mostrarBannerAds(boolean PMostrar) {
        if (donate || timeRemoveAds) {
            return;
        }
        RelativeLayout.LayoutParams loteria = null;
        if (PMostrar) {
            linlayAds.setVisibility(View.VISIBLE);
            loteria = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            loteria.removeRule(RelativeLayout.ABOVE);
            loteria.addRule(RelativeLayout.ABOVE, R.id.linlay_banner_ads);
            listView.setLayoutParams(loteria);
        } else {
            linlayAds.setVisibility(View.GONE);
            loteria = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            loteria.removeRule(RelativeLayout.ABOVE);
            loteria.addRule(RelativeLayout.ABOVE, R.id.layoutButtons_tabs);
            listView.setLayoutParams(loteria);
        }
    }

    /**
     * Restores the selection list saved by onSaveInstanceState; onResume then hands it to the new
     * adapter.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            SpellSeleccionado = (ArrayList<spell>) savedInstanceState.getSerializable(STATE_SELECCION);
        }
    }
    /**
     * Saves the selection and takes a fresh scroll position so that a recreated fragment reopens
     * at the same row.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(STATE_SELECCION, SpellSeleccionado);

        guardarPosicionListView(false);
        savedInstanceState.putInt(STATE_POSICION_LISTA, posicionListView);
        savedInstanceState.putInt(STATE_TOP_LISTA, posicionTopListView);

    }

}
