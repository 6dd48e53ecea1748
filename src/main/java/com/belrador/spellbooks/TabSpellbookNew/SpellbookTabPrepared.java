/*
 * Shows the prepared spells of one spellbook as a list broken up by letter or level header rows,
 * and lets the user unprepare, clear or cast the selected spells against the spellbook's spell
 * slots. onCreateView reads the spellbook id, character level, subclass and colour that
 * newInstance stored in the arguments. It then loads classes, books, schools and slots through
 * DBHelper and sets up sound and a banner ad. onResume rebuilds everything on each call: it reads
 * the sort, search and class or level filter preferences and lets filtrar reload or reuse the
 * list. It then sorts the list with header rows, flags subclass bonus spells, builds a new
 * AdapterSpellbookTab and records in SharedPreferences that the list is loaded. The button
 * listeners write to the database and then call onResume again, and the SpellSeleccionado list,
 * shared with the adapter and the action mode, carries the current selection between them.
 */
package com.belrador.spellbooks.TabSpellbookNew;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.belrador.utils.Other.SoundManager;
import com.spellsdd5.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class SpellbookTabPrepared extends Fragment {
    /**
     * Folder under the external public storage directory in which PlaySound looks for
     * "<sound>.mp3" files.
     */
    public static String MY_PATH_AUDIO = "5th_Edition_Spellbook/Audio";

    /**
     * Set in onAttach from the host activity and cleared in onDetach; onCreateView passes it to
     * the RecyclerViewAdapter.
     */
    private OnListFragmentInteractionListener mListener;
    DBHelper db;
    /**
     * Holds only spells whose prepared value is 1. filtrar reloads it when it is null, when
     * filters arrive, or when the prepared list was marked as modified.
     */
    ArrayList<spell> ListaSpells;
    /**
     * Subset built by ListarClases when the class or level filter is on; onResume clears it first
     * so ListarClases starts from empty.
     */
    ArrayList<spell> ListaSpellsAux = new ArrayList<>();
    /**
     * Slots of this spellbook. They are reloaded in onCreateView, in onResume and before each
     * cast, so the header text and the slot dialogs see current usage.
     */
    ArrayList<slot> ListaSlot = new ArrayList<>();
    ArrayList<book> ListaBook;
    ArrayList<school> ListaSchool;
    /**
     * Replaced by a new adapter on every onResume. Several methods read its SpellFiltrado and
     * SpellList, so they expect onResume to have run at least once; only clearSeleccionSpells
     * checks for null.
     */
    AdapterSpellbookTab adapter;
    /**
     * Created with default values in CrearFiltro, replaced in onResume by a "FILTROS" argument
     * when one is present, and handed to db.mFiltro in filtrar.
     */
    filtro mFiltro;
    spellbook mSpellbook;
    ArrayList<clase> mListaClases;
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    String colorSpellcard;
    int codigoSpellList;
    int subclase;
    int levelPC;

    ArrayList<Integer> listaCodigos ;
    ArrayList<String> listaColor = new ArrayList<>();
    ArrayList<String> listaBonus = new ArrayList<>();
    ArrayList<String> listaDescClase = new ArrayList<>();
    HashMap<Integer, String> mListaSpellsFromSpellbook;
    /**
     * SharedPreferences file holding the sort order, the search text and the loaded or pending
     * flags for this list and the other spell lists.
     */
    public static final String PREFS_NAME = "MyPrefsOrder";
    /**
     * Expected to be "name" or "level". With any other value the switch in onResume matches no
     * case, and the adapter receives an empty list.
     */
    String PREFS_SORT;
    boolean PREFS_SOUND=false;
    SharedPreferences settings; //Obtener preferencias de ordenamiento de la lista de spells
    /**
     * Read from preferences in onResume and forced back to false when the spellbook has a single
     * class.
     */
    boolean SORT_CLASS=false;

    boolean donate=false;
    /**
     * Set by VerificarTipoRemoveAds; true only within two hours of the remove-ads click time.
     */
    boolean timeRemoveAds=false;
    /**
     * Initial level and school values passed to the adapter constructor. The level actually
     * applied comes from FILTRO_LEVEL through adapter.filterByLevel.
     */
    int filterByLevel=0;
    String filterBySchool;
    boolean search;
    boolean IsFiltroBookSchool=true;
    int totalFiltroBook;
    int totalFiltroSchool;
    /**
     * Spellbook class id chosen in the class dialog before casting; -1 means no class was chosen.
     */
    int idClaseSlot=-1;
    /**
     * Current selection. After onResume the adapter holds this same list object, so a change made
     * through either side shows in both. CambiarActionBar can replace it, and it is saved and
     * restored with the instance state.
     */
    public ArrayList<spell> SpellSeleccionado = new ArrayList<>();
    /**
     * Keys under which onSaveInstanceState stores the selection and the list positions.
     */
    private static String STATE_SELECCION = "lista_spells_seleccionados";
    private static String STATE_TOP_LISTA = "topListView";
    private static String STATE_POSICION_LISTA = "posicionListView";
    int posicionListView;
    int posicionTopListView;


    /**
     * Makes the global-layout listener load the banner only once per view; onDestroyView resets it
     * so a new view loads its banner again.
     */
    private boolean initialLayoutComplete=false;
    private AdView adView;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    LinearLayout adContainerView;
    String FiltroTextoBusqueda;
    String FiltroClaseSeleccionada;
    String FiltroTextoBusquedaAux;
    int FiltroLevelSeleccionado;
    /**
     * When true, onResume clears the selection, icons included, before filtering.
     */
    boolean LimpiarSeleccion;
    boolean PREFS_LISTA_MODIFICADA;
    /**
     * Taken from the FILTRO_CLASE_LEVEL argument. When true, onResume sorts ListaSpellsAux, the
     * class-filtered list, instead of the full prepared list.
     */
    boolean filtro_clase_level=false;
    ActionMode mMode;
    /**
     * Keeps CambiarActionBar from starting a second action mode while one is already on screen.
     */
    boolean isActionModeShowing;
    Button btnRestSpellSeleccionado,btnClearSpellSeleccionado,btnCastSpellSeleccionado;
    FloatingActionButton btnStop;
    SoundManager snd;
    /**
     * Set to true after a slot is spent; the guardarPosicionListView call at the end of onResume
     * sets it back to false.
     */
    boolean updateDescSlot=false;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance passes the data through arguments instead.
     */
    public SpellbookTabPrepared() {
    }

    /**
     * Copies the spellbook's id, level, subclass and colour into the arguments Bundle, which
     * survives fragment re-creation; onCreateView reads the values back under the same keys.
     */
    public static SpellbookTabPrepared newInstance(spellbook mSpellbook) {
        SpellbookTabPrepared fragment = new SpellbookTabPrepared();

        Bundle args = new Bundle();
        args.putInt("CODIGO_SPELL_LIST", mSpellbook.getId());
        args.putInt("LEVEL_PC", mSpellbook.getLevel());
        args.putInt("CODIGO_SUBCLASE", mSpellbook.getSubClass());
        args.putString("COLOR_SPELLCARD", mSpellbook.getColor());

        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tab_spellbook2, container, false);
        db = new DBHelper(getActivity());
        // db must exist before this call, because CrearFiltro loads the books and schools through
        // it.
        CrearFiltro();
        //Cargar datos que le pasan al frgamento segun el sppell list
        codigoSpellList = getArguments().getInt("CODIGO_SPELL_LIST");
        levelPC = getArguments().getInt("LEVEL_PC");
        subclase = getArguments().getInt("CODIGO_SUBCLASE");
        colorSpellcard= getArguments().getString("COLOR_SPELLCARD");

        //Incializar
        search=false;
        filterByLevel=0;
        filterBySchool="All Schools";

        //Objetos
        mSpellbook = db.TraerSpellListPorCodigo(codigoSpellList);
        // mSpellbook and mListaClases must both be loaded before AgregarClasesSpellbook, which
        // matches the two by class id.
        mListaClases =db.TraerClases();
        ListaBook =db.traerBooks();
        ListaSchool=db.traerSchools();
        AgregarClasesSpellbook();//Agrega las clases del spellbook
        // A null second argument is passed through as is; the result is replaced again in onResume
        // before it is used for casting.
        ListaSlot =db.traerSlotsPorSpellbook(codigoSpellList, null);

        //Preferences
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0); // Las preferencias con el orden de la lista
        // When nothing is stored yet, the list sorts by name.
        PREFS_SORT=settings.getString("SORT", "name");//Valores por defecto, orden por nombre
        SharedPreferences settings_common = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The sound switch and the donate flag live in the default preferences, not in PREFS_NAME.
        PREFS_SOUND=settings_common.getBoolean("switch_preference_sound", false);
        donate=settings_common.getBoolean("preference_donate",false);

        //Incical listas a utilizar
        listaCodigos =new ArrayList<>();
        // First load: every spell of this spellbook in PREFS_SORT order, narrowed to the ones
        // prepared.
        ListaSpells =obtenerSpellsPreparados(db.traerSpells_spellBook(codigoSpellList,PREFS_SORT));


        // Set up the list.
        if (view instanceof RecyclerView) {
            // The adapter is attached here only when the inflated root is itself a RecyclerView;
            // it shows the first ListaSpells through RecyclerViewAdapter with the host listener.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new RecyclerViewAdapter(ListaSpells, mListener));
        }


        //Sound
        snd = new SoundManager(getActivity().getApplicationContext());
        // While this activity is in front, the hardware volume keys adjust the music stream that
        // the spell sounds play on.
        this.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Keeps the id that SoundManager returns for the loaded raw sound.
        laser = snd.load(R.raw.you_shall_not_pass);




        //BANNER ADS
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // The banner container is looked up in the activity's layout, not in this fragment's view,
        // so the host activity must provide linlay_banner_ads.
        adContainerView = (LinearLayout) getActivity().findViewById(R.id.linlay_banner_ads);
        adView = new AdView(getActivity());
        adContainerView.addView(adView);
        // The banner waits for the first layout pass so that the container has a width for
        // getAdSize. The flag matters because this listener fires on every later layout pass too.
        adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!initialLayoutComplete) {
                    initialLayoutComplete = true;
                    loadBanner();//cargar banners
                }
            }
        });

        // Computes timeRemoveAds from the stored click and last-use times.
        VerificarTipoRemoveAds();

        if(!donate) {
        }

        //Verifica la conexion
        checkConnectivity();
        return view;
    }
    /**
     * Sets the unit id and an adaptive size, then loads a default request. The size must be known
     * before loading, which is why this runs only from the layout listener.
     */
    private void loadBanner() {
        adView.setAdUnitId(AD_UNIT_ID);//Ad Unit ID
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    /**
     * Turns the container width from pixels into dp. Example: a 1080 px container at density 2.75
     * gives (int)(1080 / 2.75) = 392 dp. A container not yet laid out reports 0, and then the
     * window width is used. getCurrentWindowMetrics requires API level 30 or higher.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Rect bounds = getActivity().getWindowManager().getCurrentWindowMetrics().getBounds();
        float widthPixels = bounds.width();
        float adWidthPixels = adContainerView.getWidth();
        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0){
            adWidthPixels = widthPixels;
        }

        int adWidth = (int) (adWidthPixels / getResources().getDisplayMetrics().density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * Both stored values are milliseconds, and -1 means never set. Example: a click at time T and
     * a check at T + 3,600,000 gives one hour, which is under 7,200,000 ms (two hours), so the
     * result is true. If the clock reads earlier than LAST_TIME_REMOVE_ADS, the result is false
     * whatever the click time.
     */
    private void VerificarTipoRemoveAds() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences((getActivity()));
        long CLICK_TIME_REMOVE_ADS=settings.getLong("CLICK_TIME_REMOVE_ADS", -1);
        long LAST_TIME_REMOVE_ADS=settings.getLong("LAST_TIME_REMOVE_ADS", -1);

        //=-1,entonces no a estado en el estado removeADs aun
        if(CLICK_TIME_REMOVE_ADS==-1&&LAST_TIME_REMOVE_ADS==-1)
            timeRemoveAds=false;
            //Fecha actual<0, es porque el usuario a cambiado la fecha del tel,
        else if(Calendar.getInstance().getTimeInMillis()-LAST_TIME_REMOVE_ADS<0)
            timeRemoveAds=false;
            //el tiempo remove ads aun no supera las 2 horas
        else if(Calendar.getInstance().getTimeInMillis()-CLICK_TIME_REMOVE_ADS<7200000L)
            timeRemoveAds=true;
            //Todo normal
        else
            timeRemoveAds=false;
    }

    /**
     * Returns true only when there is an active network that reports both connected and available;
     * a missing active network counts as offline.
     */
    private boolean checkConnectivity() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.isConnected()&&activeInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads this spellbook's class rows and gives each one the result of Clone() on the clase with
     * the same id. The first match ends the inner search, and a row whose id matches no clase gets
     * no object.
     */
    private void AgregarClasesSpellbook() {
        mSpellbook.setListaClases(db.TraerClasesSpellbook(mSpellbook.getId()));
        for(spellbookClass sbC : mSpellbook.getListaClases()) {
            for (clase oClase : mListaClases) {
                if (sbC.getClase() == oClase.getId()) {
                    sbC.setClaseObjeto(oClase.Clone());
                    break;
                }
            }
        }

    }

    /**
     * Colour of the spellbook class the spell belongs to, or the fixed fallback colour when the
     * spell's class id matches none of them.
     */
    private String TraerColor(spell s) {
        spellbookClass sbC = TraerSpellbookClass(s.getIdClaseSpellbook());
        if (sbC != null)
            return sbC.getColor();
        return "#ff455A64";
    }

    /**
     * Matches both the spell id and the spellbook class id, because the same spell can appear once
     * for each class. The search covers only adapter.SpellFiltrado, so a spell hidden by the
     * current filter gives null.
     */
    private spell TraerSpellPorCodigo(int idSpell, int idClaseSpellbook) {
        //Busca el spell dentro de la lista filtrada del adapter
        for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
            if (adapter.SpellFiltrado.get(i).getId() == idSpell && adapter.SpellFiltrado.get(i).getIdClaseSpellbook() == idClaseSpellbook)
                return adapter.SpellFiltrado.get(i);
        }
        return null;
    }

    @Override
    public void onResume() {
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);//Obtener preferencias de ordenamiento de la lista de spells
        // Defaults to true. guardarPreferences("pendiente") stores false, and filtrar then reloads
        // the prepared list from the database.
        boolean LISTA_CARGADA_PREPARED =settings.getBoolean("LISTA_CARGADA_PREPARED", true);//Si se añadio o elimino un spell a la lista NO cargada
        boolean FILTROS =false;
        // Filters passed as an argument replace the current filter and force a reload in filtrar.
        if(getArguments().getSerializable("FILTROS")!=null){
            mFiltro =(filtro) getArguments().getSerializable("FILTROS");
            FILTROS=true;
        }
        // An empty saved search text turns search mode off; any other text turns it on and is
        // applied below through the adapter filter.
        FiltroTextoBusqueda=settings.getString("FILTRO_BUSQUEDA_PREPARED","");
        FiltroTextoBusquedaAux=FiltroTextoBusqueda;
        if(FiltroTextoBusqueda.length()==0)
            search=false;
        else
            search=true;

        // Reloaded on every resume so that the level headers show slot usage after a cast.
        ListaSlot =db.traerSlotsPorSpellbook(codigoSpellList,null);
        PREFS_SORT=settings.getString("SORT", "name");//Obtener ordenamiento
        SORT_CLASS=settings.getBoolean("SORT_CLASS",false);//Obtener tipo de ordenamiento
        // ListarClases refills this list, so stale entries from the previous resume must not
        // remain.
        if(ListaSpellsAux!=null)
            ListaSpellsAux.clear();
        // Gives every spellbook class its name from mListaClases before the adapter receives
        // ListasClasesSpellbook.
        LlenarNombreClasesSpellbook(); //Asigna el nombre a cada clase del spellbook
        // ordenarSpellsPorClase returns an empty list for one class or fewer, so keeping
        // SORT_CLASS on here would empty the screen.
        if(SORT_CLASS&&mSpellbook.getListaClases().size()==1)//Si tengo solo una clase pues no ordena por clase
            SORT_CLASS=false;
        // The class name is matched exactly in TraerClasePorNombre; the level ends up in
        // adapter.filterByLevel.
        FiltroClaseSeleccionada=settings.getString("FILTRO_CLASES", null);//obtener la clase seleccionada
        FiltroLevelSeleccionado=settings.getInt("FILTRO_LEVEL", 0);//obtener el level seleccionada

        // This argument empties the selection list without resetting icons or the action mode,
        // unlike clearSeleccionSpells.
        if(getArguments().getBoolean("LIMPIAR_SELECCION",false))
            SpellSeleccionado.clear();
        if(LimpiarSeleccion==true)
            clearSeleccionSpells();

        // Must be read before filtrar, which builds ListaSpellsAux only when this flag is set.
        filtro_clase_level=getArguments().getBoolean("FILTRO_CLASE_LEVEL", false);
        filtrar(FILTROS,LISTA_CARGADA_PREPARED);

        //Ordena lista por level o por nombre
        ArrayList<spell> ListaSpellsArrayList=new ArrayList<>();
        // Picks the source list first (ListaSpellsAux with the class or level filter, otherwise
        // ListaSpells), then grouping by class or a plain sort. A level sort passes the single
        // class's id when there is exactly one class, so the headers show that class's slots; with
        // two or more classes it passes -1 and every matching slot is listed.
        switch (PREFS_SORT) {
            case "name":
                if(filtro_clase_level==true) {
                //Ordenando spells del ListaSpellsAux
                    if(SORT_CLASS)
                       ListaSpellsArrayList=ordenarSpellsPorClase(ListaSpellsAux);
                    else
                        ListaSpellsArrayList=SortSpellByName(ListaSpellsAux);
                }
                else {
                    //Ordenando spells de la ListaCompleta
                    if(SORT_CLASS)
                        ListaSpellsArrayList=ordenarSpellsPorClase(ListaSpells);
                    else
                        ListaSpellsArrayList=SortSpellByName(ListaSpells);
                }
                break;
            case "level":
                if(filtro_clase_level==true) {
                    if(SORT_CLASS)
                        ListaSpellsArrayList=ordenarSpellsPorClase(ListaSpellsAux);//Ordenando spells del ListaSpellsAux
                    else
                        ListaSpellsArrayList=SortSpellByLevel(ListaSpellsAux, (mSpellbook.getListaClases().size()==1)? mSpellbook.getListaClases().get(0).getId():-1);
                }
                else {
                    if(SORT_CLASS)
                        ListaSpellsArrayList=ordenarSpellsPorClase(ListaSpells);//Ordenando spells de la ListaCompleta
                    else
                        ListaSpellsArrayList=SortSpellByLevel(this.ListaSpells, (mSpellbook.getListaClases().size()==1)? mSpellbook.getListaClases().get(0).getId():-1);
                }
                break;
        }

        // A fresh adapter on each resume, tagged "TabPrepared", holding the sorted list with its
        // header rows plus the current selection, sort and book list.
        adapter =new AdapterSpellbookTab(ListaSpellsArrayList, getActivity().getApplicationContext(),codigoSpellList,"TabPrepared", search,filterByLevel,filterBySchool,this.levelPC,this.subclase,PREFS_SORT, SpellSeleccionado,this,null, null,ListaBook);

        //Comprobar si hay algun bonus
        for(spellbookClass sc: mSpellbook.getListaClases()) {
            // For each spellbook class, loads the spells tied to its subclass and flags every
            // spell in adapter.SpellList with both a matching spell id and class id as a bonus.
            // The flag is applied whatever the filter, and this loop only ever sets it to true.
            ArrayList<spell> ListaSpellsClassWithSubClass = db.traerSpells_SubClase(sc.getSubClase(), PREFS_SORT, "", 0, 20);//Obtengo las spells bonus que tiene esa class Y el sub-class
            //Poniendo los valores prepared a cada spell sin importar su filtro
            for(spell s:adapter.SpellList){
                //Si son de la misma clase
                if(s.getIdClaseSpellbook()== sc.getId()) {
                    //Comparar si existe en la lista de Subclass
                    for (spell auxS : ListaSpellsClassWithSubClass) {
                        if (s.getId() == auxS.getId()) {
                            s.setBonus(true);
                            break;
                        }
                    }
                }
            }
        }
        // Marks the filters and the list as handled for this rebuild.
        IsFiltroBookSchool=false;
        PREFS_LISTA_MODIFICADA=false;
        // The level filter is set on the adapter before the text filter is started with the saved
        // search text.
        adapter.filterByLevel=FiltroLevelSeleccionado;
        adapter.getFilter().filter(FiltroTextoBusqueda);
        // Writes LISTA_CARGADA_PREPARED back to true, so the next resume reuses ListaSpells unless
        // some action marks the list as pending again.
        guardarPreferences("cargada");//guardasdo en el sharedpreferences que ya se cargo la lista spellbook
        // Gives the adapter the same list object, so the selection made in the adapter and the one
        // this fragment reads stay one list.
        adapter.SpellSeleccionado=SpellSeleccionado;
        adapter.ListasClasesSpellbook=mSpellbook.getListaClases();
        adapter.notifyDataSetChanged();
        // With updateDescSlot true after a cast, this resets it to false; with false it changes
        // nothing.
        guardarPosicionListView(updateDescSlot);


        //Si hay spells seleccionados, muestra el action mode
        if(SpellSeleccionado.size()>0) {
            // Brings back the contextual action mode when a selection survived, for example one
            // restored from the saved state.
            CambiarActionBar(SpellSeleccionado.size(), SpellSeleccionado);
        }
        super.onResume();
    }


    /**
     * Creates the filter only when there is none yet, reloads books and schools, keeps their
     * counts and resets the filter to its default choices for those lists.
     */
    private void CrearFiltro() {

        if(mFiltro ==null)
            mFiltro =new filtro();

        ListaBook=db.traerBooks();
        ListaSchool=db.traerSchools();
        totalFiltroBook =ListaBook.size();
        totalFiltroSchool =ListaSchool.size();

        //Restaurando a sus valores por defecto
        mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);
    }
    /**
     * Activates the filter and gives it to the database helper before any reload. Example:
     * FILTRO_CLASES was never saved, so the name is null, TraerClasePorNombre matches nothing, and
     * ListarClases copies every prepared spell.
     */
    public void filtrar(boolean FILTROS, boolean LISTA_CARGADA) {
        //Cargarar choices filtro
        mFiltro.setActivo(true);
        db.mFiltro=mFiltro;


        //Recarga la lista si no existe, hay filtros o fue modificada
        if(ListaSpells==null || FILTROS==true || LISTA_CARGADA==false) {
            ListaSpells = obtenerSpellsPreparados(db.traerSpells_spellBook(codigoSpellList, PREFS_SORT)); //Codigo de la lista de spells y orden predeterminado
        }

        if(filtro_clase_level==true)
            ListarClases(TraerClasePorNombre(FiltroClaseSeleccionada));

    }

    /**
     * Linear search of mListaClases by id; gives null when no class has that id.
     */
    private clase TraerClasePorCodigo(int idClase) {
        for(clase oClase: mListaClases){
            if(oClase.getId()==idClase){
                return oClase;
            }
        }
        return null;
    }
    /**
     * Exact, case-sensitive name match; a null name equals no class name, so the result is null.
     */
    private clase TraerClasePorNombre(String valor) {
        for(clase oClase: mListaClases){
            if(oClase.getName().equals(valor)){
                return oClase;
            }
        }
        return null;
    }
    /**
     * Unlike AgregarClasesSpellbook, every spellbook class with a matching id is named, not just
     * the first match.
     */
    private void LlenarNombreClasesSpellbook() {
        for(clase oClase: mListaClases) {
            for (spellbookClass sbc : mSpellbook.getListaClases()) {
                if (sbc.getClase() == oClase.getId()) {
                    sbc.setName(oClase.getName());
                }
            }
        }
    }
    /**
     * Stops any playing sound; StopPlaying also clears the selection.
     */
    public View.OnClickListener onClickListener_BtnStop() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StopPlaying();
            }
        };
    }

    /**
     * Clears the selected spells, their icons and the action mode.
     */
    public View.OnClickListener onClickListener_BtnClearSpellSeleccionado() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarPosicionListView(false);
                clearSeleccionSpells();
            }
        };
    }

    /**
     * Unprepares every selected spell found in the filtered list by setting its quantity and
     * prepared value to 0 in memory and in the database; selected spells not in the filtered list
     * stay unchanged. Marking the lists "pendiente" makes the following onResume reload from the
     * database, where these spells are no longer prepared and so drop out. The selection is
     * cleared before onResume so that the rebuild starts without a selection.
     */
    public View.OnClickListener onClickListener_BtnRestSpellSeleccionado() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPosicionListView(false);
                for (int i = 0; i < SpellSeleccionado.size(); i++) {
                    for (int j = 0; j < adapter.SpellFiltrado.size(); j++) {
                        if (SpellSeleccionado.get(i).getId() == adapter.SpellFiltrado.get(j).getId() && SpellSeleccionado.get(i).getIdClaseSpellbook() == adapter.SpellFiltrado.get(j).getIdClaseSpellbook()) {
                            //Modifico el quantity, lo pongo en 0
                            adapter.SpellFiltrado.get(j).setCantidad(0);
                            //Lo marco como no preparado
                            adapter.SpellFiltrado.get(j).setPrepared(0);
                            //Cambio en la base de datos
                            db.prepararSpell(codigoSpellList, SpellSeleccionado.get(i).getIdClaseSpellbook(), SpellSeleccionado.get(i).getId(), adapter.SpellFiltrado.get(j).getPrepared(), adapter.SpellFiltrado.get(j).getCantidad());
                        }
                    }
                }
                guardarPreferences("pendiente");//pendiente de que se modifico la lista
                clearSeleccionSpells();//Limpiamos la seleccion
                onResume();
            }
        };
    }

    /**
     * Casting works on exactly one selected spell. Slots are reloaded first so the fullness checks
     * in the dialogs use current counts.
     */
    public View.OnClickListener onClickListener_BtnCastSpellSeleccionado() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                guardarPosicionListView(false);
                ListaSlot =db.traerSlotsPorSpellbook(codigoSpellList,null);
                //Si solo selecciono 1 item
                if (SpellSeleccionado.size() == 1) {
                    // The spell is looked up in the filtered list by both spell id and class id.
                    spell s = TraerSpellPorCodigo(SpellSeleccionado.get(0).getId(), SpellSeleccionado.get(0).getIdClaseSpellbook());
                    if (s.getLevel() == -1) {//Es cantrip
                        //Reproducir sonido
                        if (!SpellSeleccionado.get(0).getSound().equals("") && PREFS_SOUND == true)
                            ReproducirSonido(SpellSeleccionado.get(0).getSound());
                        clearSeleccionSpells();//Limpiamos la seleccion
                    } else if (ListaSlot.size() > 0) {//Si es escogido por cada slot o no
                        if (mSpellbook.isChooseSlot() && mSpellbook.getListaClases().size() > 1)//Si escoges por cada slot, solo si tienen mas de una clase
                            MostrarDialogSeleccionClaseSlot(s);
                        else
                            MostrarDialogSeleccionSlot(s);
                    } else
                        Toast.makeText(getActivity(), "You have no spell slots", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "You only cast a spell at a time!", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Collects as text the level of every slot at or above the spell's level, limited to that
     * class unless idClase is -1. Example: slots of level 1, 2 and 3 and a level 2 spell give
     * {"2","3"}. With -1, two classes that each have a level 2 slot give "2" twice. The scratch
     * array assumes at most 100 matches, and the copy keeps only the filled positions.
     */
    private String[] ObtenerValoresSlots(spell spellSeleccionado, int idClase) {
        String[] valores = new String[100];
        int pos = 0;
        for (int i = 0; i < ListaSlot.size(); i++) {
            if (idClase != -1) {
                //Verificar si es spell es mas pequeño que el slot, ejemplo, lvs2 solo se puede castear desde lvl 2->9
                if (ListaSlot.get(i).getLevel_slot() >= spellSeleccionado.getLevel() && idClase == ListaSlot.get(i).getIdSpellbookClass()) {
                    valores[pos] = "" + ListaSlot.get(i).getLevel_slot();
                } else
                    continue;
            } else {
                if (ListaSlot.get(i).getLevel_slot() >= spellSeleccionado.getLevel()) {
                    valores[pos] = "" + ListaSlot.get(i).getLevel_slot();
                } else
                    continue;
            }
            pos++;
        }
        //Modifico el array para solo tener las posiciones con valores
        String[] valoresCopy = new String[pos];
        for (int i = 0; i < pos; i++) {
            valoresCopy[i] = valores[i];
        }
        return valoresCopy;
    }

    private void MostrarDialogSeleccionClaseSlot(final spell spellSeleccionado) {
        // A one-element array lets the dialog listeners write the choice. 0 means nothing has been
        // chosen yet, so a class id of 0 reads as no choice.
        final int[] idClaseSeleccionada = {0};
        if (mSpellbook.getListaClases().size() > 1) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
            // The position of the tapped item is used as an index into
            // mSpellbook.getListaClases(), so the names from TraerNombresClases must come in the
            // same order as that list.
            mBuilder.setTitle("Select your class").setSingleChoiceItems(TraerNombresClases(), -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    idClaseSeleccionada[0] = mSpellbook.getListaClases().get(which).getId();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After a class is chosen, only that class's slots at or above the spell level
                    // are offered; if there are none, a toast is shown instead of the slot dialog.
                    if (idClaseSeleccionada[0] != 0) {
                        //Verificar que si tnga slots con ese level el usuario
                        idClaseSlot = idClaseSeleccionada[0];
                        String[] valores = ObtenerValoresSlots(spellSeleccionado, idClaseSlot);
                        if (valores.length > 0)
                            MostrarDialogSeleccionSlot(spellSeleccionado, valores, idClaseSlot);
                        else
                            Toast.makeText(getActivity(), "You have no spell slots for the level of this spell!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Select a class!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog dialogSlot = mBuilder.create();
            dialogSlot.show();
        }
    }

    /**
     * Names of the spellbook's classes in spellbook order, found by id in mListaClases. Classes
     * with no match are left out, and an empty result gives null instead of an empty array.
     */
    private String[] TraerNombresClases() {
        ArrayList<String> nombresClases = new ArrayList<>();
        for(int i=0;i<mSpellbook.getListaClases().size();i++){
            for(int j=0;j<mListaClases.size();j++){
                if(mListaClases.get(j).getId()==mSpellbook.getListaClases().get(i).getClase()){
                    nombresClases.add(mListaClases.get(j).getName());
                    break;
                }
            }
        }
        if(nombresClases.size()==0)
            return null;
        String[] NombresClases = new String[nombresClases.size()];
        nombresClases.toArray(NombresClases);
        return NombresClases;
    }

    /**
     * Offers slots of every class (-1); without a slot at or above the spell's level it shows a
     * toast and no dialog.
     */
    private void MostrarDialogSeleccionSlot(spell spellSeleccionado) {
        //Verificar que si tnga slots con ese level el usuario
        String[] valores=ObtenerValoresSlots(spellSeleccionado, -1);
        if(valores.length>0)
            MostrarDialogSeleccionSlot(spellSeleccionado,valores,-1);
        else
            Toast.makeText(getActivity(),"You have no spell slots for the level of this spell!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The picker runs from 1 to the number of values and displays the slot levels. Example: with
     * values {"2","3"}, picking the second row gives getValue() 2, so valores[1] and a slot level
     * of 3.
     */
    private void MostrarDialogSeleccionSlot(final spell spellSeleccionado, final String[] valores, final int idClassSelected) {
        RelativeLayout mRelativeLayoutNumberPicker = new RelativeLayout(this.getActivity());
        final NumberPicker aNumberPicker = new NumberPicker(this.getActivity());
        aNumberPicker.setMinValue(1);
        aNumberPicker.setDisplayedValues(valores);
        aNumberPicker.setMaxValue(valores.length);
        RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(50, 50);
        final RelativeLayout.LayoutParams paramss = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramss.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mRelativeLayoutNumberPicker.setLayoutParams(numPicerParams);
        mRelativeLayoutNumberPicker.addView(aNumberPicker, paramss);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        mBuilder.setTitle("Select a slot:").setView(mRelativeLayoutNumberPicker).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int valor = Integer.parseInt(valores[aNumberPicker.getValue() - 1]);
                // With a class id, the slot must match both the level and the spellbook class. A
                // slot whose used count has reached its quantity refuses the cast; otherwise the
                // spell is appended to the used-id text, stored, and the list is rebuilt.
                for (int i = 0; i < ListaSlot.size(); i++) {
                    if (idClassSelected != -1) {
                        if (ListaSlot.get(i).getLevel_slot() == valor && idClassSelected == ListaSlot.get(i).getIdSpellbookClass()) {
                            //Verificar si alcanza el slot level para poder castear el spell
                            if (ListaSlot.get(i).getCantidad_slot() <= ListaSlot.get(i).getSlots_usados()) {
                                MostrarAviso("You can't cast this spell because you don't have more level " + ListaSlot.get(i).getLevel_slot() + " slots!");
                                dialog.cancel();
                            } else {
                                //Modificando a usado, el slot el cual fue seleccionado
                                if (mSpellbook.getListaClases().size() == 1)
                                    ListaSlot.get(i).setId_spells_usados(ListaSlot.get(i).getId_spells_usados().length() == 0 ? SpellSeleccionado.get(0).getId() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ",");
                                else {
                                    ListaSlot.get(i).setId_spells_usados(ListaSlot.get(i).getId_spells_usados().length() == 0 ? SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + ",");
                                    db.modificarSlot(ListaSlot.get(i), null); //Modificar slot en la BD
                                }
                                db.modificarSlot(ListaSlot.get(i), null); //Modificar slot en la BD
                                // Rebuilds the slot's list of used ids from the text that was just
                                // changed.
                                ListaSlot.get(i).obtenerListaIdUsados();
                                //Reproducir sonido
                                if (!spellSeleccionado.getSound().equals("") && PREFS_SOUND == true)
                                    ReproducirSonido(spellSeleccionado.getSound());
                                //Si alcanza el slot
                                if (ListaSlot.get(i).getCantidad_slot() == ListaSlot.get(i).getSlots_usados())
                                    MostrarAviso("This is the last level " + ListaSlot.get(i).getLevel_slot() + " slot!");
                                updateDescSlot=true;
                                //Actualiza el list view
                                onResume();
                            }
                        }
                    } else {
                        // Without a class id, the first slot of the chosen level that still has
                        // room is used, and the break ends the search there.
                        if (ListaSlot.get(i).getLevel_slot() == valor) {
                            //Verificar si alcanza el slot level para poder castear el spell
                            if (ListaSlot.get(i).getCantidad_slot() <= ListaSlot.get(i).getSlots_usados()) {
                                MostrarAviso("You can't cast this spell because you don't have more level " + ListaSlot.get(i).getLevel_slot() + " slots!");
                                dialog.cancel();
                            } else {
                                //Modificando a usado, el slot el cual fue seleccionado
                                if (mSpellbook.getListaClases().size() == 1)
                                    ListaSlot.get(i).setId_spells_usados(ListaSlot.get(i).getId_spells_usados().length() == 0 ? SpellSeleccionado.get(0).getId() + ":" + (mSpellbook.getListaClases().get(0).getId()) + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ":" + (mSpellbook.getListaClases().get(0).getId()) + ",");
                                else {
                                    ListaSlot.get(i).setId_spells_usados(ListaSlot.get(i).getId_spells_usados().length() == 0 ? SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + "," : ListaSlot.get(i).getId_spells_usados() + SpellSeleccionado.get(0).getId() + ":" + SpellSeleccionado.get(0).getIdClaseSpellbook() + ",");
                                    db.modificarSlot(ListaSlot.get(i), null); //Modificar slot en la BD
                                }
                                db.modificarSlot(ListaSlot.get(i), null); //Modificar slot en la BD
                                ListaSlot.get(i).obtenerListaIdUsados();
                                //Reproducir sonido
                                if (!spellSeleccionado.getSound().equals("") && PREFS_SOUND == true)
                                    ReproducirSonido(spellSeleccionado.getSound());
                                //Si alcanza el slot
                                if (ListaSlot.get(i).getCantidad_slot() == ListaSlot.get(i).getSlots_usados())
                                    MostrarAviso("This is the last level " + ListaSlot.get(i).getLevel_slot() + " slot!");
                                //Actualiza el list view
                                updateDescSlot=true;
                                // Rebuilds the list so that the level header shows the new used
                                // count.
                                onResume();
                                break;
                            }
                        }
                    }
                }
                // Runs after OK whether or not a slot was spent, so the selection always ends when
                // the dialog is confirmed.
                clearSeleccionSpells();//Limpiamos la seleccion
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel the alert dialog
                dialog.cancel();
            }
        });
        AlertDialog dialogSlot = mBuilder.create();
        dialogSlot.show();
    }

    /**
     * Simple message dialog whose only button closes it.
     */
    private void MostrarAviso(String texto) {
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        builder.setMessage(texto);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog mensajeAlerta = builder.create();
        mensajeAlerta.show();
    }

    /**
     * With no class, the list is just a copy of ListaSpells. With a class, it holds the prepared
     * spells whose class text contains that class name, ignoring case, plus the prepared spells
     * loaded for that class from the database. Spells present in both lists keep their class list
     * merged.
     */
    private void ListarClases(clase categoriaSeleccionada) {
        ListaSpellsAux.clear();
        if(categoriaSeleccionada==null)
            for(int i=0; i< ListaSpells.size(); i++)
                ListaSpellsAux.add(ListaSpells.get(i));
        else {
            //Obtener lista de todas las spells de la subclase
            ArrayList<spell> auxList = db.traerSpells_SubClase(categoriaSeleccionada.getId(), PREFS_SORT, categoriaSeleccionada.getType(), -1, 20);
            ListaSpellsAux.clear();
            // auxList2 holds cloned spell objects, so a change through one list does not show in
            // the other.
            ArrayList<spell> auxList2 = new ArrayList<spell>();
            // The clones keep the original class text, because the entries of auxList are changed
            // inside the loop below.
            for (spell sp : auxList)
                auxList2.add(sp.Clone());
            for (int i = 0; i < auxList.size(); i++){
                String listaClaseAux_AintersecB=auxList.get(i).getClases();
                for (int j = 0; j < auxList2.size(); j++) {
                    String listaClaseAux_AintersecB_loop=auxList2.get(j).getClases();
                    // Merges the class text of entries that share an id. Example: spell 10 listed
                    // as "Wizard" and again as "Cleric" becomes "Wizard/Cleric" in the first entry
                    // and "Cleric/Wizard" in the second. Text already contained is not added
                    // twice.
                    if((auxList.get(i).getId()==auxList2.get(j).getId()) && (!listaClaseAux_AintersecB.contains(listaClaseAux_AintersecB_loop)))
                        auxList.get(i).setClases(listaClaseAux_AintersecB=listaClaseAux_AintersecB+"/"+listaClaseAux_AintersecB_loop);
                }
            }

            //Agregando a la listaclase, de las listas generadas desde la DB
            for (int i = 0; i < ListaSpells.size(); i++) {
                //Filtro por categoria, aqui se aplica el filtro por las clases que posee el spell
                if(ListaSpells.get(i).getPrepared()!=0 && ListaSpells.get(i).getClases().toLowerCase().contains(categoriaSeleccionada.getName().toLowerCase())) {
                    // The same spell object also sits in ListaSpells, so the setClases call that
                    // follows changes it there too.
                    this.ListaSpellsAux.add(ListaSpells.get(i));
                    ListaSpellsAux.get(ListaSpellsAux.size() - 1).setClases(categoriaSeleccionada.getName());
                }
            }

            //Recorrer la lista con bonus spell
            for(int i=0;i<auxList.size();i++){
                //Busco que el spell guardado en la seleccion, no este en esta nueva lista, si no lo esta ni toma en cuenta el bonus
                boolean igual=false;
                for(int j=0;j<ListaSpellsAux.size();j++){
                    if(ListaSpellsAux.get(j).getId()==auxList.get(i).getId()) {
                        //verificar si igual a la catergoria clase seleccionada
                        if(ListaSpellsAux.get(j).getClases().equals(categoriaSeleccionada.getName())) {
                            // A spell already added from the prepared list gets the loaded class
                            // text appended, but only while its class text is still just the
                            // chosen class name.
                            String listaAux=ListaSpellsAux.get(j).getClases()+"/"+auxList.get(i).getClases();
                            ListaSpellsAux.get(j).setClases(listaAux);
                        }
                        igual=true;
                        break;
                    }
                }
                // Loaded spells that are not in the list yet are added only when they are
                // prepared.
                if(igual==false&& auxList.get(i).getPrepared()!=0) {
                    this.ListaSpellsAux.add(auxList.get(i));
                }
            }
        }
    }

    /**
     * Always stores the sort, the search text and a loaded flag for this list. "pendiente" instead
     * stores false for this list, the spellbook list and the full list so that each reloads.
     * commit writes synchronously, so an onResume called right after reads the new flags.
     */
    private void guardarPreferences(String estado) {
        //Guardar en el SharedPreferences el orden de la variable, a la PREFS_SORT
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SORT", PREFS_SORT);
        editor.putBoolean("LISTA_CARGADA_PREPARED", true);
        editor.putString("FILTRO_BUSQUEDA_PREPARED",FiltroTextoBusqueda);

        //guardar estado, en el sharepref cual lista se modifico la prepared o desprepared
        if(estado.equals("pendiente")) {
            editor.putBoolean("LISTA_CARGADA_PREPARED", false);
            editor.putBoolean("LISTA_CARGADA_SPELLBOOK",false);
            editor.putBoolean("LISTA_CARGADA_ALL", false);
        }
        editor.commit();
    }

    /**
     * Keeps only spells whose prepared value is exactly 1 and sets their icon to PREPARED on the
     * same objects the caller passed in. It also refreshes the map of spell codes for this spell
     * list.
     */
    public ArrayList<spell> obtenerSpellsPreparados(ArrayList<spell> listaSpells) {
        ArrayList<spell> listaSpells_preparados = new ArrayList<>();
        mListaSpellsFromSpellbook=db.traerCodigosSpells_spellList(codigoSpellList);
        for (int i = 0; i < listaSpells.size(); i++) {
            if(listaSpells.get(i).getPrepared()==1) {
                listaSpells_preparados.add(listaSpells.get(i));
                listaSpells.get(i).setIcon("PREPARED");
            }
        }
        return listaSpells_preparados;
    }

    /**
     * Returns an empty list when there is no class list or only one class. Otherwise it builds one
     * group per spellbook class in spellbook order, sorts each group by level (with that class's
     * id for its headers) or by name, and joins the groups. Spells whose class id matches no
     * spellbook class are left out.
     */
    private ArrayList<spell> ordenarSpellsPorClase(ArrayList<spell> ListaSpells) {
        ArrayList<spell> listaOrdenada = new ArrayList<>();
        if (mSpellbook.getListaClases() != null && mSpellbook.getListaClases().size() > 1) {
            //Agrupa los spells de cada clase y ordena cada grupo
            for (int i = 0; i < mSpellbook.getListaClases().size(); i++) {
                ArrayList<spell> listaClase = new ArrayList<>();
                for (int j = 0; j < ListaSpells.size(); j++) {
                    if (ListaSpells.get(j).getIdClaseSpellbook() == mSpellbook.getListaClases().get(i).getId())
                        listaClase.add(ListaSpells.get(j));
                }
                if (PREFS_SORT.equals("level"))
                    listaOrdenada.addAll(SortSpellByLevel(listaClase, mSpellbook.getListaClases().get(i).getId()));
                else
                    listaOrdenada.addAll(SortSpellByName(listaClase));
            }
        }
        return listaOrdenada;
    }

    /**
     * Wraps text in an HTML font tag; for example ("2/4", "#3F51B5") gives <font
     * color=#3F51B5>2/4</font>.
     */
    private String getColoredSpanned(String text, String color) {
        String input;
        input="<font color=" + color + ">" + text + "</font>";
        return input;
    }

    /**
     * Sorts in place by name and then by level. Collections.sort is stable, so names stay in
     * alphabetical order within each level. A spell gets the CHECKED icon when its id is in the
     * selection; the match uses the id only, not the class. The result inserts a header row before
     * the first spell and wherever the level changes. Example: levels 1, 1, 2 give header(-1),
     * spell, spell, header(-2), spell. An empty input gives an empty result.
     */
    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> ListaSpells, int idClaseSelected) {
        //Ordernar por nivel
        Collections.sort(ListaSpells,new OrdenarSpellPorNombre());//Ordernar por nombre
        Collections.sort(ListaSpells,new OrdenarSpellPorLevel());//Ordernar por nivel

        //Armar otra lista con las posiciones correspondiente
        ArrayList<spell> copySpells = new ArrayList<>();
        spell copySpell;
        int posLetter=-1;
        for(int i=0;i<ListaSpells.size();i++){
            //Verificar si tiene elementos en la lista de spells seleccionados. para modificar los spells seleccionados del main list (ListaSpells) Mas no del copySpell
            if(SpellSeleccionado.size()!=0){
                for(int j=0;j<SpellSeleccionado.size();j++){
                    if(ListaSpells.get(i).getId()==SpellSeleccionado.get(j).getId()) {
                        ListaSpells.get(i).setIcon("CHECKED");
                        break;
                    }
                    else if(!ListaSpells.get(i).getIcon().equals("CHECKED")) {
                        ListaSpells.get(i).setIcon("PREPARED");
                    }
                }
            }
            else
                ListaSpells.get(i).setIcon("PREPARED");

            //Verificando level del SpellGuardado para poder poner el separador de cada nivelo level
            boolean newSeparador=false;
            // The isSeparator check keeps header rows already in the input from getting a header
            // of their own.
            if (i == 0 && ListaSpells.get(0).isSeparator == false)
                newSeparador=true;
            else if (ListaSpells.get(i).getLevel() != ListaSpells.get(i - 1).getLevel() && ListaSpells.get(i).isSeparator == false)
                newSeparador=true;
            if (newSeparador==true) {
                //Texto del separador con los slots usados de ese nivel
                String preparados_total = "No slots";
                // With a class id, the header shows that class's slot of that level, or a shared
                // slot (class -1), e.g. "Slots used 2/4". With -1, every matching slot is listed,
                // coloured by its spellbook class and joined by a grey dash.
                if(idClaseSelected!=-1) {
                    // If several slots match, the last one in ListaSlot sets the text; without any
                    // match the header reads "No slots".
                    for (slot s : ListaSlot) {
                        if (s.getLevel_slot() == ListaSpells.get(i).getLevel() && (s.getIdSpellbookClass() == idClaseSelected || s.getIdSpellbookClass() == -1))//Si el slot es igual al nivel del spell
                            preparados_total = "Slots used " + s.getSlots_usados() + "/" + s.getCantidad_slot();
                    }
                }
                else{
                    preparados_total = "";
                    for (slot s : ListaSlot) {
                        if (s.getLevel_slot() == ListaSpells.get(i).getLevel()){//Si el slot es igual al nivel del spell
                            if(preparados_total.length()!=0)
                                preparados_total=preparados_total+getColoredSpanned("-", "#727272");
                            // The class colour loses "#FF" so the font tag gets a six-digit
                            // colour, for example "#FF3F51B5" becomes "#3F51B5". Only an uppercase
                            // "#FF" is replaced, and slots whose class id matches no spellbook
                            // class are shown in grey.
                            preparados_total += getColoredSpanned(s.getSlots_usados() + "/" + s.getCantidad_slot(),TraerSpellbookClass(s.getIdSpellbookClass())!=null?TraerSpellbookClass(s.getIdSpellbookClass()).getColor().replace("#FF", "#"):"#727272");
                        }
                    }
                    if(preparados_total.length()>0)
                        preparados_total="Slots used "+preparados_total;
                }



                // Header rows are spells with negative ids counting down from -1, so they cannot
                // share an id with a real spell. The header text goes in the name field, and the
                // group's level and the separator flag are kept.
                spell spellAux = new spell(posLetter, preparados_total, "", ListaSpells.get(i).getLevel(), "","","","","","","",0,0,0,
                        0, 0, 0, 0, 0, 0, "",newSeparador,"", false,false);
                posLetter--;
                copySpells.add(spellAux);//Agrega el separador del nivel
                copySpell=ListaSpells.get(i);
                copySpells.add(copySpell);
                continue;//Volver al for
            }

            copySpell=ListaSpells.get(i);
            copySpells.add(copySpell);

        }
        return copySpells;
    }

    /**
     * Finds a spellbook class by its own id (not its class id); gives null when the class list is
     * missing or no id matches.
     */
    private spellbookClass TraerSpellbookClass(int id) {
        if(mSpellbook.getListaClases()!=null) {
            for (spellbookClass sbC : mSpellbook.getListaClases()) {
                if (id == sbC.getId())
                    return sbC;
            }
        }
        return null;
    }

    /**
     * Sorts in place by name and inserts a header row with the first character wherever that
     * character changes. Example: "Aid", "Alarm", "Bless" give "A", Aid, Alarm, "B", Bless. The
     * comparison is case-sensitive, and the appended space gives even an empty name a first
     * character. Icons follow the same rules as in SortSpellByLevel.
     */
    public ArrayList<spell> SortSpellByName(ArrayList<spell> ListaSpell) {
        Collections.sort(ListaSpell,new OrdenarSpellPorNombre());//Ordenar por nombre
        ArrayList<spell> copySpells = new ArrayList<>();
        spell copySpell;
        int posLetter=-1;
        String charSpell;
        for(int i=0;i<ListaSpell.size();i++){
            //Verificar si tiene elementos en la lista de spells seleccionados. para modificar los spells seleccionados del main list (ListaSpells) Mas no del copySpell
            if(SpellSeleccionado.size()!=0){
                for(int j=0;j<SpellSeleccionado.size();j++){
                    if(ListaSpell.get(i).getId()==SpellSeleccionado.get(j).getId()) {
                        ListaSpell.get(i).setIcon("CHECKED");
                        break;
                    }
                    else if(!ListaSpell.get(i).getIcon().equals("CHECKED")) {
                        ListaSpell.get(i).setIcon("PREPARED");
                    }
                }
            }
            else {
                ListaSpell.get(i).setIcon("PREPARED");
            }
            charSpell=ListaSpell.get(i).getName()+" ";
            //Verificando si este char es el mismo que el ultimo spell guardado en la nueva lista
            char[] chars, charsAux;
            boolean newSeparador=false;
            //Si es el primer spell
            if(i==0) {
                chars = charSpell.toCharArray();
                newSeparador=true;
            }
            else {
                charsAux = (ListaSpell.get(i - 1).getName()+" ").toCharArray();
                chars = charSpell.toCharArray();
                if(chars[0]!=charsAux[0])
                    newSeparador=true;
            }
            if (newSeparador==true) {
                // Letter headers use level 0 and the same negative-id numbering as the level
                // headers.
                spell spellAux = new spell(posLetter, String.valueOf(chars[0]), "", 0, "", "","", "", "", "", "",0,0,0,
                        0, 0, 0, 0, 0, 0,"",newSeparador,"",false, false);
                posLetter--;
                copySpells.add(spellAux);//Agrega el separador de la letra
                copySpell=ListaSpell.get(i);
                copySpells.add(copySpell);
                continue;//Volver al for
            }
            copySpell=ListaSpell.get(i);
            copySpells.add(copySpell);
        }
        return copySpells;
    }
    @Override
    public void onPause() {
        // The only effect of this call with false is none; it is kept before super.onPause.
        guardarPosicionListView(false);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; otherwise attaching fails with a
        // RuntimeException naming the context.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep a detached activity.
        mListener = null;
    }

    //Metodos para usar la seleccion multiple del listview
    public void CambiarActionBar(int size,ArrayList<spell> lista) {
        //1-Cambiar el titulo
        //2-Añadir visibles las spells seleccionadas
        //3-Contextual Action Mode
        if(size>0){
            // The caller's list becomes the selection. The host must be a SpellbookTabActivity,
            // because the action mode and the FAB position are started and set through it.
            SpellSeleccionado=lista;
            if (isActionModeShowing == false) {
                mMode = ((SpellbookTabActivity) getActivity()).startSupportActionMode(new SpellbookTabActivity.AnActionModeOfEpicProportions(getActivity()));
                isActionModeShowing = true;
                ((SpellbookTabActivity) getActivity()).PosicionFabButton(true);
            }
            mostrarBannerAds(false);
        }
        else{
            ((SpellbookTabActivity) getActivity()).PosicionFabButton(false);
            // With an empty selection, the action mode is closed and the banner is requested
            // again.
            if(mMode!=null) {
                mMode.finish();
                isActionModeShowing = false;
            }
            mostrarBannerAds(true);
        }
        // The action mode title shows the number of selected spells.
        if(mMode!=null)
            mMode.setTitle(String.valueOf(size));
    }

    /**
     * Resets every icon in the adapter list to PREPARED and empties the adapter's selection list;
     * after onResume that is the same object as SpellSeleccionado, so the fragment's selection
     * empties too. It does nothing before the first onResume has created the adapter.
     */
    public void clearSeleccionSpells(){
        guardarPosicionListView(false);
        if (adapter != null) {
            for(int i=0;i<adapter.SpellList.size();i++){
                    adapter.SpellList.get(i).setIcon("PREPARED");
            }
            adapter.SpellSeleccionado.clear();
            adapter.checkedCount=0;
            if(mMode!=null)
                mMode.finish();
            isActionModeShowing = false;
            ((SpellbookTabActivity) getActivity()).PosicionFabButton(false);
            mostrarBannerAds(true);
        }
    }

    //Metodos para el reproductor de audio
    private void ReproducirSonido(String text_sound) {
        // Plays the named sound file through PlaySound.
        PlaySound(text_sound);
    }
    /**
     * At most one player exists at a time; it is null while nothing is playing.
     */
    MediaPlayer mediaPlayer;
    /**
     * Releases any earlier player, then prepares and plays <external public
     * storage>/5th_Edition_Spellbook/Audio/<name>.mp3, for example "fireball" gives
     * .../Audio/fireball.mp3. prepare blocks until the file is ready. A missing or unreadable file
     * shows a toast and leaves no player. When playback ends, StopPlaying frees the player and
     * clears the selection.
     */
    public void PlaySound(String text_sound) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath() + "/" + text_sound + ".mp3");
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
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
     * Frees the player if there is one, and clears the selection even when nothing was playing.
     */
    public void StopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        clearSeleccionSpells();
    }
    @Override
    public void onDestroyView() {
        // Removes and destroys the banner along with the view; the reset flag makes the next view
        // load a banner of its own.
        if (adView != null) {
            adContainerView.removeView(adView);
            adView.destroy();
        }
        initialLayoutComplete = false;
        super.onDestroyView();
    }
    public void onDestroy() {
        super.onDestroy();
        // Stops and frees the player only when it is still playing when the fragment is destroyed.
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()==true)
                StopPlaying();
        }
    }

    //Proceso de recuperar estados cuando se destroza activity
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the selection; the following onResume hands it to the adapter and brings
            // back the action mode.
            SpellSeleccionado = (ArrayList<spell>) savedInstanceState.getSerializable(STATE_SELECCION);
        }
    }
    public void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState(outState);
        // The selection goes into the bundle as a serializable list, together with the saved list
        // positions.
        outState.putSerializable(STATE_SELECCION, SpellSeleccionado);
        outState.putInt(STATE_POSICION_LISTA, posicionListView);
        outState.putInt(STATE_TOP_LISTA, posicionTopListView);
    }



    /**
     * Its only effect is to reset updateDescSlot when called with true; calls with false change
     * nothing.
     */
    public void guardarPosicionListView(boolean actualizarDesc) {
        if(actualizarDesc==true){
            updateDescSlot=false;
        }
    }



    /**
     * Sound id returned by snd.load in onCreateView.
     */
    int laser;

    private void mostrarBannerAds(boolean mostrar) {
    }

    /**
     * Implemented by the host activity, checked in onAttach and passed to the RecyclerViewAdapter
     * to report interactions with a spell.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(spell item);
    }
}
