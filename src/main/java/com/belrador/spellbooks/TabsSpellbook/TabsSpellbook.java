/*
 * Hosts one spellbook as a ViewPager of tabs, with a header that holds a filter bar, class and
 * level spinners, sort controls, a search view and, depending on a preference, either an inline
 * button row or a floating action menu. Each control updates fields of the activity.
 * guardarPreferences commits those fields to the "MyPrefsOrder" preferences, and the current
 * page's fragment gets fresh values in its arguments Bundle before its onResume is called directly
 * to reload. The header slides with list scrolling through the observable-scroll callbacks, and
 * the other tabs' lists are kept in step. Dialogs built from database queries show the materials
 * of prepared spells and a per-class summary of the spellbook.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.clase;
import com.belrador.db.filtro;
import com.belrador.db.school;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.main.FrgFiltro;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.spellbooks.NewSpellbook;
import com.belrador.spellbooks.Slots.ActivitySlots;
import com.belrador.spellbooks.counter.ActivityCounter;
import com.belrador.utils.BaseActivity;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.CustomListView;
import com.belrador.utils.Other.LevelManager;
import com.belrador.utils.SlidingTabLayout;
import com.spellsdd5.R;

import java.util.ArrayList;

/**
 * Listens for list scrolling to move the header, and for search view query and close events to
 * drive the text filter.
 */
