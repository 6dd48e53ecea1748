/*
 * Shows the spells of one spellbook as a sectioned, selectable list and lets the user prepare,
 * rest, deselect or delete the selected spells. onCreateView wires up the views, buttons,
 * preferences, database helper and banner, and loads the slots. onResume rebuilds everything: it
 * reads the sort and search preferences, loads spells through filtrar (optionally narrowed to one
 * class by ListarClases), sorts them with SortSpellByName, SortSpellByLevel or
 * ordenarSpellsPorClase, which insert header rows with negative ids, and hands the result to
 * SpellListAdapterSpellbook. The selection list SpellSeleccionado is shared with the adapter, and
 * CambiarActionBar and clearSeleccionSpells use it to toggle the action mode, buttons and banner.
 * The button handlers write preparation changes to the database and flag the other tabs' lists for
 * reload through shared preferences.
 */
package com.belrador.spellbooks.TabsSpellbook;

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
import com.belrador.spellbooks.Slots.slot;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.CustomListView;
import com.belrador.utils.Other.SoundManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentTabSpellbook extends BaseFragment {
	public final static String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
	public final static String ARG_SCROLL_Y = "ARG_SCROLL_Y";
	private static String TAG = "TAB_SPELLBOOK";

	// ADS
	private AdView adView;
	/**
	 * Both are read once in onCreateView; when either is true, mostrarBannerAds leaves the banner
	 * and the list layout untouched.
	 */
	boolean donate = false;
	boolean timeRemoveAds = false;
	BannerSpellbook mAdBanner;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * When true and the spellbook has more than one class, onResume groups spells by class before
	 * sorting; onResume forces it off when exactly one class is present.
	 */
	boolean SORT_CLASS = false;

	public final static String PREFS_NAME = "MyPrefsOrder";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreateView and
	 * onViewStateRestored.
	 */
	private static String STATE_POSICION_LISTA = "posicionListView",
			STATE_TOP_LISTA = "topListView",
			STATE_SELECCION = "lista_spells_seleccionados",
			STATE_LISTA_SLOTS = "lista_slots";

	// Lista que almacena los datos que se mostraran en el detail_fragment
	public ArrayList<spell> SpellSeleccionado = new ArrayList<>();
	CustomListView listView;
	Button btnPrepareSpellSeleccionado, btnClearSpellSeleccionado,
			btnDeleteSpellSeleccionado, btnRestSpellSeleccionado;
	LinearLayout layoutButtonsSpells;
	ActionMode mMode;
	boolean isActionModeShowing;

	DBHelper db;
	SharedPreferences settings; // Guarda el orden de los spells por Nivel o
								// Nombre
	filtro mFiltro;
	String PREFS_SORT;
	SpellListAdapterSpellbook adapter;
	/**
	 * Class-filtered copy of ListaSpells built by ListarClases; onResume sorts this list instead
	 * of ListaSpells when filtro_clase_level is set.
	 */
	ArrayList<spell> ListaSpellsAux = new ArrayList<>();
	String FiltroClaseSeleccionada;
	int FiltroLevelSeleccionado;
	String FiltroTextoBusqueda;
	String FiltroTextoBusquedaAux;
	ArrayList<Integer> listaCodigos;
	ArrayList<Boolean> listaBonusSpells;
	ArrayList<String> listaColor = new ArrayList<>(), listaBonus = new ArrayList<>();
	ArrayList<String> listaDescClase = new ArrayList<>();
	/**
	 * Unfiltered spells of this spellbook as loaded from the database; kept across onResume calls
	 * unless filtrar decides to query again.
	 */
	ArrayList<spell> ListaSpells;
	/**
	 * Spell slots of this spellbook; SortSpellByLevel reads them to build the "Slots used" text of
	 * each level header.
	 */
	ArrayList<slot> ListaSlot = new ArrayList<>();
	/**
	 * Index of the first visible row and its pixel offset, captured by guardarPosicionListView and
	 * reapplied with setSelectionFromTop after each rebuild.
	 */
	int posicionListView;
	int posicionTopListView;
	int filterByLevel = 0;
	int codigoSpellList;
	int levelPC, subclase;
	String filterBySchool;
	boolean search, PREFS_LISTA_MODIFICADA;
	String textSearchString;
	boolean needPrepared = false;
	boolean IsBuy = false;

	SoundManager snd;
	int laser;

	/**
	 * When true at onResume, the selection is cleared; the item click sets it to false so the
	 * selection survives a visit to the detail screen.
	 */
	boolean LimpiarSeleccion;

	// FILTROS
	ArrayList<book> ListaBook;
	ArrayList<school> ListaSchool;
	int totalFiltroSchool, totalFiltroBook;
	// ------------------------

	boolean filtro_clase_level = false;
	ArrayList<clase> mListaClases;
	ArrayList<spellbookClass> mListaClasesSpellbook;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_tab_spellbook,
				container, false);

		listView = (CustomListView) rootView
				.findViewById(R.id.listView_class_my_spell_list);
		// Establecemos el padding para que el botón flotante no oculte la
		// información
		View padding = inflater.inflate(R.layout.padding, listView, false);
		// Clicks at position 0 are ignored and the detail index is position - 1, so the padding
		// view passed here takes the first row of the list.
		setDummyDataWithHeader(listView, padding);

		layoutButtonsSpells = (LinearLayout) rootView
				.findViewById(R.id.layoutButtons_tabs);
		// The action buttons stay hidden until CambiarActionBar sees at least one selected spell.
		layoutButtonsSpells.setVisibility(View.GONE);
		btnPrepareSpellSeleccionado = (Button) rootView
				.findViewById(R.id.btnPrepareSpellSeleccionado_tabs);
		btnClearSpellSeleccionado = (Button) rootView
				.findViewById(R.id.btnClearSpellSeleccionado_tabs);
		btnDeleteSpellSeleccionado = (Button) rootView
				.findViewById(R.id.btnDeleteSpellSeleccionado_tabs);
		btnRestSpellSeleccionado = (Button) rootView
				.findViewById(R.id.btnRestSpellSeleccionado_tabs);
		btnPrepareSpellSeleccionado
				.setOnClickListener(onClickListener_BtnPrepareSpellSeleccionado());
		btnClearSpellSeleccionado
				.setOnClickListener(onClickListener_BtnClearSpellSeleccionado());
		btnDeleteSpellSeleccionado
				.setOnClickListener(onClickListener_BtnDeleteSpellSeleccionado());
		btnRestSpellSeleccionado
				.setOnClickListener(onClickListener_BtnRestSpellSeleccionado());
		btnPrepareSpellSeleccionado.setVisibility(View.VISIBLE);
		btnClearSpellSeleccionado.setVisibility(View.VISIBLE);
		btnDeleteSpellSeleccionado.setVisibility(View.VISIBLE);
		btnRestSpellSeleccionado.setVisibility(View.VISIBLE);

		// This is the same preferences file that onResume and guardarPreferences use, so the sort
		// order and search text persist between visits.
		settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
		PREFS_SORT = settings.getString("SORT", "name");

		db = new DBHelper(getActivity());

		// Se instancia el SoundManager
		snd = new SoundManager(getActivity().getApplicationContext());
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		laser = snd.load(R.raw.you_shall_not_pass);

		CrearFiltro();
		// getArguments() must not be null here, because the spellbook code, character level and
		// subclass code all come from it.
		this.codigoSpellList = getArguments().getInt("CODIGO_SPELL_LIST");
		this.levelPC = getArguments().getInt("LEVEL_PC");
		this.subclase = getArguments().getInt("CODIGO_SUBCLASE");

		// RECUPERAR DATOS SI SE MATA EL FRAGMENT
		if (savedInstanceState != null) {
			// After recreation the slots come from the saved bundle instead of the database;
			// onResume still reloads them from the database before they are used for headers.
			ListaSlot = (ArrayList<slot>) savedInstanceState
					.getSerializable(STATE_LISTA_SLOTS);
			posicionListView = savedInstanceState.getInt(STATE_POSICION_LISTA, 0);
			posicionTopListView = savedInstanceState.getInt(STATE_TOP_LISTA, 0);
		} else {
			ListaSlot = db.traerSlotsPorSpellbook(codigoSpellList, null);
		}

		search = false;
		filterByLevel = 0;
		filterBySchool = "All Schools";
		this.textSearchString = getArguments().getString("TEXT_SEARCH");
		listaCodigos = new ArrayList<Integer>();
		listaBonusSpells = new ArrayList<Boolean>();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Position 0 is the padding row, so only real rows open the detail screen.
				if (position > 0) {
					// Array que tendrá los códigos de los spell
					listaCodigos.clear();
					listaDescClase.clear();
					listaColor.clear();
					listaBonus.clear();
					ArrayList<spell> ListaCabecera = new ArrayList<>();
					// Llenamos el Array con los Códigos de los spell
					for (int code_spell = 0; code_spell < adapter.SpellFiltrado
							.size(); code_spell++) {
						listaCodigos.add(adapter.SpellFiltrado.get(code_spell)
								.getId());
						listaDescClase.add(adapter.SpellFiltrado.get(
								code_spell).getClases());
						listaBonus.add(String.valueOf(adapter.SpellFiltrado
								.get(code_spell).isBonus()));
						// Header rows have negative ids; they are collected into ListaCabecera and
						// take the color of the spell after them, so a header in the last row adds
						// no color entry.
						if (adapter.SpellFiltrado.get(code_spell).getId() < 0) {
							ListaCabecera.add(adapter.SpellFiltrado
									.get(code_spell));
							if (code_spell + 1 < adapter.SpellFiltrado.size())
								listaColor.add(TraerColor(adapter.SpellFiltrado
										.get(code_spell + 1)));
						} else {
							listaColor.add(TraerColor(adapter.SpellFiltrado
									.get(code_spell)));
						}
					}

					// Returning from the detail screen keeps the current selection, because
					// onResume only clears it when this flag is true.
					LimpiarSeleccion = false;

					Intent SpellDetail = new Intent(getActivity()
							.getBaseContext(), SpellDetail.class);
					// This persists the search text read in the last onResume, together with the
					// sort order.
					FiltroTextoBusqueda = FiltroTextoBusquedaAux;
					guardarPreferences("");

					// Pasamos la posicion y la lista de códigos a la Clase
					// SpellDetail
					SpellDetail.putExtra("ID_ITEM", position - 1);
					SpellDetail
							.putExtra("LISTA_CODIGOS_SPELLS", listaCodigos);
					SpellDetail.putExtra("LISTA_DESC_CLASE", listaDescClase);
					SpellDetail.putExtra("LISTA_CABECERA", ListaCabecera);
					SpellDetail.putExtra("LISTA_COLOR", listaColor);
					SpellDetail.putExtra("LISTA_BONUS", listaBonus);
					SpellDetail.putExtra("MODO", "vista");
					SpellDetail.putExtra("SORT", PREFS_SORT);
					SpellDetail.putExtra("COLOR_SPELLCARD",
							db.TraerSpellListPorCodigo(codigoSpellList)
									.getColor());
					startActivity(SpellDetail);
				}
			}
		});

		final Activity parentActivity = getActivity();
		// The observable-scroll wiring only happens when the host activity implements the
		// callbacks.
		if (parentActivity instanceof ObservableScrollViewCallbacks) {
			final Bundle args = getArguments();
			// Scroll to the specified position after layout
			if (args != null && args.containsKey(ARG_INITIAL_POSITION)) {
				final int initialPosition = args.getInt(ARG_INITIAL_POSITION,
						1);
				// Setting the selection is deferred until layout so that the list has rows to
				// scroll to.
				ScrollUtils.addOnGlobalLayoutListener(listView,
						new Runnable() {
							@Override
							public void run() {
								listView.setSelection(initialPosition);
							}
						});
			}
			// Touch Interception.

			listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity
					.findViewById(R.id.root_prueba));

			listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
		}

		// mListaClases must be loaded before onResume, because LlenarNombreClasesSpellbook and
		// TraerClasePorNombre loop over it.
		mListaClases = db.TraerClases();

		donate = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("preference_donate", false);

		// ADS
		// Instancia para mostrar el banner
		mAdBanner = new BannerSpellbook(getActivity(), AD_UNIT_ID, TAG);
		// Comprobar si tiene tiempo libre sin Anuncios
		timeRemoveAds = mAdBanner.checkTimeRemoveAds();
		mAdBanner.initAds(rootView);

		return rootView;
	}

	private boolean checkConnectivity() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager
				.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected()
				&& activeNetwork.isAvailable();
	}

	/**
	 * Looks up the spell's spellbook class and returns its color, or a fixed default color when
	 * the class is not found or the class list is not loaded yet.
	 */
	private String TraerColor(spell mSpell) {
		spellbookClass mSpellbookClass = TraerSpellbookClass(mSpell
				.getIdClaseSpellbook());
		if (mSpellbookClass != null)
			return mSpellbookClass.getColor();

		return "#ff455A64";
	}

	/**
	 * Linear search by id; returns null while mListaClasesSpellbook is still null (before the
	 * first onResume) or when no class matches.
	 */
	private spellbookClass TraerSpellbookClass(int id) {
		if (mListaClasesSpellbook != null)
			for (spellbookClass mSpellbookClass : mListaClasesSpellbook)
				if (id == mSpellbookClass.getId())
					return mSpellbookClass;
		return null;
	}

	/**
	 * Creates the filter only once, but resets it to defaults from the current books and schools
	 * on every call; the totals record how many books and schools exist.
	 */
	private void CrearFiltro() {
		// FILTROS
		if (mFiltro == null)
			mFiltro = new filtro();
		// Creamos el Objeto que alberga los filtros
		ListaBook = db.traerBooks();
		ListaSchool = db.traerSchools();
		totalFiltroBook = ListaBook.size();
		totalFiltroSchool = ListaSchool.size();
		mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);
	}

	public void loadDataVenta() {
		IsBuy = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("BUY", false);
	}

	@Override
	public void onPause() {
		// Captures the scroll position so the next onResume can restore it.
		guardarPosicionListView(false);
		super.onPause();
	}

	@Override
	public void onResume() { // En esta funcion se debe colocar todo lo que se
								// ejecuta despues de tocar en el item del
								// drawer. La logica es que paso otra funcion
								// antes y luego se llama a onResume para
								// actualizar el fragment

		// Recuperamosla preferencia que indica que la lista ya se cargo alguna
		// vez y NO debe cargarse de nuevo
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"MyPrefsOrder", 0);
		// Defaults to true, so a missing preference does not by itself force filtrar to reload
		// ListaSpells.
		boolean LISTA_CARGADA = preferences.getBoolean("LISTA_CARGADA_SPELLBOOK",
				true);
		// Comprobamos si hay ciertos filtros
		boolean filtros = false;
		// A filter object in the arguments replaces the current one and makes filtrar query the
		// database again.
		if (getArguments().getSerializable("FILTROS") != null) {
			mFiltro = (filtro) getArguments().getSerializable("FILTROS");
			filtros = true;
		}

		FiltroTextoBusqueda = preferences.getString("FILTRO_BUSQUEDA_SPELLBOOK", "");
		FiltroTextoBusquedaAux = FiltroTextoBusqueda;

		if (FiltroTextoBusqueda.length() == 0)
			search = false;
		else
			search = true;

		// Slots are reloaded on every resume so that the header counts reflect changes made on
		// other screens.
		ListaSlot = db.traerSlotsPorSpellbook(codigoSpellList, null);
		PREFS_SORT = preferences.getString("SORT", "name");
		SORT_CLASS = preferences.getBoolean("SORT_CLASS", false);

		// Emptied here; ListarClases refills it only when filtro_clase_level is set.
		if (ListaSpellsAux != null)
			ListaSpellsAux.clear();

		// ----------------------------------------------------------
		mListaClasesSpellbook = (ArrayList<spellbookClass>) getArguments()
				.getSerializable("LISTA_CLASES_SPELLBOOK");
		// Copies class names from mListaClases onto the spellbook classes taken from the
		// arguments.
		LlenarNombreClasesSpellbook();
		if (mListaClasesSpellbook != null) {
			// With a single class, grouping by class would make ordenarSpellsPorClase return an
			// empty list, so it is switched off.
			if (SORT_CLASS && mListaClasesSpellbook.size() == 1)
				SORT_CLASS = false;
			ConfigurarBotones();
		}
		// ----------------------------------------------------------

		FiltroClaseSeleccionada = preferences.getString("FILTRO_CLASES", null);
		FiltroLevelSeleccionado = preferences.getInt("FILTRO_LEVEL", 0);

		// Si se deberá limpiar la selección de spells al terminar de acuerdo a
		// otra actividad
		if (getArguments().getBoolean("LIMPIAR_SELECCION", false))
			SpellSeleccionado.clear();

		// Si se limpiará la selección de spells al terminar
		if (LimpiarSeleccion)
			clearSeleccionSpells();

		filtro_clase_level = getArguments().getBoolean("FILTRO_CLASE_LEVEL",
				false);

		// Must run after mFiltro, FiltroClaseSeleccionada and filtro_clase_level are set, because
		// it hands the filter to the database and builds ListaSpellsAux from the selected class.
		filtrar(filtros, LISTA_CARGADA);

		// Orden de los spell seleccionado (SORT)
		ArrayList<spell> ListaSort = new ArrayList<>();
		// Picks the list (ListaSpellsAux when filtering by class, otherwise ListaSpells) and the
		// sort. Level sorting passes the single spellbook class id, or -1 when there are zero or
		// several classes; this switches the header text between one count and colored counts per
		// class. If PREFS_SORT matches neither case, ListaSort stays empty.
		switch (PREFS_SORT) {
		case "name":
			ListaSort = filtro_clase_level ? SORT_CLASS ? ordenarSpellsPorClase(ListaSpellsAux) : SortSpellByName(ListaSpellsAux)
					: SORT_CLASS ? ordenarSpellsPorClase(ListaSpells) : SortSpellByName(ListaSpells);
			break;

		case "level":
			ListaSort = filtro_clase_level ? SORT_CLASS ? ordenarSpellsPorClase(ListaSpellsAux) : SortSpellByLevel(ListaSpellsAux,
					mListaClasesSpellbook != null && mListaClasesSpellbook.size() == 1 ? mListaClasesSpellbook.get(0).getId() : -1)
					: SORT_CLASS ? ordenarSpellsPorClase(ListaSpells) : SortSpellByLevel(ListaSpells, mListaClasesSpellbook != null && mListaClasesSpellbook.size() == 1 ? mListaClasesSpellbook.get(0).getId() : -1);
			break;
		}

		adapter = new SpellListAdapterSpellbook(ListaSort, getActivity()
				.getApplicationContext(), codigoSpellList, "TabSpellbook",
				search, filterByLevel, filterBySchool, levelPC, subclase,
				PREFS_SORT, SpellSeleccionado, null, this, null, ListaBook);

		// Recuperar si el spell es Bonus para aquellos que tienen subclase
		if (mListaClasesSpellbook != null)
		for (spellbookClass mSpellbookClass : mListaClasesSpellbook) {
			// Traer los Spells de acuerdo a la SubClase
			ArrayList<spell> listaSpellSubClass = db.traerSpells_SubClase(
					mSpellbookClass.getSubClase(), PREFS_SORT, "", 0, 20);

			// A spell of this spellbook class is marked as bonus when its id appears in the list
			// that db.traerSpells_SubClase returns for the class's subclass.
			for (spell mSpell : adapter.SpellList)
				if (mSpell.getIdClaseSpellbook() == mSpellbookClass.getId()) {
					for (spell mSpell2 : listaSpellSubClass) {
						if (mSpell.getId() == mSpell2.getId()) {
							mSpell.setBonus(true);
							break;
						}
					}
				}
		}

		PREFS_LISTA_MODIFICADA = false;
		// The adapter and the fragment now share one selection list, so clearing it through the
		// adapter also empties SpellSeleccionado.
		adapter.SpellSeleccionado = SpellSeleccionado;
		adapter.ListasClasesSpellbook = mListaClasesSpellbook;
		adapter.filterByLevel = FiltroLevelSeleccionado;
		adapter.getFilter().filter(FiltroTextoBusqueda);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Restores the position captured in onPause or by a button handler, then records it again.
		listView.setSelectionFromTop(posicionListView, posicionTopListView);
		guardarPosicionListView(false);
		// A selection carried over from saved state or from before the pause reopens the action
		// mode and the buttons.
		if (SpellSeleccionado.size() > 0)
			CambiarActionBar(SpellSeleccionado.size(), SpellSeleccionado);
		super.onResume();
	}

	/**
	 * Reloads ListaSpells only when it was never loaded, when filters came in the arguments, or
	 * when LISTA_CARGADA is false; otherwise the previous query is reused. With the class-level
	 * filter it also rebuilds ListaSpellsAux; a null or unknown class name makes
	 * TraerClasePorNombre return null, so every spell is copied.
	 */
	public void filtrar(boolean filtros, boolean LISTA_CARGADA) {
		// Es activo el filtro
		mFiltro.setActivo(true);
		// Le pasamos el Objeto filtro a la BD
		db.mFiltro = this.mFiltro;
		// Consultar a la Base de Datos
		// Consultamos la Lista de Spell si aún no existe, si filtros es
		// verdadero (quiere decir que había filtros) ó se habia cargado con
		// pendientes
		if (ListaSpells == null || filtros || !LISTA_CARGADA)
			ListaSpells = db.traerSpells_spellBook(codigoSpellList, PREFS_SORT);
		if (filtro_clase_level)
			ListarClases(TraerClasePorNombre(FiltroClaseSeleccionada));
	}

	private void ConfigurarBotones() {
		needPrepared = true;
	}

	/**
	 * Builds the result one spellbook class at a time, in the order of mListaClasesSpellbook, and
	 * sorts each group by level or by name with its own headers. Spells whose class is not in the
	 * list are left out, and with fewer than two classes the result is empty. Header ids restart
	 * at -1 in each group.
	 */
	private ArrayList<spell> ordenarSpellsPorClase(ArrayList<spell> ListaSpells) {
		ArrayList<spell> listaOrdenada = new ArrayList<>();

		if (mListaClasesSpellbook != null && mListaClasesSpellbook.size() > 1)
			for (int i = 0; i < mListaClasesSpellbook.size(); i++) {
				ArrayList<spell> listaAux = new ArrayList<>();
				for (int j = 0; j < ListaSpells.size(); j++)
					if (ListaSpells.get(j).getIdClaseSpellbook() == mListaClasesSpellbook
							.get(i).getId())
						listaAux.add(ListaSpells.get(j));
				if (PREFS_SORT.equals("level"))
					listaOrdenada.addAll(SortSpellByLevel(listaAux,
							mListaClasesSpellbook.get(i).getId()));
				else
					listaOrdenada.addAll(SortSpellByName(listaAux));
			}
		return listaOrdenada;
	}

	/**
	 * Each spellbook class takes the display name of the class in mListaClases with the same id;
	 * classes with no match keep their current name.
	 */
	private void LlenarNombreClasesSpellbook() {
		if (mListaClasesSpellbook != null)
			for (spellbookClass mSpellbookClass : mListaClasesSpellbook)
				for (clase mClase : mListaClases)
					if (mSpellbookClass.getClase() == mClase.getId()) {
						mSpellbookClass.setName(mClase.getName());
						break;
					}
	}

	private clase TraerClasePorCodigo(int id) {
		for (clase mClase : mListaClases)
			if (mClase.getId() == id)
				return mClase;
		return null;
	}

	/**
	 * Exact, case-sensitive match on the name; returns null for a null name or when no class
	 * matches.
	 */
	private clase TraerClasePorNombre(String name) {
		for (clase mClase : mListaClases)
			if (mClase.getName().equals(name))
				return mClase;
		return null;
	}

	/**
	 * Rest sets the quantity and the prepared flag to 0 on every filtered row that matches a
	 * selected spell by both spell id and spellbook class id, and saves each change. The same
	 * spell under another class is not touched.
	 */
	public View.OnClickListener onClickListener_BtnRestSpellSeleccionado() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				guardarPosicionListView(false);

				for (int m = 0; m < SpellSeleccionado.size(); m++) {
					for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
						if (SpellSeleccionado.get(m).getId() == adapter.SpellFiltrado
								.get(i).getId()
								&& SpellSeleccionado.get(m)
										.getIdClaseSpellbook() == adapter.SpellFiltrado
										.get(i).getIdClaseSpellbook()) {
							// Establecer que no está preparado
							adapter.SpellFiltrado.get(i).setCantidad(0);
							adapter.SpellFiltrado.get(i).setPrepared(0);
							// ACTUALIZAR EL SPELL_LIST_DETALLE
							db.prepararSpell(codigoSpellList,
									SpellSeleccionado.get(m)
											.getIdClaseSpellbook(),
									SpellSeleccionado.get(m).getId(),
									adapter.SpellFiltrado.get(i).getPrepared(),
									adapter.SpellFiltrado.get(i).getCantidad());

						}
					}
				}

				// LIMPIAR SELECCION
				clearSeleccionSpells();
				// Marks the prepared list and the all-spells list as pending, so those tabs query
				// the database again on their next resume.
				guardarPreferences("pendiente");
				layoutButtonsSpells.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Uses the same matching as the rest button, but sets the quantity and the prepared flag to 1.
	 */
	public View.OnClickListener onClickListener_BtnPrepareSpellSeleccionado() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				guardarPosicionListView(false);

				for (int m = 0; m < SpellSeleccionado.size(); m++) {
					for (int i = 0; i < adapter.SpellFiltrado.size(); i++) {
						if (SpellSeleccionado.get(m).getId() == adapter.SpellFiltrado
								.get(i).getId()
								&& SpellSeleccionado.get(m)
										.getIdClaseSpellbook() == adapter.SpellFiltrado
										.get(i).getIdClaseSpellbook()) {
							// Establecer que se ha preparado
							adapter.SpellFiltrado.get(i).setCantidad(1);
							adapter.SpellFiltrado.get(i).setPrepared(1);
							// ACTUALIZAR EL SPELL_LIST_DETALLE
							db.prepararSpell(codigoSpellList,
									SpellSeleccionado.get(m)
											.getIdClaseSpellbook(),
									SpellSeleccionado.get(m).getId(),
									adapter.SpellFiltrado.get(i).getPrepared(),
									adapter.SpellFiltrado.get(i).getCantidad());
						}
					}
				}

				// LIMPIAR SELECCION
				clearSeleccionSpells();
				guardarPreferences("pendiente");
				layoutButtonsSpells.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Only drops the selection; nothing is written to the database.
	 */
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

	/**
	 * Deletion happens only in the positive callback; the scroll position is captured right after
	 * the dialog is shown, before the user answers.
	 */
	public View.OnClickListener onClickListener_BtnDeleteSpellSeleccionado() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity(), R.style.MyAlertDialogTheme);
				builder.setTitle(null);
				builder.setMessage("Are you sure to delete the selected spells from your spellbook?");
				builder.setCancelable(true);
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// QUITAR DE LA BD
								for (int i = 0; i < SpellSeleccionado.size(); i++) {
									// Each selected spell is removed by spellbook code, spell id
									// and spellbook class id.
									db.eliminarSpellsDetalle_PorSpell(
											codigoSpellList,
											SpellSeleccionado.get(i).getId(),
											SpellSeleccionado.get(i)
													.getIdClaseSpellbook());
								}
								// Reloads from the database after the deletes, then onResume
								// rebuilds the list with the current class filter, grouping, sort
								// and search text.
								ListaSpells = db.traerSpells_spellBook(
										codigoSpellList, PREFS_SORT);
								guardarPreferences("pendiente");

								clearSeleccionSpells();
								dialog.cancel();
								// onResume is called directly to rebuild the adapter. filtrar
								// keeps a non-null ListaSpells when nothing is pending, so the
								// reload above is what makes the deleted spells disappear.
								onResume();

							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				guardarPosicionListView(false);
			}
		};
	}

	/**
	 * With recargar false, stores the first visible row and its top pixel offset, or 0 when no row
	 * is laid out. With true, resets both so the next restore goes to the top. Example: row 12
	 * scrolled 30 px up is stored as 12 and -30.
	 */
	public void guardarPosicionListView(boolean recargar) {
		if (!recargar) {
			posicionListView = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			posicionTopListView = (v == null) ? 0 : v.getTop();
		} else {
			posicionListView = 0;
			posicionTopListView = 0;
		}
	}

	// Guardar preferencias
	private void guardarPreferences(String Plus) {
		// Indico que ya se cargó la lista. Esta variable se almacenará en un
		// preference para ver si ha sido cargada alguna vez cuando se creó la
		// actividad o si se cambió la orientación

		SharedPreferences.Editor editor = settings.edit();
		// Writes the sort order, the search text and this tab's loaded flag. "pendiente" also
		// clears the loaded flags of the prepared list and the all-spells list. commit writes
		// synchronously, so the next onResume reads the new values.
		editor.putString("SORT", PREFS_SORT);
		editor.putString("FILTRO_BUSQUEDA_SPELLBOOK", FiltroTextoBusqueda);
		editor.putBoolean("LISTA_CARGADA_SPELLBOOK", true);
		if (Plus.equals("pendiente")) {
			editor.putBoolean("LISTA_CARGADA_PREPARED", false);
			editor.putBoolean("LISTA_CARGADA_ALL", false);
		}
		// Confirmamos los cambios
		editor.commit();
	}

	/**
	 * Rebuilds ListaSpellsAux for one class. A null mClase gives all spells; otherwise the result
	 * holds the spells whose class text contains the class name, plus that class's subclass
	 * spells.
	 */
	private void ListarClases(clase mClase) {
		ListaSpellsAux.clear();
		if (mClase == null) {
			for (int spell = 0; spell < ListaSpells.size(); spell++)
				ListaSpellsAux.add(ListaSpells.get(spell));
		}else{
			ArrayList<spell> listaSubClase = db
					.traerSpells_SubClase(mClase.getId(), PREFS_SORT,
							mClase.getType(), -1, 20);
			ListaSpellsAux.clear();

			// The copy holds cloned spell objects, so classes appended in one pass are not seen
			// by later comparisons. The contains check stops the same text from being appended
			// twice.
			ArrayList<spell> listaSubClaseClone = new ArrayList<>();
			for (spell mSpellSub : listaSubClase)
				listaSubClaseClone.add(mSpellSub.Clone());

			for (int spell = 0; spell < listaSubClase.size(); spell++) {
				String clases = listaSubClase.get(spell).getClases();
				for (int spell2 = 0; spell2 < listaSubClaseClone.size(); spell2++) {
					String clases2 = listaSubClaseClone.get(spell2).getClases();
					if (listaSubClase.get(spell).getId() == listaSubClaseClone
							.get(spell2).getId()
							&& !clases.contains(clases2)) { // Si es el mismo Spell
						// Establecer las clases unidas
						listaSubClase.get(spell).setClases(clases = clases + "/" + clases2);
					}
				}
			}

			// Case-insensitive substring match; the matching spells are cloned so that the class
			// text appended below does not change the objects in ListaSpells.
			for (int spell = 0; spell < ListaSpells.size(); spell++)
				if (ListaSpells.get(spell).getClases().toLowerCase()
						.contains(mClase.getName().toLowerCase())) { // Si tiene
																		// la
																		// clase
																		// igual
																		// o
																		// contiene
					ListaSpellsAux.add(ListaSpells.get(spell).Clone());
				}

			// For each subclass spell already present by id, its subclass classes are appended
			// when the listed spell's class text contains the class name, checked case-sensitively
			// here. Otherwise the spell is added only when its getCantidad() is nonzero.
			for (int spellAux = 0; spellAux < listaSubClase.size(); spellAux++) {
				boolean existe = false;
				for (int spell = 0; spell < ListaSpellsAux.size(); spell++)
					if (ListaSpellsAux.get(spell).getId() == listaSubClase.get(
							spellAux).getId()) { // Si es el mismo Spell
						existe = true;
						if (ListaSpellsAux.get(spell).getClases()
								.contains(mClase.getName()))
							ListaSpellsAux
									.get(spell)
									.setClases(
											ListaSpellsAux.get(spell).getClases()
													+ "/"
													+ listaSubClase.get(spellAux)
															.getClases());
						break;
					}
				if (!existe && listaSubClase.get(spellAux).getCantidad() != 0)
					ListaSpellsAux.add(listaSubClase.get(spellAux));
			}
		}
	}

	/**
	 * Wraps text in an HTML font tag; SortSpellByLevel uses it for the per-class slot counts in
	 * level headers.
	 */
	private String getColoredSpanned(String text, String color) {
		return "<font color=" + color + ">" + text + "</font>";
	}

	/**
	 * Sorts the input list in place and returns a new list with headers. Sorting by name and then
	 * by level works because Collections.sort is stable, so names stay ascending within each
	 * level. A header row with id -1, -2 and so on is inserted before the first spell of each
	 * level. Example: levels 0, 0, 1 give header -1, spell, spell, header -2, spell.
	 */
	public ArrayList<spell> SortSpellByLevel(ArrayList<spell> listaSpells,
			int idSpellbookClass) {

		int valor_separador = -1;
		ArrayList<spell> listaSpells2 = new ArrayList<>();

		Collections.sort(listaSpells, new OrdenarSpellPorNombre()); // Nombre
																	// (Ascendente)
		Collections.sort(listaSpells, new OrdenarSpellPorLevel()); // Level
																	// (Ascendente)

		for (int i = 0; i < listaSpells.size(); i++) {
			// Icons are matched by spell id only; a selected spell shows CHECKED under every class
			// it appears in.
			if (SpellSeleccionado.size() != 0) {
				// Si está seleccionado
				for (int m = 0; m < SpellSeleccionado.size(); m++) {
					if (listaSpells.get(i).getId() == SpellSeleccionado.get(m)
							.getId()) {
						listaSpells.get(i).setIcon("CHECKED");
						break; // Detener el ciclo si se pone gris
					} else {
						if (!listaSpells.get(i).getIcon()
								.equals("CHECKED"))
							listaSpells.get(i).setIcon("SPELLBOOK");
					}
				}
			} else {
				listaSpells.get(i).setIcon("SPELLBOOK");
			}

			// SEPARADOR
			boolean separator;
			int level = listaSpells.get(i).getLevel();
			if (i == 0 && !listaSpells.get(i).isSeparator)
				separator = true;
			else if ((level != listaSpells.get(i - 1).getLevel())
					&& !listaSpells.get(i).isSeparator)
				separator = true;
			else
				separator = false;

			if (separator) {
				String descripcion = "";
				// With one spellbook class (id other than -1) the header reads "Slots used 2/4"
				// for that class's slot of that level, or the slot all classes share (class -1),
				// or "No slots".
				if (idSpellbookClass != -1) {
					descripcion = "No slots";
					// When several slots match this level, the last one in ListaSlot sets the
					// text.
					for (slot mSlot : ListaSlot)
						if (mSlot.getLevel_slot() == level && (mSlot.getIdSpellbookClass() == idSpellbookClass || mSlot.getIdSpellbookClass() == -1))
							descripcion = "Slots used "
									+ String.valueOf(mSlot.getSlots_usados())
											.toString()
									+ "/"
									+ String.valueOf(mSlot.getCantidad_slot())
											.toString();
				} else {
					// With several classes, each slot of this level adds "used/total" in its class
					// color, with a leading "#FF" replaced by "#", or in a fixed color when the
					// class is unknown; entries are joined by dashes. No slot at this level leaves
					// the header text empty.
					for (slot mSlot : ListaSlot)
						if (mSlot.getLevel_slot() == level) {
							if (descripcion.length() != 0)
								descripcion += getColoredSpanned("-",
										"#727272");
							descripcion += getColoredSpanned(
									String.valueOf(mSlot.getSlots_usados())
											.toString()
											+ "/"
											+ String.valueOf(
													mSlot.getCantidad_slot())
													.toString(), TraerSpellbookClass(
									mSlot.getIdSpellbookClass()) != null ? TraerSpellbookClass(
									mSlot.getIdSpellbookClass()).getColor()
									.replace("#FF", "#")
									: "#727272");

						}
					if (descripcion.length() > 0)
						descripcion = "Slots used " + descripcion;
				}
				// The header row carries the negative id, the slot text as its name and the level;
				// onItemClick recognizes it by its id being below 0.
				listaSpells2.add(new spell(valor_separador, descripcion, "",
						listaSpells.get(i).getLevel(), "", "", "", "", "", "",
						"", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", separator, "",
						false, false));
				valor_separador--;
			}
			// AGREGAMOS LA LISTA
			listaSpells2.add(listaSpells.get(i));
		}

		return listaSpells2;
	}

	/**
	 * Sorts in place by name and returns a new list with a header row before each run of spells
	 * that share a first character; the header's name is that character, and ids count down from
	 * -1. Example: Fireball, Fly, Haste give header F, Fireball, Fly, header H, Haste.
	 */
	public ArrayList<spell> SortSpellByName(ArrayList<spell> listaSpells) {

		int valor_separador = -1;
		ArrayList<spell> listaSpells2 = new ArrayList<>();

		Collections.sort(listaSpells, new OrdenarSpellPorNombre());

		for (int i = 0; i < listaSpells.size(); i++) {
			if (SpellSeleccionado.size() != 0) {
				// Si está seleccionado
				for (int m = 0; m < SpellSeleccionado.size(); m++) {
					if (listaSpells.get(i).getId() == SpellSeleccionado.get(m)
							.getId()) {
						listaSpells.get(i).setIcon("CHECKED");
						break; // Detener el ciclo si se pone gris
					} else {
						if (!listaSpells.get(i).getIcon()
								.equals("CHECKED"))
							listaSpells.get(i).setIcon("SPELLBOOK");
					}
				}
			} else {
				listaSpells.get(i).setIcon("SPELLBOOK");
			}
			String name = listaSpells.get(i).getName() + " ";
			char[] letra;
			boolean separator = false;
			if (i == 0) {
				separator = true;
				letra = name.toCharArray();
			} else {
				String nameAnterior = listaSpells.get(i - 1).getName() + " ";
				char[] letraAnterior = nameAnterior.toCharArray();
				letra = name.toCharArray();
				// Headers are placed wherever the first character changes. The comparison is
				// case-sensitive, and an empty name is grouped under a space.
				if (letra[0] != letraAnterior[0])
					separator = true;
			}
			if (separator) {
				listaSpells2.add(new spell(valor_separador, String
						.valueOf(letra[0]), "", 0, "", "", "", "", "", "", "",
						0, 0, 0, 0, 0, 0, 0, 0, 0, "", separator, "", false,
						false));
				valor_separador--;
			}
			// AGREGAMOS LA LISTA
			listaSpells2.add(listaSpells.get(i));
		}

		return listaSpells2;
	}

	// Método que lee si el click está permitiendo cambiar el modo de la
	// ActionBar
	public void CambiarActionBar(int Seleccion,
			ArrayList<spell> SpellmClaseSpellbook) {
		// With at least one selected spell, the caller's list becomes the selection, the buttons
		// show, the action mode starts once, the floating button moves and the banner hides; with
		// zero, all of that is undone. The host activity must be TabsSpellbook because of the
		// casts. The title shows the count.
		if (Seleccion > 0) {
			this.SpellSeleccionado = SpellmClaseSpellbook;
			layoutButtonsSpells.setVisibility(View.VISIBLE);
			if (!isActionModeShowing) {
				mMode = ((TabsSpellbook) getActivity())
						.startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(
								getActivity()));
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
		if (mMode != null)
			mMode.setTitle(String.valueOf(Seleccion));
	}

	// Método que LIMPIA la selección de los spells
	public void clearSeleccionSpells() {

		guardarPosicionListView(false);

		// Does nothing until onResume has created the adapter. Otherwise every row goes back to
		// the SPELLBOOK icon, the shared selection is emptied, and setting the adapter again
		// redraws the rows at the saved scroll position.
		if (adapter != null) {
			for (int i = 0; i < adapter.SpellList.size(); i++) {
				adapter.SpellList.get(i).setIcon("SPELLBOOK");
			}
			adapter.SpellSeleccionado.clear();
			adapter.checkedCount = 0;
			if (mMode != null)
				mMode.finish();
			isActionModeShowing = false;

			listView.setAdapter(adapter);
			listView.setSelectionFromTop(posicionListView, posicionTopListView);
			layoutButtonsSpells.setVisibility(View.GONE);
			((TabsSpellbook) getActivity()).PosicionFabButton(false);
			mostrarBannerAds(true);
		}
	}

	// Show or Hidden Banner Ads
	private void mostrarBannerAds(boolean mostrar) {
		// With donate or ad-free time active, nothing changes. Otherwise the list is anchored
		// above the banner when it shows, or above the action buttons when the banner hides. The
		// old ABOVE rule is removed first so that only one anchor applies.
		if (mAdBanner.adContainerView == null) {
			return;
		}
		if (!donate && !timeRemoveAds) {
			if (mostrar) {
				mAdBanner.adContainerView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
						.getLayoutParams();
				params.removeRule(RelativeLayout.ABOVE);
				params.addRule(RelativeLayout.ABOVE, R.id.linlay_banner_ads);

				listView.setLayoutParams(params);

			} else {
				mAdBanner.adContainerView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
						.getLayoutParams();
				params.removeRule(RelativeLayout.ABOVE);
				params.addRule(RelativeLayout.ABOVE, R.id.layoutButtons_tabs);
				listView.setLayoutParams(params);

			}
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedState) {
		super.onViewStateRestored(savedState);

		// Runs after onCreateView and before onResume, so the restored selection is the list that
		// onResume hands to the adapter.
		if (savedState != null) {
			SpellSeleccionado = (ArrayList<spell>) savedState
					.getSerializable(STATE_SELECCION);
		}
	}

	// Función que se utiliza para reproducir cualquier efecto de sonido
	private void ReproducirSonido() {
		snd.play(laser);
	}

	/**
	 * Salvar los objetos necesarios, es necesario señalar que si en el manifest
	 * no se especifica como se reacciona al cambio de orientación, se
	 * reiniciara el Activity por completo
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		// The scroll position is captured again here rather than reusing the value from the last
		// pause.
		super.onSaveInstanceState(state);
		// Guardamos la selección y la ListaSlot
		state.putSerializable(STATE_SELECCION, SpellSeleccionado);
		state.putSerializable(STATE_LISTA_SLOTS, ListaSlot);
		guardarPosicionListView(false);
		state.putInt(STATE_POSICION_LISTA, posicionListView);
		state.putInt(STATE_TOP_LISTA, posicionTopListView);
	}

}
