/*
 * Drives the screen for creating or editing a class together with its subclasses, bonus spells and
 * features, holding every change in memory until the user saves. onCreate builds ClaseActual from
 * saved state, or from the database when a CODIGO_CLASE extra is passed. It then hands ClaseActual
 * to the tab pager. Each tab change copies ClaseActual and some flags into the current fragment's
 * arguments and calls its onResume. Results from the spell picker and feature editor go into the
 * in-memory lists, marked by estado. SaveData later writes them through the first two tabs and
 * SaveFeatures. A screen wake lock is taken on resume when a preference asks for it, and released
 * on pause, state save and destroy.
 */
package com.belrador.manage.clases;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.feature;
import com.belrador.db.spell_subclass;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.utils.BaseActivity;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.SlidingTabLayout;
import com.spellsdd5.R;

import java.util.ArrayList;

/**
 * Handles the floating add button through onClick, with request codes 1 for spells and 2 for
 * features.
 */
public class ActivityClass extends BaseActivity implements View.OnClickListener {

    /**
     * Database helper used for every read and write in this screen.
     */
    DBHelper db;
    /**
     * Every class row loaded by CargarDataEditable; subclasses of the edited class are the rows
     * whose getSubClass equals its id.
     */
    ArrayList<clase> ListaClases;
    //seria necesario conservar el estado y regresar a el?
    BaseFragment fragmentActivo;
    /**
     * Supplies the tab fragments. Position 0 is cast to FrgTabClass_General and position 1 to
     * FrgTabClass_BonusSpell in SaveData.
     */
    public FrgPageAdapterClass mPagerAdapter;
    private ViewPager mPager;
    private Toolbar mToolbarView;
    public View mHeaderView;
    /**
     * Temporary ids for features that are not yet in the database: -1, then -2, -3 and so on. It
     * is kept in saved state so ids stay distinct after recreation.
     */
    int idTemp = -1;
    //FAB FLOTANTE
    FloatingActionButton fabAdd;
    Menu menu;
    SharedPreferences settings;