public class TabsSpellbook extends BaseActivity implements ObservableScrollViewCallbacks
                                                            , SearchView.OnQueryTextListener
                                                            , SearchView.OnCloseListener {

    /**
     * Toolbar whose height is the distance the header slides when it hides; it is assigned in
     * onCreate and read by every scroll method.
     */
    private Toolbar mToolbarView;
    /**
     * Scroll offset at which the current drag began; onScrollChanged measures the header shift
     * from it, and onUpOrCancelMotionEvent resets it to 0.
     */
    private int mBaseTranslationY;
    /**
     * Public so the nested action mode callback can reach the current fragment through the context
     * it holds.
     */
    public ViewPager mPager;
    private FragmentPageAdapterSpellbooks mPagerAdapter;
    private SearchView mSearchView;
    public View mHeaderView;
    /**
     * Parallel arrays for the materials dialog: entry i of each array comes from the same spell,
     * so both always have the same length.
     */
    private String[] listItemsFirstRow;
    private String[]  listItemsSecondRow;

    /**
     * Non-null only while the extra filter fragment is on screen; onBackPressed and AplicarFiltro
     * use that to decide whether to close it.
     */
    FrgFiltro mFrgFiltros = null;
    /**
     * Either "name" or "level"; the sort buttons toggle it, and it is stored under "SORT".
     */
    String ITEM_PREFS_SORT;
    boolean SORT_CLASS = false;
    /**
     * Index of the last page the pager selected; it is saved and restored with the instance state
     * and used to find the page after an edit returns.
     */
    int pageSelected;
    /**
     * settings is the private "MyPrefsOrder" file that the filter state goes into; mSettings is
     * the default preferences file that the user settings are read from.
     */
    SharedPreferences settings, mSettings;
    public final static String PREFS_NAME="MyPrefsOrder";
    /**
     * "top" selects the inline button row; any other value, "floating" by default, selects the
     * floating action menu.
     */
    String tipoOpciones;

    ImageButton btnResetFilters, btnShowMoreFilter;
    Button btnSortByClass, btnSort, btnShowFilter;
    LinearLayout layoutFiltro, layoutHead, layoutLista, layoutButtons;

    /**
     * Height of the header with only the button row; null until the delayed runnable in onCreate
     * measures that row.
     */
    private LinearLayout.LayoutParams mCompressedParams;
    /**
     * Button row height plus 50dp for the filter bar; for example, a 40px row at density 2.0 gives
     * 40 + 100 = 140px.
     */
    private LinearLayout.LayoutParams mExpandedParams;

    private FloatingActionMenu btnMenu;
    private FloatingActionButton fabResetFilter, fabAddFeature, fabFilter, fabSort, fabSortClass;

    /**
     * Request code that pairs the edit screen started from the character dialog with its result in
     * onActivityResult.
     */
    private static int RESULT_CODE_EDIT_CHARACTER = 1;


    private static String STATE_POSICION_TAB = "posicionTab";
    private static String STATE_FILTRO = "mFiltro";
    private static String STATE_FILTRO_BUSQUEDA = "FiltroTextoBusqueda";
    private static String STATE_FILTRO_CLASE = "FiltroClaseSeleccionada";
    private static String STATE_FILTRO_LEVEL = "FiltroLevelSeleccionado";
    /**
     * Has the same key text as STATE_LAYOUT_ACTIVO, so both writes in onSaveInstanceState land on
     * one Bundle entry.
     */
    private static String STATE_SHOW_FILTER = "isFilterLayoutActive";
    private static String STATE_MOSTRAR_FILTRO = "mExpanded";
    private static String STATE_LAYOUT_ACTIVO = "isFilterLayoutActive";
    private static String STATE_SELECCION = "lista_spells_seleccionados";

    DBHelper db;
    private ArrayList<clase> mListaClases;
    spellbook mSpellbook;
    String[] mArrayClases;
    BaseFragment fragmentActivo;
    /**
     * Differs from the spinner's first entry "All Classes"; onPageSelected compares both spellings
     * without regard to case.
     */
    String FiltroClaseSeleccionada = "All Class";
    int FiltroLevelSeleccionado;
    /**
     * Spinner fires onItemSelected once when its adapter is set; these flags let that first call
     * pass without reloading the page.
     */
    boolean IsSpinnerClaseCharged = false;
    boolean IsSpinnerLevelCharged = false;
    Spinner spnClass;
    Spinner spnLevel;
    /**
     * Turns a level spinner label back into the level number used by the filter.
     */
    LevelManager mLevelManager = new LevelManager();
    int codigoSpellbook;
    /**
     * Kept in step with the header height: after each MostrarOcultarFiltros call, true means the
     * expanded params are set and false means the compressed ones are.
     */
    private boolean mExpanded = true;
    filtro mFiltro;
    String FiltroTextoBusqueda = "";
    boolean IsSearchActive = false;
    /**
     * Flipped together with mExpanded on every toggle of the filter bar.
     */
    boolean isFilterLayoutActive = true;
    /**
     * When true, the filter bar stays shown, so the filter entry in the floating menu is hidden.
     */
    boolean isAlwaysFilterBar = true;
    String colorSpellcard;
    boolean resetFilter = false, tipoLevelCero;
    /**
     * Screen density for dp to pixel conversion as dp * scale + 0.5, truncated; 48dp at density
     * 3.0 gives 144.5, which becomes 144px.
     */
    float scale;
    int posicionTab;

    /**
     * One listener for every header and floating button, chosen by view id; two floating cases
     * fall through into the matching inline button case.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Floating buttons first toggle the menu, then fall into the inline handler below,
                // so both paths run the same sort-by-class code.
                case R.id.fabSortClass_allSpell:
                    if(btnMenu.isOpened()){
                        btnMenu.close(true);
                    }else{
                        btnMenu.open(true);
                    }
                    // continues with the sort by class
                case R.id.btnSortByClass_spellbook:
                    // instantiateItem is used here to obtain the fragment of the current page,
                    // which then gets the new state.
                    fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
                    SORT_CLASS = true;
                    // Preferences are committed before onResume is called, so the new sort choice
                    // is already stored when the page reloads.
                    guardarPreferences();
                    fragmentActivo.onResume();
                    break;

                // Toggles between the two sorts, and the button shows the other option: from
                // "level" the sort becomes "name" and the button reads "Sort by level".
                case R.id.btnSort_spellbook:
                    SORT_CLASS = false;
                    if(ITEM_PREFS_SORT.equals("level")){
                        ITEM_PREFS_SORT = "name";
                        btnSort.setText("Sort by level");
                    }else{
                        ITEM_PREFS_SORT = "level";
                        btnSort.setText("Sort by name");
                    }
                    fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
                    guardarPreferences();
                    fragmentActivo.onResume();
                    break;

                case R.id.fabFilter_allSpell:
                    if(btnMenu.isOpened()){
                        btnMenu.close(true);
                    }else{
                        btnMenu.open(true);
                    }
                    MostrarOcultarFiltros();
                    break;

                // Same toggle as the inline sort button, but it also swaps the floating button's
                // icon and label to offer the opposite sort.
                case R.id.fabSort_allSpell:
                    if(btnMenu.isOpened()){
                        btnMenu.close(true);
                    }else{
                        btnMenu.open(true);
                    }
                    SORT_CLASS = false;
                    if(ITEM_PREFS_SORT.equals("level")){
                        ITEM_PREFS_SORT = "name";
                        fabSort.setLabelText("Sort by level");
                        fabSort.setImageResource(R.drawable.ic_format_list_numbered_white_18dp);
                    }else{
                        ITEM_PREFS_SORT = "level";
                        fabSort.setLabelText("Sort by name");
                        fabSort.setImageResource(R.drawable.ic_sort_by_alpha_white_18dp);
                    }
                    fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
                    guardarPreferences();
                    fragmentActivo.onResume();
                    break;

                // Toggles the menu and then falls into the inline reset below.
                case R.id.fabResetFilter_allSpell:
                    if(btnMenu.isOpened()){
                        btnMenu.close(true);
                    }else{
                        btnMenu.open(true);
                    }
                    // continues with the reset of the filters
                case R.id.tabSpellbook_btnResetFilters:
                    // Both spinners go back to entry 0, "All Classes" and the first level label.
                    spnClass.setSelection(0);
                    spnLevel.setSelection(0);
                    // Clearing the filter first makes CrearFiltro build a new object instead of
                    // resetting the old one in place.
                    mFiltro = null;
                    CrearFiltro();
                    fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
                    fragmentActivo.getArguments().putSerializable("FILTROS", mFiltro);
                    fragmentActivo.onResume();
                    break;

                case R.id.tabSpellbook_btnShowFilter:
                    MostrarOcultarFiltros();
                    break;

                // Adds the extra filter fragment over the list; the tag "FrgFiltro" is the one
                // onCreate uses to find it again after recreation, and AplicarFiltro removes it
                // when criteria come back.
                case R.id.tabSpellbook_btnShowMoreFilters:
                    fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
                    mFrgFiltros = new FrgFiltro();
                    Bundle args = new Bundle();
                    args.putString("PARENT", "SPELLBOOK");
                    args.putSerializable("FILTRO", mFiltro);
                    mFrgFiltros.setArguments(args);

                    FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                    mFragmentTransaction.add(R.id.frmLayoutFiltros, mFrgFiltros, "FrgFiltro");
                    mFragmentTransaction.commit();
                    break;

                // Opens the feature editor for this spellbook, passing its id and class list.
                case R.id.tabSpellbook_fabAddFeature:
                    Intent i = new Intent(TabsSpellbook.this, ActivityFeature.class);
                    i.putExtra("TIPO", "spellbook");
                    i.putExtra("ID_SPELLBOOK", mSpellbook.getId());
                    i.putExtra("LISTA_CLASES", mSpellbook.getListaClases());
                    startActivity(i);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The steps run in this order because later steps use earlier ones: classes are loaded before
     * the spellbook's classes are matched against them, and the adapter gets the spellbook before
     * the tabs bind to the pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_spellbook);

        loadDataVenta();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_prueba);
        setSupportActionBar(toolbar);

        db = new DBHelper(this);

        // Intent extras replace the default class filter; a missing "CLASE" key makes it null,
        // which onPageSelected checks for.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            FiltroClaseSeleccionada = extras.getString("CLASE");
            codigoSpellbook = extras.getInt("CODIGO_SPELL_LIST");
            colorSpellcard = extras.getString("COLOR_SPELLCARD");
        }

        // The full class list must exist before AgregarClasesSpellbook matches the spellbook's
        // class entries against it by id.
        mListaClases = db.TraerClases();
        mArrayClases = TraerArrayClases(0);

        mSpellbook = db.TraerSpellListPorCodigo(codigoSpellbook);
        AgregarClasesSpellbook();

        mHeaderView = findViewById(R.id.header_prueba);
        ViewCompat.setElevation(mHeaderView, getResources().getDimension(R.dimen.toolbar_elevation));

        mPagerAdapter = new FragmentPageAdapterSpellbooks(getSupportFragmentManager(),
                                                                mSpellbook,
                                                                FiltroClaseSeleccionada,
                                                                false,"");
        mPager = (ViewPager) findViewById(R.id.pager_prueba);
        mPager.setAdapter(mPagerAdapter);

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs_prueba);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator_spellbook, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.colorAccent));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mPager);

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        ITEM_PREFS_SORT = settings.getString("SORT", "name");
        tipoLevelCero = mSettings.getBoolean("switch_preference_level", false);

        // The tip shows on each start until its "got it" button stores HELPER as false.
        if (settings.getBoolean("HELPER", true)) {
            showDialogTip();
        }

        // Stores the toolbar in mToolbarView, which ActualizarActionBar and all the scroll code
        // read.
        setSupportActionBar((mToolbarView = (Toolbar) findViewById(R.id.toolbar_prueba)));
        ActualizarActionBar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // On each page change, saves the list positions of the other tabs, syncs their scroll
            // with the header, and pushes the current filters into the new page before reloading
            // it.
            @Override
            public void onPageSelected(int position) {
                GuardarPosicionListas(position);

                pageSelected = position;

                propagateToolbarState(toolbarIsShown());

                fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

                // The page only reloads when both the fragment and its arguments exist; the
                // visibility of the sort-by-class controls below is set either way.
                if (fragmentActivo != null) {
                    if (fragmentActivo.getArguments() != null) {
                        fragmentActivo.getArguments().putBoolean("FILTRO", true);
                        fragmentActivo.getArguments().putSerializable("FILTROS", mFiltro);
                        fragmentActivo.getArguments().putSerializable("LISTA_CLASES_SPELLBOOK", mSpellbook.getListaClases());

                        fragmentActivo.getArguments().putBoolean("CHOOSE_SLOT", mSpellbook.isChooseSlot());

                        // FILTRO_CLASE_LEVEL is false only when the class is "all class" or "all
                        // classes" in any letter case and the level is 0. A null class leaves the
                        // argument as it was.
                        if (FiltroClaseSeleccionada != null) {
                            if ((FiltroClaseSeleccionada.toLowerCase().equals("all class")
                                    || FiltroClaseSeleccionada.toLowerCase().equals("all classes"))
                                   && FiltroLevelSeleccionado == 0) {
                                fragmentActivo.getArguments().putBoolean("FILTRO_CLASE_LEVEL", false);
                            } else {
                                fragmentActivo.getArguments().putBoolean("FILTRO_CLASE_LEVEL", true);
                            }
                        }

                        // Page 3 gets the add-feature button instead of the menu, a compressed
                        // header, and the spellbook object itself.
                        if(position==3){
                            fabAddFeature.setVisibility(View.VISIBLE);
                            btnMenu.setVisibility(View.GONE);
                            LayoutFiltroFeature(false);
                            fragmentActivo.getArguments().putSerializable("SPELLBOOK",mSpellbook);
                            fragmentActivo.getArguments().putSerializable("LISTA_CLASES_SPELLBOOK", mSpellbook.getListaClases());
                        }else{
                            fabAddFeature.setVisibility(View.GONE);
                            btnMenu.setVisibility(View.VISIBLE);
                            LayoutFiltroFeature(true);
                        }

                        fragmentActivo.onResume();
                    }

                }

                // Sorting by class only applies to spellbooks with more than one class, and it is
                // hidden on page 2.
                if(mSpellbook.getListaClases().size()>1 && position!=2){
                    btnSortByClass.setVisibility(View.VISIBLE);
                    findViewById(R.id.tabSpellbook_dividerSort).setVisibility(View.VISIBLE);
                    if(fabSortClass!=null) fabSortClass.setVisibility(View.VISIBLE);
                }else{
                    btnSortByClass.setVisibility(View.GONE);
                    findViewById(R.id.tabSpellbook_dividerSort).setVisibility(View.GONE);
                    if(fabSortClass!=null) fabSortClass.setVisibility(View.GONE);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        
        // Runs before the header views below are looked up; the page-change listener that uses
        // them only fires later.
        propagateToolbarState(toolbarIsShown());
        spnLevel = (Spinner) findViewById(R.id.spnLevel_spellbook);
        spnClass = (Spinner) findViewById(R.id.spnClass_spellbook);
        btnShowMoreFilter = (ImageButton) findViewById(R.id.tabSpellbook_btnShowMoreFilters);
        btnSortByClass = (Button) findViewById(R.id.btnSortByClass_spellbook);
        btnSort = (Button) findViewById(R.id.btnSort_spellbook);
        btnResetFilters = (ImageButton) findViewById(R.id.tabSpellbook_btnResetFilters);
        layoutFiltro = (LinearLayout) findViewById(R.id.layout_filtros_spellbook);
        layoutHead = (LinearLayout) findViewById(R.id.layout_head_spellbook);
        layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons_spellbook);
        layoutLista = (LinearLayout) findViewById(R.id.layout_lista_prepared);

        // The inline sort button always offers the sort that is not active.
        if(ITEM_PREFS_SORT.equals("level")){
            btnSort.setText("Sort by name");
        }else {
            btnSort.setText("Sort by level");
        }

        tipoOpciones = mSettings.getString("list_preference_tool_position", "floating");
        isAlwaysFilterBar = mSettings.getBoolean("switch_preference_filter_bar", false);

        fabAddFeature = (FloatingActionButton) findViewById(R.id.tabSpellbook_fabAddFeature);
        fabAddFeature.setOnClickListener(clickListener);

        // Inline mode hides the floating menu and pads the pager 48dp, so the pages start below
        // the button row.
        if(tipoOpciones.equals("top")){
            btnMenu = (FloatingActionMenu) findViewById(R.id.menu_yellow);
            btnMenu.hideMenu(true);

            scale = getResources().getDisplayMetrics().density;
            int dpAsPixels = (int) (48 * scale + 0.5f);
            mPager.setPadding(0,dpAsPixels,0,0);

            btnResetFilters.setVisibility(View.VISIBLE);
            btnResetFilters.setOnClickListener(clickListener);
            // Returning true consumes the long press, so no click follows it.
            btnResetFilters.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });

            layoutButtons.setVisibility(View.VISIBLE);

        } else {
            layoutButtons.setVisibility(View.GONE);
            btnResetFilters.setVisibility(View.GONE);

            btnMenu = (FloatingActionMenu) findViewById(R.id.menu_yellow);

            fabFilter = (FloatingActionButton) findViewById(R.id.fabFilter_allSpell);
            fabSort = (FloatingActionButton) findViewById(R.id.fabSort_allSpell);
            fabResetFilter = (FloatingActionButton) findViewById(R.id.fabResetFilter_allSpell);
            fabSortClass = (FloatingActionButton) findViewById(R.id.fabSortClass_allSpell);

            // With the filter bar always on, the menu entry that would toggle it is hidden.
            if(isAlwaysFilterBar){
                fabFilter.hideButtonInMenu(true);
            }

            fabFilter.setOnClickListener(clickListener);
            fabSort.setOnClickListener(clickListener);
            fabResetFilter.setOnClickListener(clickListener);
            fabSortClass.setOnClickListener(clickListener);

            fabSortClass.setImageResource(R.drawable.ic_school_white_18dp);

            // The sort-by-class button appears only for multi-class spellbooks, matching the rule
            // in onPageSelected.
            if(mSpellbook.getListaClases().size()>1){
                fabSortClass.showButtonInMenu(false);
            }

            createCustomAnimation();

            fabFilter.setImageResource(R.drawable.ic_filter_list_white_18dp);

            if(ITEM_PREFS_SORT.equals("level")){
                fabSort.setImageResource(R.drawable.ic_sort_by_alpha_white_18dp);
                fabSort.setLabelText("Sort by name");
            }else {
                fabSort.setImageResource(R.drawable.ic_format_list_numbered_white_18dp);
                fabSort.setLabelText("Sort by level");
            }

            fabResetFilter.setImageResource(R.drawable.ic_delete_sweep_white_24dp);

            btnMenu.showMenu(true);
            btnMenu.setClosedOnTouchOutside(true);
        }

        // Deferred by 400ms because view heights are 0 until the first layout pass, and
        // layoutButtons.getHeight() sizes both header params.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                scale = getResources().getDisplayMetrics().density;
                layoutFiltro.setVisibility(View.VISIBLE);
                mCompressedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutButtons.getHeight());
                mExpandedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutButtons.getHeight() + (int) (50 * scale + 0.5f));

                // The flags are set to the opposite of the wanted state, because
                // MostrarOcultarFiltros below flips them: an always-on bar starts at false, false
                // and ends expanded, and otherwise the compressed header ends with mExpanded
                // false.
                if(isAlwaysFilterBar){
                    isFilterLayoutActive = false;
                    mExpanded = false;
                }else{
                    layoutHead.setLayoutParams(mCompressedParams);
                }

                // Saved values are negated for the same reason: a saved isFilterLayoutActive of
                // true becomes false here and is true again after the toggle. This runnable runs
                // after the restore block at the end of onCreate, so its values win.
                if(savedInstanceState != null){
                    isFilterLayoutActive = !savedInstanceState.getBoolean(STATE_LAYOUT_ACTIVO);
                    mExpanded = ! savedInstanceState.getBoolean(STATE_MOSTRAR_FILTRO);
                }

                MostrarOcultarFiltros();
            }
        }, 400);

        // CHANGING transitions animate the height changes that MostrarOcultarFiltros and
        // LayoutFiltroFeature cause.
        layoutHead.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        layoutLista.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        btnShowFilter = (Button) findViewById(R.id.tabSpellbook_btnShowFilter);

        btnShowFilter.setOnClickListener(clickListener);
        btnShowMoreFilter.setOnClickListener(clickListener);
        btnSortByClass.setOnClickListener(clickListener);
        btnSort.setOnClickListener(clickListener);

        // The spinners can only be built after their views are found above.
        CrearSpinnerLevel();
        CrearSpinnerClass();

        // With the filters preference on, FILTRO_ACTIVO is stored as true.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_preference_filters", false)){
            CargarSettings();
        }

        // After recreation, the filter fragment reference is taken back by its tag, and the filter
        // fields come back from the Bundle.
        if (savedInstanceState != null) {
            mFrgFiltros = (FrgFiltro) getSupportFragmentManager().findFragmentByTag("FrgFiltro");

            mFiltro = (filtro) savedInstanceState.getSerializable(STATE_FILTRO);

            isFilterLayoutActive = savedInstanceState.getBoolean(STATE_LAYOUT_ACTIVO);
            mExpanded = savedInstanceState.getBoolean(STATE_MOSTRAR_FILTRO);

            FiltroTextoBusqueda = savedInstanceState.getString(STATE_FILTRO_BUSQUEDA);
            FiltroClaseSeleccionada = savedInstanceState.getString(STATE_FILTRO_CLASE);
            FiltroLevelSeleccionado = savedInstanceState.getInt(STATE_FILTRO_LEVEL);


            // Any non-default class, level or search text marks FILTRO_ACTIVO as true in the
            // preferences.
            if(!FiltroClaseSeleccionada.equals("All Class")
                    || FiltroLevelSeleccionado != 0
                    || !FiltroTextoBusqueda.equals("")){
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("FILTRO_ACTIVO", true);
                guardarPreferences();
                editor.commit();
            }
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Reloads the spellbook's class entries from the database and gives each a clone of the class
     * with the same id; the inner break stops at the first match.
     */
    private void AgregarClasesSpellbook() {

        mSpellbook.setListaClases(db.TraerClasesSpellbook(mSpellbook.getId()));

        for(spellbookClass spellbookClase: mSpellbook.getListaClases()){
            for(clase mClase: mListaClases){
                if(spellbookClase.getClase() == mClase.getId()){
                    spellbookClase.setClaseObjeto(mClase.Clone());
                    break;
                }
            }
        }
    }

    /**
     * For each of the first three tabs other than pos, calls guardarPosicionListView(false). Each
     * call sits in its own try, so a tab that fails or has another type does not stop the rest.
     */
    private void GuardarPosicionListas(int pos){
        try{
            if(mPager.getAdapter().instantiateItem(mPager, 0) != null
                    && pos!= 0){
                ((FragmentTabPrepared)mPager.getAdapter().instantiateItem(mPager, 0))
                        .guardarPosicionListView(false);
            }
        }catch (Exception e){

        }
        try{
            if(mPager.getAdapter().instantiateItem(mPager, 0) != null
                    && pos!= 1){
                ((FragmentTabSpellbook)mPager.getAdapter().instantiateItem(mPager, 1))
                        .guardarPosicionListView(false);
            }
        }catch (Exception e){

        }
        try{
            if(mPager.getAdapter().instantiateItem(mPager, 0) != null
                    && pos!= 2){
                ((FragmentTabAllSpells)mPager.getAdapter().instantiateItem(mPager, 2))
                        .guardarPosicionListView(false);
            }
        }catch (Exception e){

        }
    }

    /**
     * The menu icon shrinks from 1.0 to 0.2 in 50ms, then grows back to 1.0 in 150ms with an
     * overshoot of tension 2; the icon is swapped when the growth starts, so the swap is hidden at
     * the smallest size.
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
                btnMenu.getMenuIconView().setImageResource(btnMenu.isOpened()
                        ? R.drawable.ic_clear_white_18dp : R.drawable.ic_menu_white_24dp);
            }

            // Once the animation ends, the filter labels and the reset entry are updated to match
            // both the menu's open state and the filter bar state.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (btnMenu.isOpened()) {
                    if(isFilterLayoutActive){
                        if(btnShowFilter!=null) btnShowFilter.setText("Hide filters");
                        if(fabFilter!=null) fabFilter.setLabelText("Hide filters");
                        if(fabResetFilter!=null) fabResetFilter.showButtonInMenu(true);
                    }else if(!isAlwaysFilterBar){
                        fabFilter.showButtonInMenu(true);
                    }

                } else {
                    if(!isFilterLayoutActive){
                        if(btnShowFilter!=null) btnShowFilter.setText("Show filters");
                        if(fabFilter!=null) fabFilter.setLabelText("Show filters");
                        if(fabResetFilter!=null){
                            fabResetFilter.hideButtonInMenu(false);
                            fabResetFilter.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        btnMenu.setIconToggleAnimatorSet(set);
    }

    public void HideFabMenuButton(){
        btnMenu.hideMenu(true);
    }
    public void ShowFabMenuButton(){
        btnMenu.showMenu(true);
    }

    /**
     * Builds the class spinner entries: "All Classes" at index 0, then the names of classes whose
     * getSubClass equals origen. The reset code and onDestroy rely on index 0 being the "All"
     * entry.
     */
    private String[] TraerArrayClases(int origen){
        ArrayList<String> mArrayClases = new ArrayList<>();
        mArrayClases.add("All Classes");
        for (int i = 0; i < mListaClases.size(); i++) {
            if(mListaClases.get(i).getSubClass() == origen){
                mArrayClases.add(mListaClases.get(i).getName());
            }
        }
        if(mArrayClases.size() == 0) return null;

        String[] mArray = new String[mArrayClases.size()];
        mArrayClases.toArray(mArray);
        return mArray;
    }

    /**
     * Does nothing until the delayed runnable has built the params. Showing restores the height
     * given by mExpanded and adds 50dp of pager padding when expanded; hiding compresses the
     * header and removes the padding.
     */
    private void LayoutFiltroFeature(boolean isToVisible){
        if(mCompressedParams == null
                || mExpandedParams == null) return;

        if(isToVisible){
            layoutHead.setLayoutParams(mExpanded ? mExpandedParams : mCompressedParams);
            layoutHead.requestLayout();

            if(mExpanded){
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (50 * scale + 0.5f);
                mPager.setPadding(0,dpAsPixels,0,0);
            }
        }else{
            layoutHead.setLayoutParams(mCompressedParams);
            layoutHead.requestLayout();
            mPager.setPadding(0,0,0,0);
        }
    }

    // Toggles the filter bar between its expanded and compressed state
    private void MostrarOcultarFiltros(){
        // The new height is the opposite of the current mExpanded; the flags are flipped at the
        // end, so they then describe the new state.
        if(mCompressedParams != null
                && mExpandedParams != null){
            layoutHead.setLayoutParams(mExpanded ? mCompressedParams : mExpandedParams);
            layoutHead.requestLayout();
            layoutFiltro.setVisibility(View.VISIBLE);
        }

        if(!isFilterLayoutActive){
            if(isAlwaysFilterBar && fabFilter != null){
                fabFilter.hideButtonInMenu(false);
            }
            if(tipoOpciones.equals("top")){
                // layoutHead.getHeight() still gives the height before this toggle is laid out;
                // when expanding from the compressed state, the list is pushed down by that
                // height.
                layoutLista.setPadding(0,mExpanded ? 0 : layoutHead.getHeight(),0,0);
            }else{
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (50 * scale + 0.5f);
                mPager.setPadding(0,dpAsPixels,0,0);
            }

        }else{
            if(tipoOpciones.equals("top")){
                layoutLista.setPadding(0,mExpanded ? 0 : layoutHead.getHeight(),0,0);
            }else{
                mPager.setPadding(0,0,0,0);
            }
            if(isAlwaysFilterBar && fabFilter != null){
                fabFilter.hideButtonInMenu(false);
            }
        }

        mExpanded = !mExpanded;
        isFilterLayoutActive = !isFilterLayoutActive;
    }

    /**
     * Reuses the current filter when there is one; either way it is reset to defaults built from
     * the schools and books in the database.
     */
    private void CrearFiltro(){
        if(mFiltro == null) mFiltro = new filtro();

        ArrayList<school> mListaSchools = db.traerSchools();
        ArrayList<book> mListaBooks = db.traerBooks();

        mFiltro.RestoreDefaultValues(mListaSchools, mListaBooks);
    }

    /**
     * Only acts while the extra filter fragment is open: removes it, keeps the criteria it
     * returned, and reloads the current page with them and FILTRO_ACTIVO set to true.
     */
    public void AplicarFiltro(filtro criteria){
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        if(mFrgFiltros != null){
            mFragmentTransaction.remove(mFrgFiltros);
            mFragmentTransaction.commit();
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

            mFrgFiltros = null;
            mFiltro = criteria;


            if(fragmentActivo == null) {
                fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
            }
            fragmentActivo.getArguments().putSerializable("FILTROS", mFiltro);
            fragmentActivo.getArguments().putBoolean("FILTRO_ACTIVO", true);

            fragmentActivo.onResume();
        }
    }

    /**
     * The keep-screen-on flag is applied on every resume, so a change in settings takes effect
     * when the user comes back.
     */
    @Override
    protected void onResume() {

        loadDataVenta();
        screenOn();
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState != null){
            pageSelected = savedInstanceState.getInt(STATE_POSICION_TAB);
        }
    }

    /**
     * Title is the spellbook name; the subtitle joins "class level" for each class with "/", for
     * example "Wizard 5/Cleric 3".
     */
    private void ActualizarActionBar(){
        String subtitle = "";
        mToolbarView.setTitle(mSpellbook.getName());
        for(spellbookClass spellbookClass: mSpellbook.getListaClases()){
            if(subtitle.length()>0) subtitle = subtitle + "/" ;
            subtitle = subtitle + obtenerClase(spellbookClass.getClase(), spellbookClass.getSubClase())
                    + " " + spellbookClass.getLevel();
        }
        mToolbarView.setSubtitle(subtitle);
    }

    /**
     * Capitalizes the first letter and lowercases the rest, so "a FEATHER" becomes "A feather";
     * strings of length 0 or 1 give "".
     */
    public static String firstLetterCaps(String data) {
        String firstLetter = "";
        String restLetters = "";
        if(data.length()>1){
            firstLetter = data.substring(0,1).toUpperCase();
            restLetters = data.substring(1).toLowerCase();
        }
        return firstLetter + restLetters;
    }

    /**
     * Takes the prepared spells in the current sort order and, for each one whose components
     * contain "(", takes the text from after the first "(" to just before the last character. "V,
     * S, M (a feather)" gives "A feather", which is paired with the spell name.
     */
    private void ObtenerListaMateriales(){
        ArrayList<spell> mListaSpellsAMostrar = obtenerSpellsPreparados(
                db.traerSpells_spellBook(mSpellbook.getId(), ITEM_PREFS_SORT));

        String aux = "";
        ArrayList<String> listaNombres = new ArrayList<>();
        ArrayList<String> listaCategorias = new ArrayList<>();
        for(int i = 0; i < mListaSpellsAMostrar.size(); i++){

            aux = mListaSpellsAMostrar.get(i).getComponents();

            if(aux.contains("(")){

                aux.substring(0,aux.indexOf("("));

                listaCategorias.add(firstLetterCaps(aux.substring(aux.indexOf("(")+1,aux.length()-1)));
                listaNombres.add(mListaSpellsAMostrar.get(i).getName());
            }
        }

        // Both lists grow in the same iteration, so index i names the same spell in both arrays.
        this.listItemsFirstRow = new String[listaCategorias.size()];
        this.listItemsSecondRow = new String[listaNombres.size()];
        this.listItemsFirstRow = listaCategorias.toArray(this.listItemsFirstRow);
        this.listItemsSecondRow = listaNombres.toArray(listItemsSecondRow);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        alertDialog.setIcon(R.drawable.ic_bag);
        alertDialog.setTitle("Materials");
        alertDialog.setAdapter(new MaterialAdapter(), null);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Reads the activity's two arrays each time it is asked, so it shows the lists built just
     * before the dialog opened.
     */
    class MaterialAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return listItemsFirstRow.length;
        }

        @Override
        public Object getItem(int position) {
            return listItemsFirstRow[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View materialRow = convertView;

            // Reuses the recycled row when one is given and inflates a new one otherwise.
            if (materialRow == null)
                materialRow = getLayoutInflater().inflate(R.layout.dialog_materials, null);

            TextView textViewFirstRow = (TextView) materialRow.findViewById(R.id.material_text1);
            TextView textViewSecondRow = (TextView) materialRow.findViewById(R.id.material_text2);

            textViewFirstRow.setText(listItemsFirstRow[position]);
            textViewSecondRow.setText(listItemsSecondRow[position]);

            return materialRow;
        }
    }

    /**
     * The "got it" button stops the tip through savePref; "remind later" does nothing, so the tip
     * shows again on the next onCreate.
     */
    private void showDialogTip() {

        AlertDialog.Builder mAlert = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        TextView tituloDialog = new TextView(this);
        tituloDialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tituloDialog.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutparams.setMargins(0, 20, 0, 0);
        tituloDialog.setPadding(0, 30, 0, 30);
        tituloDialog.setLayoutParams(layoutparams);

        tituloDialog.setText("Tip");
        tituloDialog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mAlert.setCustomTitle(tituloDialog);

        mAlert.setView(R.layout.helper_row);
        mAlert.setPositiveButton(getString(R.string.got_it), (dialog, which) -> savePref());
        mAlert.setNeutralButton(getString(R.string.remind_later), (dialog, which) -> {

        });

        mAlert.show();
    }

    private void savePref() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("HELPER", false);
        editor.commit();
    }

    /**
     * Keeps only spells whose getPrepared() is 1, and sets the icon of each one it keeps to
     * "PREPARED" on the same object that is in the input list.
     */
    public ArrayList<spell> obtenerSpellsPreparados(ArrayList<spell> lista){
        ArrayList<spell> listaPreparados = new ArrayList<>();
        for (int i = 0; i < lista.size(); i++) {
            if(lista.get(i).getPrepared() == 1){
                listaPreparados.add(lista.get(i));
                lista.get(i).setIcon("PREPARED");
            }
        }
        return listaPreparados;
    }

    /**
     * When the edit screen reports ACTUALIZAR, the class list is reloaded, the toolbar text is
     * rebuilt and the current page reloads; page 3 also gets the spellbook object.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_CODE_EDIT_CHARACTER) {
            if (data != null) {
                if (data.getBooleanExtra("ACTUALIZAR", false)) {
                    if(fragmentActivo == null) {
                        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, pageSelected);
                    }

                    AgregarClasesSpellbook();
                    ActualizarActionBar();

                    if(pageSelected==3){
                        fragmentActivo.getArguments().putSerializable("SPELLBOOK",mSpellbook);
                    }

                    fragmentActivo.getArguments().putSerializable("LISTA_CLASES_SPELLBOOK", mSpellbook.getListaClases());
                    fragmentActivo.onResume();
                }
            }
        }
    }

    /**
     * Adds or clears the keep-screen-on flag according to "switch_preference_screen".
     */
    public void screenOn(){
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("switch_preference_screen", false)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void CargarSettings(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FILTRO_ACTIVO", true);
        editor.commit();
    }

    /**
     * If search text survived recreation, the search view opens with it; setQuery with submit true
     * also runs onQueryTextSubmit, which reloads the page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_spellbook, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search_spellbook);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IsSearchActive = true;
            }
        });

        setupSearchView();
        if(!FiltroTextoBusqueda.equals("")){
            mSearchView.setIconified(false);
            mSearchView.setQuery(FiltroTextoBusqueda, true);
            IsSearchActive = true;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_character:
                DialogSeeCharacter();
                return true;

            case R.id.action_material:
                ObtenerListaMateriales();
                return true;

            case R.id.action_counters:
                loadDataVenta();
                Intent i = new Intent(this, ActivityCounter.class);
                i.putExtra("CODIGO_SPELLBOOK", codigoSpellbook);
                i.putExtra("SPELLBOOK", mSpellbook);
                startActivity(i);
                return true;

            case R.id.action_slots:
                loadDataVenta();
                Intent in = new Intent(this, ActivitySlots.class);
                in.putExtra("CODIGO_SPELLBOOK", codigoSpellbook);
                in.putExtra("SPELLBOOK", mSpellbook);
                startActivity(in);
                return true;

            // Up first closes an active search; only with no search does it go back.
            case android.R.id.home:
                if(IsSearchActive){
                    mSearchView.setIconified(true);
                    mSearchView.setIconified(true);
                    onClose();
                }else{
                    super.onBackPressed();
                }
                return true;

            // Every other item is also reported as handled.
            default:
                return true;
        }
    }

    /**
     * Wraps text in an HTML font tag for Html.fromHtml: ("3", "#3F51B5") gives "<font
     * color=#3F51B5>3</font>".
     */
    private String getColoredSpanned(String text, String color) {
        String input = "<font color=" + color + ">" + text + "</font>";
        return input;
    }

    /**
     * Builds a per-class summary dialog; each class contributes one colored line or segment,
     * joined by "<br>" in the count fields and by a grey "/" in the title, attack and save DC
     * fields.
     */
    private void DialogSeeCharacter(){
        Dialog dialog = new Dialog(this, R.style.MyAlertDialogTheme);
        dialog.setContentView(R.layout.dialog_see_char);

        String mensajeTitulo = "";

        for(spellbookClass spellbookClass: mSpellbook.getListaClases()){
            if(mensajeTitulo.length()>0) mensajeTitulo = mensajeTitulo + getColoredSpanned("/", "#727272");
            // Replacing "#FF" turns an opaque ARGB color such as "#FF3F51B5" into the RGB
            // "#3F51B5" that the font tag uses.
            mensajeTitulo = mensajeTitulo +
                    getColoredSpanned(obtenerClase(spellbookClass.getClase(), spellbookClass.getSubClase())
                            , spellbookClass.getColor().replace("#FF","#"));
        }

        TextView tituloSpellbook = (TextView) dialog.findViewById(R.id.dialogSpellbook_title);
        TextView spellsCantrip = (TextView) dialog.findViewById(R.id.txtSpell_Cantrip);
        TextView spellsPicked = (TextView) dialog.findViewById(R.id.txtSpell_Picked);
        TextView spellsBonus = (TextView) dialog.findViewById(R.id.txtSpell_Bonus);
        TextView spellsSpellbook = (TextView) dialog.findViewById(R.id.txtSpell_Spellbook);
        TextView spellsPrepared = (TextView) dialog.findViewById(R.id.txtSpell_Prepared);
        TextView spellsSaveDC = (TextView) dialog.findViewById(R.id.txtSpellSaveDC_see_char);
        TextView spellsAttack = (TextView) dialog.findViewById(R.id.txtSpellAttack_see_char);


        tituloSpellbook.setText(Html.fromHtml(getColoredSpanned(mSpellbook.getName() +" - ", "#727272") + mensajeTitulo));

        // Spells are matched to a class by getIdClaseSpellbook. A level of -1 counts as a cantrip,
        // and other spells count as prepared when getPrepared() is non-zero. A spell also found in
        // the subclass list counts as bonus.
        ArrayList<spell> mListaSpellsAMostrar = db.traerSpells_spellBook(codigoSpellbook, "level");
        String cantrip = "";
        String spellbookText = "";
        String preparedText = "";
        String bonusPreparedSpellsText = "";
        String pickedText = "";
        for (spellbookClass spellbookClass: mSpellbook.getListaClases()) {
            int total = 0;
            int totalPrepared = 0;
            int totalCantrip = 0;

            int bonusPreparedSpells = 0;
            ArrayList<spell> bonusSpells = db.traerSpells_SubClase(spellbookClass.getSubClase(), "level", "", 0, 20);
            for (spell item: mListaSpellsAMostrar)
            {
                if(spellbookClass.getId() == item.getIdClaseSpellbook())
                {
                    total++;

                    if(item.getLevel() == -1){
                        totalCantrip++;
                    }else if(item.getPrepared()!=0){
                        totalPrepared++;
                    }

                    for (spell bonusItem: bonusSpells)
                    {
                        if(bonusItem.getId() == item.getId())
                        {
                            bonusPreparedSpells++;
                        }
                    }
                }
            }

            if(cantrip.length()>0) cantrip = cantrip + "<br>";
            cantrip = cantrip + getColoredSpanned(totalCantrip +"", spellbookClass.getColor().replace("#FF","#"));

            if(preparedText.length() > 0) preparedText = preparedText + "<br>";
            // For example, 7 prepared with 2 of them bonus shows "5 + 2 bonus = 7".
            preparedText = preparedText +
                    getColoredSpanned(totalPrepared - bonusPreparedSpells + " + " + bonusPreparedSpells + " bonus" + " = " + totalPrepared
                    ,spellbookClass.getColor().replace("#FF","#"));

            if(spellbookText.length() > 0) spellbookText = spellbookText + "<br>";
            spellbookText = spellbookText +
                    getColoredSpanned(total +""
                    ,spellbookClass.getColor().replace("#FF","#"));

            // Picked spells are the total minus bonus and cantrips: 12 total, 2 bonus and 3
            // cantrips give 7.
            if(pickedText.length() > 0) pickedText = pickedText + "<br>";
            pickedText = pickedText +
                    getColoredSpanned((total-bonusPreparedSpells-totalCantrip) +""
                    ,spellbookClass.getColor().replace("#FF","#"));

            if(bonusPreparedSpellsText.length() > 0) bonusPreparedSpellsText = bonusPreparedSpellsText + "<br>";
            bonusPreparedSpellsText = bonusPreparedSpellsText +
                    getColoredSpanned("" + bonusPreparedSpells
                    ,spellbookClass.getColor().replace("#FF","#"));
        }

        String textSpellSaveDC = "";
        String textSpellAttack = "";
        for (spellbookClass spellbookClass: mSpellbook.getListaClases()) {
            if(textSpellAttack.length()>0){
                textSpellAttack = textSpellAttack + getColoredSpanned("/", "#727272");
                textSpellSaveDC = textSpellSaveDC + getColoredSpanned("/", "#727272");
            }
            // Attack bonus is ability modifier plus proficiency, and save DC is 8 plus the same
            // sum: a modifier of 3 and proficiency of 2 give "+5" and "13".
            textSpellAttack = textSpellAttack +
                    getColoredSpanned("+" + (spellbookClass.getAbilityMod() + spellbookClass.getProficiencyBonus())
                    ,spellbookClass.getColor().replace("#FF","#"));
            textSpellSaveDC = textSpellSaveDC +
                    getColoredSpanned("" + (spellbookClass.getAbilityMod() + spellbookClass.getProficiencyBonus() + 8)
                    ,spellbookClass.getColor().replace("#FF","#"));
        }
        spellsSaveDC.setText(Html.fromHtml(textSpellSaveDC));
        spellsAttack.setText(Html.fromHtml(textSpellAttack));

        spellsCantrip.setText(Html.fromHtml(cantrip));
        spellsSpellbook.setText(Html.fromHtml(spellbookText));
        spellsPrepared.setText(Html.fromHtml(preparedText));
        spellsBonus.setText(Html.fromHtml(bonusPreparedSpellsText));
        spellsPicked.setText(Html.fromHtml(pickedText));

        // Opens the spellbook editor with the request code that onActivityResult checks, so the
        // changes come back into this screen.
        Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit_see_char);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(TabsSpellbook.this, NewSpellbook.class);
                i.putExtra("CODIGO_SPELLBOOK", codigoSpellbook);
                i.putExtra("VER", true);
                resetFilter = false;

                startActivityForResult(i, RESULT_CODE_EDIT_CHARACTER);
            }
        });

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk_see_char);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Back first closes an active search, then a visible filter fragment, keeping its current
     * filter; only then does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if(IsSearchActive){
            mSearchView.setIconified(true);
            mSearchView.setIconified(true);

            FiltroTextoBusqueda = "";
            guardarPreferences();
            onClose();

        }else if(mFrgFiltros != null){
            AplicarFiltro(mFiltro);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Connects the search view to this activity's searchable configuration when the search service
     * exists, and makes this activity its query and close listener.
     */
    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(this.getComponentName());
            mSearchView.setSearchableInfo(info);
        }

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
    }



    /**
     * Clears the text filter and reloads the current page; returning false lets the search view do
     * its default clearing and collapse.
     */
    @Override public boolean onClose() {
        FiltroTextoBusqueda = "";

        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
        IsSearchActive = false;
        guardarPreferences();
        fragmentActivo.onResume();
        return false;
    }

    /**
     * Runs on every keystroke: the text is stored and the current page reloads each time.
     */
    @Override public boolean onQueryTextChange(String newText) {
        FiltroTextoBusqueda = newText;

        IsSearchActive = true;
        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

        guardarPreferences();
        fragmentActivo.onResume();
        return false;
    }

    @Override public boolean onQueryTextSubmit(String query) {

        FiltroTextoBusqueda = query;
        IsSearchActive = true;
        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

        guardarPreferences();
        fragmentActivo.onResume();
        return false;
    }

    /**
     * Writes the whole filter state in one synchronous commit; the same search text goes under the
     * prepared, spellbook and all-spells keys, and LISTA_MODIFICADA is always set to true.
     */
    private void guardarPreferences(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SORT", ITEM_PREFS_SORT);
        editor.putBoolean("SORT_CLASS", SORT_CLASS);
        editor.putInt("FILTRO_LEVEL", FiltroLevelSeleccionado);
        editor.putString("FILTRO_CLASES", FiltroClaseSeleccionada);

        editor.putString("FILTRO_BUSQUEDA_PREPARED", FiltroTextoBusqueda);
        editor.putString("FILTRO_BUSQUEDA_SPELLBOOK", FiltroTextoBusqueda);
        editor.putString("FILTRO_BUSQUEDA_ALL", FiltroTextoBusqueda);

        editor.putBoolean("LISTA_MODIFICADA", true);
        editor.commit();
    }

    /**
     * The level entries come from LevelManager; a selected label is turned back into a number with
     * obtenerLevel before it is stored.
     */
    private void CrearSpinnerLevel() {

        LevelManager mLevelSpinner = new LevelManager();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, mLevelSpinner.getArrayLevel(32, "filtro_level"));
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnLevel.setAdapter(spinnerArrayAdapter);

        spnLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                // The first callback comes from setting the adapter, so it only arms the flag;
                // later selections reload the page with FILTRO_CLASE_LEVEL set.
                if (IsSpinnerLevelCharged) {
                    FiltroLevelSeleccionado = mLevelManager.obtenerLevel(parentView.getItemAtPosition(position).toString());

                    fragmentActivo = (BaseFragment) mPager.getAdapter()
                            .instantiateItem(mPager, mPager.getCurrentItem());

                    fragmentActivo.getArguments().putBoolean("FILTRO_CLASE_LEVEL", true);

                    guardarPreferences();
                    fragmentActivo.onResume();
                } else {
                    IsSpinnerLevelCharged = true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Entries come from mArrayClases built by TraerArrayClases(0); the selected entry's text
     * becomes FiltroClaseSeleccionada.
     */
    private void CrearSpinnerClass() {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, mArrayClases);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnClass.setAdapter(spinnerArrayAdapter);

        spnClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (IsSpinnerClaseCharged) {
                    FiltroClaseSeleccionada = spnClass.getSelectedItem().toString();

                    fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

                    fragmentActivo.getArguments().putBoolean("FILTRO_CLASE_LEVEL", true);

                    guardarPreferences();
                    fragmentActivo.onResume();
                } else {
                    IsSpinnerClaseCharged = true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }

    /**
     * Returns the name of the class whose id equals origen, or "" when none matches; for a
     * non-zero subOrigen, the name is set only if some class also has id subOrigen.
     */
    private String obtenerClase(int origen, int subOrigen){
        String mensaje = "";
        for (int i = 0; i < mListaClases.size(); i++) {
            if(mListaClases.get(i).getId() == origen){
                if(subOrigen == 0){
                    mensaje = mListaClases.get(i).getName();
                }else{
                    for (int j = 0; j < mListaClases.size(); j++) {
                        if(mListaClases.get(j).getId() == subOrigen){
                            mensaje = mListaClases.get(i).getName();
                        }
                    }
                }
            }
        }
        return mensaje;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {


        // While dragging, the header follows the finger within [-toolbarHeight, 0]. With a 56px
        // toolbar and a drag that starts at scrollY 100, scrollY 130 gives -30 and scrollY 200 is
        // clamped to -56.
        if (dragging) {
            int toolbarHeight = mToolbarView.getHeight();
            final float currentHeaderTranslationY = ViewHelper.getTranslationY(mHeaderView);
            if (firstScroll) {
                // The base offset is recorded only when the header is not fully hidden at the
                // start of the drag.
                if (-toolbarHeight < currentHeaderTranslationY) {
                    mBaseTranslationY = scrollY;
                }
            }
            float headerTranslationY = ScrollUtils.getFloat(-(scrollY - mBaseTranslationY), -toolbarHeight, 0);
            // Cancels any running snap animation, so it does not fight the manual translation.
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewHelper.setTranslationY(mHeaderView, headerTranslationY);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * On release, the header snaps: scrolling down shows it, scrolling up hides it only once the
     * list has scrolled at least a toolbar height, and otherwise a header caught halfway is shown.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        mBaseTranslationY = 0;

        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        int toolbarHeight = mToolbarView.getHeight();
        CustomListView list = ((CustomListView)view.findViewById(R.id.listView_class_my_spell_list));

        if (list == null) {
            return;
        }
        int scrollY = list.getCurrentScrollY();
        if (scrollState == ScrollState.DOWN) {
            showToolbar();
        } else if (scrollState == ScrollState.UP) {
            if (toolbarHeight <= scrollY) {
                hideToolbar();
            } else {
                showToolbar();
            }
        } else {
            if (toolbarIsShown() || toolbarIsHidden()) {
                propagateToolbarState(toolbarIsShown());
            } else {
                showToolbar();
            }
        }
    }


    private Fragment getCurrentFragment() {
        return mPagerAdapter.getItemAt(mPager.getCurrentItem());
    }

    /**
     * Gives the adapter the scroll offset for the header state and lines up every other tab's
     * list: when the header is shown, a scrolled list goes back to row 0; when it is hidden, a
     * list scrolled less than the toolbar height moves to row 1. Page 3 uses the slots list id.
     */
    private void propagateToolbarState(boolean isShown) {
        int toolbarHeight = mToolbarView.getHeight();

        mPagerAdapter.setScrollY(isShown ? 0 : toolbarHeight);

        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            if (i == mPager.getCurrentItem()) {
                continue;
            }

            Fragment f = mPagerAdapter.getItemAt(i);
            if (f == null) {
                continue;
            }

            View view = f.getView();
            if (view == null) {
                continue;
            }
            CustomListView list;
            if(i != 3){
                list = (CustomListView)view.findViewById(R.id.listView_class_my_spell_list);
            }else{
                list = (CustomListView)view.findViewById(R.id.listViewSlots);
            }

            if (list == null) {
                continue;
            }
            if (isShown) {
                if (0 < list.getCurrentScrollY()) {
                    list.setSelection(0);
                }
            } else {
                if (list.getCurrentScrollY() < toolbarHeight) {
                    list.setSelection(1);
                }
            }
        }
    }

    /**
     * Shown means a translation of exactly 0; hidden means exactly minus the toolbar height, and
     * anything between is neither.
     */
    private boolean toolbarIsShown() {
        return ViewHelper.getTranslationY(mHeaderView) == 0;
    }

    private boolean toolbarIsHidden() {
        return ViewHelper.getTranslationY(mHeaderView) == -mToolbarView.getHeight();
    }

    /**
     * In floating mode the menu comes back with the header; the slide takes 200ms and is skipped
     * when the header is already at 0.
     */
    private void showToolbar() {
        if (!tipoOpciones.equals("top")) btnMenu.showMenu(true);
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        if (headerTranslationY != 0) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();
        }
        propagateToolbarState(true);
    }

    /**
     * Hides the menu in both modes, slides the header up by the toolbar height and then lines up
     * the other tabs.
     */
    private void hideToolbar() {
        btnMenu.hideMenu(true);
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        int toolbarHeight = mToolbarView.getHeight();

        if (headerTranslationY != -toolbarHeight) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(-toolbarHeight).setDuration(200).start();
        }
        propagateToolbarState(false);
    }

    /**
     * With mostrarLista true, each visible floating button moves above the cast button; with
     * false, it is pinned to the parent's bottom again. Hidden buttons are left as they are.
     */
    public void PosicionFabButton(boolean mostrarLista){
        if(mostrarLista){
            if(btnMenu.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) btnMenu.getLayoutParams();
                mLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mLayoutParams.addRule(RelativeLayout.ABOVE, R.id.btnCastSpellSeleccionado_tabs1);
                btnMenu.setLayoutParams(mLayoutParams);
            }

            if(fabAddFeature.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) fabAddFeature.getLayoutParams();
                mLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mLayoutParams.addRule(RelativeLayout.ABOVE, R.id.btnCastSpellSeleccionado_tabs1);
                fabAddFeature.setLayoutParams(mLayoutParams);
            }
        }else {
            if(btnMenu.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) btnMenu.getLayoutParams();
                mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                btnMenu.setLayoutParams(mLayoutParams);
            }

            if(fabAddFeature.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) fabAddFeature.getLayoutParams();
                mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fabAddFeature.setLayoutParams(mLayoutParams);
            }
        }
    }

    /**
     * Runs only when the list is not being shown: the current page reloads with its selection
     * cleared; page 2 first stores its list position, and page 3 gets the spellbook again.
     */
    public void OcultarHeader(boolean mostrarLista){
        if(!mostrarLista){
            fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
            fragmentActivo.getArguments().putBoolean("FILTRO_CLASE_LEVEL", true);

            fragmentActivo.getArguments().putBoolean("LIMPIAR_SELECCION", true);
            guardarPreferences();

            if(pageSelected==2) ((FragmentTabAllSpells)fragmentActivo).guardarPosicionListView(false);

            if(pageSelected==3){
                fragmentActivo.getArguments().putSerializable("SPELLBOOK", mSpellbook);
                fragmentActivo.getArguments().putSerializable("LISTA_CLASES_SPELLBOOK", mSpellbook.getListaClases());
            }

            fragmentActivo.onResume();
        }
    }

    /**
     * Resets the stored filters to the spinners' first entries and an empty search, and marks
     * FILTRO_ACTIVO as false, so the next opening starts unfiltered; the editor is committed after
     * guardarPreferences has written its own values.
     */
    @Override
    protected void onDestroy() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FILTRO_ACTIVO", false);

        FiltroLevelSeleccionado = mLevelManager
                .obtenerLevel(spnLevel.getItemAtPosition(0).toString());

        FiltroClaseSeleccionada= spnClass.getItemAtPosition(0).toString();

        FiltroTextoBusqueda = "";
        guardarPreferences();

        editor.commit();
        super.onDestroy();
    }

    /**
     * Both flags for the filter bar are saved; onCreate and the delayed runnable read them back,
     * the runnable in negated form.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_POSICION_TAB, pageSelected);

        outState.putBoolean(STATE_SHOW_FILTER, isFilterLayoutActive);

        outState.putSerializable(STATE_FILTRO, mFiltro);

        outState.putString(STATE_FILTRO_BUSQUEDA, FiltroTextoBusqueda);
        outState.putString(STATE_FILTRO_CLASE, FiltroClaseSeleccionada);
        outState.putInt(STATE_FILTRO_LEVEL, FiltroLevelSeleccionado);

        outState.putBoolean(STATE_MOSTRAR_FILTRO, mExpanded);
        outState.putBoolean(STATE_LAYOUT_ACTIVO, isFilterLayoutActive);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void loadDataVenta(){
    }


    /**
     * Action mode callback; ctx must be a TabsSpellbook because every method casts it.
     */
    public static final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        Context ctx;

        public AnActionModeOfEpicProportions(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When the mode ends, the selection is cleared on the current page; each cast is tried
            // in its own try, so only the call on the matching fragment type succeeds.
            if(((TabsSpellbook)ctx).fragmentActivo == null) {
                ((TabsSpellbook)ctx).fragmentActivo = (BaseFragment) ((TabsSpellbook)ctx)
                        .mPager.getAdapter().instantiateItem(((TabsSpellbook)ctx)
                                .mPager, ((TabsSpellbook)ctx).mPager.getCurrentItem());
            }


            try {
                ((FragmentTabPrepared)((TabsSpellbook)ctx).fragmentActivo).clearSeleccionSpells();
            }catch (Exception e){

            }

            try {
                ((FragmentTabSpellbook)((TabsSpellbook)ctx).fragmentActivo).clearSeleccionSpells();
            }catch (Exception e){

            }

            try {
                ((FragmentTabAllSpells)((TabsSpellbook)ctx).fragmentActivo).clearSeleccionSpells();
            }catch (Exception e){

            }

            try {
                ((FrgTabFeature)((TabsSpellbook)ctx).fragmentActivo).clearSeleccionSpells();
            }catch (Exception e){

            }
        }
    }
}
