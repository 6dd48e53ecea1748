/*
 * Shows the app's spells (or features) in a list that can be filtered, searched, sorted and
 * multi-selected, backed by a DBHelper database. Each refresh runs the inner Operation task:
 * onPreExecute calls filtrar to reload the spell list through the shared filtro and narrow it to
 * the chosen class, doInBackground sorts it by name or level and inserts separator rows with
 * negative ids, and onPostExecute builds a new SpellListAdapter, reapplies the search text and
 * restores the saved scroll position. Spinners, buttons, the search view and activity results only
 * change fields such as mFiltro, claseSeleccionada, PREFS_SORT and busqueda, then start another
 * Operation. Selected spell ids live in SpellSeleccionado, shared with the adapter and the action
 * mode, and drive adding to spellbooks, deleting, editing, copying and JSON sharing. Import reads
 * the same three-element JSON array that sharing writes. The fragment needs non-null arguments,
 * because the filter is stored there and read back in onResume.
 */
package com.belrador.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.belrador.AllSpells.SpellListAdapter;
import com.belrador.MainActivity;
import com.belrador.SpellDetail.SpellDetail;
import com.belrador.Spells.EditSpell;
import com.belrador.Spells.NewSpell;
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
import com.belrador.manage.clases.SeleccionarSpell;
import com.belrador.utils.CustomListView;
import com.belrador.utils.Other.FileMedia;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgAllSpells extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener {
    private static final int INITIAL_DELAY_MILLIS = 300;
    /**
     * Bundle keys under which onSaveInstanceState stores the filter and the book and school
     * totals; onCreateView reads them back with the same keys.
     */
    private static final String STATE_TOTAL_SCHOOL = "totalFiltroSchool";
    private static final String STATE_TOTAL_BOOK = "totalFiltroBook";
    private static final String STATE_FILTRO = "mFiltro";
    /**
     * Request code for the new, edit and copy spell screens; onActivityResult reloads the list
     * whenever a result arrives with this code, whatever the result code.
     */
    public static int UPDATE_LISTA = 1;
    /**
     * Current sort key, either "name" or "level"; it is loaded from the "SORT" preference, toggled
     * by the sort buttons, saved by guardarOrden and passed to the database query, the adapter and
     * the detail screen.
     */
    String PREFS_SORT;
    public static final String PREFS_NAME = "MyPrefsOrder";
    /**
     * Path relative to the public external storage root where shared spell files are written and
     * later located again by name.
     */
    public static String MY_RUTA_FILES = "5th_Edition_Spellbook/files";
    /**
     * Request code for the text file picker started by pickFile; only an OK result with this code
     * leads to the import dialog.
     */
    public static int PICK_FILE = 2;
    private SearchView mSearchView;
    LinearLayout layoutHead, layoutLista, layoutFiltro;
    LinearLayout layoutButtonsAddSpells;
    Button btnAddSpellSeleccionado;
    Button btnClearSpellSeleccionado;
    CustomListView listView;
    Spinner spnLevel, spnClass;
    /**
     * String set read from the default preferences and handed to every new adapter in
     * onPostExecute; it is null when the preference was never saved.
     */
    Set<String> ValoresParaMostrar;
    DBHelper db;
    ImageButton btnShowMoreFilter, btnResetFilters;
    Button btnShowFilter;
    Button btnSortByName, btnSortByLevel;
    LinearLayout linlayPrincipal;
    SpellListAdapter spellAdapter;
    /**
     * Spells as returned by the database for the current filter; it is only reloaded in filtrar,
     * so sorting and class narrowing work on this cached list.
     */
    ArrayList<spell> list;
    /**
     * Working list for the selected class, rebuilt by ListarClases from list and the class query;
     * onResume replaces it with a new empty list.
     */
    ArrayList<spell> listAux;
    ArrayList<book> ListaBook;
    ArrayList<school> ListaSchool;
    /**
     * Sorted list with separator rows that becomes the adapter's data in onPostExecute.
     */
    ArrayList<spell> listaOrdenada;
    ArrayList<clase> ListaClases;
    //nuevo filtro
    filtro mFiltro;
    /**
     * Totals of books and schools taken in CrearFiltro and kept across a configuration change with
     * the filter.
     */
    int totalFiltroBook;
    int totalFiltroSchool;
    /**
     * Set after deletions, imports and returns from the edit screens so that the next filtrar
     * reloads list from the database even when the filter is not active.
     */
    boolean booActualizarLista = false;
    public boolean isActionModeShowing;
    ActionMode mMode;
    /**
     * While true, spinner selections only update fields and start no reload; onResume sets it and
     * onPostExecute clears it, so the callbacks fired while the view is laid out do not start
     * extra tasks.
     */
    boolean IsFirstTime = true;
    SharedPreferences settings;
    SharedPreferences sharedPrefs;
    SharedPreferences mSettings;
    //arreglo de levels
    LevelManager mArray = new LevelManager();
    /**
     * Last search text; every rebuild filters the new adapter with it, so the search survives
     * reloads until onClose empties it.
     */
    String busqueda = "";
    //filtros por nivel
    int filterLevel = 0;
    /**
     * Class picked in the class spinner, or null for all classes; when set, sorting works on
     * listAux instead of list.
     */
    clase claseSeleccionada = null;
    /**
     * First visible row and its pixel offset, captured by guardarPosicionListView and restored
     * after each adapter swap.
     */
    int posicionListView;
    int posicionTopListView;
    /**
     * Set when an edit or copy screen is opened so that the next onResume ends the action mode and
     * clears the selection.
     */
    Boolean isEdited = false;
    Boolean isSelectedAll = false;
    Boolean booBusquedaActiva = false;
    ArrayList<Integer> listaCodigos = new ArrayList<>();
    ArrayList<String> listaDescClase = new ArrayList<>();
    /**
     * Ids of the selected spells; onPostExecute hands this same list object to the adapter, and
     * CambiarActionBar can replace it with the caller's list.
     */
    ArrayList<Integer> SpellSeleccionado = new ArrayList<>();
    private FloatingActionMenu btnMenu;
    private FloatingActionButton fabFilter, fabSort, fabNewSpell, fabResetFilter;
    boolean isFilterLayoutActive = false;
    /**
     * True when onResume found a filter in the arguments; filtrar then reloads list from the
     * database on every run.
     */
    boolean filtroActivo;
    TableLayout layoutButtons;
    private int mPreviousVisibleItem;
    boolean IsBuy = false;
    /**
     * "FEATURE" when the TIPO argument asks for it, otherwise "SPELL"; the value is only passed on
     * to the adapter.
     */
    String tipo = "SPELL";
    /**
     * Set during a filter reset so that the spinner callbacks triggered by setSelection do not
     * each start an Operation.
     */
    boolean resetFilter = false;

    private AdView adView;

    /**
     * Builds the view and its controls in a set order: the database and the filter come first
     * because the spinners and the class list depend on them, saved state then replaces the fresh
     * filter, and the tool position preference decides between the top button bar and the floating
     * menu. The list itself is filled later by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.layout_all_spells, container, false);
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mSettings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to name ordering when no sort has been saved yet.
        PREFS_SORT = settings.getString("SORT", "name");

        View viewInclude = view.findViewById(R.id.layout_include_helperRow);

        // The helper row stays visible until its close button is pressed once; savePref then
        // stores HELPER as false, so later views hide it at once.
        if (settings.getBoolean("HELPER", true)) {
            ImageButton btnHelper = (ImageButton) viewInclude.findViewById(R.id.btnCloseHelper);
            btnHelper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewInclude.setVisibility(View.GONE);
                    savePref();
                }
            });
        } else {
            viewInclude.setVisibility(View.GONE);
        }

        // Any TIPO other than "FEATURE", or no TIPO at all, keeps the default type.
        if (getArguments() != null) {
            if (getArguments().getString("TIPO") != null && getArguments().getString("TIPO").equals("FEATURE")) {
                tipo = "FEATURE";
            }
        }

        db = new DBHelper(getActivity());

        // Needs db to be created first, and it writes the new filter into the arguments, which
        // must therefore exist.
        CrearFiltro();

        // Loaded before CrearSpinnerClass, which fills the class spinner from this list.
        ListaClases = db.TraerClases();

        // After a configuration change the saved filter replaces the one CrearFiltro just built,
        // and it is written back into the arguments because onResume takes the filter from there.
        if (savedInstanceState != null) {
            mFiltro = (filtro) savedInstanceState.getSerializable(STATE_FILTRO);
            getArguments().putSerializable("FILTRO", mFiltro);
            totalFiltroSchool = savedInstanceState.getInt(STATE_TOTAL_SCHOOL);
            totalFiltroBook = savedInstanceState.getInt(STATE_TOTAL_BOOK);
        }

        listView = (CustomListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Without this the menu callbacks are not called and the search view from the menu would
        // never get its listeners.
        setHasOptionsMenu(true);

        //Spinner
        spnLevel = (Spinner) view.findViewById(R.id.spnLevel);
        spnClass = (Spinner) view.findViewById(R.id.spnClass);

        btnShowMoreFilter = (ImageButton) view.findViewById(R.id.btnShowMoreFilters);
        btnResetFilters = (ImageButton) view.findViewById(R.id.btnResetFilters);
        btnSortByName = (Button) view.findViewById(R.id.btnSortByName);
        btnSortByLevel = (Button) view.findViewById(R.id.btnSortByLevel);
        layoutFiltro = (LinearLayout) view.findViewById(R.id.layout_filtros);
        layoutLista = (LinearLayout) view.findViewById(R.id.layout_lista);
        layoutHead = (LinearLayout) view.findViewById(R.id.layout_head);
        layoutButtonsAddSpells = (LinearLayout) view.findViewById(R.id.layoutButtonsAddSpell);
        layoutButtonsAddSpells.setVisibility(View.GONE);

        linlayPrincipal = (LinearLayout) view.findViewById(R.id.allspells_linlayPrincipal);
        btnAddSpellSeleccionado = (Button) view.findViewById(R.id.btnAddSpellSeleccionado);
        btnClearSpellSeleccionado = (Button) view.findViewById(R.id.btnClearSpellSeleccionado);

        btnShowFilter = (Button) view.findViewById(R.id.btnShowFilter);
        btnShowFilter.setOnClickListener(clickListener);
        btnShowMoreFilter.setOnClickListener(clickListener);
        btnSortByName.setOnClickListener(clickListener);
        btnSortByLevel.setOnClickListener(clickListener);

        btnAddSpellSeleccionado.setOnClickListener(onClickListener_BtnAddSpellSeleccionado());
        btnClearSpellSeleccionado.setOnClickListener(onClickListener_BtnClearSpellSeleccionado());

        CrearSpinnerLevel();
        CrearSpinnerClass();
        getActivity().supportInvalidateOptionsMenu();
        // This reference is replaced by the menu's search view in onCreateOptionsMenu, which is
        // the one that receives the query listeners.
        mSearchView = (SearchView) view.findViewById(R.id.action_search);

        ValoresParaMostrar = mSettings.getStringSet("list_preference_item_spell", null);
        isFilterLayoutActive = mSettings.getBoolean("switch_preference_filter_bar", false);

        // "top" shows the table of buttons and hides the floating menu; any other value uses the
        // floating action menu, and only that branch assigns the fab fields, which stay null
        // otherwise.
        String position = mSettings.getString("list_preference_tool_position", "floating");

        if (position.equals("top")) {
            layoutButtons = (TableLayout) view.findViewById(R.id.layoutButtons);
            btnResetFilters.setVisibility(View.VISIBLE);
            btnResetFilters.setOnClickListener(clickListener);

            btnResetFilters.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(getActivity(), "Reset all filters", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            layoutButtons.setVisibility(View.VISIBLE);

            btnMenu = (FloatingActionMenu) view.findViewById(R.id.menu_yellow);
            // The floating menu is hidden here but still assigned, since the scroll listener and
            // clickListener call it in both layouts.
            btnMenu.hideMenu(true);
        } else {
            btnResetFilters.setVisibility(View.GONE);
            btnMenu = (FloatingActionMenu) view.findViewById(R.id.menu_yellow);
            fabFilter = (FloatingActionButton) view.findViewById(R.id.fabFilter_allSpell);
            fabSort = (FloatingActionButton) view.findViewById(R.id.fabSort_allSpell);
            fabResetFilter = (FloatingActionButton) view.findViewById(R.id.fabResetFilter_allSpell);
            fabNewSpell = (FloatingActionButton) view.findViewById(R.id.fabNewSpell_allSpell);

            fabFilter.setOnClickListener(clickListener);
            fabSort.setOnClickListener(clickListener);
            fabNewSpell.setOnClickListener(clickListener);
            fabResetFilter.setOnClickListener(clickListener);
            createCustomAnimation();

            fabFilter.setImageResource(R.drawable.ic_filter_list_white_18dp);
            fabNewSpell.setImageResource(R.drawable.ic_add_white_24dp);

            // The sort button always offers the other order: with level sorting active it shows
            // the alphabetic icon and the "Sort by name" label.
            if (PREFS_SORT.equals("level")) {
                fabSort.setImageResource(R.drawable.ic_sort_by_alpha_white_18dp);
                fabSort.setLabelText("Sort by name");
            } else {
                fabSort.setImageResource(R.drawable.ic_format_list_numbered_white_18dp);
                fabSort.setLabelText("Sort by level");
            }

            fabResetFilter.setImageResource(R.drawable.ic_delete_sweep_white_24dp);
            // The reset entry is hidden until the filter bar is shown, and the filter toggle shows
            // and hides it together with the bar.
            fabResetFilter.hideButtonInMenu(false);
            btnMenu.showMenu(true);
        }

        // When the preference opens the filter bar from the start, the labels are switched as a
        // filter toggle would; the null checks cover whichever of the button bar or the floating
        // buttons is not in use.
        if (isFilterLayoutActive) {
            layoutFiltro.setVisibility(View.VISIBLE);
            if (btnShowFilter != null) {
                btnShowFilter.setText("Hide filters");
            }
            if (fabFilter != null) {
                fabFilter.setLabelText("Hide filters");
            }
            if (fabResetFilter != null) {
                fabResetFilter.showButtonInMenu(false);
            }
        }

        // The scroll listener compares the first visible row with the one from the previous call
        // to decide the menu's visibility.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hides the menu when scrolling down and shows it when scrolling up, unless the
                // tools are at the top. An unchanged first position leaves the menu as it is.
                if (firstVisibleItem > mPreviousVisibleItem) {
                    // Scroll down
                    btnMenu.hideMenu(true);
                } else if (firstVisibleItem < mPreviousVisibleItem) {
                    // Scroll up
                    if (!position.equals("top")) btnMenu.showMenu(true);
                }
                mPreviousVisibleItem = firstVisibleItem;
            }
        });

        return view;
    }

    /**
     * Creates the filter only when none exists, then reloads the books and schools and restores
     * the filter's defaults from them, so a reset (which sets mFiltro to null first) always starts
     * from a fresh object. The filter is stored under "FILTRO" in the arguments, where onResume
     * looks for it.
     */
    private void CrearFiltro() {

        if (mFiltro == null) {
            mFiltro = new filtro();
        }

        ListaBook = db.traerBooks();
        ListaSchool = db.traerSchools();

        // The totals equal the full lists, which matches a filter with every book and school
        // enabled after RestoreDefaultValues.
        totalFiltroBook = ListaBook.size();
        totalFiltroSchool = ListaSchool.size();

        mFiltro.RestoreDefaultValues(ListaSchool, ListaBook);

        getArguments().putSerializable("FILTRO", mFiltro);
    }

    public filtro getFiltro() {
        return mFiltro;
    }

    /**
     * Replaces the floating menu's icon toggle with two phases: the icon shrinks to 20% in 50 ms,
     * then grows back over 150 ms with an overshoot. The new icon is set when the growing phase
     * starts, so the swap happens while the icon is small.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Reads the menu state at the start of the second phase, choosing the clear icon
                // when the menu is open and the menu icon when it is closed.
                btnMenu.getMenuIconView().setImageResource(btnMenu.isOpened()
                        ? R.drawable.ic_clear_white_18dp
                        : R.drawable.ic_menu_white_24dp);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) makes the grow pair start only when the shrink has ended; both pairs
        // run their X and Y scales together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        btnMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Llama al activity para que te permita escoger un archivo
     */
    public void pickFile() {
        // Asks the system for any app that returns plain text content; the chosen Uri arrives in
        // onActivityResult under PICK_FILE.
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        String type = "text/plain";
        target.setType(type);
        startActivityForResult(target, PICK_FILE);
    }

    /**
     * Reads the "BUY" flag from the default preferences into IsBuy, false when it was never
     * stored.
     */
    public void loadDataVenta() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IsBuy = prefs.getBoolean("BUY", false);

    }

    /**
     * Scans list for the largest id and returns -1 when list is empty; list must already be
     * loaded.
     */
    private int ObtenerMayorID() {
        int order = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() > order) {
                order = list.get(i).getId();
            }
        }

        return order;
    }

    /**
     * Returns true for every item, reporting each menu selection as handled by this fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;

    }

    /**
     * Runs on every return to the fragment: it restarts the first-time guard, picks up a sort
     * order saved elsewhere, clears the class working list and adopts the filter stored in the
     * arguments. After an edit or copy screen the stale selection and action mode are dropped
     * before the list is rebuilt.
     */
    @Override
    public void onResume() {
        IsFirstTime = true;
        PREFS_SORT = settings.getString("SORT", "name");
        listAux = new ArrayList<>();
        filtroActivo = false;
        // CrearFiltro and the more-filters page store the filter here; when one is present,
        // filtroActivo makes filtrar reload from the database.
        if (getArguments().getSerializable("FILTRO") != null) {
            mFiltro = (filtro) getArguments().getSerializable("FILTRO");
            filtroActivo = true;
        }
        if (isEdited) {
            isEdited = false;
            SpellSeleccionado.clear();
            if (mMode != null) {
                isActionModeShowing = false;
                mMode.finish();
            }

            // The selection is cleared here because the edited or copied spell may have changed,
            // and the Operation below rebuilds the rows.
            clearSeleccionSpells();
        }

        new Operation().execute(PREFS_SORT);
        super.onResume();
    }

    /**
     * Opens the detail screen with the clicked position and the ids and class texts of every row
     * in the adapter's filtered list, separator rows included. For rows [separator -1, spell 12,
     * separator -2, spell 30], a click on spell 12 sends position 1, codes [-1, 12, -2, 30] and
     * the two separators as the header list, so the detail screen can step through the same
     * sequence.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        Intent intent = new Intent(getActivity(), SpellDetail.class);
        listaCodigos.clear();
        listaDescClase.clear();
        ArrayList<spell> spellsCabecera = new ArrayList<>();
        for (int i = 0; i < spellAdapter.SpellFiltrado.size(); i++) {
            listaCodigos.add(spellAdapter.SpellFiltrado.get(i).getId());
            listaDescClase.add(spellAdapter.SpellFiltrado.get(i).getClases());
            if (spellAdapter.SpellFiltrado.get(i).getId() < 0) {
                spellsCabecera.add(spellAdapter.SpellFiltrado.get(i));
            }
        }

        intent.putExtra("ID_ITEM", position);
        intent.putExtra("SORT", PREFS_SORT);
        intent.putExtra("LISTA_CODIGOS_SPELLS", listaCodigos);
        intent.putExtra("LISTA_DESC_CLASE", listaDescClase);
        intent.putExtra("LISTA_CABECERA", spellsCabecera);
        startActivity(intent);
    }

    /**
     * Hands the filter to the database helper, which reads it when listing spells, and reloads
     * list only when there is none yet, when a filter is active or when an update was flagged.
     * With a class selected it then narrows the list, which also sorts it.
     */
    public void filtrar() {

        mFiltro.setActivo(true);

        db.mFiltro = mFiltro;

        if (list == null || filtroActivo || booActualizarLista) {
            booActualizarLista = false;
            list = db.ListarSpells(PREFS_SORT, null);
        }

        if (claseSeleccionada != null) {
            ListarClases();
        }
    }

    /**
     * Builds the level-ordered rows: sorting by name first and then by level keeps names in
     * alphabetical order inside each level, since Collections.sort is stable. Levels [0, 0, 1]
     * become [separator -1 (level 0), spell, spell, separator -2 (level 1), spell]. Separator ids
     * count down from -1, so they never clash with real ids.
     */
    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> spellFiltrado) {

        Collections.sort(spellFiltrado, new OrdenarSpellPorNombre());
        Collections.sort(spellFiltrado, new OrdenarSpellPorLevel());
        ArrayList<spell> spells = new ArrayList<>();
        int CONTADOR = -1;
        try {
            for (int i = 0; i < spellFiltrado.size(); i++) {
                // With no selection every spell is reset to the plain icon; with a selection only
                // matching ids are set to checked and other spells keep the icon they had.
                if (SpellSeleccionado.size() == 0) {
                    spellFiltrado.get(i).setIcon("GENERAL");
                } else {
                    for (int j = 0; j < SpellSeleccionado.size(); j++) {
                        if (spellFiltrado.get(i).getId() == SpellSeleccionado.get(j)) {
                            spellFiltrado.get(i).setIcon("CHECKED");
                        }
                    }
                }

                int level = spellFiltrado.get(i).getLevel();
                // The first row always opens a group unless it is itself a separator; later rows
                // open one when their level differs from the row before.
                boolean IsNewSeparator = (i == 0 && !spellFiltrado.get(i).isSeparator || (level != spellFiltrado.get(i - 1).getLevel() && !spellFiltrado.get(i).isSeparator));
                if (IsNewSeparator) {

                    // The separator row carries only the level and the separator flag; its other
                    // fields are blank or zero.
                    spells.add(new spell(
                            CONTADOR,
                            "",
                            "",
                            spellFiltrado.get(i).getLevel(),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            "",
                            IsNewSeparator,"",false,false
                    ));
                    CONTADOR--;
                }
                spells.add(spellFiltrado.get(i));
            }
        } catch (Exception exc) {

        }
        return spells;
    }

    /**
     * Builds the name-ordered rows with a separator before each change of first character. Names
     * ["Acid", "Aid", "Bless"] give [separator "A" (-1), Acid, Aid, separator "B" (-2), Bless];
     * the separator's name is that character and its level is 0.
     */
    public ArrayList<spell> SortSpellByName(ArrayList<spell> spellFiltrado) {
        Collections.sort(spellFiltrado, new OrdenarSpellPorNombre());
        ArrayList<spell> spells = new ArrayList<>();
        int CONTADOR = -1;

        try {
            for (int i = 0; i < spellFiltrado.size(); i++) {
                if (SpellSeleccionado.size() == 0) {
                    spellFiltrado.get(i).setIcon("GENERAL");
                } else {
                    for (int j = 0; j < SpellSeleccionado.size(); j++) {
                        if (spellFiltrado.get(i).getId() == SpellSeleccionado.get(j)) {
                            spellFiltrado.get(i).setIcon("CHECKED");
                        }
                    }
                }
                // The trailing space guarantees index 0 exists for the character comparison below.
                String name = spellFiltrado.get(i).getName() + " ";

                char[] currentNameBuffer, lastNameBuffer;
                boolean isNewSeparator;
                if (i == 0) {
                    isNewSeparator = true;
                    currentNameBuffer = name.toCharArray();
                } else {
                    lastNameBuffer = (spellFiltrado.get(i - 1).getName() + " ").toCharArray();
                    currentNameBuffer = name.toCharArray();
                    // Compares the raw first char. If the comparator places "a" and "A" next to
                    // each other, they start separate groups. An empty name is grouped under a
                    // space.
                    if (currentNameBuffer[0] == lastNameBuffer[0]) {
                        isNewSeparator = false;
                    } else {
                        isNewSeparator = true;
                    }
                }
                if (isNewSeparator == true) {
                    spells.add(new spell(
                            CONTADOR,
                            String.valueOf(currentNameBuffer[0]),
                            "",
                            0,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            "",
                            isNewSeparator,"",false,false));
                    CONTADOR--;
                }
                spells.add(spellFiltrado.get(i));
            }
        } catch (Exception exc) {

        }

        return spells;
    }

    /**
     * Joins the names of the spellbook's classes with "/", giving "A/B" for two classes named A
     * and B, or "" when none match. The class rows must already be loaded into the spellbook, as
     * AgregarClasesSpellbook does in the add dialog.
     */
    private String ObtenerDescripcionSubclase(spellbook spellbook) {
        String clases = "";

        for (spellbookClass spellbookClase : spellbook.getListaClases()) {

            for (clase clase : ListaClases) {

                if (spellbookClase.getClase() == clase.getId()) {

                    // A slash is added only between names, never before the first one.
                    if (clases.length() > 0) {

                        clases += "/";
                    }

                    clases += clase.getName();
                }
            }
        }

        return clases;
    }

    /**
     * Loads the spellbook's class rows from the database and attaches to each a clone of the first
     * clase with the same id. agregarSpell later reads the attached object to decide whether a
     * spell starts as prepared; rows with no matching class keep no object.
     */
    private void AgregarClasesSpellbook(spellbook spellbook) {
        spellbook.setListaClases(db.TraerClasesSpellbook(spellbook.getId()));

        for (spellbookClass spellbookClasses : spellbook.getListaClases()) {
            for (clase clase : ListaClases) {

                if (spellbookClasses.getClase() == clase.getId()) {
                    spellbookClasses.setClaseObjeto(clase.Clone());
                    break;
                }
            }
        }
    }

    /**
     * Builds the listener that adds the selected spells to a spellbook. It saves the scroll
     * position, lists the spellbooks by name with their classes, and opens a single-choice dialog;
     * Ok calls btnAddSpellToSpellbook only after a choice was made, and with no spellbooks only a
     * toast is shown.
     */
    public View.OnClickListener onClickListener_BtnAddSpellSeleccionado() {
        View.OnClickListener l = new View.OnClickListener() {
            // Holds the spellbook chosen in the dialog. It is cleared each time the dialog is
            // opened.
            spellbook mSpellbookSeleccionado = null;

            @Override
            public void onClick(View v) {
                mSpellbookSeleccionado = null;

                guardarPosicionListView();

                final ArrayList<spellbook> mListaSpellbook = db.ListarSpellList(null, "name");

                for (spellbook spellbook : mListaSpellbook) {
                    AgregarClasesSpellbook(spellbook);
                }

                if (mListaSpellbook.size() != 0) {

                    CharSequence[] ListaSpellbook = new CharSequence[mListaSpellbook.size()];

                    for (int i = 0; i < mListaSpellbook.size(); i++) {

                        // Each entry shows the name, then a line break and the joined class names,
                        // so one item reads as two lines.
                        SpannableString spellbookNombre = new SpannableString(mListaSpellbook.get(i).getName() + " " + "\n" + " " + ObtenerDescripcionSubclase(mListaSpellbook.get(i)));

                        // The name is drawn at 110% size and everything after it, the line break
                        // and the class names included, at 80%.
                        spellbookNombre.setSpan(new RelativeSizeSpan(1.1f), 0, mListaSpellbook.get(i).getName().length(), 0);

                        spellbookNombre.setSpan(new RelativeSizeSpan(0.8f), mListaSpellbook.get(i).getName().length(), spellbookNombre.length(), 0);

                        ListaSpellbook[i] = spellbookNombre;

                    }

                    new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme)
                            .setTitle("Select your spell list")
                            .setSingleChoiceItems(ListaSpellbook, -1, new DialogInterface.OnClickListener() {


                                public void onClick(DialogInterface dialog, int item) {

                                    spellbook spellbook = mListaSpellbook.get(item);

                                    mSpellbookSeleccionado = spellbook;

                                }

                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mSpellbookSeleccionado != null) {
                                        btnAddSpellToSpellbook(mSpellbookSeleccionado);
                                    } else {
                                        Toast.makeText(getActivity(), "Choose a spellbook", Toast.LENGTH_SHORT).show();
                                    }

                                }

                            }).create().show();
                } else {
                    Toast.makeText(getActivity(), "You have no spellbooks", Toast.LENGTH_SHORT).show();
                }

            }
        };
        return l;
    }

    /**
     * Maps the spellbook's class rows to class names in the same order, skipping rows whose class
     * is unknown, and returns null when no name was found.
     */
    private String[] TraerNombresClases(ArrayList<spellbookClass> listaClases) {
        ArrayList<String> clases = new ArrayList<>();
        for (int i = 0; i < listaClases.size(); i++) {
            for (int j = 0; j < ListaClases.size(); j++) {
                if (ListaClases.get(j).getId() == listaClases.get(i).getClase()) {
                    clases.add(ListaClases.get(j).getName());
                    break;
                }
            }
        }

        if (clases.size() == 0) {
            return null;
        } else {
            String[] clasesValores = new String[clases.size()];
            clases.toArray(clasesValores);
            return clasesValores;
        }

    }

    /**
     * Adds the selected spells under one class of the chosen spellbook. With several classes a
     * second dialog asks which one, and a one-element array lets the inner listener store the
     * chosen row id, 0 meaning no choice yet. With one class that row is used directly; the
     * spellbook must then hold at least one class row, since get(0) on an empty list throws.
     */
    public void btnAddSpellToSpellbook(final spellbook mSpellbookSeleccionado) {
        final int[] idClaseSeleccionada = {0};
        if (mSpellbookSeleccionado.getListaClases().size() > 1) {
            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme)
                    .setTitle("Select your class")
                    .setSingleChoiceItems(TraerNombresClases(mSpellbookSeleccionado.getListaClases()), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Stores the spellbook class row's own id, not the class id;
                            // agregarSpell and TraerSpellbookClassPorId look rows up by this id.
                            idClaseSeleccionada[0] = mSpellbookSeleccionado.getListaClases().get(item).getId();
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (idClaseSeleccionada[0] != 0) {
                                agregarSpell(idClaseSeleccionada[0], mSpellbookSeleccionado);
                                guardarPosicionListView();
                                clearSeleccionSpells();
                            } else {
                                Toast.makeText(getActivity(), "Select a class!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create().show();
        } else {
            agregarSpell(mSpellbookSeleccionado.getListaClases().get(0).getId(), mSpellbookSeleccionado);
            guardarPosicionListView();
            clearSeleccionSpells();
            layoutButtonsAddSpells.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first class row of the spellbook with the given row id, or null when none has
     * it.
     */
    private spellbookClass TraerSpellbookClassPorId(ArrayList<spellbookClass> listaClases, int idClase) {
        for (spellbookClass spellbookClass : listaClases) {
            if (spellbookClass.getId() == idClase) {
                return spellbookClass;
            }
        }
        return null;
    }

    /**
     * Inserts each selected spell into the spellbook under the given class row unless that pair is
     * already there. Spells of level -1 always start prepared; others start prepared when their
     * class does not use preparation or the spell appears in the class row's subclass spell list.
     * The inserted flag is 1 for prepared and 0 otherwise.
     */
    private void agregarSpell(int idClaseSeleccionada, spellbook mSpellbookSeleccionado) {

        HashMap<Integer, String> listaSpellAgregados = db.traerCodigosSpells_spellList(mSpellbookSeleccionado.getId());
        ArrayList<Integer> noAgregados = new ArrayList<>();
        for (int j = 0; j < SpellSeleccionado.size(); j++) {
            boolean valorEncontrado = false;

            for (Map.Entry<Integer, String> entry : listaSpellAgregados.entrySet()) {
                // Each value is read as "spellId,classId", so a value of "12,3" counts as already
                // added only for spell 12 under class row 3.
                if (SpellSeleccionado.get(j) == Integer.parseInt(entry.getValue().split(",")[0]) && idClaseSeleccionada == Integer.parseInt(entry.getValue().split(",")[1])) {//confirmar clase
                    valorEncontrado = true;
                }
            }

            if (!valorEncontrado) {
                noAgregados.add(SpellSeleccionado.get(j));
            }
            if (!valorEncontrado) {

                boolean isPrepared = false;
                // The spell's level is looked up in the adapter's filtered rows; a selected id not
                // found there is inserted with isPrepared false.
                for (spell spell : spellAdapter.SpellFiltrado) {
                    if (spell.getId() == SpellSeleccionado.get(j)) {
                        if (spell.getLevel() == -1) {
                            isPrepared = true;
                        } else {

                            spellbookClass spellbookClass = TraerSpellbookClassPorId(mSpellbookSeleccionado.getListaClases(), idClaseSeleccionada);
                            boolean agregado = false;
                            for (spell spellSub : db.traerSpells_SubClase(spellbookClass.getSubClase(), "level", "", 0, 20)) {
                                if (spellSub.getId() == spell.getId()) {
                                    agregado = true;
                                }
                            }

                            // Parsed as (class object present and not using preparation) OR found
                            // in the subclass list, so a subclass spell is prepared even for a
                            // class that prepares spells.
                            isPrepared = spellbookClass.getClaseObjeto() != null && !spellbookClass.getClaseObjeto().isPrepareSpell() || agregado;

                        }
                        break;
                    }
                }

                db.insertarDetalleSpellList(SpellSeleccionado.get(j), mSpellbookSeleccionado.getId(), idClaseSeleccionada, isPrepared ? 1 : 0);

            }
        }

        String mensaje = SpellSeleccionado.size() > 1 ? "Spells added" : "Spell added";
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the listener that drops the whole selection, keeping the scroll position, and hides
     * the add bar.
     */
    public View.OnClickListener onClickListener_BtnClearSpellSeleccionado() {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPosicionListView();
                clearSeleccionSpells();
                layoutButtonsAddSpells.setVisibility(View.GONE);
            }
        };
        return l;
    }

    /**
     * Fills the level spinner from LevelManager and, on selection, turns the label back into a
     * level number for the adapter's level filter. Nothing happens until an adapter exists, and a
     * reload runs only after the first load and outside a reset.
     */
    private void CrearSpinnerLevel() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mArray.getArrayLevel(32, "filtro_level"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLevel.setAdapter(adapter);

        spnLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spellAdapter != null) {

                    filterLevel = mArray.obtenerLevel(parent.getItemAtPosition(position).toString());
                    spellAdapter.filterByLevel = filterLevel;

                    if (!IsFirstTime && !resetFilter) {
                        new Operation().execute(PREFS_SORT);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Offers "All Classes" followed by every class with subclass value 0. A selection is resolved
     * back to a clase by name, so "All Classes" gives null unless a class has that exact name,
     * which makes sorting use the whole list.
     */
    private void CrearSpinnerClass() {
        ArrayList<String> listaClases = new ArrayList<>();

        listaClases.add("All Classes");

        for (clase clase : ListaClases) {
            if (clase.getSubClass() == 0)
                listaClases.add(clase.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listaClases);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnClass.setAdapter(adapter);

        spnClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                claseSeleccionada = TraerClaseSeleccinada(spnClass.getSelectedItem().toString());

                // Before the first load, or while a reset is under way, only claseSeleccionada
                // changes and the next Operation picks it up.
                if (!IsFirstTime && !resetFilter) {
                    new Operation().execute(PREFS_SORT);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shared handler for the bar buttons and the floating buttons. Every click closes the floating
     * menu first, and each case changes the filter, sort or screen state, most of them starting an
     * Operation afterwards.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnMenu.close(true);

            switch (v.getId()) {
                case R.id.btnShowFilter:
                case R.id.fabFilter_allSpell:
                    // isFilterLayoutActive holds the state before the click, so a hidden bar is
                    // shown and the flag is flipped at the end of the case.
                    if (!isFilterLayoutActive) {
                        layoutFiltro.setVisibility(View.VISIBLE);
                        if (btnShowFilter != null) {
                            btnShowFilter.setText("Hide filters");
                        }
                        if (fabFilter != null) {
                            fabFilter.setLabelText("Hide filters");
                        }
                        if (fabResetFilter != null) {
                            fabResetFilter.showButtonInMenu(false);
                        }
                    } else {
                        layoutFiltro.setVisibility(View.GONE);
                        if (fabResetFilter != null) {
                            fabResetFilter.hideButtonInMenu(false);
                        }
                        if (btnShowFilter != null) {
                            btnShowFilter.setText("Show filters");
                        }
                        if (fabFilter != null) {
                            fabFilter.setLabelText("Show filters");
                        }
                    }
                    isFilterLayoutActive = !isFilterLayoutActive;
                    break;
                case R.id.btnResetFilters:
                case R.id.fabResetFilter_allSpell:
                    // The reset sets both spinners to their first entry without animation, drops
                    // the class, and builds a new default filter by nulling mFiltro before
                    // CrearFiltro; DEFAULT_VALUE in the arguments records that defaults are in
                    // use.
                    resetFilter = true;
                    spnLevel.setSelection(0, false);
                    spnClass.setSelection(0, false);
                    claseSeleccionada = null;
                    mFiltro = null;
                    getArguments().putBoolean("DEFAULT_VALUE", true);
                    CrearFiltro();
                    // The spinner callbacks are already queued, so the flag is cleared after them.
                    spnClass.post(new Runnable() {
                        public void run() {
                            resetFilter = false;
                        }
                    });
                    // The rebuild after a reset always orders rows by name, while PREFS_SORT keeps
                    // its value.
                    new Operation().execute("name");
                    break;
                case R.id.fabSort_allSpell:
                    // Toggling flips the order, shows the other order on the button and saves it
                    // before reloading, so onResume keeps the new order.
                    if (PREFS_SORT.equals("level")) {
                        PREFS_SORT = "name";
                        fabSort.setLabelText("Sort by level");
                        fabSort.setImageResource(R.drawable.ic_format_list_numbered_white_18dp);
                    } else {
                        PREFS_SORT = "level";
                        fabSort.setLabelText("Sort by name");
                        fabSort.setImageResource(R.drawable.ic_sort_by_alpha_white_18dp);
                    }

                    guardarOrden();
                    new Operation().execute(PREFS_SORT);
                    break;
                case R.id.fabNewSpell_allSpell:
                    Intent intent = new Intent(getActivity(), NewSpell.class);
                    // The new spell screen gets the current highest spell id, and its result
                    // reloads the list through UPDATE_LISTA.
                    intent.putExtra("LAST_ID", db.obtenerMaxID("spell"));
                    startActivityForResult(intent, UPDATE_LISTA);
                    break;
                case R.id.btnSortByName:
                    PREFS_SORT = "name";
                    guardarOrden();
                    new Operation().execute("name");
                    break;
                case R.id.btnSortByLevel:
                    PREFS_SORT = "level";
                    guardarOrden();
                    new Operation().execute("level");
                    break;
                case R.id.btnShowMoreFilters:
                    ((FragmentAllSpells) getParentFragment()).pager.setCurrentItem(0);
                    getArguments().putBoolean("DEFAULT_VALUE", false);
                    break;
                default:
                    break;

            }

        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Matches the spinner label against class names ignoring case; if several classes share a name
     * the last one wins, and no match gives null.
     */
    private clase TraerClaseSeleccinada(String claseSeleccionada) {

        clase selec = null;
        for (int i = 0; i < ListaClases.size(); i++) {

            if (claseSeleccionada.toLowerCase().equals(ListaClases.get(i).getName().toLowerCase())) {
                selec = ListaClases.get(i);
            }
        }

        return selec;
    }

    /**
     * Builds listAux for the chosen class and then sorts it into listaOrdenada. With no class,
     * listAux holds the same spell objects as list with their class text cleared. With a class it
     * combines spells from list whose class text names it and spells from the class query, merging
     * class texts of rows that share an id.
     */
    private void ListarClases() {
        listAux.clear();

        if (claseSeleccionada == null) {
            for (int i = 0; i < list.size(); i++) {
                listAux.add(list.get(i));
                listAux.get(listAux.size() - 1).setClases("");
            }
        } else {
            ArrayList<spell> listaSeleccionada = db.traerSpells_SubClase(claseSeleccionada.getId(), PREFS_SORT, claseSeleccionada.getType(), -1, 20);
            listAux.clear();
            boolean agregado = false;

            // The copy holds cloned spell objects, so class text merged into an earlier row is not
            // seen when later rows are compared.
            ArrayList<spell> listaCopia = new ArrayList<>();
            for (spell sp : listaSeleccionada)
                listaCopia.add(sp.Clone());
            //Recorremos la lista principal
            for (int i = 0; i < listaSeleccionada.size(); i++) {

                String clasePrincipal = listaSeleccionada.get(i).getClases();
                //Comparamos con la copia

                for (int j = 0; j < listaCopia.size(); j++) {

                    String clase = listaCopia.get(j).getClases();
                    if (listaSeleccionada.get(i).getId() == listaCopia.get(j).getId() && !clasePrincipal.contains(clase)) {
                        listaSeleccionada.get(i).setClases(clasePrincipal = clasePrincipal + "/" + clase);
                    }
                }
            }

            // Spells from the main list are taken when their class text contains the class name,
            // ignoring case; clones keep the class text change below out of list.
            for (int i = 0; i < list.size(); i++) {

                if (list.get(i).getClases().toLowerCase().contains(claseSeleccionada.getName().toLowerCase())) {
                    listAux.add(list.get(i).Clone());
                }

            }

            // Each class-query row either extends the class text of the listAux spell with the
            // same id, when that text contains the class name, or is appended when no such spell
            // exists.
            for (int i = 0; i < listaSeleccionada.size(); i++) {
                agregado = false;
                for (int j = 0; j < listAux.size(); j++) {
                    //Si son iguales
                    if (listAux.get(j).getId() == listaSeleccionada.get(i).getId()) {
                        if (listAux.get(j).getClases().contains(claseSeleccionada.getName())) {
                            listAux.get(j).setClases(listAux.get(j).getClases() + "/" + listaSeleccionada.get(i).getClases());
                        }
                        agregado = true;
                        break;
                    }
                }
                if (!agregado) {
                    listAux.add(listaSeleccionada.get(i));
                }
            }
        }

        // The search text is reapplied to the current adapter; when this runs inside an Operation,
        // doInBackground sorts again and onPostExecute replaces the adapter.
        spellAdapter.getFilter().filter(busqueda);
        spellAdapter.notifyDataSetChanged();

        // A sort key other than "name" or "level" leaves listaOrdenada as it was.
        switch (PREFS_SORT) {
            case "name":
                if (claseSeleccionada != null) {
                    listaOrdenada = SortSpellByName(listAux);
                } else {
                    listaOrdenada = SortSpellByName(list);
                }
                break;
            case "level":
                if (claseSeleccionada != null) {
                    listaOrdenada = SortSpellByLevel(listAux);
                } else {
                    listaOrdenada = SortSpellByLevel(list);
                }
                break;
        }
    }

    /**
     * ActionBarCompat item. For Searching.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(true);
        mSearchView = searchView;
        setupSearchView();

    }

    /**
     * Hides the button that opens the more-filters page.
     */
    public void OcultarButton() {
        btnShowMoreFilter.setVisibility(View.GONE);
    }

    /**
     * Attaches the activity's searchable configuration when the search service is present, and
     * registers this fragment for text and close events.
     */
    private void setupSearchView() {

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
    }

    /**
     * Forgets the stored search so later rebuilds show all rows; returning false lets the search
     * view collapse as usual.
     */
    @Override
    public boolean onClose() {
        booBusquedaActiva = false;
        busqueda = "";
        return false;
    }

    /**
     * Filters the current adapter as the text changes and stores the text so rebuilds reapply it.
     * Before the first adapter exists the text is neither applied nor stored. Returning false
     * leaves the default handling to the search view.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        if (spellAdapter != null) {

            spellAdapter.search = true;
            spellAdapter.all = false;
            spellAdapter.getFilter().filter(query);
            busqueda = query;
            booBusquedaActiva = true;
        }

        return false;
    }

    /**
     * Posts the filter call to the list's message queue, so it runs after the work already queued
     * on the UI thread.
     */
    private void Buscar(final String query) {

        listView.post(new Runnable() {

            public void run() {
                spellAdapter.getFilter().filter(query);
            }
        });

    }

    /**
     * Same effect as a text change, but it expects the adapter to exist already.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        spellAdapter.search = true;
        spellAdapter.all = false;
        spellAdapter.getFilter().filter(query);
        busqueda = query;
        booBusquedaActiva = true;
        return false;
    }

    private void guardarOrden() {

        // Save user preferences. We need an Editor object to
        // make changes. All objects are from android.context.Context

        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SORT", PREFS_SORT);
        // commit writes synchronously, so the order is stored before the Operation that follows
        // starts.
        editor.commit();
    }

    /**
     * Records that the helper row was closed; onCreateView reads this flag to hide the row later.
     */
    private void savePref() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HELPER", false);
        editor.commit();
    }

    /**
     * Syncs the action mode with a selection of i spells. A positive count adopts the given list,
     * starts the mode once with the mode class of the host activity (only MainActivity also shows
     * the add bar), lifts the menu and list above that bar and tints the selected rows. Zero ends
     * the mode and clears everything. The mode's title shows the count.
     */
    public void CambiarActionBar(int i, ArrayList<Integer> listaSpell) {

        if (i > 0) {
            SpellSeleccionado = listaSpell;
            if (!isActionModeShowing) {
                // The activity is recognised by its class's simple name; any other host starts no
                // action mode, yet isActionModeShowing is still set.
                if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                    layoutButtonsAddSpells.setVisibility(View.VISIBLE);
                    mMode = getActivity().startActionMode(new MainActivity.AnActionModeOfEpicProportions(getActivity()));
                } else if (getActivity().getClass().getSimpleName().equals("SeleccionarSpell")) {
                    mMode = getActivity().startActionMode(new SeleccionarSpell.AnActionModeOfEpicProportions(getActivity()));
                }
                isActionModeShowing = true;
            }
            ShowButton(true);
            updateView();
        } else {
            ShowButton(false);

            if (mMode != null) {
                isActionModeShowing = false;
                mMode.finish();
            }
            layoutButtonsAddSpells.setVisibility(View.GONE);
            clearSeleccionSpells();
        }
        if (mMode != null) {
            mMode.setTitle(String.valueOf(i));
        }

    }

    /**
     * Tints each selected spell's row on screen. A spell's index in the filtered rows, minus the
     * first visible position, gives its child view: index 15 with position 10 on top is child 5.
     * Rows off screen have no child view and are skipped; the adapter draws them when they appear.
     */
    private void updateView() {
        for (Integer i : SpellSeleccionado) {

            int x = 0;
            int id = 0;
            for (spell spell : spellAdapter.SpellFiltrado) {
                if (spell.getId() == i) {
                    id = x - listView.getFirstVisiblePosition();
                    View oContentView = listView.getChildAt(id);
                    if (oContentView == null) {
                        break;
                    }
                    oContentView.setBackgroundColor(getResources().getColor(R.color.list_selected));
                    break;
                }
                x++;
            }
        }
    }

    /**
     * Returns the given spell's row to the normal colour when it is on screen, using the same
     * index arithmetic as updateView.
     */
    public void DeselectView(int x) {

        int id;
        int y = 0;
        for (spell spell : spellAdapter.SpellFiltrado) {
            if (spell.getId() == x) {
                id = y - listView.getFirstVisiblePosition();
                View oContentView = listView.getChildAt(id);
                if (oContentView != null)
                    oContentView.setBackgroundColor(getResources().getColor(R.color.list_normal));
                break;
            }
            y++;
        }
    }

    /**
     * Keeps the scroll position so the rebuild in onResume can return to it.
     */
    @Override
    public void onPause() {
        guardarPosicionListView();
        super.onPause();
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge, 0 when the list has no
     * children; setSelectionFromTop later restores both.
     */
    private void guardarPosicionListView() {
        int posicion = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        posicionListView = posicion;
        posicionTopListView = top;
    }

    /**
     * When true and the add bar is visible, anchors the floating menu and the main layout above
     * the bar instead of the parent's bottom; when false, both get the bottom alignment rule
     * again.
     */
    private void ShowButton(boolean b) {

        if (b) {

            if (layoutButtonsAddSpells.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnMenu.getLayoutParams();
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ABOVE, R.id.layoutButtonsAddSpell);
                btnMenu.setLayoutParams(lp);

                RelativeLayout.LayoutParams lpLlist = (RelativeLayout.LayoutParams) linlayPrincipal.getLayoutParams();
                lpLlist.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lpLlist.addRule(RelativeLayout.ABOVE, R.id.layoutButtonsAddSpell);
                linlayPrincipal.setLayoutParams(lpLlist);
            }

        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnMenu.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            btnMenu.setLayoutParams(lp);

            RelativeLayout.LayoutParams lpLlist = (RelativeLayout.LayoutParams) linlayPrincipal.getLayoutParams();
            lpLlist.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            linlayPrincipal.setLayoutParams(lpLlist);
        }
    }

    /**
     * Returns every row to the plain icon, empties the adapter's selection and count, ends the
     * action mode if shown, and reattaches the adapter so the views redraw, then restores the
     * saved scroll position. Without an adapter only the layout and the select-all flag are reset.
     */
    public void clearSeleccionSpells() {

        ShowButton(false);

        if (spellAdapter != null) {
            for (int i = 0; i < spellAdapter.SpellList.size(); i++) {
                if (spellAdapter.SpellList.get(i).getIcon() == null || !spellAdapter.SpellList.get(i).getIcon().equals("GENERAL")) {
                    spellAdapter.SpellList.get(i).setIcon("GENERAL");
                }
            }
            spellAdapter.SpellSeleccionado.clear();
            spellAdapter.checkedCount = 0;

            if (mMode != null && isActionModeShowing) {
                isActionModeShowing = false;
                mMode.finish();
            }
            listView.setAdapter(spellAdapter);
            listView.setSelectionFromTop(posicionListView, posicionTopListView);
            layoutButtonsAddSpells.setVisibility(View.GONE);
        }

        isSelectedAll = false;
    }

    public boolean IsActive() {
        return true;
    }

    /**
     * Returns the names of the two class ids joined as "first - second"; an id with no class
     * leaves its side empty, giving " - " when neither is found.
     */
    private String obtenerClase(int clase1, int clase2) {
        String nombreClase = "";
        String prepared = "";
        for (int i = 0; i < ListaClases.size(); i++) {

            if (ListaClases.get(i).getId() == clase1) {
                nombreClase = ListaClases.get(i).getName();
            }

            if (ListaClases.get(i).getId() == clase2) {
                prepared = ListaClases.get(i).getName();
            }

        }
        return nombreClase + " - " + prepared;
    }

    /**
     * Asks for confirmation, then deletes every selected spell from the database, ends the action
     * mode, flags the list for reloading, clears the selection and rebuilds the list; "No" only
     * closes the dialog.
     */
    public void EliminarSpell() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        alert.setMessage("Are you sure to delete this spell(s)?");
        alert.setCancelable(true);

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                for (int i = 0; i < SpellSeleccionado.size(); i++) {
                    db.eliminarSpell(SpellSeleccionado.get(i));
                }
                Toast.makeText(getActivity(), "Spell deleted", Toast.LENGTH_SHORT).show();
                if (mMode != null) {
                    isActionModeShowing = false;
                    mMode.finish();
                }
                booActualizarLista = true;

                layoutButtonsAddSpells.setVisibility(View.GONE);
                dialog.cancel();
                clearSeleccionSpells();
                new Operation().execute(PREFS_SORT);
            }
        });

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Toggles selecting every row. Only rows with a positive id and the plain icon are checked, so
     * separators (negative ids) and rows already checked are skipped and no id is added twice. A
     * second call clears the selection instead.
     */
    public void SeleccionarAllSpells() {

        if (!isSelectedAll) {
            if (spellAdapter != null) {
                for (int i = 0; i < spellAdapter.SpellList.size(); i++) {
                    if (spellAdapter.SpellList.get(i).getId() > 0 && spellAdapter.SpellList.get(i).getIcon().equals("GENERAL")) {
                        spellAdapter.SpellList.get(i).setIcon("CHECKED");
                        SpellSeleccionado.add(spellAdapter.SpellList.get(i).getId());
                    }
                }
                // The adapter is given the fragment's list object and its size, then reattached so
                // the checked icons are drawn.
                spellAdapter.SpellSeleccionado = SpellSeleccionado;
                spellAdapter.checkedCount = SpellSeleccionado.size();
                listView.setAdapter(spellAdapter);
                listView.setSelectionFromTop(posicionListView, posicionTopListView);

                CambiarActionBar(SpellSeleccionado.size(), SpellSeleccionado);
            }
            isSelectedAll = true;
        } else {
            clearSeleccionSpells();
        }
    }

    /**
     * Opens the edit screen in copy mode for exactly one selected spell, passing its id and the
     * highest spell id; isEdited makes onResume clear the selection on return.
     */
    public void CopySpell() {
        if (SpellSeleccionado.size() == 1) {
            isEdited = true;
            Intent intent = new Intent(getActivity(), EditSpell.class);
            intent.putExtra("ID_SPELL_SELECCIONADO", SpellSeleccionado.get(0));
            intent.putExtra("MAX_ID", db.obtenerMaxID("spell"));
            intent.putExtra("MODO", "COPY");
            startActivityForResult(intent, UPDATE_LISTA);
        } else {
            isEdited = false;
            Toast.makeText(getActivity(), "¡You can only copy 1 spell at a time!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the edit screen in edit mode for exactly one selected spell; the result code
     * UPDATE_LISTA triggers a reload, as for a copy.
     */
    public void EditSpell() {

        if (SpellSeleccionado.size() == 1) {
            isEdited = true;
            Intent intent = new Intent(getActivity(), EditSpell.class);
            intent.putExtra("LAST_ID", db.obtenerMaxID("spell"));
            intent.putExtra("ID_SPELL_SELECCIONADO", SpellSeleccionado.get(0));
            intent.putExtra("MODO", "EDIT");
            startActivityForResult(intent, UPDATE_LISTA);
        } else {
            isEdited = false;
            Toast.makeText(getActivity(), "¡You can only edit 1 spell at a time!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the action mode and returns the live selection list, not a copy, so later changes to
     * the selection are visible to the caller.
     */
    public ArrayList<Integer> TraerListaSpellSeleccionado() {
        if (mMode != null) {
            isActionModeShowing = false;
            mMode.finish();
        }
        return SpellSeleccionado;
    }

    /**
     * Writes the selected spells to a text file and offers it through a share chooser. The file
     * holds a JSON array of three objects in a fixed order: the app version name, the "db" value
     * and the "data" array of spell objects, which GetSpellFromSJON reads back by index 0, 1 and
     * 2. Spells are looked up in list by id.
     */
    public void ShareSpell() {

        JSONArray resultData = new JSONArray();

        JSONArray resultDataVersion = new JSONArray();

        for (int i = 0; i < SpellSeleccionado.size(); i++) {
            for (spell spell : this.list) {
                if (SpellSeleccionado.get(i) == spell.getId()) {
                    resultData.put(spell.getJSONObject());
                    break;
                }
            }
        }

        //Esto es la version
        String version = "";
        // Within this method the local int db hides the DBHelper field of the same name.
        int db = 15;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            resultDataVersion.put(new JSONObject().put("version", version));
            resultDataVersion.put(new JSONObject().put("db", db + ""));
            resultDataVersion.put(new JSONObject().put("data", resultData));
        } catch (JSONException e2) {
            Toast.makeText(getActivity(), "There was a problem while sharing.", Toast.LENGTH_SHORT).show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File file = writeToFile(resultDataVersion.toString());

        if (file != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // FileProvider turns the file into a content Uri under the package name plus
            // ".fileprovider", which must match a provider with that authority; the read and write
            // flags let the receiving app open it.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file));
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(Intent.createChooser(shareIntent, "Share"));
            } else {
                Toast.makeText(getActivity(), "You have no a way to share spells", Toast.LENGTH_SHORT).show();
            }
            clearSeleccionSpells();
        } else {
            Toast.makeText(getActivity(), "There was a problem while sharing.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the file straight to the first plain-text share target whose package or activity name
     * contains one of the two name fragments in the test, using a file Uri. When no target
     * matches, or none exists, nothing is started.
     */
    private void initShareIntent(File file) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        if (!matches.isEmpty()) {
            boolean found = false;

            ResolveInfo best = null;
            for (ResolveInfo info : matches) {
                if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                        info.activityInfo.name.toLowerCase().contains("mail") ||
                        info.activityInfo.packageName.toLowerCase().contains("whatsapp") ||
                        info.activityInfo.name.toLowerCase().contains("whatsapp")) {//Nombre del paquete que te interesa
                    best = info;
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    emailIntent.setPackage(best.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) return;
            startActivity(Intent.createChooser(emailIntent, "Select"));
        } else return;
    }

    /**
     * Saves data under a name built from the current time and returns the File in the public
     * directory, or null when saving throws. The parts are not zero-padded and Time.month counts
     * from 0, so 1:12:05 and 11:02:05 both give "1125" and can produce the same name.
     */
    private File writeToFile(String data) {

        final Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        String ano, mes, dia, hora, minutos, segundos;
        ano = today.year + "";
        mes = today.month + "";
        dia = today.monthDay + "";
        hora = today.hour + "";
        minutos = today.minute + "";
        segundos = today.second + "";

        String rutaArchivo = "shared_spells_" + ano + mes + dia + "_" + hora + minutos + segundos + ".txt";

        File file = null;
        try {
            FileMedia f = new FileMedia(getActivity());
            // The folder is created if needed before the file is written, and the file is then
            // handed to the media scanner so other apps can see it.
            f.createDirIfNotExists(MY_RUTA_FILES);
            f.SaveFileShared(MY_RUTA_FILES, data, rutaArchivo);
            File root2 = Environment.getExternalStoragePublicDirectory(MY_RUTA_FILES);
            file = new File(root2, rutaArchivo);
            scanFile(file.getAbsolutePath());
        } catch (Exception e) {
            Toast.makeText(getActivity(), "There was a problem while sharing.", Toast.LENGTH_SHORT).show();
        }

        return file;
    }

    /**
     * Queues the path for the media scanner with no MIME type; the completion callback does
     * nothing.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(getActivity(),
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Registers the shared file with the media scanner.
     */
    private void makeImagePublic(String nameImage) {
        try {
            new MediaScannerConnection.MediaScannerConnectionClient() {
                private MediaScannerConnection mMs;
                public void init() {
                    mMs = new MediaScannerConnection(getActivity(), this);
                    mMs.connect();
                }

                public void onMediaScannerConnected() {
                    File root2 = Environment.getExternalStoragePublicDirectory(MY_RUTA_FILES);
                    File media = new File(root2, nameImage);
                    mMs.scanFile(media.getAbsolutePath(), "text/*");
                    mMs.disconnect();
                }

                public void onScanCompleted(String path, Uri uri) {
                }

            }.init();
        } catch (Exception e) {
            try {
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * UPDATE_LISTA reloads the list for any result, including a cancel, while a picked file is
     * handled only on RESULT_OK.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_LISTA) {
            booActualizarLista = true;
            new Operation().execute(PREFS_SORT);
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FILE) {
                Uri uri = data.getData();
                final String text = readTextFile(uri);

                /**
                 * Dialog para seleccionar tipo de importacion
                 * 1- Reemplazar
                 * 2- No importar
                 * 3- Importar ambos
                 */

                DialogReplaceOrNot(text);
            }
        }
    }

    /**
     * Shows a three-choice dialog for the imported text; each choice calls GetSpellFromSJON with
     * "replace", "dont_import" or "keep_both" and closes the dialog.
     */
    private void DialogReplaceOrNot(final String text) {
        final Dialog mDialog = new Dialog(getActivity(), R.style.MyAlertDialogTheme);
        mDialog.setContentView(R.layout.dialog_replace_or_not);

        LinearLayout replace = (LinearLayout) mDialog.findViewById(R.id.replace_btnImport);
        LinearLayout dontImport = (LinearLayout) mDialog.findViewById(R.id.dontImport_btnImport);
        LinearLayout keepBoth = (LinearLayout) mDialog.findViewById(R.id.importKeepBoth_btnImport);

        replace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSpellFromSJON(text, "replace");
                mDialog.dismiss();
            }
        });
        dontImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSpellFromSJON(text, "dont_import");
                mDialog.dismiss();
            }
        });
        keepBoth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSpellFromSJON(text, "keep_both");
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Imports spells from the array written by ShareSpell. New ids start after the current highest
     * spell id (from 1 when it reports -1), so with a highest id of 40 the entries get 41, 42 and
     * so on; the counter advances for every entry. A spell whose name already exists is replaced
     * in place, inserted with "*" appended, or skipped, according to ACTION_TYPE. The list is
     * reloaded after a successful run.
     */
    private void GetSpellFromSJON(String text, String ACTION_TYPE) {
        JSONArray jsonarray = null;
        try {
            jsonarray = new JSONArray(text);

            String versionImport = null;
            // The version and db values are read from the first two objects; a missing key or a
            // wrong layout throws JSONException and the import reports failure.
            versionImport = ((String) jsonarray.getJSONObject(0).get("version")).replace("-DEBUG", "");

            int dbImport = Integer.parseInt(jsonarray.getJSONObject(1).get("db").toString());

            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName.replace("-DEBUG", "");

            int id = db.obtenerMaxID("spell");
            if (id == -1) {
                id = 0;
            }

            jsonarray = jsonarray.getJSONObject(2).getJSONArray("data");

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);
                spell spell = new spell();

                spell.setId(++id);
                spell.setName(jsonObject.getString("name"));
                spell.setSchool(jsonObject.getString("school"));
                // A non-numeric level throws NumberFormatException, which ends the import as
                // failed.
                spell.setLevel(Integer.valueOf(jsonObject.getString("level")));
                spell.setCasting_time(jsonObject.getString("casting_time"));
                spell.setRange(jsonObject.getString("range"));
                spell.setComponents(jsonObject.getString("components"));
                spell.setDuration(jsonObject.getString("duration"));
                spell.setDescription(jsonObject.getString("description"));
                spell.setDescription_high(jsonObject.getString("description_high"));
                spell.setBook(jsonObject.getString("book"));
                spell.setNote(jsonObject.getString("note"));
                // Both "classes" and "clases" keys are accepted, the first when it appears
                // anywhere in the object's text.
                if (jsonObject.toString().contains("\"classes\"")) {
                    spell.setClases(jsonObject.getString("classes"));
                } else {
                    spell.setClases(jsonObject.getString("clases"));
                }
                // Any value other than "false", ignoring case, counts as true, so "true", "1" or
                // "yes" all set the flag.
                spell.setConcentration((!jsonObject.getString("concentration").toLowerCase().equals("false")));
                spell.setRitual((!jsonObject.getString("ritual").toLowerCase().equals("false")));
                spell.setSound(jsonObject.getString("sound"));

                // Unknown books and classes are created first, so the spell's references exist in
                // the database before it is stored.
                VerificarLibro(spell.getBook());
                VerificarClases(spell.getListaClases());

                int idSpellExist = db.SpellExist(spell.getName());
                // SpellExist returns 0 when no spell has this name; any other value is the id of
                // the existing spell.
                if (idSpellExist != 0) {
                    switch (ACTION_TYPE) {
                        case "replace":
                            spell.setId(idSpellExist);
                            db.modificarSpell(spell, null);
                            break;
                        case "keep_both":
                            spell.setName(spell.getName() + "*");
                            db.insertarSpell(spell, jsonObject.getString("description"));
                            break;
                        case "dont_import":

                            break;
                    }
                } else {
                    db.insertarSpell(spell, jsonObject.getString("description"));
                }
            }

            Toast.makeText(getActivity(), "Import successful", Toast.LENGTH_SHORT).show();
            booActualizarLista = true;
            new Operation().execute(PREFS_SORT);
        } catch (JSONException | NumberFormatException e) {
            Toast.makeText(getActivity(), "Import failed, try again", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the book string refers to a known book: it matches when it contains an existing
     * abbreviation, ignoring case. Otherwise a book is inserted whose name and abbreviation are
     * the first space-separated word, so "ABC 123" creates "ABC", and the adapter gets the
     * extended list. Empty strings are ignored.
     */
    private void VerificarLibro(String book) {

        if (ListaBook != null && book.length() != 0) {
            boolean existe = false;
            for (com.belrador.db.book mBook : ListaBook) {
                if (book.toLowerCase().contains(mBook.getAbreviatura().toLowerCase())) {
                    existe = true;
                    break;
                }
            }

            if (!existe) {
                com.belrador.db.book newBook = new com.belrador.db.book();
                newBook.setName(book.split(" ")[0]);
                newBook.setAbreviatura(book.split(" ")[0]);
                newBook.setId((int) db.insertarBook(newBook));
                ListaBook.add(newBook);
                spellAdapter.listBook = ListaBook;
            }
        }
    }

    /**
     * Creates a base class for each imported class name not yet known, comparing names without
     * regard to case. One leading space is removed first, and each name must hold at least one
     * character for substring(0, 1). New classes get bonus type "bonus", no spell preparation and
     * subclass 0, and are added to ListaClases so later entries find them.
     */
    private void VerificarClases(ArrayList<String> listaClases) {

        if (ListaClases != null && listaClases != null) {
            for (String nombreClase : listaClases) {

                if (nombreClase.substring(0, 1).equals(" ")) {
                    nombreClase = nombreClase.substring(1, nombreClase.length());
                }
                boolean existe = false;

                for (clase nombre : ListaClases) {
                    if (Objects.equals(nombre.getName().toLowerCase(), nombreClase.toLowerCase())) {
                        existe = true;
                        break;
                    }
                }

                if (!existe) {
                    com.belrador.db.clase newClase = new clase();
                    newClase.setName(nombreClase);
                    newClase.setBonusType("bonus");
                    newClase.setPrepareSpell(false);
                    newClase.setSubClass(0);
                    newClase.setId((int) db.insertarClase(newClase));
                    ListaClases.add(newClase);
                }

            }
        }
    }

    /**
     * Saves the filter and the two totals under the keys that onCreateView reads back after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_FILTRO, mFiltro);
        outState.putInt(STATE_TOTAL_BOOK, totalFiltroBook);
        outState.putInt(STATE_TOTAL_SCHOOL, totalFiltroSchool);

    }

    /**
     * Read txt file content into a string.
     */
    private String readTextFile(Uri uri) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getActivity().getContentResolver().openInputStream(uri)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * One refresh of the list. onPreExecute and onPostExecute run on the UI thread, doInBackground
     * on a worker thread, and all three share the fragment's list fields. The parameter chooses
     * the ordering and can differ from PREFS_SORT, as after a reset.
     */
    public class Operation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The filter exists from onCreateView on, so filtrar normally runs and refreshes list
            // before the sort.
            if (mFiltro != null) {
                filtrar();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Rebuilds the class working list after the background sort; ListarClases sorts again
            // itself, so listaOrdenada reflects the chosen class.
            if (claseSeleccionada != null) {
                ListarClases();
            }

            String filtroEscuela = "All Schools";
            int filtroLevel = 0;

            // The school and level filters of the previous adapter carry over to the new one, with
            // "All Schools" and 0 used for the first build.
            if (spellAdapter != null) {
                filtroEscuela = spellAdapter.filterBySchool;
                filtroLevel = spellAdapter.filterByLevel;
            }

            // A new adapter is made on every refresh; it receives the shared selection list and
            // its count, and the stored search text is applied before it is attached.
            spellAdapter = new SpellListAdapter(listaOrdenada, getActivity(), !booBusquedaActiva, false, booBusquedaActiva, filtroLevel, filtroEscuela, FrgAllSpells.this, PREFS_SORT, tipo, ListaBook);
            spellAdapter.SpellSeleccionado = SpellSeleccionado;
            spellAdapter.checkedCount = SpellSeleccionado.size();
            spellAdapter.filterByLevel = filtroLevel;
            spellAdapter.getFilter().filter(busqueda);
            listView.setAdapter(spellAdapter);
            spellAdapter.ValoresParaMostrar = ValoresParaMostrar;
            spellAdapter.notifyDataSetChanged();
            // From here on spinner changes start reloads.
            IsFirstTime = false;

            // Restores the scroll position saved before the refresh, so the rebuilt list does not
            // jump to the top.
            listView.setSelectionFromTop(posicionListView, posicionTopListView);
        }


        @Override
        protected String doInBackground(String... params) {
            // Picks the sort by the parameter, using listAux when a class is selected; any other
            // key leaves listaOrdenada unchanged.
            switch (params[0]) {
                case "name":
                    if (claseSeleccionada != null) {
                        listaOrdenada = SortSpellByName(listAux);
                    } else {
                        listaOrdenada = SortSpellByName(list);
                    }
                    break;
                case "level":
                    if (claseSeleccionada != null) {
                        listaOrdenada = SortSpellByLevel(listAux);
                    } else {
                        listaOrdenada = SortSpellByLevel(list);
                    }
                    break;
            }

            return null;
        }
    }

}