    /**
     * Working copy shared with the fragments through their arguments; all edits gather here until
     * SaveData or EliminarObjeto touches the database.
     */
    clase ClaseActual;
    /**
     * True unless the MODO extra is "NEW"; with no extras at all it stays false.
     */
    boolean editMode = false;
    /**
     * Sent as FIRST_TIME; only the first page selection sees true.
     */
    boolean IsFirstTime = true;
    /**
     * Id of the class being edited, taken from CODIGO_CLASE; it keeps the int default 0 when no
     * class was loaded, and EliminarObjeto deletes this id.
     */
    int codigoClase;
    public static final String PREFS_NAME = "MyPrefsOrder";
    /**
     * Sort preference read from the "SORT" key, "name" when absent.
     */
    String ITEM_PREFS_SORT;
    /**
     * Screen wake lock created in onCreate, taken in BloqueoPantalla and released in onPause,
     * onSaveInstanceState and onDestroy.
     */
    protected PowerManager.WakeLock wakelock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_class);
        db = new DBHelper(this);
        //DETERMINO QUE ACCION ESTA REALIZANDO EL USUARIO
        Bundle extras = getIntent().getExtras();
        // Callers that pass extras must include MODO, since its value is compared with equals.
        if (extras != null) {
            if (extras.getString("MODO").equals("NEW"))
                editMode = false; //Nuevo Registro
            else
                editMode = true; //Modificar Actual
        }
        //creo el toolbar y le aplico los cambios necesarios
        final Toolbar toolbar = findViewById(R.id.toolbar_class);
        setSupportActionBar(toolbar);

        float headerElevation = getResources().getDimension(R.dimen.toolbar_elevation);
        // The assignment inside the call also stores the header view in mHeaderView.
        ViewCompat.setElevation(mHeaderView = findViewById(R.id.header_class), headerElevation);

        mToolbarView = ((Toolbar) findViewById(R.id.toolbar_class));
        setSupportActionBar(mToolbarView);

        //creo el FAB para agregar spells o features segun el tab activo
        fabAdd = findViewById(R.id.tabclass_fabAdd);
        fabAdd.setOnClickListener(this); //le asigno a que escucha que hace (en este caso a los botones flotantes)
        // Hidden without animation at start, because tab 0 has nothing to add; only onPageSelected
        // shows it again.
        fabAdd.hide(false);

        if (!editMode) {
            mToolbarView.setTitle("New class");
        } else {
            mToolbarView.setTitle("Edit class");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //para que la pantalla no se bloquee por inactividad
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but not acquired; onResume acquires it through BloqueoPantalla when the
        // preference is on.
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");

        // Empty lists by default, so in new mode the loops and add calls on these lists have lists
        // to work on; saved state or the database may replace them below.
        ClaseActual = new clase();

        ClaseActual.setListaSubClases(new ArrayList<clase>());
        ClaseActual.setListaSpellsSubclass(new ArrayList<spell_subclass>());
        ClaseActual.setListaFeature(new ArrayList<feature>());

        //ACA CARGA LOS DATOS CUANDO HAY QUE RECUPERARLOS

        if (savedInstanceState != null) {
            // Restores the serialized working copy with its pending ADD, EDIT and DELETE states,
            // plus the id counters.
            ClaseActual = (clase) savedInstanceState.getSerializable("ClaseActual");
            codigoClase = savedInstanceState.getInt("codigoClase", 0);
            idTemp = savedInstanceState.getInt("idTemp", -1);
        } else {
            // Runs only on a fresh start, so a recreation keeps the unsaved in-memory edits
            // instead of reloading from the database.
            CargarDataEditable();
        }

        //ACA ES EL CODIGO DEL SWITCH TAB
        mPagerAdapter = new FrgPageAdapterClass(getSupportFragmentManager(), ClaseActual);
        mPager = findViewById(R.id.pager_class);
        mPager.setAdapter(mPagerAdapter);

        final SlidingTabLayout mSlidingTabLayout = findViewById(R.id.sliding_tabs_class);

        //custom layout
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator_spellbook, android.R.id.text1);


        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.colorAccent));
        mSlidingTabLayout.setDistributeEvenly(true);
        //  END OF SWITCH TAB.
        mSlidingTabLayout.setViewPager(mPager);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        ITEM_PREFS_SORT = settings.getString("SORT", "name");

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This position later picks the FAB action in onClick and tells SaveData whether
                // to switch back to tab 0.
                posicionTabActivo=position;
                // Fetches the fragment at position 0, then replaces it with the one at the current
                // item; instantiateItem returns the fragment the pager already has for that
                // position.
                fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, 0);

                int pos = mPager.getCurrentItem();
                fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, pos);

                // Arguments are cleared and filled again on every visit, so flags from an earlier
                // visit, such as ACTUALIZAR_LISTA_SPELLS, do not carry over.
                fragmentActivo.getArguments().clear();
                if (fragmentActivo != null) {
                    fragmentActivo.getArguments().putSerializable("CLASE_ACTUAL", ClaseActual);
                    fragmentActivo.getArguments().putBoolean("FIRST_TIME", IsFirstTime);
                    fragmentActivo.getArguments().putBoolean("REFRESCAR_SUBCLASES", true);
                    fragmentActivo.getArguments().putBoolean("MODO", editMode);
                    fragmentActivo.getArguments().putBoolean("CARGAR", true);
                    // Calling onResume directly makes the fragment read the new arguments at once.
                    fragmentActivo.onResume();
                    IsFirstTime = false;
                }
                // The FAB shows only on tabs other than 0, and only once the class has a name. For
                // example, tab 2 with an empty name keeps it hidden. getName must not be null
                // here.
                if (position != 0) {
                    if (ClaseActual.getName().length() == 0) {
                        fabAdd.hide(true);
                    } else {
                        fabAdd.show(true);
                    }
                } else {
                    fabAdd.hide(true);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Tab index: 0 general data, 1 bonus spells, 2 features; it starts at 0 for the first page.
     */
    int posicionTabActivo=0;
    public static final String STATE_TAB_ACTIVO = "posicionTabActivo";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState!= null)
            ClaseActual = (clase) savedInstanceState.get("ClaseActual");

        // getInt yields 0 when the key is absent, so the tab falls back to the general one.
        posicionTabActivo = savedInstanceState!= null ? (int) savedInstanceState.getInt(STATE_TAB_ACTIVO) : 0 ;
    }

    /**
     * Loads the class named by CODIGO_CLASE with its subclasses, spell links, features and feature
     * counters; it does nothing when there are no extras or no such extra.
     */
    private void CargarDataEditable(){

        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return;

        if (extras.getInt("CODIGO_CLASE",-1) != -1){
            ListaClases = db.TraerClases();

            ArrayList<clase> ListaSubClases = new ArrayList<>();
            codigoClase = extras.getInt("CODIGO_CLASE",-1);


            // One pass over all classes does two things: the row whose id matches becomes
            // ClaseActual, and each row whose parent is codigoClase is filled and gathered as a
            // subclass.
            for(int i = 0; i<ListaClases.size(); i++){

                if (ListaClases.get(i).getId() == codigoClase)
                    ClaseActual = ListaClases.get(i);

                if (ListaClases.get(i).getSubClass() == codigoClase){

                    //traigo los Spells y Features de la subclase y los guardo en ella
                    ListaClases.get(i).setListaSpellsSubclass(db.traerCodigoSpells_Subclase(ListaClases.get(i).getId(), 20, "level"));
                    ListaClases.get(i).setListaFeature(db.traerFeatures_Parent(ListaClases.get(i).getId(),"class"));

                    // Each feature gets its counter from a separate lookup by feature id.
                    for(int k = 0; k< ListaClases.get(i).getListaFeature().size(); k++){
                        ListaClases.get(i).getListaFeature().get(k).setCounter(db.traercounter_parent(ListaClases.get(i).getListaFeature().get(k).getId()));
                    }

                    ListaSubClases.add(ListaClases.get(i));

                }
            }

            // If no row matched codigoClase, these setters fill the empty placeholder built in
            // onCreate.
            ClaseActual.setListaSubClases(ListaSubClases);

            //traigo los Spells y Features de la clase actual y los guardo en ella
            ClaseActual.setListaSpellsSubclass(db.traerCodigoSpells_Subclase(ClaseActual.getId(), 20, "level"));
            ClaseActual.setListaFeature(db.traerFeatures_Parent(ClaseActual.getId(),"class"));

            for(int i = 0; i< ClaseActual.getListaFeature().size(); i++){
                ClaseActual.getListaFeature().get(i).setCounter(db.traercounter_parent(ClaseActual.getListaFeature().get(i).getId()));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for later use of the action bar menu.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_class, menu);
        return true;
    }

    @Override
    public void onClick(View view) {

        int id;
        id = view.getId();
        if (id == R.id.tabclass_fabAdd) {

            // Tab 1 opens the spell picker with request 1; tab 2 opens the feature editor for type
            // "class" with request 2; tab 0 does nothing.
            if (posicionTabActivo==1) {
                Intent act = new Intent(this, SeleccionarSpell.class);

                startActivityForResult(act, 1);
            }else if (posicionTabActivo==2) {
                Intent act = new Intent(this, ActivityFeature.class);
                act.putExtra("TIPO", "class");
                startActivityForResult(act, 2);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow asks the same confirmation as the back key.
                backButton();

                break;
            case R.id.action_save_class:
                // Editing asks for confirmation before SaveData; a new class is saved at once.
                if (editMode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogTheme);
                    builder.setMessage("Are you sure to save the changes?");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    SaveData();
                                    regresar();
                                }
                            });

                    builder.setNegativeButton(
                            "NO",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    SaveData();
                }

                break;

            case R.id.action_delete_spell_class:

                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogTheme);
                builder.setMessage("Are you sure to delete the class and all his data?");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // 0 deletes the subclasses, features and the class row itself
                                // before leaving the screen.
                                EliminarObjeto(0);
                                regresar();
                            }
                        });

                builder.setNegativeButton(
                        "NO",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();

                break;

        }

        return true;
    }

    /**
     * Saves in a fixed order: general data first, then bonus spells, then features, then it leaves
     * the screen. If GuardarDatosClaseEnDB returns false and subclasses exist, EliminarObjeto(1)
     * removes the subclasses and features but keeps the class row.
     */
    private void SaveData() {
        // Switches the pager back to the general tab before reading it.
        if (posicionTabActivo!=0)
            mPager.setCurrentItem(0);

        //traigo el fragment que esta en la posicion 0 del adapter.
        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, 0);


            if (!((FrgTabClass_General) fragmentActivo).GuardarDatosClaseEnDB())
                if (ClaseActual.getListaSubClases().size() > 0) {
                    EliminarObjeto(1);
                }
            ;//guardar Datos General Tab.

        // Gets the bonus spell fragment, creating it if needed, and gives it the working copy and
        // mode to write.
        fragmentActivo = (BaseFragment) mPager.getAdapter().instantiateItem(mPager, 1);
        ((FrgTabClass_BonusSpell) fragmentActivo).SaveBonusSpell(ClaseActual,editMode);
        this.SaveFeatures();

        // regresar leaves through the base back handling, so no exit confirmation appears; the
        // toast is still shown.
        regresar();

        Toast toast1;
        toast1 = Toast.makeText(this, "Class saved", Toast.LENGTH_LONG);
        toast1.show(); //cargamos el Toast
    }

    /**
     * Applies each feature's estado: subclasses first, then the class itself. ADD inserts the
     * feature with type "class" and its parent's id, stores the new row id, then inserts its
     * counter. EDIT updates the feature and either updates or inserts the counter. DELETE removes
     * the counter before the feature. Any other estado is skipped. Every estado here must be
     * non-null, because it is switched on and compared with equals.
     */
    public void SaveFeatures() {
        for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
            // A subclass with a null feature list is skipped; the class's own list is used without
            // a null check.
            if (ClaseActual.getListaSubClases().get(i).getListaFeature() != null)
                for (int k = 0; k < ClaseActual.getListaSubClases().get(i).getListaFeature().size(); k++) {
                    switch (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getEstado()) {
                        case "ADD":
                            ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).setId_parent(ClaseActual.getListaSubClases().get(i).getId());
                            ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).setType("class");
                            // The feature is inserted before its counter so the counter's parent
                            // id is the real row id rather than a temporary negative one; the long
                            // row id is cast to int.
                            ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).setId((int) db.insertarFeature(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k)));

                            if (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter() != null) {
                                ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().setId_parent(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getId());
                                ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().setId((int) db.insertarCounter(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter()));
                            }
                            break;
                        case "EDIT":
                            db.modificarFeature(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k));
                            if (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter() != null) {
                                // On an edited feature, a counter marked EDIT is updated and one
                                // marked ADD is inserted under the feature's existing id.
                                if (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().getEstado().equals("EDIT")) {
                                    db.modificarCounter(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter());
                                } else if (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().getEstado().equals("ADD")) {
                                    ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().setId_parent(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getId());
                                    ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().setId((int) db.insertarCounter(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter()));
                                }
                            }
                            break;
                        case "DELETE":
                            if (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter() != null)
                                db.eliminarCounter(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().getId());

                            db.eliminarFeature(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getId());
                            break;
                        default:
                            break;
                    }
                }
        }

        if (ClaseActual.getListaFeature().size() > 0) {
            for (int i = 0; i < ClaseActual.getListaFeature().size(); i++) {
                switch (ClaseActual.getListaFeature().get(i).getEstado()) {
                    case "ADD":
                        // Class features get ClaseActual's id as parent, so ClaseActual must
                        // already carry its database id.
                        ClaseActual.getListaFeature().get(i).setId_parent(ClaseActual.getId());
                        ClaseActual.getListaFeature().get(i).setType("class");
                        ClaseActual.getListaFeature().get(i).setId((int) db.insertarFeature(ClaseActual.getListaFeature().get(i)));

                        if (ClaseActual.getListaFeature().get(i).getCounter() != null) {
                            ClaseActual.getListaFeature().get(i).getCounter().setId_parent(ClaseActual.getListaFeature().get(i).getId());
                            ClaseActual.getListaFeature().get(i).getCounter().setId((int) db.insertarCounter(ClaseActual.getListaFeature().get(i).getCounter()));
                        }
                        break;
                    case "EDIT":
                        db.modificarFeature(ClaseActual.getListaFeature().get(i));
                        if (ClaseActual.getListaFeature().get(i).getCounter() != null)
                            if (ClaseActual.getListaFeature().get(i).getCounter().getEstado().equals("EDIT")) {
                                db.modificarCounter(ClaseActual.getListaFeature().get(i).getCounter());
                            } else if (ClaseActual.getListaFeature().get(i).getCounter().getEstado().equals("ADD")) {
                                ClaseActual.getListaFeature().get(i).getCounter().setId_parent(ClaseActual.getListaFeature().get(i).getId());
                                ClaseActual.getListaFeature().get(i).getCounter().setId((int) db.insertarCounter(ClaseActual.getListaFeature().get(i).getCounter()));
                            }

                        break;
                    case "DELETE":
                        if (ClaseActual.getListaFeature().get(i).getCounter() != null)
                            db.eliminarCounter(ClaseActual.getListaFeature().get(i).getCounter().getId());

                        db.eliminarFeature(ClaseActual.getListaFeature().get(i).getId());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the confirmation dialog instead of closing at once.
        backButton();
    }


    /**
     * Asks before leaving without saving; Yes leaves the screen, and NO or cancelling stays.
     */
    private void backButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogTheme);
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

    /**
     * Calls the base class's onBackPressed directly, so leaving skips the confirmation in this
     * class's override.
     */
    private void regresar() {

        super.onBackPressed();

    }

    /**
     * With SoloSub 1 it deletes every subclass with its spell links, counters and features, plus
     * the class's features and some of their counters. With SoloSub 0 it also deletes the class
     * row codigoClase and shows a toast. SaveData passes 1 and the delete menu passes 0.
     */
    private void EliminarObjeto(int SoloSub) {
        for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
            //recorro las subclases de la clase actual y elimino sus spells y features
            db.eliminarSpellSubclasePorSubclase(ClaseActual.getListaSubClases().get(i).getId());

            if (ClaseActual.getListaSubClases().get(i).getListaFeature() != null)
                for (int k = 0; k < ClaseActual.getListaSubClases().get(i).getListaFeature().size(); k++) {
                    if (ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter() != null)
                        db.eliminarCounter(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getCounter().getId());

                    db.eliminarFeaturePorCodigo(ClaseActual.getListaSubClases().get(i).getListaFeature().get(k).getId());
                }
        }
        //elimino las subclases de la clase actual
        for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {

            db.eliminarClase(ClaseActual.getListaSubClases().get(i).getId(), null);
        }

        for (int k = 0; k < ClaseActual.getListaFeature().size(); k++) {
            if (ClaseActual.getListaFeature().get(k).getCounter() != null)
                if (ClaseActual.getListaFeature().get(k).getCounter().getEstado().equals("EDIT") || ClaseActual.getListaFeature().get(k).getCounter().getEstado().equals("DELETE"))
                    db.eliminarCounter(ClaseActual.getListaFeature().get(k).getCounter().getId());

            db.eliminarFeaturePorCodigo(ClaseActual.getListaFeature().get(k).getId());
        }

        if (SoloSub == 0) {
            // codigoClase is set by CargarDataEditable, from the CODIGO_CLASE extra, and restored from saved state.
            db.eliminarClase(codigoClase, null);

            Toast toast1;

            toast1 = Toast.makeText(this, "Class deleted", Toast.LENGTH_LONG);
            toast1.show(); //cargamos el Toast

        }
    }

    /**
     * The switch is on resultCode: 1 comes back from the spell picker, 2 from the feature editor.
     * A null data intent ends the method early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras;

        if (data != null) {
            extras = data.getExtras();
        }else{
            return;
        }

        // POSICION_SUBCLASE 0 means the class itself and n means subclass n-1; for example, 2
        // selects getListaSubClases().get(1). fragmentActivo is set by onPageSelected, the only
        // place that shows the FAB.
        int POSICION_SUBCLASE = fragmentActivo.getArguments().getInt("POSICION_SUBCLASE");

        switch (resultCode) {
            case 1: //ventana de Seleccion de los Spells nuevos para agregar.
                ArrayList<Integer> listaSpellsIds = extras.getIntegerArrayList("LISTA_SPELLS_SELECCIONADOS");
                int NEW_BONUS_LEVEL = extras.getInt("NUEVO_BONUS_LEVEL");

                //Verifico que este bien el Level Asignado y que haya spells seleccionados
                if (NEW_BONUS_LEVEL != -1 && listaSpellsIds!=null && listaSpellsIds.size()>0) {

                    for (int i = 0; i < listaSpellsIds.size(); i++) {
                        spell_subclass NuevoSpellsub = new spell_subclass();
                        //todavia no tiene codigo de Subclase o Class lo agregara en base al CRUD
                        NuevoSpellsub.setEstado("ADD");
                        NuevoSpellsub.setIdSpell(listaSpellsIds.get(i));
                        NuevoSpellsub.setLevel(NEW_BONUS_LEVEL);
                        //guardo el nuevo spell en la LISTA acorde al Tipo CON LA CANTIDAD de USO CORRESPONDIENTE (no se graba en DB todavia) (no tiene ID)
                        if (POSICION_SUBCLASE > 0)
                        {
                            // The subclass's spell list may be null, so it is created before use.
                            if (ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).getListaSpellsSubclass() == null)
                                ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).setListaSpellsSubclass(new ArrayList<spell_subclass>());

                            ClaseActual.getListaSubClases().get(POSICION_SUBCLASE-1).getListaSpellsSubclass().add(NuevoSpellsub);
                        } else
                            ClaseActual.getListaSpellsSubclass().add(NuevoSpellsub);
                    }

                    //actualizo el tab con los Spells para que me pueda verificar
                    fragmentActivo.getArguments().clear();
                    fragmentActivo.getArguments().putInt("POSICION_SUBCLASE", POSICION_SUBCLASE);
                    fragmentActivo.getArguments().putSerializable("CLASE_ACTUAL", ClaseActual);
                    fragmentActivo.getArguments().putBoolean("ACTUALIZAR_LISTA_SPELLS",true);
                    fragmentActivo.getArguments().putBoolean("FIRST_TIME", IsFirstTime);
                    fragmentActivo.getArguments().putBoolean("CARGAR", true);
                    fragmentActivo.onResume();
                }
                break;

            case 2: //NEW FEATURE
                feature fea = (feature) extras.getSerializable("NEW_FEATURE");

                if (fea != null) {
                    // Id 0 marks a new feature. It gets the next temporary id, for example -1 and
                    // then -2, so a later edit of it can be matched in the else branch by id.
                    if (fea.getId() == 0) {
                        fea.setId(idTemp);
                        idTemp--;

                        if (POSICION_SUBCLASE > 0)
                            if (ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).getListaFeature() == null)
                                ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).setListaFeature(new ArrayList<feature>());

                        if (POSICION_SUBCLASE > 0) {
                            ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).getListaFeature().add(fea);
                        } else
                            ClaseActual.getListaFeature().add(fea);
                    } else {
                        if (POSICION_SUBCLASE > 0) {
                            // An edited feature replaces the list entry with the same id in place;
                            // if no id matches, nothing changes.
                            for (int k = 0; k < ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).getListaFeature().size(); k++) {

                                if (ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).getListaFeature().get(k).getId() == fea.getId())
                                    ClaseActual.getListaSubClases().get(POSICION_SUBCLASE - 1).getListaFeature().set(k, fea);// hago un SET sobre el puntero del ArrayList actual EN UNA POSICION ASI SE DEBERIA ACTUALIZAR TODO
                            }
                        } else {
                            for (int i = 0; i < ClaseActual.getListaFeature().size(); i++) {

                                if (ClaseActual.getListaFeature().get(i).getId() == fea.getId())
                                    ClaseActual.getListaFeature().set(i, fea);//hago un SET sobre el puntero del ArrayList actual EN UNA POSICION ASI SE DEBERIA ACTUALIZAR TODO
                            }
                        }
                    }

                    //actualizo el tab con los Features para que me pueda verificar.
                    fragmentActivo.getArguments().clear();
                    fragmentActivo.getArguments().putSerializable("CLASE_ACTUAL", ClaseActual);
                    fragmentActivo.getArguments().putBoolean("CARGAR", true);
                    fragmentActivo.onResume();
                }

                break;

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Taken on every resume and released in onPause, so take and release stay paired.
        BloqueoPantalla();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only when held, since releasing a reference-counted wake lock that is not held
        // throws.
        if (this.wakelock.isHeld()) {
            this.wakelock.release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Released before the state is saved; onResume takes it again if the preference is still
        // on.
        if (this.wakelock.isHeld()) {
            this.wakelock.release();
        }


        // The keys match the ones onCreate reads back; STATE_CLASE_ACTUAL holds the same
        // "ClaseActual" string.
        outState.putSerializable("ClaseActual", ClaseActual);
        outState.putInt("codigoClase", codigoClase);
        outState.putInt("idTemp", idTemp);

    }


    /**
     * Reads the "switch_preference_screen" switch from the default preferences, false when unset,
     * and keeps the screen on only when it is true.
     */
    private void BloqueoPantalla() {


        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean isScreenAlwaysOn = prefs.getBoolean("switch_preference_screen",
                false);//get the boolean value of the switch preference from the user

        //if it is true we want the screen to be on all the time
        if (isScreenAlwaysOn) {
            // Acquired with no timeout, so it lasts until onPause, onSaveInstanceState or
            // onDestroy releases it.
            this.wakelock.acquire();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.wakelock.isHeld()) {
            this.wakelock.release();
        }

    }

    public static final String STATE_CLASE_ACTUAL = "ClaseActual";

}
