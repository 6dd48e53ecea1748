/*
 * Shows the features of one spellbook as a list grouped by level, and lets the user check rows and
 * then add them to the spellbook, leave them, delete them or spend uses from their counters. On
 * resume, the spellbook and its classes come from the fragment arguments. TraerDataFeature then
 * loads the feature details from DBHelper into FeatureSeleccionado, and LlenarLista turns them
 * into spell rows with one header row per level, plus two index lists that ObtenerPosicionReal
 * uses to map a tapped row back to its feature. Selection state lives in the SpellByClassAdapter,
 * and CambiarActionBar shows the buttons that fit the checked rows. Add, leave, use and a
 * confirmed delete all end with clearSeleccionSpells and a rebuild by LlenarLista. The ad banner
 * hides while rows are checked and returns when the selection is cleared, unless a donate
 * preference or a recent ad removal keeps it out of play.
 */
package com.belrador.spellbooks.TabsSpellbook;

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
import com.belrador.utils.BaseFragment;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that also serves as the click listener for its five action buttons, telling them apart
 * in onClick by view id.
 */
public class FrgTabFeature extends BaseFragment implements View.OnClickListener {

    ObservableListView listView;
    SpellByClassAdapter spellAdapter;
    DBHelper db;
    /**
     * Set when CambiarActionBar starts the contextual action mode and cleared when it is finished,
     * so that checking more rows does not start a second one.
     */
    boolean isActionModeShowing;
    Button btnDelete;
    Button btnAdd;
    Button btnLeave;
    Button btnCancel;
    Button btnUse;
    LinearLayout layoutButtonsSpells;
    /**
     * Classes of the shown spellbook, taken from the arguments or saved state;
     * LlenarNombreClasesSpellbook fills in their names and LlenarLista hands the list to the
     * adapter.
     */
    ArrayList<spellbookClass> mListaClasesSpellbook;
    /**
     * All classes from the database, loaded in onCreateView and used here only to look up class
     * names by id.
     */
    ArrayList<clase> mListaClases;
    /**
     * Spellbook whose features are shown; most database calls key on its id, so code that reads it
     * relies on onResume or a restored state having set it.
     */
    spellbook mSpellbook;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView and
     * onActivityCreated.
     */
    public static String STATE_SPELLBOOK = "mSpellbook";
    public static String STATE_LISTA_SPELLBOOKCLASS = "mListaSpellbookClass";

    /**
     * Contextual action mode started from CambiarActionBar; finished when the selection drops to
     * zero or is cleared.
     */
    ActionMode mMode;
    /**
     * Rows given to the adapter, rebuilt by LlenarLista: for each level present, a header row
     * followed by one spell built from each feature of that level.
     */
    ArrayList<spell> ListaSpells = new ArrayList<>();
    /**
     * Indexes in ListaSpells where header rows sit; ObtenerPosicionReal counts these to skip
     * headers.
     */
    ArrayList<Integer> ListaPosicionCabecera = new ArrayList<>();
    /**
     * For each non-header row, in list order, the index of its feature in FeatureSeleccionado,
     * because rows are sorted by level while that list keeps database order.
     */
    ArrayList<Integer> ListaPosicionOriginales = new ArrayList<>();

    /*para cargar admob banner*/
    private AdView adView;
    /**
     * Ad unit id handed to BannerSpellbook in onCreateView.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Read from the preference_donate setting; when true, mostrarBannerAds leaves the banner
     * alone.
     */
    boolean donate = false;
    /**
     * Set from BannerSpellbook.checkTimeRemoveAds; when true, mostrarBannerAds also leaves the
     * banner alone.
     */
    boolean timeRemoveAds = false;
    BannerSpellbook mAdBanner;

    //Log TAG
    private static String TAG = "TAB_FEATURES";

    //Para los components
    ArrayList<featureDetalle> FeatureSeleccionado = new ArrayList<>();

    LevelManager mLevelManager = new LevelManager();

