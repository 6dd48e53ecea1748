/*
 * Builds the screen for creating or editing a race together with its subraces, features and
 * feature counters, shown as tabbed pages from FrgPageAdapterRaces. In edit mode the race is read
 * from DBHelper and filled in with its subraces and features. The whole graph is kept in
 * RaceActual, which is handed to the tab fragments through their argument bundles. Features
 * returned by ActivityFeature are merged into that graph with temporary negative ids. Saving asks
 * the general tab fragment to write the race, then SaveFeatures writes each feature according to
 * its estado string; RaceActual, codigoRace and idTemp survive recreation through the saved state
 * bundle.
 */
package com.belrador.manage.races;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.belrador.db.DBHelper;
import com.belrador.db.feature;
import com.belrador.db.race;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.utils.BaseActivity;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.SlidingTabLayout;
import com.spellsdd5.R;

import java.util.ArrayList;

public class ActivityRace extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle keys shared by onSaveInstanceState and the two restore paths, so writer and readers
     * must use the same constants.
     */
    public static final String STATE_RACE_ACTUAL = "RaceActual";
    public static final String STATE_TAB_ACTIVO = "posicionTabActivo";
    /**
     * Name of the private preferences file from which onCreate reads the SORT entry.
     */
    public static final String PREFS_NAME = "MyPrefsOrder";

    DBHelper db;
    /**
     * Id of the race being edited, taken from the CODIGO_RACE extra; EliminarObjeto(0) deletes the
     * race row with this id, and it stays 0 for a new race unless restored.
     */
    int codigoRace;
    /**
     * Last fragment fetched from the pager adapter; onActivityResult reads POSICION_SUBCLASE from
     * its arguments to decide where a returned feature belongs.
     */
    BaseFragment fragmentActivo;
    /**
     * In-memory race graph (subraces, features, counters) that every tab shows and edits, and that
     * SaveFeatures and EliminarObjeto walk.
     */
    race RaceActual;
    ArrayList<race> ListaRaces;
    public View mHeaderView;
    FloatingActionButton fabAdd;
    /**
     * Index of the selected tab; the add button only reacts when it is 1.
     */
    int posicionTabActivo = 0;
    Menu menu;
    boolean editMode = false;
    /**
     * Sent as FIRST_TIME only to the first fragment selected, then switched to false.
     */
    boolean IsFirstTime = true;
    /**
     * Next temporary id for unsaved features; it starts at -1 and is decremented after each use,
     * so new features never carry 0, the value that marks a feature as new.
     */
    int idTemp = -1;

    SharedPreferences settings;
    String ITEM_PREFS_SORT;

    private Toolbar mToolbarView;
    private ViewPager mPager;
    private FrgPageAdapterRaces mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_class);

        db = new DBHelper(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Any MODO value other than "NEW" turns on edit mode; without extras the screen stays
            // in new mode.
            if (extras.getString("MODO").equals("NEW")) {
                editMode = false;
            } else {
                editMode = true;

            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_class);
        setSupportActionBar(toolbar);
        // Retrieve the header View
        mHeaderView = findViewById(R.id.header_class);
        ViewCompat.setElevation(mHeaderView, getResources().getDimension(R.dimen.toolbar_elevation));

        // Same toolbar as above, kept in a field so its title can be set for the current mode.
        mToolbarView = (Toolbar) findViewById(R.id.toolbar_class);
        setSupportActionBar(mToolbarView);

        fabAdd = (FloatingActionButton) findViewById(R.id.tabclass_fabAdd);
        fabAdd.setOnClickListener(this);
        // The add button starts hidden; onPageSelected decides when to show it.
        fabAdd.hide(false);

        if (!editMode) {
            mToolbarView.setTitle("New race");
        } else {
            mToolbarView.setTitle("Edit race");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//Muestra el boton bck

        // Starts from an empty race whose subrace and feature lists are non-null, so new-race mode
        // can save or delete without null lists.
        RaceActual = new com.belrador.db.race();
        RaceActual.setListaSubRaces(new ArrayList<race>());
        RaceActual.setListaFeature(new ArrayList<feature>());

        // After recreation the saved graph replaces the defaults instead of reloading from the
        // database, which keeps unsaved edits and the temporary id counter.
        if (savedInstanceState != null) {
            RaceActual = (race) savedInstanceState.getSerializable(STATE_RACE_ACTUAL);
            codigoRace = savedInstanceState.getInt("codigoRace", 0);
            idTemp = savedInstanceState.getInt("idTemp", -1);
        } else {
            CargarDataEditable();
        }


        // Initialize the ViewPager
        mPagerAdapter = new FrgPageAdapterRaces(
                getSupportFragmentManager(), RaceActual);

        // The adapter is built after RaceActual is settled, because it receives that object in its
        // constructor.
        mPager = (ViewPager) findViewById(R.id.pager_class);
        mPager.setAdapter(mPagerAdapter);
        SlidingTabLayout mTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs_class);
        mTabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mTabs.setSelectedIndicatorColors(getResources().getColor(R.color.colorAccent));
        mTabs.setDistributeEvenly(true);
        mTabs.setViewPager(mPager);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Sort order read from the preferences, defaulting to "name".
        ITEM_PREFS_SORT = settings.getString("SORT", "name");

        // Set OnPageChangeListener so we can be notified of page changes
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This method will be invoked when the current page is scrolled
            }

            @Override
            public void onPageSelected(int newPosition) {

                // Records the tab so onClick knows whether the add button applies.
                posicionTabActivo = newPosition;

                fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, 0);
                // Only this lookup, for the current page, is kept in fragmentActivo.
                fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
                // The arguments are cleared and refilled with the current race and flags, then
                // onResume is called by hand so the fragment reloads from RACE_ACTUAL.
                fragmentActivo.getArguments().clear();
                if (fragmentActivo != null) {
                    fragmentActivo.getArguments().putSerializable("RACE_ACTUAL", RaceActual);
                    fragmentActivo.getArguments().putBoolean("FIRST_TIME", IsFirstTime);
                    fragmentActivo.getArguments().putBoolean("REFRESCAR_SUBCLASES", true);
                    fragmentActivo.getArguments().putBoolean("MODO", editMode);
                    fragmentActivo.getArguments().putBoolean("CARGAR", true);
                    fragmentActivo.onResume();
                    IsFirstTime = false;
                }

                // The add button is hidden on tab 0 or while the race has an empty name; on tab 1
                // with a name such as "Elf" it is shown.
                if (newPosition == 0 || RaceActual.getName().length() == 0) {
                    fabAdd.hide(true);
                } else {
                    fabAdd.show(true);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            RaceActual = (race) savedInstanceState.get(STATE_RACE_ACTUAL);

        }
        posicionTabActivo = savedInstanceState.getInt(STATE_TAB_ACTIVO);
    }

    /**
     * Loads every race, takes the one whose id equals CODIGO_RACE as RaceActual, and gathers the
     * races that point to it as subraces, attaching their features and counters. With no extras or
     * no code it leaves the empty default race in place.
     */
    private void CargarDataEditable() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            return;
        }

        // -1 is the default meaning no race code was passed, so nothing is loaded.
        if (extras.getInt("CODIGO_RACE", -1) != -1) {
            ListaRaces = db.TraerRaces(null);


            ArrayList<race> ListaSubRaces = new ArrayList<race>();
            codigoRace = extras.getInt("CODIGO_RACE", -1);

            //carga listares races y subraces
            for (int i = 0; i < ListaRaces.size(); i++) {
                if (ListaRaces.get(i).getId() == codigoRace) {
                    RaceActual = ListaRaces.get(i);
                }

                // A race is a subrace of the edited one when its getSubRace value equals the code;
                // for example, with code 5, a race whose getSubRace is 5 is collected and gets its
                // own features.
                if (ListaRaces.get(i).getSubRace() == codigoRace) {
                    ListaRaces.get(i).setListaFeature(db.traerFeatures_Parent(ListaRaces.get(i).getId(), "race"));
                    for (int k = 0; k < ListaRaces.get(i).getListaFeature().size(); k++) {
                        ListaRaces.get(i).getListaFeature().get(k).setCounter(db.traercounter_parent(ListaRaces.get(i).getListaFeature().get(k).getId()));
                    }
                    ListaSubRaces.add(ListaRaces.get(i));
                }
            }

            //asigna los estados de las races y subraces
            for (race o : ListaSubRaces) {
                // Loaded subraces are marked EDIT, since they already exist in the database.
                o.setEstado("EDIT");
            }
            RaceActual.setListaSubRaces(ListaSubRaces);
            // Features of the main race are loaded after the loop, once RaceActual has been
            // picked, and each one then gets its counter.
            RaceActual.setListaFeature(db.traerFeatures_Parent(RaceActual.getId(), "race"));
            for (int i = 0; i < RaceActual.getListaFeature().size(); i++) {
                RaceActual.getListaFeature().get(i).setCounter(db.traercounter_parent(RaceActual.getListaFeature().get(i).getId()));
            }
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is stored in a field when it is inflated.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_manage_class, menu);


        return true;
    }

    @Override
    public void onClick(View v) {
        Intent result;

        switch (v.getId()) {

            case R.id.tabclass_fabAdd:

                // Features are only added from tab 1; request code 2 opens ActivityFeature for the
                // race type, and onActivityResult handles a result code of 2.
                if (posicionTabActivo == 1) {
                    result = new Intent(ActivityRace.this, ActivityFeature.class);
                    result.putExtra("TIPO", "race");
                    startActivityForResult(result, 2);
                }


                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog.Builder builder;
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button goes through the same discard confirmation as the back key.
                backButton();

                break;

            case R.id.action_delete_spell_class:

                builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);

                builder.setMessage("Are you sure to delete the class and all his data?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Code 0 deletes the race row as well as its subraces, features
                                // and counters, then the screen closes.
                                EliminarObjeto(0);
                                regresar();
                            }
                        });
                builder.setNegativeButton(
                        "NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                break;

            case R.id.action_save_class:

                // In edit mode the save waits for a confirmation; a new race is saved at once.
                if (editMode) {
                    builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);

                    builder.setMessage("Are you sure to save the changes?");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SaveData();
                                    regresar();

                                }
                            });
                    builder.setNegativeButton(
                            "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alertSave = builder.create();
                    alertSave.show();

                } else {

                    SaveData();

                }

                break;


        }
        // Every item is reported as handled.
        return true;
    }

    /**
     * Saves through the general tab first, then the features. SaveData closes the screen itself
     * and shows the saved message.
     */
    private void SaveData() {

        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, 0);

        // When the general fragment reports false and subraces exist, EliminarObjeto(1) removes
        // the subraces and all listed features and counters but keeps the race row.
        if (!((FrgTabRace_General) fragmentActivo).GuardarDatosClaseEnDB()) {
            if (RaceActual.getListaSubRaces().size() > 0) {
                EliminarObjeto(1);
            }

        }


        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, 1);

        // Features are written after the general tab has run.
        SaveFeatures();
        regresar();

        Toast.makeText(ActivityRace.this, "Race saved", Toast.LENGTH_LONG).show();


    }



    /**
     * Writes pending feature changes in two passes, subrace features first and then the main race
     * features, choosing the database call by each feature's estado. Features whose estado is none
     * of ADD, EDIT or DELETE are left untouched.
     */
    public void SaveFeatures() {
        for (int i = 0; i < RaceActual.getListaSubRaces().size(); i++) {
            // Subraces without a feature list are skipped.
            if (RaceActual.getListaSubRaces().get(i).getListaFeature() != null) {
                for (int k = 0; k < RaceActual.getListaSubRaces().get(i).getListaFeature().size(); k++) {
                    switch (RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getEstado()) {
                        case "ADD":
                            // A new subrace feature is attached to its subrace's id and typed
                            // "race" before insertion; the returned row id replaces the temporary
                            // negative id.
                            RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).setId_parent(RaceActual.getListaSubRaces().get(i).getId());
                            RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).setType("race");
                            RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).setId((int) db.insertarFeature(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k)));

                            // The counter is inserted only after its feature, because its parent
                            // id is the feature's new database id.
                            if (RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter() != null) {
                                RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().setId_parent(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getId());
                                RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().setId((int) db.insertarCounter(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter()));
                            }

                            break;


                        case "EDIT":
                            db.modificarFeature(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k));
                            if (RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter() != null) {

                                // Under an edited feature, an EDIT counter is updated and an ADD
                                // counter is inserted under the feature's existing id.
                                if (RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().getEstado().equals("EDIT")) {

                                    db.modificarCounter(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter());

                                } else if (RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().getEstado().equals("ADD")) {
                                    RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().setId_parent(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getId());
                                    RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().setId((int) db.insertarCounter(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter()));
                                }
                            }
                            break;


                        case "DELETE":

                            // The counter is removed before the feature that owns it.
                            if (RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter() != null) {
                                db.eliminarCounter(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getCounter().getId());
                            }

                            db.eliminarFeature(RaceActual.getListaSubRaces().get(i).getListaFeature().get(k).getId());


                            break;
                    }

                }
            }
        }



        // Second pass, for the main race; new features take RaceActual's id as their parent.
        if (RaceActual.getListaFeature().size() > 0) {
            for (int i = 0; i < RaceActual.getListaFeature().size(); i++) {
                switch (RaceActual.getListaFeature().get(i).getEstado()) {
                    case "ADD":
                        RaceActual.getListaFeature().get(i).setId_parent(RaceActual.getId());
                        RaceActual.getListaFeature().get(i).setType("race");
                        RaceActual.getListaFeature().get(i).setId((int) db.insertarFeature(RaceActual.getListaFeature().get(i)));

                        // As with subraces, the feature is inserted first so its id can become the
                        // counter's parent.
                        if (RaceActual.getListaFeature().get(i).getCounter() != null) {
                            RaceActual.getListaFeature().get(i).getCounter().setId_parent(RaceActual.getListaFeature().get(i).getId());
                            RaceActual.getListaFeature().get(i).getCounter().setId((int) db.insertarCounter(RaceActual.getListaFeature().get(i).getCounter()));
                        }

                        break;


                    case "EDIT":
                        db.modificarFeature(RaceActual.getListaFeature().get(i));
                        if (RaceActual.getListaFeature().get(i).getCounter() != null) {
                            // Counters in other states under an edited feature are not written.
                            if (RaceActual.getListaFeature().get(i).getCounter().getEstado().equals("EDIT")) {

                                db.modificarCounter(RaceActual.getListaFeature().get(i).getCounter());

                            } else if (RaceActual.getListaFeature().get(i).getCounter().getEstado().equals("ADD")) {
                                RaceActual.getListaFeature().get(i).getCounter().setId_parent(RaceActual.getListaFeature().get(i).getId());
                                RaceActual.getListaFeature().get(i).getCounter().setId((int) db.insertarCounter(RaceActual.getListaFeature().get(i).getCounter()));
                            }
                        }
                        break;


                    case "DELETE":

                        // A deleted feature's counter goes first, then the feature row.
                        if (RaceActual.getListaFeature().get(i).getCounter() != null) {
                            db.eliminarCounter(RaceActual.getListaFeature().get(i).getCounter().getId());
                        }

                        db.eliminarFeature(RaceActual.getListaFeature().get(i).getId());

                        break;
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        backButton();
    }

    /**
     * Shows a dialog; only "Yes" leaves without saving, and "NO" keeps the screen open.
     */
    private void backButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);

        builder.setMessage("Are you sure to exit without save the changes?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        regresar();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(
                "NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void regresar() {
        // Calls the superclass back handling directly; calling the overridden onBackPressed would
        // show the confirmation dialog again.
        super.onBackPressed();
    }

    /**
     * Deletes the race graph from the database: each subrace's features and counters, then the
     * subrace rows, then the main race features and their counters. CodigoCascada 0 also deletes
     * the race row for codigoRace; any other value keeps it.
     */
    private void EliminarObjeto(int CodigoCascada) {
        for (int i = 0; i < RaceActual.getListaSubRaces().size(); i++) {
            for (int o = 0; o < RaceActual.getListaSubRaces().get(i).getListaFeature().size(); o++) {
                if (RaceActual.getListaSubRaces().get(i).getListaFeature().get(o).getCounter() != null) {
                    db.eliminarCounter(RaceActual.getListaSubRaces().get(i).getListaFeature().get(o).getCounter().getId());
                }
                db.eliminarFeaturePorCodigo(RaceActual.getListaSubRaces().get(i).getListaFeature().get(o).getId());
            }

        }

        // Subrace rows are deleted only after the loop above has removed their features.
        for (int i = 0; i < RaceActual.getListaSubRaces().size(); i++) {
            db.eliminarRace(RaceActual.getListaSubRaces().get(i).getId());
        }

        for (int i = 0; i < RaceActual.getListaFeature().size(); i++) {

            // A main race counter is deleted only when its estado is EDIT or DELETE, so counters
            // marked ADD are not sent to the database.
            if (RaceActual.getListaFeature().get(i).getCounter() != null && (RaceActual.getListaFeature().get(i).getCounter().getEstado().equals("EDIT") || RaceActual.getListaFeature().get(i).getCounter().getEstado().equals("DELETE"))) {
                db.eliminarCounter(RaceActual.getListaFeature().get(i).getCounter().getId());
            }
            db.eliminarFeaturePorCodigo(RaceActual.getListaFeature().get(i).getId());
        }

        if (CodigoCascada == 0) {
            db.eliminarRace(codigoRace);
        }
        // The deleted message is shown for both cascade codes, including the call from SaveData.
        Toast.makeText(ActivityRace.this, "Race deleted", Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, such as a cancelled screen, changes nothing.
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();


        // Falls back to the current page's fragment when no tab has been selected yet.
        if (fragmentActivo == null) {
            fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
        }
        // POSICION_SUBCLASE 0 targets the main race; a value n above 0 targets the subrace at
        // index n-1, so 2 means the second subrace.
        int posicionSubChase = fragmentActivo.getArguments().getInt("POSICION_SUBCLASE");

        if (resultCode == 2) {    //feature
            if (extras.getSerializable("NEW_FEATURE") != null) {
                feature newF = (feature) extras.getSerializable("NEW_FEATURE");


                // An id of 0 marks a feature that is not stored yet; it takes idTemp, so with
                // idTemp at -1 the feature becomes -1 and the next one gets -2.
                if (newF.getId() == 0) { //Nuevo feature
                    newF.setId(idTemp);
                    idTemp--;

                    if (posicionSubChase > 0) { // con subchase
                        // The subrace's feature list is created on demand before the first
                        // addition.
                        if (RaceActual.getListaSubRaces().get(posicionSubChase - 1).getListaFeature() == null) { // por subchase
                            RaceActual.getListaSubRaces().get(posicionSubChase - 1).setListaFeature(new ArrayList<feature>());
                        }
                        RaceActual.getListaSubRaces().get(posicionSubChase - 1).getListaFeature().add(newF);
                    } else { //sin subrace
                        RaceActual.getListaFeature().add(newF);
                    }


                } else { //Feature Viejo
                    // An existing feature replaces the entry with the same id in the chosen list;
                    // if no id matches, nothing is added.
                    if (posicionSubChase > 0) {
                        for (int k = 0; k < RaceActual.getListaSubRaces().get(posicionSubChase - 1).getListaFeature().size(); k++) {

                            if (RaceActual.getListaSubRaces().get(posicionSubChase - 1).getListaFeature().get(k).getId() == newF.getId()) {
                                RaceActual.getListaSubRaces().get(posicionSubChase - 1).getListaFeature().set(k, newF);
                            }
                        }
                    } else { //sin subrace

                        for (int i = 0; i < RaceActual.getListaFeature().size(); i++) {
                            if (RaceActual.getListaFeature().get(i).getId() == newF.getId()) {
                                RaceActual.getListaFeature().set(i, newF);
                            }
                        }
                    }

                }

                // The fragment's arguments are rebuilt with the updated race and CARGAR, and
                // onResume is called by hand to redraw it.
                fragmentActivo.getArguments().clear();


                fragmentActivo.getArguments().putSerializable("RACE_ACTUAL", RaceActual);
                fragmentActivo.getArguments().putBoolean("CARGAR", true);
                fragmentActivo.onResume();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on setting is applied each time the screen comes back to the front.
        screenOn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole race graph, the race code and the temporary id counter are stored so onCreate
        // can restore them without reading the database.
        outState.putSerializable(STATE_RACE_ACTUAL, RaceActual);
        outState.putInt("codigoRace", codigoRace);
        outState.putInt("idTemp", idTemp);
    }

    /**
     * Adds or clears the keep-screen-on window flag according to the switch_preference_screen
     * setting in the default preferences, which is off when missing.
     */
    public void screenOn() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean currentValue = sharedPrefs.getBoolean("switch_preference_screen", false);

        if (currentValue) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
