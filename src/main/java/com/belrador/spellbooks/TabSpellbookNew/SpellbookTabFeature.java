/*
 * Shows a spellbook's features in a list grouped by level, and lets the user add (activate),
 * leave, delete or use them while keeping this spellbook's counter usage rows in the database in
 * step. onResume takes the spellbook and its classes from arguments or saved state.
 * TraerDataFeature then reads the feature details into FeatureSeleccionado, and LlenarLista turns
 * them into header and feature rows of spell objects for SpellByClassAdapter. CambiarActionBar,
 * given the selected rows, picks which action buttons to show, and onClick applies the chosen
 * action to the details whose id matches a selected row before rebuilding the list. A banner ad
 * sits below the list unless the user donated, ads were removed in the last two hours, or there is
 * no network.
 */
package com.belrador.spellbooks.TabSpellbookNew;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.counter;
import com.belrador.db.counter_detalle;
import com.belrador.db.feature;
import com.belrador.db.featureDetalle;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.db.totalXLevel;
import com.belrador.manage.clases.SpellByClassAdapter;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.spellbooks.TabsSpellbook.TabsSpellbook;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the clicks of all five action buttons. The rows it lists are spell objects built from
 * feature details, and each row's spell id is the detail id.
 */
public class SpellbookTabFeature extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for a list row to scroll to after layout; it is read only when the host
     * activity implements ObservableScrollViewCallbacks and the key is present.
     */
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    DBHelper db;

    /**
     * Spellbook whose features are shown; its id keys every database query here, and its class
     * list supplies the levels and colors used for counters and rows.
     */
    spellbook mSpellbook;

    /**
     * Replaced by every LlenarLista call; its SpellSeleccionado list holds the selected rows,
     * which onClick matches against FeatureSeleccionado by id.
     */
    SpellByClassAdapter spellAdapter;

    private com.github.ksoichiro.android.observablescrollview.ObservableListView listView;

    /**
     * All classes from the database, loaded in onCreateView and used to give the spellbook's
     * classes their names.
     */
    ArrayList<clase> mListaClases;

    /**
     * Stores the spellbook's id, level, subclass and color as arguments. onResume reads the
     * spellbook object only from a SPELLBOOK argument, so without that argument or saved state
     * mSpellbook stays null and no features are loaded.
     */
    public static SpellbookTabFeature newInstance(spellbook spell
    ) {

        Bundle args = new Bundle();
        args.putInt("CODIGO_SPELL_LIST", spell.getId());
        args.putInt("LEVEL_PC", spell.getLevel());
        args.putInt("CODIGO_SUBCLASE", spell.getSubClass());
        args.putString("COLOR_SPELLCARD", spell.getColor());

        SpellbookTabFeature fragment = new SpellbookTabFeature();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.frg_tab_feature, container, false);
        listView = (ObservableListView) v.findViewById(R.id.listViewSlots);

        final View paddingHeaderView = inflater.inflate(R.layout.padding, listView, false);

        setDummyDataWithHeader(listView, paddingHeaderView);

        db = new DBHelper(getActivity());

        // The spellbook and class list are restored here and again in onActivityCreated; onResume
        // replaces them only when its arguments carry new values.
        if (savedInstanceState != null) {
            mSpellbook = (spellbook) savedInstanceState.getSerializable(STATE_SPELLBOOK);

            mListaClasesSpellbook = (ArrayList<spellbookClass>) savedInstanceState.getSerializable(STATE_LISTA_SPELLBOOKCLASS);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                // List-view position 0 is the padding header, so clicks there are ignored. Other
                // positions are shifted down by one to index ListaSpells before
                // ObtenerPosicionReal maps them to a FeatureSeleccionado entry.
                if (arg2 > 0) {

                    Intent i = new Intent(getActivity(), ActivityFeature.class);
                    //tiene que cargar un feature por codigo
                    feature mFeature = db.TraerFeature_PorCodigo(FeatureSeleccionado.get(ObtenerPosicionReal(arg2 - 1)).getIdFeature());
                    // The feature is read from the database by the detail's feature id, and its
                    // parent counter is attached before it is passed to the detail screen together
                    // with the spellbook's classes and id.
                    mFeature.setCounter(db.traercounter_parent(mFeature.getId()));
                    i.putExtra("FEATURE", mFeature);
                    i.putExtra("VIEW_MODE", true);
                    i.putExtra("LISTA_CLASES", mSpellbook.getListaClases());
                    i.putExtra("ID_SPELLBOOK", mSpellbook.getId());
                    i.putExtra("TIPO", "spellbook");

                    startActivity(i);
                }
            }

        });

        // These are the buttons of the selection bar. CambiarActionBar decides which of Add, Leave
        // and Use are visible, and all five buttons route to onClick.
        layoutButtonsSpells = (LinearLayout) v.findViewById(R.id.tabFeature_buttons);
        btnAdd = (Button) v.findViewById(R.id.tabFeature_btnAdd);
        btnCancel = (Button) v.findViewById(R.id.tabFeature_btnClearSpellSeleccionado);
        btnLeave = (Button) v.findViewById(R.id.tabFeature_btnLeave);
        btnUse = (Button) v.findViewById(R.id.tabFeature_btnUse);
        btnDelete = (Button) v.findViewById(R.id.tabFeature_btnDelete);

        btnAdd.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnLeave.setOnClickListener(this);
        btnUse.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        final Activity parentActivity = getActivity();

        if (parentActivity instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            Bundle args = getArguments();
            // newInstance does not set this key, so the scroll happens only when a caller adds it
            // to the arguments.
            if (args != null && args.containsKey(ARG_INITIAL_POSITION)) {
                final int initialPosition = args.getInt(ARG_INITIAL_POSITION, 0);
                ScrollUtils.addOnGlobalLayoutListener(listView, new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(initialPosition);
                    }
                });
            }

            // TouchInterceptionViewGroup should be a parent view other than ViewPager.
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.root_prueba));

            if (parentActivity instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) {
                listView.setScrollViewCallbacks((com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) parentActivity);
            }
        }

        // Loaded here so that it is ready before onResume, which needs it in
        // LlenarNombreClasesSpellbook.
        mListaClases = db.TraerClases();
        //para los ads
        adView = new AdView(getActivity());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        // The stored donate flag and the timed removal set by VerificarTipoRemoveAds together
        // decide whether the banner is added. The same two flags later stop mostrarBannerAds from
        // changing the layout.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        donate = sharedPref.getBoolean("preference_donate", false);
        VerificarTipoRemoveAds();
        linlayAds = (LinearLayout) v.findViewById(R.id.linlay_banner_ads);

        // The ad view is added and loaded only once, here. Later, mostrarBannerAds only toggles
        // its container.
        if (!donate && !timeRemoveAds) {

            linlayAds.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            linlayAds.setVisibility(View.GONE);
        }

        // Without an active, connected network the container is hidden even when an ad was
        // requested.
        if(checkConnectivity()==false)
        {
            linlayAds.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Sets timeRemoveAds from two stored timestamps. Example: a click 90 minutes ago, with
     * LAST_TIME not in the future, gives 5400000, which is below 7200000, so ads stay removed. At
     * 150 minutes the difference is 9000000 and the ads return.
     */
    private void VerificarTipoRemoveAds()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        long clickTime = sharedPref.getLong("CLICK_TIME_REMOVE_ADS",-1);
        long lastTime = sharedPref.getLong("LAST_TIME_REMOVE_ADS",-1);

        // The check is skipped only when both keys are missing. If just one is missing, its -1
        // still enters the arithmetic: a missing lastTime gives a positive difference, so only
        // clickTime decides.
        if (clickTime == -1 && lastTime == -1)
        {
            //no hay tiempos guardados
            timeRemoveAds = false;
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            long timeActual = calendar.getTimeInMillis();

            long lastTimeResta = timeActual - lastTime;

            // A LAST_TIME_REMOVE_ADS later than the current clock switches the removal off at
            // once, whatever the click time.
            if (lastTimeResta < 0)
            {
                //lo puso para atras
                timeRemoveAds = false;
                return;
            }

            //el timeactual le resto el clickTime para las dos horas
            long clickTimeResta = timeActual - clickTime;
            //dos horas 7200000
            if(clickTimeResta < 7200000)
            {
                timeRemoveAds = true;
            }
            else
            {
                timeRemoveAds = false;
            }
        }

    }

    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available.
     */
    private boolean checkConnectivity()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable())
        {
            return true;
        } else
            return false;
    }

    /**
     * Repeats the restore done in onCreateView; restored values reach the list only when onResume
     * next rebuilds it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mSpellbook = (spellbook) savedInstanceState.getSerializable(STATE_SPELLBOOK);

            mListaClasesSpellbook = (ArrayList<spellbookClass>) savedInstanceState.getSerializable(STATE_LISTA_SPELLBOOKCLASS);
        }
    }

    /**
     * Creates this spellbook's usage row for a counter, starting with none used and a total taken
     * from the counter's level table via TraerTotalCounter. An idSpellbookClass of -1 marks a
     * feature owned by the spellbook itself.
     */
    private void AgregarCounterSpellbook(counter mCounter, int idSpellbookClass) {
        counter_detalle mDetalleCounter = new counter_detalle();
        mDetalleCounter.setIdCounter(mCounter.getId());
        mDetalleCounter.setName(mCounter.getName());
        mDetalleCounter.setDescription(mCounter.getDescription());
        mDetalleCounter.setIdSpellbook(mSpellbook.getId());
        mDetalleCounter.setIdSpellbookClass(idSpellbookClass);
        //solo usados en 0
        mDetalleCounter.setUsed(0);
        //buscar el total para el level.
        mDetalleCounter.setTotal(TraerTotalCounter(mCounter, idSpellbookClass));
        db.insertarDetalleCounter(mDetalleCounter);
    }

    /**
     * Finds the level that applies, then returns the total of the last table entry whose level it
     * reaches. For class id -1 the levels of all classes are added. Example: classes at levels 3
     * and 4 give 7, and entries (1 gives 2, 5 gives 3, 11 gives 4) then yield 3. An unmatched
     * class id leaves the level at 0, and a level below every entry returns 0.
     */
    private int TraerTotalCounter(counter mCounterOriginal, int idSpellbookClass) {
        int total = 0;
        int lvl = 0;
        for (spellbookClass mClassSpellbook : mSpellbook.getListaClases()) {
            if (idSpellbookClass == -1) {
                lvl = lvl + mClassSpellbook.getLevel();
            } else {
                if (mClassSpellbook.getId() == idSpellbookClass) {
                    lvl = mClassSpellbook.getLevel();
                }
            }
        }

        // Entries are walked in list order and each later match overwrites the earlier one. The
        // result is therefore the highest reached level only when the table is sorted by ascending
        // level.
        for (totalXLevel mTotalLevel : mCounterOriginal.getListaTotalLevel()) {
            if (lvl >= mTotalLevel.getLevel()) {
                total = mTotalLevel.getTotal();
            }
        }

        return total;
    }

    /**
     * Recomputes the total of an existing usage row on Add. It uses the spellbook's level when no
     * class is given and the class level otherwise; the used count is left unchanged. If no
     * entry's level is reached, the stored total is kept.
     */
    private void ActualizarCounter(counter mCounterOriginal, counter_detalle mDetalleCounter, spellbookClass mClassSpellbook) {
        //actualizo el total del detalle
        for (totalXLevel mTotalLevel : mCounterOriginal.getListaTotalLevel()) {
            if (mClassSpellbook == null) {
                if (mTotalLevel.getLevel() <= mSpellbook.getLevel()) {
                    mDetalleCounter.setTotal(mTotalLevel.getTotal());
                }
            } else {
                if (mTotalLevel.getLevel() <= mClassSpellbook.getLevel()) {
                    mDetalleCounter.setTotal(mTotalLevel.getTotal());
                }
            }
        }

        db.modificarDetalleCounter(mDetalleCounter);
    }

    /**
     * Returns the spellbook class with the given id. It returns null when the spellbook has a
     * single class, or when no class matches (as with id -1). A null makes ActualizarCounter use
     * the spellbook's own level.
     */
    private spellbookClass TraerIdClaseSeleccionada(int idClaseSpecic) {

        if (mSpellbook.getListaClases().size() == 1) {
            return null;
        }

        spellbookClass mClaseSeleccionada = null;
        for (spellbookClass mClassSpellbook : mSpellbook.getListaClases()) {

            if (mClassSpellbook.getId() == idClaseSpecic) {
                mClaseSeleccionada = mClassSpellbook;
            }
        }


        return mClaseSeleccionada;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabFeature_btnAdd:
                // Add marks each selected row's detail active and saves it. If the feature has a
                // counter, this spellbook's usage row is updated when it exists and created
                // otherwise.
                for (spell mSpell : spellAdapter.SpellSeleccionado) {
                    for (featureDetalle mFeature : FeatureSeleccionado) {
                        if (mFeature.getId() == mSpell.getId()) {
                            mFeature.setActivo(1);
                            db.modificarDetalleFeature(mFeature);

                            if (mFeature.getObjetoFeature().getCounter() != null) {
                                counter_detalle mDetalleCounter = db.traerCounterPorCodigo(mFeature.getObjetoFeature().getCounter().getId(), mSpellbook.getId());

                                if (mDetalleCounter != null) {
                                    ActualizarCounter(mFeature.getObjetoFeature().getCounter(), mDetalleCounter, TraerIdClaseSeleccionada(mFeature.getIdSpellbookClass()));
                                } else {
                                    AgregarCounterSpellbook(mFeature.getObjetoFeature().getCounter(), mFeature.getIdSpellbookClass());
                                }
                            }
                        }
                    }
                }
                // Clearing resets the current adapter and the action bar. LlenarLista then builds
                // a new adapter from FeatureSeleccionado, whose detail objects were changed in
                // place above.
                clearSeleccionSpells();
                LlenarLista();
                break;
            case R.id.tabFeature_btnClearSpellSeleccionado:
                clearSeleccionSpells();
                break;
            case R.id.tabFeature_btnDelete:
                // Set when any selected row belongs to a feature whose type is not "spellbook".
                // Such features are kept, and the user is warned after confirming.
                boolean todosIguales = false;
                for (spell mSpell : spellAdapter.SpellSeleccionado) {
                    for (featureDetalle mFeature : FeatureSeleccionado) {
                        if (mFeature.getId() == mSpell.getId()) {
                            if (!mFeature.getObjetoFeature().getType().equals("spellbook")) {
                                todosIguales = true;
                            }
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
                builder.setMessage("Are you sure to delete the selected feature from your spellbook?");
                builder.setCancelable(true);
                // Copied into a final local so the dialog's listener can read it.
                final boolean mFeatureFromClass = todosIguales;

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mFeatureFromClass) {
                                    Toast.makeText(getActivity(), "Only the features created in this spellbook will be deleted!", Toast.LENGTH_LONG).show();
                                }
                                for (spell mSpell : spellAdapter.SpellSeleccionado) {
                                    for (featureDetalle mFeature : FeatureSeleccionado) {
                                        if (mFeature.getId() == mSpell.getId()) {
                                            // Only features of type "spellbook" are removed. Their
                                            // counter usage rows go before the counter itself, and
                                            // the detail goes before the feature.
                                            if (mFeature.getObjetoFeature().getType().equals("spellbook")) {
                                                //elimino counter si es que tiene
                                                if (mFeature.getObjetoFeature().getCounter() != null) {
                                                    db.eliminarDetalleCounter_PorCounter(mFeature.getObjetoFeature().getCounter().getId());
                                                    db.eliminarCounter(mFeature.getObjetoFeature().getCounter().getId());
                                                }
                                                //elimino el detalle feature asociado y el feature
                                                db.eliminarDetalleFeature(mFeature.getId());
                                                db.eliminarFeaturePorCodigo(mFeature.getIdFeature());
                                            }
                                        }
                                    }
                                }

                                //actualizo lista features y counters en memoria
                                TraerDataFeature();

                                // The rows are rebuilt after the reload, so deleted details drop
                                // out of the list.
                                clearSeleccionSpells();
                                LlenarLista();
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                break;
            case R.id.tabFeature_btnLeave:
                // Sets the detail inactive and drops this spellbook's detail row for the counter, so
                // it is rebuilt on the next Add.
                for (spell mSpell : spellAdapter.SpellSeleccionado) {
                    for (featureDetalle mFeature : FeatureSeleccionado) {
                        if (mFeature.getId() == mSpell.getId()) {
                            mFeature.setActivo(0);
                            db.modificarDetalleFeature(mFeature);

                            if (mFeature.getObjetoFeature().getCounter() != null) {
                                counter_detalle mCounterDejar = db.traerCounterPorCodigo(mFeature.getObjetoFeature().getCounter().getId(), mSpellbook.getId());
                                if (mCounterDejar != null) db.eliminarDetalleCounter(mCounterDejar.getId());
                            }

                        }
                    }
                }
                clearSeleccionSpells();
                LlenarLista();
                break;
            case R.id.tabFeature_btnUse:
                // Use works only when exactly one row is selected. The counter dialog it opens
                // stays on screen while the selection is cleared and the list rebuilt below.
                if (spellAdapter.SpellSeleccionado.size() == 1) {

                    for (spell mSpell : spellAdapter.SpellSeleccionado) {
                        for (featureDetalle mFeature : FeatureSeleccionado) {
                            if (mFeature.getId() == mSpell.getId()) {
                                MostrarDialogSeleccionarCounter(mFeature);

                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Only can use a feature at a time!", Toast.LENGTH_SHORT).show();
                }


                clearSeleccionSpells();
                LlenarLista();
                break;
        }
    }

    Button btnAdd;
    Button btnCancel;
    Button btnLeave;
    Button btnUse;
    Button btnDelete;

    LinearLayout layoutButtonsSpells;

    /**
     * Prevents a second action mode from being started while one is showing; it is reset whenever
     * the selection is cleared.
     */
    boolean isActionModeShowing;
    ActionMode mMode;

    /**
     * Bundle keys under which onSaveInstanceState stores the spellbook and its class list.
     */
    static public String STATE_SPELLBOOK = "mSpellbook";
    static public String STATE_LISTA_SPELLBOOKCLASS = "mListaSpellbookClass";

    /**
     * Lists every counter usage row of this spellbook by name, not only the feature's own counter.
     * With no spellbook loaded, the query uses id -1. The feature argument is not read.
     */
    public void MostrarDialogSeleccionarCounter(final featureDetalle mFeatureSeleccionado) {
        final Dialog mDialog = new Dialog(getActivity(), R.style.MyAlertDialogTheme);
        mDialog.setContentView(R.layout.dialog_select_counter);

        ListView lv = (ListView) mDialog.findViewById(R.id.dialogSelectCounter_listView);

        long idSpellbook = -1;
        if (mSpellbook != null) {
            idSpellbook = mSpellbook.getId();
        }

        // The list's positions match this list's indexes, which is how a clicked row finds its
        // counter below.
        final ArrayList<counter_detalle> mListaCounters = db.traerCounterPorSpellbook(idSpellbook);
        ArrayList<String> mListaNombres = new ArrayList<String>();

        for (int i = 0; i < mListaCounters.size(); i++) {
            // A null name becomes an empty string so that each row has a label and a key in the
            // adapter's name map.
            mListaNombres.add(mListaCounters.get(i).getName() != null ? mListaCounters.get(i).getName() : "");
        }

        mArrayAdapter adapterDesigns = new mArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, mListaNombres);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {

                // Choosing a counter that has uses left closes this dialog and opens the number
                // picker; the dialog stays open when no uses are left.
                counter_detalle mCounterSeleccionado = mListaCounters.get(arg2);
                // Offers 1..(total - used) as strings. Example: total 5 and used 2 give
                // {"1","2","3"}. When used reaches or exceeds total, the array is empty and the
                // toast below is shown.
                String[] valores = new String[Math.max(mCounterSeleccionado.getTotal() - mCounterSeleccionado.getUsed(), 0)];
                for (int i = 1; i <= mCounterSeleccionado.getTotal() - mCounterSeleccionado.getUsed(); i++) {
                    valores[i - 1] = "" + i;
                }

                if (valores.length > 0) {
                    MostrarNumberCounter(mCounterSeleccionado, valores);

                    mDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "You don't have enought counters for use this feature", Toast.LENGTH_SHORT).show();
                }
            }
        });

        lv.setAdapter(adapterDesigns);

        mDialog.show();
    }

    /**
     * Picker value v stands for valores[v - 1], which is the string of v, so choosing 3 adds 3 to
     * used. The Ok handler checks the remaining uses again before saving. With total 5 and used 2,
     * taking 3 brings used to 5 and shows the last-use notice.
     */
    private void MostrarNumberCounter(final counter_detalle mCounterSeleccionado, final String[] valores) {

        RelativeLayout mlayout = new RelativeLayout(getActivity());

        final NumberPicker aNumberPicker = new NumberPicker(getActivity());
        aNumberPicker.setMinValue(1);
        // Displayed values are set before the maximum, and the maximum equals the array length, so
        // each picker value from 1 to length has a label.
        aNumberPicker.setDisplayedValues(valores);
        aNumberPicker.setMaxValue(valores.length);

        // The outer layout is 50 by 50 pixels; the picker inside it keeps its own size and is
        // centered horizontally.
        RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(50, 50);

        RelativeLayout.LayoutParams numPicerParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPicerParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mlayout.setLayoutParams(numPicerParams);
        mlayout.addView(aNumberPicker, numPicerParams2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        builder.setMessage("How many counters do you need?");
        builder.setView(mlayout);
        builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (mCounterSeleccionado.getTotal() - mCounterSeleccionado.getUsed() >= Integer.parseInt(valores[aNumberPicker.getValue() - 1])) {
                    mCounterSeleccionado.setUsed(mCounterSeleccionado.getUsed() + Integer.parseInt(valores[aNumberPicker.getValue() - 1]));
                    db.modificarDetalleCounter(mCounterSeleccionado);

                    // The notice appears only when this use exactly empties the counter.
                    if (mCounterSeleccionado.getTotal() == mCounterSeleccionado.getUsed()) {
                        MostrarAviso("This is the last " + mCounterSeleccionado.getName() + "!");
                    }
                } else {
                    Toast.makeText(getActivity(), "You don't have enought counters for use this feature", Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Shows a message dialog with a single Ok button that closes it.
     */
    private void MostrarAviso(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        builder.setMessage(mensaje);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adapter over counter names whose item ids are the names' positions. When names repeat, the
     * map keeps the last position, so repeated names share that id.
     */
    private class mArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public mArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Looks the id up by the row's text, so each row needs a non-null name, which the
            // caller provides.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Feature details of the spellbook in database order. Rows in ListaSpells carry their ids, and
     * ListaPosicionOriginales indexes into this list.
     */
    ArrayList<featureDetalle> FeatureSeleccionado = new ArrayList<>();

    /**
     * Rows handed to the adapter: one header per level, followed by that level's features.
     */
    ArrayList<spell> ListaSpells = new ArrayList<>();

    /**
     * Positions in ListaSpells of the header rows.
     */
    ArrayList<Integer> ListaPosicionCabecera = new ArrayList<>();

    /**
     * For each feature row, in ListaSpells order, its index in FeatureSeleccionado.
     */
    ArrayList<Integer> ListaPosicionOriginales = new ArrayList<>();

    /**
     * Builds the rows level by level, from the lowest level present to the highest, scanning all
     * details for each level. Example: details [A level 2, B level 1, C level 1] give rows [H1, B,
     * C, H2, A], header positions [0, 3] and original indexes [1, 2, 0]. An empty
     * FeatureSeleccionado gives the range 100 down to -1, so no rows are built.
     */
    public void LlenarLista() {
        int minLevel = buscarMinimoLevel();
        int maxLevel = buscarMaximoLevel();
        int cantidadOriginales = 0;
        int idCabecera = -1;
        ListaPosicionCabecera.clear();
        ListaPosicionOriginales.clear();
        ListaSpells.clear();
        for (int j = minLevel; j <= maxLevel; j++) {
            // Reset for each level and increased for every detail scanned, so it equals the index
            // in FeatureSeleccionado of the detail being looked at.
            cantidadOriginales = 0;
            Boolean primerFeatureAgregado = false;
            for (featureDetalle mDetalle : FeatureSeleccionado) {
                if (mDetalle.getObjetoFeature().getLevel() == j) {
                    ListaPosicionOriginales.add(cantidadOriginales);
                    if (!primerFeatureAgregado) {
                        //cabecera del level con id negativo
                        String subtituloPrimaryText = "Feature " + mLevelManager.obtenerDescripcionLevel(mDetalle.getObjetoFeature().getLevel(), false);
                        // Header ids run -1, -2 and so on, so each header id differs from the
                        // others. Apart from its level and title, a header's fields are blank.
                        spell spellObjetoCabecera = new spell(idCabecera, subtituloPrimaryText.toUpperCase(), "", mDetalle.getObjetoFeature().getLevel(), "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", true, "", false, false);
                        ListaPosicionCabecera.add(ListaSpells.size());
                        spellObjetoCabecera.setIcon("");
                        ListaSpells.add(spellObjetoCabecera);
                        idCabecera--;
                        primerFeatureAgregado = true;
                    }
                    // The detail's active flag goes into the slot read back by getFavorite, so
                    // favorite 1 marks an added feature. The icon below, clearSeleccionSpells and
                    // CambiarActionBar all rely on that.
                    spell spellobjeto = new spell(mDetalle.getId(), mDetalle.getObjetoFeature().getName(), mDetalle.getObjetoFeature().getColor(), mDetalle.getObjetoFeature().getLevel(), "", "", "", "", mDetalle.getObjetoFeature().getDescription(), "", "", mDetalle.getActivo(), 0, 0, 0, 0, 0, 0, 0, 0, "", false, "", false, false);
                    spellobjeto.setIdClaseSpellbook(mDetalle.getIdSpellbookClass());
                    spellobjeto.setIcon(spellobjeto.getFavorite() == 1 ? "SPELLBOOK" : "GENERAL");


                    ListaSpells.add(spellobjeto);
                }

                cantidadOriginales++;
            }
        }
        // A new adapter is made on each call, so any selection held by the old one is dropped; the
        // adapter also receives this fragment.
        spellAdapter = new SpellByClassAdapter(ListaSpells, getActivity(), this, "feature_spellbook", null);


        //seteo mis clases para mis spells :D
        spellAdapter.ListasClasesSpellbook = mListaClasesSpellbook;
        spellAdapter.notifyDataSetChanged();
        listView.setAdapter(spellAdapter);

    }

    LevelManager mLevelManager = new LevelManager();

    boolean onResumenCargado = false;

    /**
     * The spellbook's class list, taken from arguments or saved state. Its names are filled in
     * from mListaClases, and it is handed to each new adapter.
     */
    ArrayList<spellbookClass> mListaClasesSpellbook;

    @Override
    public void onResume() {
        super.onResume();

        // The arguments are read here and cleared at the end of this method. Later resumes
        // therefore keep the current fields and only reload features and rows.
        onResumenCargado = getArguments().getBoolean("CARGAR", false);
        if (getArguments().getSerializable("SPELLBOOK") != null) {
            mSpellbook = (spellbook) getArguments().getSerializable("SPELLBOOK");
        }

        if (getArguments().getSerializable("LISTA_CLASES_SPELLBOOK") != null) {
            mListaClasesSpellbook = (ArrayList<spellbookClass>) getArguments().getSerializable("LISTA_CLASES_SPELLBOOK");
        }

        LlenarNombreClasesSpellbook();
        onResumenCargado = false;
        // Without a spellbook, FeatureSeleccionado keeps its earlier contents, and LlenarLista
        // shows those.
        if (mSpellbook != null) {
            TraerDataFeature();
        }

        if (FeatureSeleccionado != null) {
            LlenarLista();
        }
        getArguments().clear();
    }

    /**
     * Copies each spellbook class's name from the class whose id equals its class id; an entry
     * with no match keeps its current name.
     */
    private void LlenarNombreClasesSpellbook() {
        if (mListaClasesSpellbook != null) {
            for (spellbookClass mClassSpellbook : mListaClasesSpellbook) {
                for (clase claseTabla : mListaClases) {
                    if (mClassSpellbook.getClase() == claseTabla.getId()) {
                        mClassSpellbook.setName(claseTabla.getName());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reloads FeatureSeleccionado from the database. A detail tied to a class is kept only when
     * that class is in the spellbook's list. Each kept detail gets its feature's counter and a
     * display color: the class color, or the text color for features owned by the spellbook.
     */
    private void TraerDataFeature() {
        FeatureSeleccionado.clear();
        for (featureDetalle mDetalle : db.traerFeatures_Spellbook(mSpellbook.getId())) {
            //si pertenece al spellbook se guarda un -1 en clase
            if (mDetalle.getIdSpellbookClass() != -1) {
                for (spellbookClass mClaseSpellbook : mSpellbook.getListaClases()) {
                    if (mClaseSpellbook.getId() == mDetalle.getIdSpellbookClass()) {
                        mDetalle.getObjetoFeature().setCounter(db.traercounter_parent(mDetalle.getObjetoFeature().getId()));
                        //reemplazo el color feature por el color de la clase
                        mDetalle.getObjetoFeature().setColor(mClaseSpellbook.getColor());
                        FeatureSeleccionado.add(mDetalle);
                        break;
                    }
                }
            } else {
                mDetalle.getObjetoFeature().setCounter(db.traercounter_parent(mDetalle.getObjetoFeature().getId()));
                //reemplazo el color feature por el color de texto
                mDetalle.getObjetoFeature().setColor(getResources().getString(R.color.text_color));
                FeatureSeleccionado.add(mDetalle);
            }
        }
    }

    //convierte la posicion en la lista (descontando cabeceras) en el indice de FeatureSeleccionado
    private int ObtenerPosicionReal(int position) {
        // Subtracts one from the position for each header row before it, which gives the feature
        // row's ordinal, then maps that ordinal through ListaPosicionOriginales. With the rows
        // from LlenarLista's example, position 4 (A) passes the headers at 0 and 3, becomes 2, and
        // maps to index 0.
        int p = 0;
        int posicionReal = position;
        for (int i = 0; i < ListaSpells.size(); i++) {
            for (int j = 0; j < ListaPosicionCabecera.size(); j++) {
                if (i < position) {
                    if (i == ListaPosicionCabecera.get(j)) {
                        posicionReal--;
                    }
                }
            }
        }
        p = ListaPosicionOriginales.get(posicionReal);


        return p;
    }

    /**
     * Rebuilds the rows from the current FeatureSeleccionado without reloading it; the id argument
     * is not read.
     */
    public void FeatureRemovido(int idFeature) {
        LlenarLista();
    }


    //region ACTIONBAR

    private int buscarMinimoLevel() {
        // Starts at 100 so that any lower level replaces it; buscarMaximoLevel starts at -1 in the
        // same way.
        int levelMinimo = 100;
        for (featureDetalle mDetalle : FeatureSeleccionado) {
            if (mDetalle.getObjetoFeature().getLevel() < levelMinimo) {
                levelMinimo = mDetalle.getObjetoFeature().getLevel();
            }
        }

        return levelMinimo;
    }

    private int buscarMaximoLevel() {
        int levelMaximo = -1;
        for (featureDetalle mDetalle : FeatureSeleccionado) {
            if (mDetalle.getObjetoFeature().getLevel() > levelMaximo) {
                levelMaximo = mDetalle.getObjetoFeature().getLevel();
            }
        }

        return levelMaximo;
    }

    /**
     * Adjusts the selection bar to the selected rows. Zero hides the bar, finishes the action mode
     * and clears the selection. A single row shows Add if it is inactive, or Leave and Use if it
     * is active. Several rows show Add only when none is active, Leave only when all are active,
     * and none of the three when they are mixed. The action mode starts at most once per
     * selection, its title shows the count, and the banner is hidden while anything is selected.
     */
    public void CambiarActionBar(int cantidadSeleccionados, ArrayList<spell> SpellSeleccionado) {
        switch (cantidadSeleccionados) {
            case 0:
                //tengo que sacar el action mode

                ((TabsSpellbook) getActivity()).PosicionFabButton(false);
                ((TabsSpellbook) getActivity()).OcultarHeader(false);
                if (mMode != null) {
                    mMode.finish();
                    isActionModeShowing = false;
                }

                layoutButtonsSpells.setVisibility(View.GONE);

                ((TabsSpellbook) getActivity()).PosicionFabButton(true);

                clearSeleccionSpells();
                break;

            default:
                if (cantidadSeleccionados == 1) {
                    int countFavorite = 0;
                    for (spell mSpellSeleccionado : SpellSeleccionado) {

                        if (mSpellSeleccionado.getFavorite() == 1) {
                            countFavorite++;
                        }
                    }

                    // Only one row is selected here, so the count is 0 for an inactive feature and
                    // 1 for an active one.
                    if (countFavorite == 0) {

                        btnLeave.setVisibility(View.GONE);
                        btnUse.setVisibility(View.GONE);
                        btnAdd.setVisibility(View.VISIBLE);
                    } else {

                        btnAdd.setVisibility(View.GONE);
                        btnLeave.setVisibility(View.VISIBLE);
                        btnUse.setVisibility(View.VISIBLE);
                    }

                    layoutButtonsSpells.setVisibility(View.VISIBLE);
                    ((TabsSpellbook) getActivity()).PosicionFabButton(false);

                    ((TabsSpellbook) getActivity()).OcultarHeader(true);
                    if (!isActionModeShowing) {
                        mMode = ((TabsSpellbook) getActivity()).startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(getActivity()));
                        isActionModeShowing = true;
                        ((TabsSpellbook) getActivity()).PosicionFabButton(true);
                    }
                    mostrarBannerAds(false);
                } else {
                    int countFavorite = 0;
                    int countNoFavorite = 0;
                    for (spell mSpellSeleccionado : SpellSeleccionado) {
                        if (mSpellSeleccionado.getFavorite() == 0) {
                            countNoFavorite++;
                        }
                        if (mSpellSeleccionado.getFavorite() == 1) {
                            countFavorite++;
                        }
                    }
                    // Delete and the clear button are not touched here; their visibility stays as
                    // the layout sets it.
                    if (countFavorite == 0) {
                        btnLeave.setVisibility(View.GONE);
                        btnAdd.setVisibility(View.VISIBLE);
                        btnUse.setVisibility(View.GONE);
                    } else if (countNoFavorite == 0) {
                        btnLeave.setVisibility(View.VISIBLE);
                        btnAdd.setVisibility(View.GONE);
                        btnUse.setVisibility(View.GONE);
                    } else {
                        btnLeave.setVisibility(View.GONE);
                        btnUse.setVisibility(View.GONE);
                        btnAdd.setVisibility(View.GONE);
                    }

                    layoutButtonsSpells.setVisibility(View.VISIBLE);
                    ((TabsSpellbook) getActivity()).PosicionFabButton(false);
                    ((TabsSpellbook) getActivity()).OcultarHeader(true);
                    if (!isActionModeShowing) {

                        mMode = ((TabsSpellbook) getActivity()).startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(getActivity()));

                        isActionModeShowing = true;

                        ((TabsSpellbook) getActivity()).PosicionFabButton(true);
                    }
                    mostrarBannerAds(false);
                }
                break;
        }

        if (mMode != null) {

            mMode.setTitle(String.valueOf(cantidadSeleccionados));
        }
    }

    /**
     * Returns each row's icon to its active state, empties the adapter's selection, ends the
     * action mode and reattaches the adapter so the rows redraw. It then hides the buttons and
     * brings back the banner. It does nothing before the first LlenarLista.
     */
    public void clearSeleccionSpells() {
        if(spellAdapter!=null) {
            for (int k = 0; k < spellAdapter.SpellList.size(); k++) {
                if (spellAdapter.SpellList.get(k).getFavorite() == 0) {
                    spellAdapter.SpellList.get(k).setIcon("GENERAL");
                } else {
                    spellAdapter.SpellList.get(k).setIcon("SPELLBOOK");
                }

            }
            spellAdapter.SpellSeleccionado.clear();
            spellAdapter.checkedCount = 0;
            if (mMode != null) {
                mMode.finish();
            }
            isActionModeShowing = false;
            listView.setAdapter(spellAdapter);

            layoutButtonsSpells.setVisibility(View.GONE);

            ((TabsSpellbook) getActivity()).PosicionFabButton(false);

            mostrarBannerAds(true);
        }

    }

    //endregion

    //region ADS
    private AdView adView;

    LinearLayout linlayAds;

    boolean donate = false;

    boolean timeRemoveAds = false;

    /**
     * When ads are allowed, shows or hides the banner and re-anchors the list either above the
     * banner or above the button bar. When ads are removed, the layout is left alone.
     */
    private void mostrarBannerAds(boolean mostrar) {
        if (donate || timeRemoveAds) {
            //no debo mostrarlo su pago o por peguite en horas
        } else {
            if (mostrar) {
                linlayAds.setVisibility(View.VISIBLE);
                //acomodo a la lista listview
                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                // The old anchor is removed first, so the list keeps only one ABOVE rule.
                linearParams.removeRule(RelativeLayout.ABOVE);
                linearParams.addRule(RelativeLayout.ABOVE, R.id.linlay_banner_ads);
                listView.setLayoutParams(linearParams);
            } else {
                linlayAds.setVisibility(View.GONE);
                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                linearParams.removeRule(RelativeLayout.ABOVE);
                linearParams.addRule(RelativeLayout.ABOVE, R.id.layoutButtons_tabs);
                listView.setLayoutParams(linearParams);
                //no es necesario eliminar el ads view porque solo lo genero una vez
            }
        }
    }
    //endregion

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // FeatureSeleccionado is not saved; onResume rebuilds it from the database.
        outState.putSerializable(STATE_SPELLBOOK, mSpellbook);
        outState.putSerializable(STATE_LISTA_SPELLBOOKCLASS, mListaClasesSpellbook);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

}