    /**
     * Argument key for a row to scroll to once the list has been laid out; used only when the host
     * activity takes the scroll callbacks.
     */
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    /**
     * Builds the view, wires the list click, the buttons, scrolling and the ad banner, and loads
     * the class table; the feature data itself is loaded later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Selecionamos el layout de features
        View view = inflater.inflate(R.layout.frg_tab_feature, container, false);

        //Seteamos el ListView
        listView = view.findViewById(R.id.listViewSlots);
        // Passes a padding view as the list's leading row, which is why item clicks skip position
        // 0 and subtract one.
        setDummyDataWithHeader(listView, inflater.inflate(R.layout.padding, listView, false));

        db = new DBHelper(getActivity());

        //Si hay datos guardados, cargar el spellbook guardado
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored; onResume may replace both values again
            // from the arguments.
            mSpellbook = (spellbook) savedInstanceState.getSerializable(STATE_SPELLBOOK);
            mListaClasesSpellbook = (ArrayList<spellbookClass>) savedInstanceState.getSerializable(STATE_LISTA_SPELLBOOKCLASS);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the padding row; the rest are shifted by one so they line up with
                // ListaSpells indexes.
                if (position > 0) {
                    Intent intent = new Intent(getActivity(), ActivityFeature.class);
                    // Maps the row to its feature detail, reloads the feature by its code, and
                    // attaches its parent counter so the detail screen gets the counter too.
                    feature mFeature = db.TraerFeature_PorCodigo(FeatureSeleccionado.get(ObtenerPosicionReal(position - 1)).getIdFeature());
                    counter mCounter = db.traercounter_parent(mFeature.getId());
                    mFeature.setCounter(mCounter);
                    intent.putExtra("FEATURE", mFeature);
                    intent.putExtra("VIEW_MODE", true);
                    // The detail screen gets the spellbook's class list and id, so mSpellbook must
                    // be set before any row can be opened.
                    intent.putExtra("LISTA_CLASES", mSpellbook.getListaClases());
                    intent.putExtra("ID_SPELLBOOK", mSpellbook.getId());
                    intent.putExtra("TIPO", "spellbook");
                    startActivity(intent);
                }
            }
        });

        //asignamos la lista de botones
        layoutButtonsSpells = view.findViewById(R.id.tabFeature_buttons);

        //asignamos los botones
        btnDelete = view.findViewById(R.id.tabFeature_btnDelete);
        btnAdd = view.findViewById(R.id.tabFeature_btnAdd);
        btnCancel = view.findViewById(R.id.tabFeature_btnClearSpellSeleccionado);
        btnLeave = view.findViewById(R.id.tabFeature_btnLeave);
        btnUse = view.findViewById(R.id.tabFeature_btnUse);

        //le ponemos el Listener
        btnAdd.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnLeave.setOnClickListener(this);
        btnUse.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        Activity parentActivity = getActivity();
        // Scroll wiring runs only when the host activity implements the scroll callbacks;
        // otherwise the list scrolls on its own and the initial position is ignored.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            Bundle args = getArguments();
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

            // Scroll events from this list are reported to the host activity.
            listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        // Loaded here so that LlenarNombreClasesSpellbook, which runs in onResume after this, has
        // names to copy.
        mListaClases = db.TraerClases();

        //Cargamos admobs
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A donating user never gets banner changes from mostrarBannerAds.
        donate = mPrefs.getBoolean("preference_donate", false);

        //Para ver si se removieron los ads, admob
        mAdBanner = new BannerSpellbook(getActivity(), AD_UNIT_ID, TAG);
        // Checked before initAds so that timeRemoveAds is known by the time mostrarBannerAds is
        // first called.
        timeRemoveAds = mAdBanner.checkTimeRemoveAds();
        mAdBanner.initAds(view);

        return view;
    }

    /**
     * Sets timeRemoveAds from two stored times: true only while less than two hours have passed
     * since the stored click time.
     */
    private void VerificarTipoRemoveAds() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long mTimeClick = prefs.getLong("CLICK_TIME_REMOVE_ADS", -1);
        long mLastTime = prefs.getLong("LAST_TIME_REMOVE_ADS", -1);

        // Neither time was ever stored, so no removal is in effect.
        if (mTimeClick == -1 && mLastTime == -1) {
            timeRemoveAds = false;
            return;
        }

