package com.belrador.spellbooks.TabSpellbookNew;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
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
import com.belrador.spellbooks.Slots.slot;
import com.belrador.spellbooks.TabsSpellbook.TabsSpellbook;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.CustomListView;
import com.belrador.utils.Other.SoundManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Tab listing the spells of one spellbook with letter or level headers. It supports multi-select
 * to prepare, rest or delete spells, and shows a banner ad when ads are not removed.
 */
public class SpellbookTabSpellbook extends BaseFragment {

    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String PREFS_NAME = "MyPrefsOrder";
    SharedPreferences settings;
    String PREFS_SORT;
    boolean PREFS_LISTA_MODIFICADA;
    private  static String STATE_SELECCION = "lista_spells_seleccionados";
    private  static String STATE_LISTA_SLOTS="lista_slots";
    private  static String STATE_TOP_LISTA = "topListView";
    private  static String STATE_POSICION_LISTA="posicionListView";
    int posicionListView;
    int posicionTopListView;
    filtro mFiltro;
    DBHelper db;
    String textSearchString;
    boolean donate = false;
    boolean timeRemoveAds=false;
    CustomListView listView;
    ArrayList<Integer> listaCodigos; //Lista que contendra los codigos de los spell en la lista
    ArrayList<clase> mListaClases;
    ArrayList<spellbookClass> mListaClasesSpellbook;
    boolean SORT_CLASS=false;
    AdapterSpellbookTab adapter;
    public ArrayList<spell> SpellSeleccionado=new ArrayList<spell>();//Contiene los spells seleccionados actualmente
    ArrayList<slot> ListaSlot=new ArrayList<slot>(); //contiene todos los slots
    //Action Bar
    ActionMode mMode;
    boolean isActionModeShowing;
    //Spells
    ArrayList<spell> ListaSpells;//Contiene todos los spells encontrados
    ArrayList<spell> ListaSpellsAux=new ArrayList<spell>();//Creo esta lista para ayudar a ordenar y filtrar
    int totalFiltroBook;
    ArrayList<book> ListaBook;
    int totalFiltroSchool;
    ArrayList<school> ListaSchool;
    ArrayList<String> listaColor=new ArrayList<String>();//Colores de los spells
    Button btnPrepareSpellSeleccionado;
    Button btnClearSpellSeleccionado;
    Button btnDeleteSpellSeleccionado;
    Button btnRestSpellSeleccionado;
    int codigoSpellList;//Codigo del Spellbook de la lista de Spells a la que deseo asociar
    int levelPC;
    int subclase;
    String FiltroTextoBusqueda;
    String FiltroTextoBusquedaAux;
    String FiltroClaseSeleccionada; //Guarda el ultimo filtro por clase seleccionado
    int FiltroLevelSeleccionado;    //Guarda el ultimo filtro por level seleccionado
    int laser;
    ArrayList<String> listaBonus=new ArrayList<String>();//Bonus de los spells
    ArrayList<Boolean> listaBonusSpells;//Contiene bonus de los spells del spellbook
    ArrayList<String> listaDescClase=new ArrayList<String>();//Clases de los spells
    String filterBySchool; //Utilizado para determinar si se realizara un filtrado por escuela. En caso de no realizarlo contiene "All Schools"
    int filterByLevel;//Utilizado para determinar si se realizara un filtrado por nivel. En caso de no realizarlo contiene 0
    boolean search;//Indica si realizare busquedas
    SoundManager snd;//utilizado para reproducir sonidos
    boolean needPrepared=false;
    LinearLayout layoutButtonsSpells ;
    boolean LimpiarSeleccion;
    boolean IsBuy=false;

    //anuncio
    private AdView adView;
    LinearLayout linlayAds;
    /**
     * @return A new instance of fragment SpellbookTabSpellbook.
     */
    public static SpellbookTabSpellbook newInstance(spellbook spellbook) {
        SpellbookTabSpellbook f = new SpellbookTabSpellbook();
        Bundle args = new Bundle();
        args.putInt("CODIGO_SPELL_LIST",spellbook.getId());
        args.putInt("LEVEL_PC",spellbook.getLevel());
        args.putInt("CODIGO_SUBCLASE",spellbook.getSubClass());
        args.putString("COLOR_SPELLCARD",spellbook.getColor());
        args.putSerializable("LISTA_CLASES_SPELLBOOK",spellbook.getListaClases());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view for this fragment.
        View view = inflater.inflate(R.layout.fragment_tab_spellbook, container, false);

        // Set padding view for ListView. This is the flexible space.
        listView = (CustomListView)view.findViewById(R.id.listView_class_my_spell_list);
        // The padding view becomes list header position 0, the flexible space above the spells.
        View paddingView = inflater.inflate(R.layout.padding, listView, false);
        setDummyDataWithHeader(listView,paddingView);
        //Botones de la action bar
        layoutButtonsSpells= (LinearLayout) view.findViewById(R.id.layoutButtons_tabs);
        layoutButtonsSpells.setVisibility(View.GONE);
        btnPrepareSpellSeleccionado=(Button)view.findViewById(R.id.btnPrepareSpellSeleccionado_tabs);
        btnClearSpellSeleccionado=(Button)view.findViewById(R.id.btnClearSpellSeleccionado_tabs);
        btnDeleteSpellSeleccionado=(Button)view.findViewById(R.id.btnDeleteSpellSeleccionado_tabs);
        btnRestSpellSeleccionado=(Button)view.findViewById(R.id.btnRestSpellSeleccionado_tabs);
        btnPrepareSpellSeleccionado.setOnClickListener(onClickListener_BtnPrepareSpellSeleccionado());
        btnClearSpellSeleccionado.setOnClickListener(onClickListener_BtnClearSpellSeleccionado());
        btnDeleteSpellSeleccionado.setOnClickListener( onClickListener_BtnDeleteSpellSeleccionado());
        btnRestSpellSeleccionado.setOnClickListener( onClickListener_BtnRestSpellSeleccionado());
        btnPrepareSpellSeleccionado.setVisibility(View.VISIBLE);
        btnClearSpellSeleccionado.setVisibility(View.VISIBLE);
        btnDeleteSpellSeleccionado.setVisibility(View.VISIBLE);
        btnRestSpellSeleccionado.setVisibility(View.VISIBLE);
        // Sort, search text and reload flags are kept in the MyPrefsOrder file. Donation and timed
        // ad removal use the default preferences.
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        //Indicando sort
        PREFS_SORT= settings.getString("SORT", "name");
        // Configurando Base de Datos
        db = new DBHelper(getActivity());
        snd = new SoundManager(getActivity().getApplicationContext());
        // While this activity is shown, the volume keys control the music stream used for sounds.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        laser=snd.load(R.raw.you_shall_not_pass);
        CrearFiltro();
        codigoSpellList=getArguments().getInt("CODIGO_SPELL_LIST");
        levelPC=getArguments().getInt("LEVEL_PC");
        subclase=getArguments().getInt("CODIGO_SUBCLASE");

        // Slots come from saved state when there is one. Otherwise they are read from the database
        // for this spellbook.
        if(savedInstanceState!=null) //En caso de existir un estado guardado
        {
            // The slot list is read back under the same key onSaveInstanceState writes.
            ListaSlot=(ArrayList<slot>)savedInstanceState.getSerializable(STATE_LISTA_SLOTS);
            posicionListView=savedInstanceState.getInt(STATE_POSICION_LISTA, 0);
            posicionTopListView=savedInstanceState.getInt(STATE_TOP_LISTA, 0);
        }
        else //No hay estado guardado
        {
            ListaSlot=db.traerSlotsPorSpellbook(codigoSpellList,null);//Traigo todos los slots para el caso de todos los spells sin filtrar
        }

        search=false;
        filterByLevel=0;
        filterBySchool="All Schools";
        textSearchString=getArguments().getString("TEXT_SEARCH");
        listaCodigos=new ArrayList<Integer>();
        listaBonusSpells=new ArrayList<Boolean>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position,
                                    long id) {
                //La posicion 0 es la vista de relleno
                if(position>0)
                {
                    listaCodigos.clear();
                    listaDescClase.clear();
                    listaColor.clear();
                    listaBonus.clear();
                    ArrayList<spell> Listacabecera=new ArrayList<spell>();
                    // These lists mirror the filtered adapter rows, headers included, so
                    // position-1 indexes the same entry in the detail screen.
                    for (int z = 0; z < adapter.SpellFiltrado.size(); z++) {
                        listaCodigos.add(adapter.SpellFiltrado.get(z).getId());
                        listaDescClase.add(adapter.SpellFiltrado.get(z).getClases());
                        listaBonus.add(String.valueOf(adapter.SpellFiltrado.get(z).isBonus()));

                        //Llenamos la data de colores
                        if(adapter.SpellFiltrado.get(z).getId()<0)
                        {
                            Listacabecera.add(adapter.SpellFiltrado.get(z));

                            // A header takes the colour of the spell that follows it. A header in
                            // the last position adds no colour.
                            if(z+1<adapter.SpellFiltrado.size())
                            {
                                listaColor.add(TraerColor(adapter.SpellFiltrado.get(z+1)));
                            }
                        }
                        else
                        {
                            listaColor.add(TraerColor(adapter.SpellFiltrado.get(z)));
                        }
                    }
                    LimpiarSeleccion=false;
                    Intent intent = new Intent(getActivity().getBaseContext(),
                            SpellDetail.class);

                    // The search text goes back to the value read in onResume before it is saved.
                    FiltroTextoBusqueda=FiltroTextoBusquedaAux; //igualando a la actual
                    // An empty argument saves sort and search text without marking the other lists
                    // for reload.
                    guardarPreferences("");
                    // Row 0 is the padding view, so the first real row is item 0.
                    intent.putExtra("ID_ITEM", position-1);
                    intent.putExtra("LISTA_CODIGOS_SPELLS", listaCodigos);
                    intent.putExtra("LISTA_DESC_CLASE", listaDescClase);
                    intent.putExtra("LISTA_CABECERA", Listacabecera);
                    intent.putExtra("LISTA_COLOR",listaColor);
                    intent.putExtra("LISTA_BONUS",listaBonus); //lista de poderes especiales por clase y spellbook
                    intent.putExtra("MODO","vista");
                    intent.putExtra("SORT", PREFS_SORT);
                    //obteniendo el color del SpellCard
                    String colorSpellCard=db.TraerSpellListPorCodigo(codigoSpellList).getColor();
                    intent.putExtra("COLOR_SPELLCARD",colorSpellCard);
                    startActivity(intent);
                }
            }});
        // Scroll to the specified position after layout, because ListView will be
        // initialized with empty data at this time.
        Activity parentActivity = getActivity();
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_INITIAL_POSITION)) {
                final int initialPosition = args.getInt(ARG_INITIAL_POSITION, 1);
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
        mListaClases=db.TraerClases();
        //Publicidad
        adView = new AdView(getActivity());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        donate = sharedPrefs.getBoolean("preference_donate", false);
        VerificarTipoRemoveAds();
        linlayAds= (LinearLayout) view.findViewById(R.id.linlay_banner_ads);

        // The banner is hidden when the user donated or is inside the timed removal window.
        // Otherwise it is attached.
        if (donate || timeRemoveAds ) {
            linlayAds.setVisibility(View.GONE);
        } else {
            linlayAds.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }

        // Without an active, connected and available network, the banner is hidden even if it was
        // attached.
        if(!checkConnectivity())
            linlayAds.setVisibility(View.GONE);


        return view;
    }

    private void VerificarTipoRemoveAds() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long click=sharedPrefs.getLong("CLICK_TIME_REMOVE_ADS", -1);
        long last=sharedPrefs.getLong("LAST_TIME_REMOVE_ADS", -1);
        // -1 in both keys means timed ad removal was never used.
        if (click==-1 && last==-1 )
        {
            timeRemoveAds=false;
            return;
        }

        long diffLastActual=Calendar.getInstance().getTimeInMillis()-last;
        //si la fecha actual es anterior a la ultima guardada no se quitan los anuncios
        if(diffLastActual<0) {
            timeRemoveAds=false;
            return;
        }

        //los anuncios se quitan durante 2 horas desde el click
        long diffClickReal=Calendar.getInstance().getTimeInMillis()-click;

        // 7,200,000 ms is 2 hours (2 × 60 × 60 × 1000) from the click.
        if(diffClickReal<7200000L) {
            timeRemoveAds = true;
            return;
        }
        else {
            timeRemoveAds=false;
            return;
        }

    }

    private boolean checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo information = cm.getActiveNetworkInfo();
        if (information != null && information.isConnected() && information.isAvailable())
            return true;
        else
            return false;
    }

    //region Methods

    private String TraerColor(spell spell) {
        //Retorno el color de la clase del spellbook a la que pertenece el spell
        spellbookClass spellBookClase=TraerSpellbookClass(spell.getIdClaseSpellbook());
        if(spellBookClase!=null)
        {
            return spellBookClase.getColor();
        }
        else
        {
            // Default colour when the class list is null or holds no class with this id.
            return "#ff455A64";
        }
    }

    private spellbookClass TraerSpellbookClass(int id) {
        spellbookClass result=null;
        if(mListaClasesSpellbook!=null)
        {
            for(spellbookClass c: mListaClasesSpellbook)
            {
               // Returns the first class with a matching id, or null.
               if(id ==c.getId()) {
                   result=c;
                   break;
               }
            }
        }
        return  result;
    }

    private void CrearFiltro() {

        // An existing filtro is kept and only reset to default values. The totals record how many
        // books and schools exist.
        if (mFiltro == null)
            mFiltro = new filtro();
        ListaBook = db.traerBooks();
        ListaSchool = db.traerSchools();
        totalFiltroBook = ListaBook.size();
        totalFiltroSchool = ListaSchool.size();
        mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);

    }

    public void loadDataVenta(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IsBuy = sharedPrefs.getBoolean("BUY", false);
    }

    @Override
    public void onPause() {
        //Guardo la posicion del scroll de la lista
        guardarPosicionListView(false);
        super.onPause();
    }

    @Override
    public void onResume() {

        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        PREFS_LISTA_MODIFICADA =settings.getBoolean("LISTA_CARGADA_SPELLBOOK", true);
        boolean BandCargarLista=false;

        if (getArguments().getSerializable("FILTROS") != null) {
            //tomo el filtro que se acaba de seleccionar
            mFiltro = (filtro) getArguments().getSerializable("FILTROS");
            BandCargarLista=true;
        }
        //Indicando el filtro
        FiltroTextoBusqueda=settings.getString("FILTRO_BUSQUEDA_SPELLBOOK", "");

        FiltroTextoBusquedaAux=FiltroTextoBusqueda;
        if(FiltroTextoBusqueda.length()==0)
            search=false; //si es diferente de cero es porque se mandó desde Search Dialog
        else
            search=true;
        //traer slots de este spellbook
        ListaSlot=db.traerSlotsPorSpellbook(codigoSpellList,null);//Traigo todos los slots para el caso de todos los spells sin filtrar
        PREFS_SORT = settings.getString("SORT", "name");
        SORT_CLASS = settings.getBoolean("SORT_CLASS",false);
        if(ListaSpellsAux!=null)
            ListaSpellsAux.clear();
        mListaClasesSpellbook=(ArrayList<spellbookClass>)getArguments().getSerializable("LISTA_CLASES_SPELLBOOK");
        LlenarNombreClasesSpellbook();

        // 1 solo spellbook NUNCA TENDRA SORT CLASS
        if(mListaClasesSpellbook!=null)
        {
            // With one class there is nothing to group by. ordenarSpellsPorClase returns an empty
            // list unless there is more than one class.
            if(SORT_CLASS && mListaClasesSpellbook.size()==1)
            {
               SORT_CLASS=false;
            }
            ConfigurarBotones();
        }

        //Filtro de Clases
        FiltroClaseSeleccionada = settings.getString("FILTRO_CLASES",null);
        FiltroLevelSeleccionado = settings.getInt("FILTRO_LEVEL",0);

        // LIMPIAR_SELECCION in the arguments drops the selection before the list is built.
        if(getArguments().getBoolean("LIMPIAR_SELECCION",false))
        {
            SpellSeleccionado.clear();
        }

        // LimpiarSeleccion is set to false when a detail screen is opened, so returning from it
        // keeps the selection.
        if(LimpiarSeleccion)
        {
            clearSeleccionSpells();
        }

        // FILTRO_CLASE_LEVEL selects the class-filtered ListaSpellsAux instead of the full
        // ListaSpells.
        filtro_clase_level= getArguments().getBoolean("FILTRO_CLASE_LEVEL",false);
        filtrar(BandCargarLista, PREFS_LISTA_MODIFICADA);
        //permite adquirir la lista
        ArrayList<spell>  ListaSpellSorteada=new ArrayList<spell>();

        // Any sort value other than "name" or "level" leaves the list empty.
        switch(PREFS_SORT){
            case  "name":
                if(filtro_clase_level)
                {
                    if(SORT_CLASS)
                    {
                        ListaSpellSorteada= ordenarSpellsPorClase(ListaSpellsAux);
                    }
                    else
                    {
                        ListaSpellSorteada=  SortSpellByName(ListaSpellsAux);
                    }
                }
                else
                {
                    if(SORT_CLASS)
                    {
                        ListaSpellSorteada= ordenarSpellsPorClase(ListaSpells);
                    }
                    else
                    {
                        ListaSpellSorteada=   SortSpellByName(ListaSpells);
                    }
                }
                break;
            case  "level":
                if(filtro_clase_level)
                {
                    if(SORT_CLASS)
                    {
                        ListaSpellSorteada= ordenarSpellsPorClase(ListaSpellsAux);
                    }
                    else
                    {
                        // The id of the single spellbook class is passed only when there is
                        // exactly one class. Otherwise -1 selects the combined slot text for all
                        // classes.
                        ListaSpellSorteada= SortSpellByLevel( ListaSpellsAux, mListaClasesSpellbook!=null && mListaClasesSpellbook.size() == 1 ? mListaClasesSpellbook.get(0).getId() : -1);
                    }
                }
                else
                {
                    if(SORT_CLASS)
                    {
                        ListaSpellSorteada= ordenarSpellsPorClase(ListaSpells);
                    }
                    else
                    {
                        ListaSpellSorteada=  SortSpellByLevel(ListaSpells, mListaClasesSpellbook!=null && mListaClasesSpellbook.size() == 1 ? mListaClasesSpellbook.get(0).getId() : -1);
                    }
                }
            break;
        }

        adapter = new AdapterSpellbookTab(ListaSpellSorteada, getActivity().getApplicationContext(),codigoSpellList,
                "TabSpellbook",  search,  filterByLevel,  filterBySchool,  levelPC,  subclase, PREFS_SORT, SpellSeleccionado,
                null, this, null, ListaBook);
        //indicando bonus de los spells
        for(spellbookClass clase: mListaClasesSpellbook) {
            // Bonus spells are looked up per spellbook class subclass. Only spells whose spellbook
            // class id matches that class are marked.
            ArrayList<spell> ListaBonusSpell=db.traerSpells_SubClase(clase.getSubClase(),PREFS_SORT,"",0,20);
            //coloco los bonus en la lista
            for(spell spell:adapter.SpellList)
            {
                if(spell.getIdClaseSpellbook()==clase.getId())
                {
                    //verificar si el spell tambien es bonus
                    for(spell sp:ListaBonusSpell)
                    {
                        if(spell.getId()==sp.getId()) {
                            spell.setBonus(true);
                            break;
                        }
                    }
                }
            }
        }

        PREFS_LISTA_MODIFICADA = false;
        // The adapter receives the current selection, classes and saved level filter before the
        // search text filter runs.
        adapter.SpellSeleccionado=SpellSeleccionado;
        adapter.ListasClasesSpellbook=mListaClasesSpellbook;
        adapter.filterByLevel=FiltroLevelSeleccionado;
        adapter.getFilter().filter(FiltroTextoBusqueda);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The saved scroll position is restored after the adapter is replaced, and then saved
        // again for the new list.
        listView.setSelectionFromTop(posicionListView, posicionTopListView);
        guardarPosicionListView(false); //Estoy salvando la posicion de la lista nueva
        //Si ya había algo seleccionado guardo la seleccion y la actualizo con el actionbar
        if(SpellSeleccionado.size()>0) {
            CambiarActionBar(SpellSeleccionado.size(), SpellSeleccionado);
        }
        super.onResume();
    }

    public void filtrar( boolean bandCargaLista,boolean preferenceLista ) {

        mFiltro.setActivo(true);
        db.mFiltro = mFiltro;
        // The spell list is reloaded when none exists yet, when a new filter arrived in the
        // arguments, or when LISTA_CARGADA_SPELLBOOK was stored as false. That preference defaults
        // to true.
        if(ListaSpells==null || bandCargaLista || preferenceLista==false) { //Si hay un cambio en las preferences
            ListaSpells=db.traerSpells_spellBook(codigoSpellList, PREFS_SORT);
        }

        if(filtro_clase_level)
        {
            //Listando clases de la spell list
            ListarClases(TraerClasePorNombre(FiltroClaseSeleccionada));
        }

    }

    boolean filtro_clase_level=false;


    private void ConfigurarBotones() {

        needPrepared=true;
    }

    private ArrayList<spell> ordenarSpellsPorClase(ArrayList<spell> spellList) {
        ArrayList<spell> SpellOrdenado=new ArrayList<spell>();
        // For a null list or fewer than two classes the result is empty. Otherwise spells are
        // grouped in class-list order, and each group is sorted by the current sort.
        if(mListaClasesSpellbook!=null && mListaClasesSpellbook.size()>1) {

            //Creo listas en mListaClases de spellbook, recorro la lista completa y lleno cada lista de acuerda al id de la clase
            for(int x=0;x<mListaClasesSpellbook.size();x++)
            {
                ArrayList<spell> listaClase=new ArrayList<spell>();
                //Lleno la lista con los spells respectivos
                for(int y=0;y<spellList.size();y++)
                {
                    if(spellList.get(y).getIdClaseSpellbook()==mListaClasesSpellbook.get(x).getId())
                    {
                        listaClase.add(spellList.get(y));
                    }
                }
                //Ordeno lista segun corresponda el PREFS_SORT y la agrego a la lista principal
                if(PREFS_SORT.equals("level"))
                {
                    SpellOrdenado.addAll(SortSpellByLevel(listaClase,mListaClasesSpellbook.get(x).getId()));
                }
                else
                {
                    SpellOrdenado.addAll(SortSpellByName(listaClase));
                }
            }

        }

        return SpellOrdenado;
    }

    private void LlenarNombreClasesSpellbook() {
        if(mListaClasesSpellbook!=null)
        {
            for(spellbookClass sc: mListaClasesSpellbook)
            {
                // Each spellbook class takes its name from the class with the same id. Classes
                // with no match keep their name.
                for(int x=0;x<mListaClases.size();x++)
                {
                    if(sc.getClase()==mListaClases.get(x).getId())
                    {
                        sc.setName(mListaClases.get(x).getName());
                        break;
                    }
                }
            }
        }
    }

    private clase TraerClasePorCodigo(int codigo) {
        for(clase c:mListaClases)
        {
            if(c.getId()==codigo)
                return c;
        }
        return null;
    }

    private clase TraerClasePorNombre(String nombre) {

        for(clase c:mListaClases)
        {
            // A null name matches no class, so the result is null.
            if(c.getName().equals(nombre))
                return c;
        }
        return null;
    }

    public View.OnClickListener onClickListener_BtnRestSpellSeleccionado() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPosicionListView(false); //guardar estado del scroll antes de realizar el cambio
                //Si esta en Prepare tiene dos booleanos que coloca por isPreparado y cantidad
                for(int x=0;x<SpellSeleccionado.size();x++)
                {
                    for(int y=0;y<adapter.SpellFiltrado.size();y++)
                    {
                        // Spells are matched on both spell id and spellbook class id, because the
                        // same spell can appear once for each class.
                        if(SpellSeleccionado.get(x).getId()==adapter.SpellFiltrado.get(y).getId() && SpellSeleccionado.get(x).getIdClaseSpellbook() == adapter.SpellFiltrado.get(y).getIdClaseSpellbook() )
                        {
                            // Rest sets prepared and cantidad to 0 and writes both to the
                            // database. Prepare writes 1 for both.
                            adapter.SpellFiltrado.get(y).setCantidad(0);
                            adapter.SpellFiltrado.get(y).setPrepared(0);
                            db.prepararSpell(codigoSpellList, SpellSeleccionado.get(x).getIdClaseSpellbook(), SpellSeleccionado.get(x).getId(),
                                    adapter.SpellFiltrado.get(y).getPrepared(),adapter.SpellFiltrado.get(y).getCantidad());
                        }
                    }
                }
                clearSeleccionSpells();
                guardarPreferences("pendiente");
                layoutButtonsSpells.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        };
    }

    public View.OnClickListener onClickListener_BtnPrepareSpellSeleccionado() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                guardarPosicionListView(false);//guardar estado del scroll antes de realizar el cambio
                //Si esta en Prepare tiene dos booleanos que coloca por isPreparado y cantidad
                for(int x=0;x<SpellSeleccionado.size();x++)
                {
                    for(int y=0;y<adapter.SpellFiltrado.size();y++)
                    {
                        if(SpellSeleccionado.get(x).getId()==adapter.SpellFiltrado.get(y).getId() && SpellSeleccionado.get(x).getIdClaseSpellbook() == adapter.SpellFiltrado.get(y).getIdClaseSpellbook() )
                        {
                            adapter.SpellFiltrado.get(y).setCantidad(1);
                            adapter.SpellFiltrado.get(y).setPrepared(1);
                            db.prepararSpell(codigoSpellList, SpellSeleccionado.get(x).getIdClaseSpellbook(),SpellSeleccionado.get(x).getId(),
                                    adapter.SpellFiltrado.get(y).getPrepared(),adapter.SpellFiltrado.get(y).getCantidad());
                        }
                    }
                }
                clearSeleccionSpells();
                guardarPreferences("pendiente");
                layoutButtonsSpells.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        };
    }

    public View.OnClickListener onClickListener_BtnClearSpellSeleccionado() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPosicionListView(false);
                clearSeleccionSpells();
                layoutButtonsSpells.setVisibility(View.GONE);
            }
        };
    }

    public View.OnClickListener onClickListener_BtnDeleteSpellSeleccionado() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
                builder.setTitle(null);
                builder.setMessage("Are you sure to delete the selected spells from your spellbook?");
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        for(int x=0;x<SpellSeleccionado.size();x++) {
                            //Elimino de la base de datos cada spell seleccionado
                            db.eliminarSpellsDetalle_PorSpell(codigoSpellList,SpellSeleccionado.get(x).getId(),SpellSeleccionado.get(x).getIdClaseSpellbook());
                        }
                        // After deleting, the list is reloaded from the database, then onResume
                        // rebuilds it with the current class filter, grouping, sort and search text.
                        ListaSpells=db.traerSpells_spellBook(codigoSpellList,PREFS_SORT);
                        guardarPreferences("pendiente");
                        clearSeleccionSpells();
                        dialog.cancel();
                        onResume();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();

                // show() does not wait for an answer, so this saves the scroll position before the
                // user picks Yes or No.
                guardarPosicionListView(false);
            }
        };
    }

    public void guardarPosicionListView(boolean restaurar) {

        if(restaurar==false) {
            //Position of the top element
            posicionListView = listView.getFirstVisiblePosition();
            //Top of that element
            View v = listView.getChildAt(0);
            // A list with no visible child gives offset 0.
            posicionTopListView = (v == null) ? 0 : v.getTop();
        }
        else {
            // restaurar=true resets the saved position to the top of the list.
            posicionListView=0;
            posicionTopListView=0;
        }
    }

    private void guardarPreferences(String cargarLista) {
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = settings.edit();
        //Guardando Sort
        editor.putString("SORT", PREFS_SORT);
        editor.putString("FILTRO_BUSQUEDA_SPELLBOOK", FiltroTextoBusqueda);
        editor.putBoolean("LISTA_CARGADA_SPELLBOOK", true);

        // "pendiente" marks the prepared and all lists stale, so they are reloaded from the
        // database when shown again. This tab's own flag is still set to true.
        if(cargarLista.equals("pendiente"))
        {
            //permite que cuando se retorne del detalle se recargue la lista desde la base de datos con los nuevos cambios
            editor.putBoolean("LISTA_CARGADA_PREPARED", false);
            editor.putBoolean("LISTA_CARGADA_ALL", false);
        }
        editor.commit();
    }

    private void ListarClases(clase clase) { //Creo esta lista en base al filtro de la lista principal

        ListaSpellsAux.clear();
        //Sin clase seleccionada se copia la lista completa
        if(clase==null)
        {
            for (int q=0;q<ListaSpells.size();q++) {
                ListaSpellsAux.add(ListaSpells.get(q));
            }
        }
        else
        {
            //Tomo la lista de a cual subclase pertenece el spell si no queda vacio lo agrego a la lista principal
            ArrayList<spell> listaClase = db.traerSpells_SubClase(clase.getId(), PREFS_SORT ,clase.getType(), -1, 20);
            ListaSpellsAux.clear();
            // ListaAux holds cloned spell objects, so labels changed through listaClase are not
            // seen through ListaAux.
            ArrayList<spell> ListaAux=new ArrayList<spell>();
            for(spell sp:listaClase)
                ListaAux.add(sp.Clone());

            //Uno las etiquetas de clase de los spells repetidos
            for(int x=0;x<listaClase.size();x++)
            {
                String etiquetaClase=listaClase.get(x).getClases();

                for(int y=0;y<ListaAux.size();y++)
                {
                    String clasesAux=ListaAux.get(y).getClases();
                    // Entries with the same id have their class labels joined with "/", unless the
                    // label is already contained. For example "Wizard" and "Cleric" become
                    // "Wizard/Cleric".
                    if(listaClase.get(x).getId()==ListaAux.get(y).getId() && !etiquetaClase.contains(clasesAux))
                        listaClase.get(x).setClases(etiquetaClase=etiquetaClase+"/"+clasesAux);
                }
            }

            for (int q=0;q<ListaSpells.size();q++) {
                //Agrego los spells de la lista principal que pertenecen a la clase
                if(ListaSpells.get(q).getClases().toLowerCase().contains(clase.getName().toLowerCase()))
                {
                    ListaSpellsAux.add(ListaSpells.get(q).Clone());
                }
            }

            //Recorro la lista hasta compara con la lista total y busco si no se encuentra el elemento lo agrego
            boolean existe;
            for(int x=0;x<listaClase.size();x++) {
                existe=false;
                for(int y=0;y<ListaSpellsAux.size();y++) {
                    if (ListaSpellsAux.get(y).getId() == listaClase.get(x).getId()) {
                        existe = true;
                        // For a spell already present, the subclass label is appended only if its
                        // label already contains the class name.
                        if (ListaSpellsAux.get(y).getClases().contains(clase.getName())) {
                            ListaSpellsAux.get(y).setClases(ListaSpellsAux.get(y).getClases() + "/" + listaClase.get(x).getClases());
                        }
                        break;
                    }
                }
                //solucionando el error de los 0 cantidad
                if(existe==false && listaClase.get(x).getCantidad()!=0) {
                    ListaSpellsAux.add(listaClase.get(x));
                }
            }
        }
    }

    private String getColoredSpanned(String text, String color) {
        // Builds an HTML font tag with the colour unquoted. The result is HTML text, not plain
        // text.
        String input = "<font color=" + color + ">" + text + "</font>";
        return input;
    }

    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> ListaSpells,int idSpellbookClase) {

        //Arreglar Headers
        Collections.sort(ListaSpells, new OrdenarSpellPorNombre());
        Collections.sort(ListaSpells, new OrdenarSpellPorLevel());

        //Corrigiendo Seleccion
        ArrayList<spell> spell=new ArrayList<spell>();
        // Header ids count down from -1 (-1, -2, -3…), so each header has its own id below every
        // database id. The click handler relies on this, treating any id below zero as a header.
        int IdHeader=-1; //ID negativo para evitar que se mesclen con los Id reales en la base de datos

        for (int x = 0; x < ListaSpells.size(); x++) {
            //Corrigiendo Seleccion
            if (SpellSeleccionado.size() != 0) {
                for (int y = 0; y < SpellSeleccionado.size(); y++) {
                    if (ListaSpells.get(x).getId() == SpellSeleccionado.get(y).getId()) {
                        ListaSpells.get(x).setIcon("CHECKED");
                        break;
                    } else {
                        //condicion para no  extraer los que estaban en "true"
                        if (!ListaSpells.get(x).getIcon().equals("CHECKED")) {
                            ListaSpells.get(x).setIcon("SPELLBOOK");
                        }
                    }
                }
            } else {
                //colocando por primera vez todos los spell como no marcados
                ListaSpells.get(x).setIcon("SPELLBOOK");
            }

            //Solo Headers para Levels
            boolean isHeader;
            int level = ListaSpells.get(x).getLevel();
            //inicializo con el String vacio
            String cadena = "";
            // && binds tighter than ||. A header goes before the first spell and before any spell
            // whose level differs from the previous one. Separator entries never get a header.
            isHeader = x == 0 && !ListaSpells.get(x).isSeparator ||
                    level != ListaSpells.get(x - 1).getLevel() && !ListaSpells.get(x).isSeparator ? true : false;
            if (isHeader) {
                //Contienen el texto: Slots used
                if(idSpellbookClase!=-1) {//mostrar el total sin mostrar las clases de spellbook
                    // With one spellbook class, the text defaults to "No slots". The slot of that
                    // class at this level, or a slot all classes share (class -1), is shown.
                    cadena="No slots";
                    for (int j = 0; j < ListaSlot.size(); j++) {
                        //Coloco slot por nivel
                        if (ListaSlot.get(j).getLevel_slot() == level && (ListaSlot.get(j).getIdSpellbookClass() == idSpellbookClase || ListaSlot.get(j).getIdSpellbookClass() == -1)) {
                            cadena = "Slots used " + ListaSlot.get(j).getSlots_usados() + "/" + ListaSlot.get(j).getCantidad_slot();
                        }
                    }
                }
                else{
                    // With several classes, each slot at this level adds its own coloured
                    // "used/total", joined by a grey "-". Two matching slots give "Slots used
                    // 1/3-0/2". A level with no slot keeps an empty string.
                    for (int j = 0; j < ListaSlot.size(); j++) {
                        //Coloco slot por nivel
                        if (ListaSlot.get(j).getLevel_slot() == level) {
                            if (cadena.length() != 0)
                                cadena += getColoredSpanned("-", "#727272");
                            // The slot's class colour, with "#FF" replaced by "#", goes into an
                            // HTML font tag. For example "#FF455A64" becomes "#455A64". Slots
                            // without a known class use grey.
                            cadena += getColoredSpanned(ListaSlot.get(j).getSlots_usados() + "/" + ListaSlot.get(j).getCantidad_slot(), TraerSpellbookClass(ListaSlot.get(j).getIdSpellbookClass())!=null? TraerSpellbookClass(ListaSlot.get(j).getIdSpellbookClass()).getColor().replace("#FF","#") :"#727272");
                        }
                    }

                    if(cadena.length()>0)
                        cadena="Slots used "+cadena;  //agregando el texto
                }

                // A level header keeps the slot text in the name field and copies the spell's
                // level.
                spell.add(new spell(IdHeader, cadena, "", ListaSpells.get(x).getLevel(), "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", isHeader, "",false, false));
                IdHeader--;
            }
            spell.add(ListaSpells.get(x));
        }

        return spell;
    }

    public ArrayList<spell> SortSpellByName(ArrayList<spell> ListaSpells) {

        //Arreglar Headers
        Collections.sort(ListaSpells, new OrdenarSpellPorNombre());

        //Corrigiendo Seleccion
        ArrayList<spell> spell=new ArrayList<spell>();
        int IdHeader=-1;//Para evitar que estos id se escapen de las consultas en base de datos

        for (int x = 0; x < ListaSpells.size(); x++) {

            //Corrigiendo Seleccion
            if (SpellSeleccionado.size() != 0) {
                for (int y = 0; y < SpellSeleccionado.size(); y++) {
                    if (ListaSpells.get(x).getId() == SpellSeleccionado.get(y).getId()) {
                        ListaSpells.get(x).setIcon("CHECKED");
                        break;
                    } else {
                        //condicion para no  extraer los que estaban en "true"
                        if (!ListaSpells.get(x).getIcon().equals("CHECKED")) {
                            ListaSpells.get(x).setIcon("SPELLBOOK");
                        }
                    }
                }
            } else {
                //colocando por primera vez todos los spell como no marcados
                ListaSpells.get(x).setIcon("SPELLBOOK");
            }

            //Headers por la primera letra del nombre
            boolean isHeader;
            char[] name;

            if (x == 0) {
                name = (ListaSpells.get(x).getName() + " ").toCharArray();
                isHeader=true;
            } else {
                char[] namePrevious = (ListaSpells.get(x - 1).getName() + " ").toCharArray();
                name = (ListaSpells.get(x).getName() + " ").toCharArray();
                // Only the first character is compared, and it is compared exactly, so names
                // starting with "a" and "A" fall under separate headers.
                isHeader = name[0] == namePrevious[0] ? false : true;
            }

            if (isHeader) {
                // A letter header carries the first character as its name and level 0.
                spell.add(new spell(IdHeader, String.valueOf(name[0]), "", 0, "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", isHeader, "", false, false));
                IdHeader--;

            }
            spell.add(ListaSpells.get(x));
        }
        return spell;
    }


    public void CambiarActionBar(int cantidad,ArrayList<spell> spellSelect) {

        //mostrar ActionBar
        if (cantidad > 0) {
            SpellSeleccionado=spellSelect; //permite colocar la nueva seleccion
            layoutButtonsSpells.setVisibility(View.VISIBLE);
            // The action mode is started only once, however many times the selection grows.
            if (!isActionModeShowing) {//para evitar problemas desde la activity
                mMode=((TabsSpellbook)getActivity()).startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(getActivity()));
                isActionModeShowing = true;
                ((TabsSpellbook)getActivity()).PosicionFabButton(true);
            }
            mostrarBannerAds(false);

        } else {
            ((TabsSpellbook)getActivity()).PosicionFabButton(false);
            //esconder ActionBar
            if (mMode != null) {
                mMode.finish();
                isActionModeShowing = false;
            }
            //Botones de Action Bar desaparecen
            layoutButtonsSpells.setVisibility(View.GONE);
            mostrarBannerAds(true);
        }
        if (mMode != null) {
            // The action mode title shows the number of selected spells.
            mMode.setTitle(String.valueOf(cantidad));
        }
    }


    public void clearSeleccionSpells() {

        guardarPosicionListView(false);
        // Before the adapter exists there is nothing to clear.
        if(adapter!=null) {
            for (int x= 0; x < adapter.SpellList.size(); x++)
                adapter.SpellList.get(x).setIcon("SPELLBOOK");
            adapter.SpellSeleccionado.clear();
            // checkedCount goes back to 0 together with the cleared selection list.
            adapter.checkedCount = 0;
            //Cambiando del actionMode
            if (mMode != null)
                mMode.finish();
            isActionModeShowing = false;
            // Setting the adapter again redraws every row with the cleared icon. It also resets
            // the scroll, which is restored on the next line.
            listView.setAdapter(adapter);
            listView.setSelectionFromTop(posicionListView, posicionTopListView);
            layoutButtonsSpells.setVisibility(View.GONE);
            //restaurando fabButton de la clase padre
            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            mostrarBannerAds(true);
        }
    }

    private void mostrarBannerAds(boolean mostrar) {

        // When ads are removed, this never changes visibility or layout.
        if (donate ||  timeRemoveAds ) {
            return;
        }
        if(mostrar) {
            linlayAds.setVisibility(View.VISIBLE);
            // The list is anchored above the banner, or above the action buttons while a selection
            // exists. The old ABOVE rule is removed first so only one anchor applies.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.linlay_banner_ads);
            listView.setLayoutParams(layoutParams);
        }
        else{
            linlayAds.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.layoutButtons_tabs);
            listView.setLayoutParams(layoutParams);

        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restauro la lista de spells seleccionados
        if(savedInstanceState!=null) {
            // The selection is restored after the view is built and before onResume hands it to
            // the adapter.
            SpellSeleccionado = (ArrayList<spell>) savedInstanceState.getSerializable(STATE_SELECCION);
        }
    }

    private void ReproducirSonido() {

        snd.play(laser);
    }


    @Override
    public void onSaveInstanceState(Bundle outstate) {

        super.onSaveInstanceState(outstate);
        // Guardo la seleccion, los slots y la posicion de la lista
        outstate.putSerializable(STATE_SELECCION, SpellSeleccionado);
        outstate.putSerializable(STATE_LISTA_SLOTS,ListaSlot);
        // The position is refreshed before it is written, so the saved values match the current
        // scroll.
        guardarPosicionListView(false);
        outstate.putInt(STATE_POSICION_LISTA, posicionListView);
        outstate.putInt(STATE_TOP_LISTA, posicionTopListView);
    }

    //endregion Methods

}