        // A last time later than now (for example, after the device clock was set back) cancels
        // the removal rather than extending it.
        if (Calendar.getInstance().getTimeInMillis() - mLastTime < 0) {
            timeRemoveAds = false;
            return;
        }
        // los ads se quitan por 2 horas desde el click
        if (Calendar.getInstance().getTimeInMillis() - mTimeClick < 7200000) {
            timeRemoveAds = true;
        } else {
            timeRemoveAds = false;
        }
    }


    /**
     * Returns true only when there is an active network that reports both connected and available;
     * with no active network it returns false.
     */
    private boolean checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable();
    }

    /**
     * Restores the same two values as onCreateView, from the same saved bundle.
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
     * Creates this spellbook's first counter detail for a counter, with nothing used and a total
     * that TraerTotalCounter derives from the levels.
     */
    private void AgregarCounterSpellbook(counter mCounterSelected, int IdSpellbookClass) {
        counter_detalle mCounter = new counter_detalle();

        mCounter.setIdCounter(mCounterSelected.getId());
        mCounter.setName(mCounterSelected.getName());
        mCounter.setDescription(mCounterSelected.getDescription());
        mCounter.setIdSpellbook(mSpellbook.getId());
        mCounter.setIdSpellbookClass(IdSpellbookClass);
        mCounter.setUsed(0);
        // IdSpellbookClass -1 means the feature is not bound to a class, so the total is based on
        // the sum of all class levels.
        mCounter.setTotal(TraerTotalCounter(mCounterSelected, IdSpellbookClass));

        db.insertarDetalleCounter(mCounter);

    }

    /**
     * Picks the counter total for a level, walking the level tiers in list order so that the last
     * tier at or below the level wins. Example: tiers (1→2),(5→3),(11→4) at level 6 give 2, then
     * 3, then skip 11, so the result is 3. No matching tier, or no matching class, gives 0.
     */
    private int TraerTotalCounter(counter counterSelected, int IdSpellbookClass) {
        int mTotal = 0;
        int mLevelSeleccionado = 0;
        for (spellbookClass sb : mSpellbook.getListaClases()) {

            // For a feature not bound to a class, the levels of all classes are added, e.g. levels
            // 3 and 4 give 7.
            if (IdSpellbookClass == -1) {
                mLevelSeleccionado += sb.getLevel();
            } else {
                if (sb.getId() == IdSpellbookClass) {
                    mLevelSeleccionado = sb.getLevel();
                }
            }

        }

        // Correct picking relies on the tiers being ordered by ascending level, since a later
        // match overwrites an earlier one.
        for (totalXLevel tx : counterSelected.getListaTotalLevel()) {
            if (mLevelSeleccionado >= tx.getLevel()) {
                mTotal = tx.getTotal();
            }
        }

        return mTotal;
    }

    /**
     * Recomputes the total of an existing counter detail from the tiers and saves it; the used
     * count is left as it was.
     */
    private void ActualizarCounter(counter counterSelected, counter_detalle counterCheckeado, spellbookClass spellbookClass) {

        for (totalXLevel tx : counterSelected.getListaTotalLevel()) {

            // A null class means the spellbook's own level is used; TraerIdClaseSeleccionada
            // returns null for single-class spellbooks and when no class matches.
            if (spellbookClass == null) {
                if (tx.getLevel() <= mSpellbook.getLevel())
                    counterCheckeado.setTotal(tx.getTotal());

            } else {
                if (tx.getLevel() <= spellbookClass.getLevel()) {
                    counterCheckeado.setTotal(tx.getTotal());
                }
            }

        }
        //modificamos
        db.modificarDetalleCounter(counterCheckeado);
    }

    /**
     * Finds the spellbook class with the given id; returns null when the spellbook has exactly one
     * class, or when no class has that id.
     */
    private spellbookClass TraerIdClaseSeleccionada(int SpellbookClass) {
        spellbookClass spellbookClassSeleccionado = null;
        // With a single class, the caller falls back to the spellbook level instead of a class
        // level.
        if (mSpellbook.getListaClases().size() == 1)
            return null;

        for (spellbookClass sb : mSpellbook.getListaClases()) {
            if (sb.getId() == SpellbookClass)
                spellbookClassSeleccionado = sb;
        }
        return spellbookClassSeleccionado;
    }

    /**
     * Every action matches checked rows to feature details by id, which works because LlenarLista
     * builds each row with its feature detail's id; header rows carry negative ids.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tabFeature_btnClearSpellSeleccionado:
                clearSeleccionSpells();
                break;
            case R.id.tabFeature_btnDelete:
                /*recorremos el spellitem seleccionado para obtener el id*/
                boolean mFeatureClase = false;
                // First pass only detects whether any checked feature is not of type spellbook, so
                // the dialog can warn that those will be kept.
                for (spell itemSpell : spellAdapter.SpellSeleccionado) {
                    for (featureDetalle mFeature : FeatureSeleccionado) {
                        if (mFeature.getId() == itemSpell.getId()) {
                            if (!mFeature.getObjetoFeature().getType().equals("spellbook")) {
                                mFeatureClase = true;
                            }
                        }
                    }
                }
                // Copied to a final local so the dialog's listener can read it.
                final boolean mFeatureFromClass = mFeatureClase;

                //Enviamos un dialog para confirmar la eliminacion del/los feature/s segun sea el caso
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
                builder.setMessage("Are you sure to delete the selected feature from your spellbook?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The warning is shown once, even if several class features are
                                // checked.
                                if (mFeatureFromClass) {
                                    Toast.makeText(getActivity(), "Only the features created in this spellbook will be deleted!", Toast.LENGTH_LONG).show();
                                }

                                //eliminamos los features seleccionados creados en el spellbook
                                for (spell itemSpell : spellAdapter.SpellSeleccionado) {
                                    for (featureDetalle mFeature : FeatureSeleccionado) {
                                        if (mFeature.getId() == itemSpell.getId()) {
                                            // Only features of type spellbook are removed; the
                                            // others stay checked in the data but are left
                                            // untouched.
                                            if (mFeature.getObjetoFeature().getType().equals("spellbook")) {
                                                //eliminamos el counterDetalle
                                                if (mFeature.getObjetoFeature().getCounter() != null) {
                                                    // The counter's details and then the counter itself
                                                    // are removed before the feature detail and feature,
                                                    // so no detail is left pointing at a deleted
                                                    // counter.
                                                    db.eliminarDetalleCounter_PorCounter(mFeature.getObjetoFeature().getCounter().getId());
                                                    db.eliminarCounter(mFeature.getObjetoFeature().getCounter().getId());
                                                }
                                                db.eliminarDetalleFeature(mFeature.getId());
                                                db.eliminarFeaturePorCodigo(mFeature.getIdFeature());
                                            }
                                        }
                                    }
                                }


                                //recargamos los features del spellbook
                                TraerDataFeature();
                                //limpiamos la seleccion
                                clearSeleccionSpells();
                                // Rebuilds the rows from the reloaded features, since deleted ones
                                // must disappear from the list.
                                LlenarLista();

                                dialog.cancel();
                            }
                        }
                );
                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.tabFeature_btnAdd:
                // Marks each checked feature active and creates or refreshes its counter detail
                // for this spellbook.
                for (spell itemSpell : spellAdapter.SpellSeleccionado) {
                    for (featureDetalle mFeature : FeatureSeleccionado) {
                        if (mFeature.getId() == itemSpell.getId()) {
                            mFeature.setActivo(1);
                            db.modificarDetalleFeature(mFeature);

                            //Si hay counters los agregamos 
                            if (mFeature.getObjetoFeature().getCounter() != null) {

                                //Si ya existe un counter, cargarlo para modificar
                                counter_detalle mCounterModificar = null;
                                // The counter detail is looked up by counter id and spellbook id;
                                // null means this spellbook has none yet.
                                mCounterModificar = db.traerCounterPorCodigo(mFeature.getObjetoFeature().getCounter().getId(), mSpellbook.getId());

                                //Verificamos si hay o no counters creados
                                if (mCounterModificar != null) {

                                    // An existing detail only gets its total recomputed, so uses
                                    // already spent are kept.
                                    ActualizarCounter(mFeature.getObjetoFeature().getCounter(), mCounterModificar, TraerIdClaseSeleccionada(mFeature.getIdSpellbookClass()));

                                } else {

                                    // A new detail starts with 0 used; the class id, which may be
                                    // -1, decides which levels set the total.
                                    AgregarCounterSpellbook(mFeature.getObjetoFeature().getCounter(), mFeature.getIdSpellbookClass());

                                }//cerramos if existe el counter seleccionado
                            } //cerramos si hay counter
                        }//cerramos si es el feature seleccionado
                    }//cerramos recorrido de todos los features cargados
                }//cerramos recorrido de todos los itemSpell seleccionados


                clearSeleccionSpells();
                LlenarLista();
                break;
            case R.id.tabFeature_btnLeave:
                for (spell itemSpell : spellAdapter.SpellSeleccionado) {
                    for (featureDetalle mFeature : FeatureSeleccionado) {
                        if (mFeature.getId() == itemSpell.getId()) {
                            // Deactivating also removes this spellbook's counter detail for the
                            // feature's counter, so adding it again starts from a new detail with
                            // used 0.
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
                // Use works on exactly one checked row; any other count shows a toast instead.
                if (spellAdapter.SpellSeleccionado.size() == 1) {
                    for (spell itemSpell : spellAdapter.SpellSeleccionado) {
                        for (featureDetalle mFeature : FeatureSeleccionado) {
                            //Si hay counter selecionar cual
                            if (mFeature.getId() == itemSpell.getId()) {
                                //Mostramos un infalte para seleccionar el counter
                                MostrarDialogSeleccionarCounter(mFeature);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Only can use a feature at a time!", Toast.LENGTH_SHORT).show();
                }
                // Selection is cleared right away, while the counter dialog may still be open; the
                // dialogs keep their own references.
                clearSeleccionSpells();
                LlenarLista();
                break;
        }

    }

    /**
     * Lists every counter detail of the spellbook, not just the feature's own; picking one with
     * uses left opens the number picker and closes this dialog.
     */
    public void MostrarDialogSeleccionarCounter(final featureDetalle mFeature) {
        //infalte el layout
        final Dialog mDialog = new Dialog(getActivity(), R.style.MyAlertDialogTheme);
        mDialog.setContentView(R.layout.dialog_select_counter);

        //--setear el listviewer
        ListView listViewCounter = mDialog.findViewById(R.id.dialogSelectCounter_listView);
        // A missing spellbook queries with id -1 instead of failing.
        final ArrayList<counter_detalle> mListaCounters = db.traerCounterPorSpellbook(mSpellbook != null ? mSpellbook.getId() : -1L);
        ArrayList<String> mNombresCounters = new ArrayList<>();
        for (int i = 0; i < mListaCounters.size(); i++) {
            // A null name is shown as an empty row so the adapter never gets null.
            mNombresCounters.add(mListaCounters.get(i).getName() != null ? mListaCounters.get(i).getName() : "");
        }
        final mArrayAdapter adaptador = new mArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, mNombresCounters);
        listViewCounter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                counter_detalle mCounterSeleccionado = mListaCounters.get(position);

                // Uses left on the counter, e.g. total 3 and used 1 give 2.
                int numberPickerRepeticiones = mCounterSeleccionado.getTotal() - mCounterSeleccionado.getUsed();
                // The array holds the labels "1" up to the uses left; the max with 0 keeps a
                // negative remainder from creating a negative-size array.
                String[] valores = new String[Math.max(numberPickerRepeticiones, 0)];
                for (int i = 1; i <= mCounterSeleccionado.getTotal() - mCounterSeleccionado.getUsed(); i++) {
                    valores[i - 1] = "" + i;
                }

                // With no uses left, the dialog stays open and only a toast is shown.
                if (numberPickerRepeticiones > 0) {
                    MostrarNumberCounter(mCounterSeleccionado, valores);
                    mDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "You don't have enought counters for use this feature", Toast.LENGTH_SHORT).show();
                }
            }
        });
        listViewCounter.setAdapter(adaptador);

        mDialog.show();
    }

    /**
     * Asks how many uses to spend, from 1 up to the uses left, and adds the choice to the detail's
     * used count.
     */
    private void MostrarNumberCounter(final counter_detalle mCounterSeleccionado, final String[] valores) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        final NumberPicker aNumberPicker = new NumberPicker(getActivity());
        aNumberPicker.setMinValue(1);
        aNumberPicker.setDisplayedValues(valores);
        // Max equals the number of labels, so picker value v shows label valores[v-1], which is
        // the number v.
        aNumberPicker.setMaxValue(valores.length);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(rp);
        layout.addView(aNumberPicker, numPicerParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        builder.setMessage("How many counters do you need?");
        builder.setView(layout);
        builder.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Checks the uses left again before spending. Example: total 3 and used 1
                        // give labels "1" and "2"; choosing 2 sets used to 3 and triggers the
                        // last-use notice.
                        if (mCounterSeleccionado.getTotal() - mCounterSeleccionado.getUsed() >= Integer.parseInt(valores[aNumberPicker.getValue() - 1])) {
                            mCounterSeleccionado.setUsed(mCounterSeleccionado.getUsed() + Integer.parseInt(valores[aNumberPicker.getValue() - 1]));
                            db.modificarDetalleCounter(mCounterSeleccionado);

                            // Used equal to total means the last use has just been spent.
                            if (mCounterSeleccionado.getTotal() == mCounterSeleccionado.getUsed()) {
                                MostrarAviso("This is the last " + mCounterSeleccionado.getName() + "!");
                            }

                        } else {
                            Toast.makeText(getActivity(), "You don't have enought counters for use this feature", Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a one-button message that only closes itself.
     */
    private void MostrarAviso(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
        builder.setMessage(mensaje);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Rebuilds ListaSpells and both index lists from FeatureSeleccionado, then sets a new adapter.
     * With no features, the minimum is 100 and the maximum is -1, so no rows are built.
     */
    public void LlenarLista() {

        // Every integer level from the lowest to the highest is scanned, including levels with no
        // features.
        int minimo = buscarMinimoLevel();
        int maximo = buscarMaximoLevel();
        ListaPosicionCabecera.clear();
        ListaPosicionOriginales.clear();
        ListaSpells.clear();

        int contadorLevel = 0, contadorModificacion = 0;
        // Header rows get ids -1, -2 and so on, one per level shown, so they never equal each
        // other.
        int contadorCounter = -1;
        for (int j = minimo; j <= maximo; j++) {
            // Counts the position in FeatureSeleccionado and restarts for each level, so
            // ListaPosicionOriginales stores true indexes into that list.
            contadorModificacion = 0;
            //sacamos todos los features por el nivel
            for (featureDetalle mFeature : FeatureSeleccionado) {


                if (mFeature.getObjetoFeature().getLevel() == j) {

                    // Example: features A(level 1), C(level 2), B(level 1) give 0 and 2 for level
                    // 1, then 1 for level 2, i.e. [0,2,1].
                    ListaPosicionOriginales.add(contadorModificacion);

                    //creamos el primer objeto spell header
                    if (contadorLevel == 0) {

                        // The header is added only before the first feature of a level, so levels
                        // without features get no header.
                        spell mSpellHeader = new spell(contadorCounter, ("Feature " + mLevelManager.obtenerDescripcionLevel(mFeature.getObjetoFeature().getLevel(), false)).toUpperCase(),
                                "", mFeature.getObjetoFeature().getLevel(), "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", true, "", false, false);
                        // The header's index is recorded before it is added, i.e. its position in
                        // ListaSpells.
                        ListaPosicionCabecera.add(ListaSpells.size());
                        mSpellHeader.setIcon("");

                        ListaSpells.add(mSpellHeader);
                        contadorCounter--;
                        contadorLevel = 1;
                    }

                    spell nuevoHechizo = new spell(mFeature.getId(), mFeature.getObjetoFeature().getName(), mFeature.getObjetoFeature().getColor(), mFeature.getObjetoFeature().getLevel(), "", "", "", "",
                            mFeature.getObjetoFeature().getDescription(), "", "", mFeature.getActivo(), 0, 0, 0, 0, 0, 0, 0, 0, "", false, "", false, false);
                    nuevoHechizo.setIdClaseSpellbook(mFeature.getIdSpellbookClass());
                    // The row's favorite flag decides its resting icon: 1 gives SPELLBOOK and
                    // anything else gives GENERAL, the same rule that clearSeleccionSpells
                    // applies.
                    nuevoHechizo.setIcon(nuevoHechizo.getFavorite() == 1 ? "SPELLBOOK" : "GENERAL");

                    ListaSpells.add(nuevoHechizo);

                }

                contadorModificacion++;
            }

            contadorLevel = 0;

        }


        // A new adapter is made on each rebuild, so any selection held by the old one is gone.
        spellAdapter = new SpellByClassAdapter(ListaSpells, getActivity(), this, "feature_spellbook", null);
        spellAdapter.ListasClasesSpellbook = mListaClasesSpellbook;

        //Seteamos el adaptador que tiene todos los spells
        spellAdapter.notifyDataSetChanged();
        listView.setAdapter(spellAdapter);
    }

    /**
     * Takes the spellbook and class list from the arguments when present, then loads and shows the
     * features. getArguments must not be null here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Marks the load as running until the class names have been filled in.
        onResumenCargado = getArguments().getBoolean("CARGAR", false);
        if (getArguments().getSerializable("SPELLBOOK") != null) {
            mSpellbook = (spellbook) getArguments().getSerializable("SPELLBOOK");
        }
        if (getArguments().getSerializable("LISTA_CLASES_SPELLBOOK") != null) {
            mListaClasesSpellbook = (ArrayList<spellbookClass>) getArguments().getSerializable("LISTA_CLASES_SPELLBOOK");
        }

        //Para cargar el nombre de las clsaes que se mostraran
        LlenarNombreClasesSpellbook();
        // Reset once the class names have been copied.
        onResumenCargado = false;

        // Without a spellbook there is no id to query, so features are not loaded.
        if (mSpellbook != null)
            TraerDataFeature();

        if (FeatureSeleccionado != null)
            LlenarLista();

        // Arguments are emptied after being read, so later resumes keep the current fields instead
        // of reapplying the first values.
        getArguments().clear();
    }

    /**
     * Set from the CARGAR argument in onResume and reset there after the class names are filled.
     */
    boolean onResumenCargado = false;

    /**
     * Copies each spellbook class's name from the matching row of mListaClases by class id;
     * classes with no match keep their current name.
     */
    private void LlenarNombreClasesSpellbook() {
        if (mListaClasesSpellbook != null) {
            for (spellbookClass sc : mListaClasesSpellbook) {
                for (clase cl : mListaClases) {
                    if (sc.getClase() == cl.getId()) {
                        sc.setName(cl.getName());
                        break;
                    }
                }

            }
        }
    }

    /**
     * Reloads this spellbook's feature details into FeatureSeleccionado, attaching each feature's
     * parent counter and a display color.
     */
    private void TraerDataFeature() {
        FeatureSeleccionado.clear();
        ArrayList<featureDetalle> mFeaturesSpellbook = db.traerFeatures_Spellbook(mSpellbook.getId());
        for (featureDetalle mFeature : mFeaturesSpellbook) {
            // A class-bound feature is kept only if its class is among the spellbook's classes,
            // and it takes that class's color; features of other classes are dropped.
            if (mFeature.getIdSpellbookClass() != -1) {
                for (spellbookClass sc : mSpellbook.getListaClases()) {
                    if (sc.getId() == mFeature.getIdSpellbookClass()) {
                        counter mCounter = db.traercounter_parent(mFeature.getObjetoFeature().getId());
                        mFeature.getObjetoFeature().setCounter(mCounter);
                        mFeature.getObjetoFeature().setColor(sc.getColor());
                        FeatureSeleccionado.add(mFeature);
                        break;
                    }
                }
            } else {
                //cargamos el counter
                counter mCounter = db.traercounter_parent(mFeature.getObjetoFeature().getId());
                mFeature.getObjetoFeature().setCounter(mCounter);

                // Features not bound to a class are always kept and use the default text color.
                mFeature.getObjetoFeature().setColor(getResources().getString(R.color.text_color));
                FeatureSeleccionado.add(mFeature);
            }
        }

    }

    /**
     * Turns a ListaSpells index into an index in FeatureSeleccionado by subtracting the headers
     * before it. Example with rows [H,A,B,H,C], headers [0,3] and originals [0,2,1]: index 4 drops
     * two headers to 2, and originals[2] is 1, which is C.
     */
    private int ObtenerPosicionReal(int posicion) {
        int posicionReal = posicion;

        for (int i = 0; i < ListaSpells.size(); i++) {

            //recorremos las pos de cabecera
            for (int j = 0; j < ListaPosicionCabecera.size(); j++) {

                // Only headers strictly before the position are counted.
                if (i < posicion) {
                    if (i == ListaPosicionCabecera.get(j))
                        posicionReal--;
                }

            }

        }

        //luego restarle la cantidad de objetos que son los encabezados hasta llegar a la posicion

        return ListaPosicionOriginales.get(posicionReal);
    }

    /**
     * Rebuilds the list; the position argument is not used.
     */
    public void FeatureRemovido(int mFeaturePosicion) {
        LlenarLista();
    }

    /**
     * Lowest feature level, starting from 100, so an empty list returns 100.
     */
    private int buscarMinimoLevel() {
        int mLevelMinimo = 100;
        for (featureDetalle mFeature : FeatureSeleccionado) {

            if (mFeature.getObjetoFeature().getLevel() < mLevelMinimo) {
                mLevelMinimo = mFeature.getObjetoFeature().getLevel();
            }


        }
        return mLevelMinimo;
    }

    /**
     * Highest feature level, starting from -1, so an empty list returns -1 and LlenarLista's level
     * loop does not run.
     */
    private int buscarMaximoLevel() {
        int mLevelMaximo = -1;
        for (featureDetalle mFeature : FeatureSeleccionado) {

            if (mFeature.getObjetoFeature().getLevel() > mLevelMaximo) {
                mLevelMaximo = mFeature.getObjetoFeature().getLevel();
            }
        }
        return mLevelMaximo;
    }

    /**
     * Shows the buttons that fit the checked rows and keeps the action mode and ad banner in step
     * with the count; a count of 0 ends the selection.
     */
    public void CambiarActionBar(int checkedCount, ArrayList<spell> spell) {

        if (checkedCount != 0) {

            // With several rows checked: Add only if none are in the spellbook, Leave only if all
            // are, and neither when they are mixed; Use is hidden because it needs exactly one
            // row.
            if (checkedCount != 1) {
                int mGeneralCount = 0, mFavoriteCount = 0;
                for (spell mItemSpell : spell) {
                    if (mItemSpell.getFavorite() == 0)
                        mGeneralCount++;

                    if (mItemSpell.getFavorite() == 1)
                        mFavoriteCount++;
                }
                // Favorite 1 counts a row as already in the spellbook.
                if (mFavoriteCount == 0) {
                    btnLeave.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);
                    btnUse.setVisibility(View.GONE);
                } else if (mGeneralCount == 0) {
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
                // The action mode is started only once per selection; its title is still updated
                // below on every call.
                if (!isActionModeShowing) {
                    mMode = ((TabsSpellbook) getActivity()).startSupportActionMode(new TabsSpellbook.AnActionModeOfEpicProportions(getActivity()));
                    isActionModeShowing = true;
                    ((TabsSpellbook) getActivity()).PosicionFabButton(true);
                }

                //ocultar adds
                mostrarBannerAds(false);

            } else {

                int mFavoriteCount = 0;
                for (spell mItemSpell : spell) {

                    if (mItemSpell.getFavorite() == 1)
                        mFavoriteCount++;
                }
                // With one row checked: Add if it is not in the spellbook, otherwise Leave and
                // Use.
                if (mFavoriteCount == 0) {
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

                //ocultar adds
                mostrarBannerAds(false);
            }
        } else {

            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            ((TabsSpellbook) getActivity()).OcultarHeader(false);
            // The flag is reset only when a mode exists to finish; clearSeleccionSpells below
            // resets it in any case.
            if (mMode != null) {
                // End the CAB
                mMode.finish();
                // clean the boolean var
                isActionModeShowing = false;
            }
            //ocultamos los botones
            layoutButtonsSpells.setVisibility(View.GONE);
            ((TabsSpellbook) getActivity()).PosicionFabButton(true);
            clearSeleccionSpells();


        }

        // The title shows the number of checked rows.
        if (mMode != null)
            this.mMode.setTitle(String.valueOf(checkedCount));


    }

    /**
     * Undoes every selection mark and hides the buttons; does nothing before the first LlenarLista
     * has created an adapter.
     */
    public void clearSeleccionSpells() {
        //si hay items seleccionados los deseleccionamos
        if (spellAdapter != null) {

            // Each row's icon is reset to its resting value, SPELLBOOK or GENERAL, from its
            // favorite flag.
            for (int i = 0; i < spellAdapter.SpellList.size(); i++) {
                if (spellAdapter.SpellList.get(i).getFavorite() == 0) {
                    spellAdapter.SpellList.get(i).setIcon("GENERAL");
                } else {
                    spellAdapter.SpellList.get(i).setIcon("SPELLBOOK");
                }

            }

            // The adapter's selection list and count are reset together so they agree.
            spellAdapter.SpellSeleccionado.clear();
            spellAdapter.checkedCount = 0;
            if (mMode != null)
                mMode.finish();
            isActionModeShowing = false;
            // Setting the adapter again redraws every row with the reset icons.
            listView.setAdapter(spellAdapter);
            layoutButtonsSpells.setVisibility(View.GONE);
            ((TabsSpellbook) getActivity()).PosicionFabButton(false);
            //mostrar adds
            mostrarBannerAds(true);
        }
    }

    /**
     * Shows or hides the banner and anchors the list above the banner or above the button bar, so
     * the two never overlap; nothing changes for donors or during a timed removal.
     */
    private void mostrarBannerAds(boolean mostar) {
        if (!donate && !timeRemoveAds) {
            if (mostar) {
                mAdBanner.adContainerView.setVisibility(View.VISIBLE);

                //ponemos el listview encima del banner
                RelativeLayout.LayoutParams rlpbuttonAdd = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                // The old ABOVE rule is removed before the new one is added, so the list is
                // anchored to only one view.
                rlpbuttonAdd.removeRule(RelativeLayout.ABOVE);
                rlpbuttonAdd.addRule(RelativeLayout.ABOVE, R.id.linlay_banner_ads);
                listView.setLayoutParams(rlpbuttonAdd);

            } else {
                mAdBanner.adContainerView.setVisibility(View.GONE);

                //ponemos el listview encima de los botones
                RelativeLayout.LayoutParams rlpbuttonAdd = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                rlpbuttonAdd.removeRule(RelativeLayout.ABOVE);
                rlpbuttonAdd.addRule(RelativeLayout.ABOVE, R.id.layoutButtons_tabs);
                listView.setLayoutParams(rlpbuttonAdd);
            }
        }
    }

    /**
     * Stores the spellbook and its classes so that onCreateView and onActivityCreated can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_SPELLBOOK, mSpellbook);
        outState.putSerializable(STATE_LISTA_SPELLBOOKCLASS, mListaClasesSpellbook);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    /*--Basico array adapter--*/
    private class mArrayAdapter extends ArrayAdapter<String> {
        //HashMap para mappear cada nombre con su numero de pos
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        //Constructor principal, Context context, int Resource al cual llenaremos, List<String> objects
        public mArrayAdapter(Context context, int textViewResourceId, List<String> values) {

            //indicamos al padre crear el ArrayAdapter con esos objetos y en ese resouces
            super(context, textViewResourceId, values);

            //metemos cada uno de los nombres a nuestro mapa con su index
            for (int i = 0; i < values.size(); ++i) {
                // Each name maps to its index, and a repeated name keeps only its last index, so
                // duplicates, such as several empty names, share one id.
                mIdMap.put(values.get(i), i);
            }
        }

        //Este metodo nos inidca el id del item en la posiscion indicada, toma el id de ese nombre en su mapa
        @Override
        public long getItemId(int position) {

            //obtenemos el nombre sleccionado
            String item = getItem(position);

            //obtenemos el id de ese nombre
            return mIdMap.get(item);

        }

        //Este metodo indica que los IDS se mantienen estables aunque se modifiquen los items
        @Override
        public boolean hasStableIds() {
            // Ids are the indexes recorded when the adapter was built, so they stay the same while
            // these rows are shown.
            return true;
        }
    }

}
