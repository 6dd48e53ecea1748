/*
 * Lets the user create, view or edit a feature record: its name, description, level, optional or
 * always mode, an attached spell and a counter whose total grows with level. onCreate reads the
 * intent extras to pick the mode, the context (tipo, spellbook id, class list) and the starting
 * feature, then CargarDatosEditables copies that feature into the widgets. Counter rows are
 * inserted into mContainerView ahead of its fixed last child, and row i mirrors entry i of the
 * counter's totalXLevel list. The "done" action hands the filled feature back to the caller with
 * result code 2, while "save" writes the feature, its counter and their detail rows through
 * DBHelper. featureNuevo is the state every method shares, and it is serialized across activity
 * recreation.
 */
package com.belrador.manage.feature;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.SpellDetail.SpellDetail;
import com.belrador.db.DBHelper;
import com.belrador.db.counter;
import com.belrador.db.counter_detalle;
import com.belrador.db.feature;
import com.belrador.db.featureDetalle;
import com.belrador.db.spell;
import com.belrador.db.spellbookClass;
import com.belrador.db.totalXLevel;
import com.belrador.manage.clases.SeleccionarSpell;
import com.belrador.utils.BaseActivity;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that also serves as the click listener for both help buttons, and as the tooltip
 * listener.
 */
public class ActivityFeature extends BaseActivity implements ToolTipsManager.TipListener, View.OnClickListener {

    //region Variables
    String modo = "new_feature";
    /**
     * viewMode comes from the VIEW_MODE extra. editMode comes from EDIT_MODE, or is switched on by
     * the edit menu action. Widgets are locked only when viewMode is true and editMode is false.
     */
    Boolean editMode = false, viewMode = false;
    DBHelper db;
    /**
     * Working copy of the feature being edited. An id of 0 makes FeatureSave insert it rather than
     * update it, and an id_spell of -1 means no spell is attached.
     */
    feature featureNuevo;
    TextView txtName;
    /**
     * txtContador shows the description length while the user types.
     */
    TextView txtDescripcion, txtMensajeSpell, txtNameSpell, txtLevelSpell, txtBookSpell,txtContador;
    /**
     * spnclass is looked up only in the spellbook context, so it stays null elsewhere.
     */
    Spinner spnLevel,spnclass;
    Button btnAttachSpell;
    Button btnAddCounter;
    RadioButton rbtOptional, rbtAlways;
    View layoutIncludeSpellAttached;
    ImageButton btnVerSpell, btnHelpCounter, btnHelpMode;
    ImageView btnRemoveSpell;
    /**
     * Header area for the counter rows. It is shown when a row is added and hidden when the last
     * row is deleted.
     */
    LinearLayout linlayCounter;
    /**
     * spinnerArrayLevel holds "1" to "20". spinnerArrayTotalCounter holds "No" followed by "1" to
     * "100".
     */
    List<String> spinnerArrayLevel, spinnerArrayTotalCounter;
    /**
     * Holds the counter rows followed by one fixed child that always stays last. A child count of
     * 1 therefore means there are no rows, and row index i equals the child index i.
     */
    private LinearLayout mContainerView;
    /**
     * The latest row added by the add button with no preset values. It is cleared when one of that
     * row's spinners reports a selection while a counter exists.
     */
    private View mExclusiveEmptyView;
    Menu menu;
    spell spellSeleccionado;
    private static final String STATE_FEATURE = "feature";
    /**
     * Context passed in the TIPO extra: "spellbook", "class", "race", or empty when absent. It
     * picks the menu actions and decides whether spellbook detail rows are written.
     */
    private String tipo;
    /**
     * Stays -1 unless a nonzero ID_SPELLBOOK extra arrives.
     */
    private int idSpellbook;
    /**
     * Classes of the current spellbook. With more than one class, a class spinner is shown whose
     * position 0 is "All" and whose position i+1 is class i.
     */
    private ArrayList<spellbookClass> mListaClases;
    LevelManager mLevelManager;

    //Help
    ToolTipsManager mToolTipsManager;
    RelativeLayout mRootLayout;
    /**
     * Alignment passed to each tooltip builder; onClick sets it to 1 before building.
     */
    int mAlign;
    /**
     * Character limit shown in the counter text. It is 0 until the description first gains focus,
     * and 1000 after that.
     */
    int totalCaracteres;
//endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature);
        spellSeleccionado = null;
        // -1 marks the absence of a spellbook context until the extras say otherwise.
        idSpellbook = -1;
        mLevelManager = new LevelManager();
        tipo = "";
        db = new DBHelper(this);
        mAlign = 0;
        totalCaracteres = 0;

        btnAttachSpell = findViewById(R.id.btnAttachSpell_feature);
        txtName = findViewById(R.id.txtName_feature);
        txtDescripcion = findViewById(R.id.txtDescription_feature);
        txtMensajeSpell = findViewById(R.id.activity_feature_txtMensajeSpell);
        spnLevel = findViewById(R.id.spnLevel_feature);
        rbtOptional = findViewById(R.id.rbtOptional_feature);
        rbtAlways = findViewById(R.id.rbtAlways_feature);
        btnVerSpell = findViewById(R.id.btnVerSpell_feature);
        btnHelpCounter = findViewById(R.id.btnHelpCounter_feature);
        btnHelpMode = findViewById(R.id.btnHelpMode_feature);
        linlayCounter = findViewById(R.id.layout_all_counter_feature);
        txtContador = findViewById(R.id.txtContadorCaracteres);

        // Shows the running length of the description as the user types, via mTextEditorWatcher.
        txtDescripcion.addTextChangedListener(mTextEditorWatcher);
        txtDescripcion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the length counter. Gaining focus sets the displayed limit,
                // so typing then shows text such as "12 of 1000".
                if (hasFocus==false)
                {
                    txtContador.setVisibility(View.GONE);
                }
                else
                {
                    totalCaracteres=1000;
                }
            }
        });

        spinnerArrayLevel = new ArrayList<>();
        // Entries "1" to "20", so adapter position p stands for level p+1. LlenarObjetoFeature
        // relies on this when it reads position+1.
        for (int i=1;i<=20;i++){spinnerArrayLevel.add(""+i);}

        spinnerArrayTotalCounter = new ArrayList<>();
        spinnerArrayTotalCounter.add("No");
        // Index 0 is "No", followed by "1" to "100", for 101 entries in all.
        for (int i=1;i<=100;i++){spinnerArrayTotalCounter.add(""+i);}

        ViewGroup mLinlay3 = findViewById(R.id.feature_linlay3);
        // getLayoutTransition returns null unless the layout enables animated layout changes, so
        // these two containers must keep that set. Enabling CHANGING also animates siblings that
        // shift when counter rows are added or removed.
        LayoutTransition layoutTransition = mLinlay3.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        ViewGroup mLayoutCounterFeature = findViewById(R.id.layout_add_counter_feature);
        LayoutTransition layoutT = mLayoutCounterFeature.getLayoutTransition();
        layoutT.enableTransitionType(LayoutTransition.CHANGING);

        // Must run before CargarDatosEditables, which searches this adapter to select the stored
        // level.
        CrearSpinnerLevel();

        btnAttachSpell.setOnClickListener(OnClickListener_btnAttachSpell());
        btnVerSpell.setOnClickListener(OnClickListener_btnVerSpell());
        btnHelpCounter.setOnClickListener(this);
        btnHelpMode.setOnClickListener(this);

        // The attached-spell preview reuses a spell list row layout. Its image becomes the remove
        // button, and its subclass text is hidden.
        layoutIncludeSpellAttached =  findViewById(R.id.layoutIncludeSpellAttached);
        txtNameSpell = layoutIncludeSpellAttached.findViewById(R.id.text);
        txtLevelSpell = layoutIncludeSpellAttached.findViewById(R.id.txtlvl);
        txtBookSpell = layoutIncludeSpellAttached.findViewById(R.id.txtlibro);
        btnRemoveSpell = layoutIncludeSpellAttached.findViewById(R.id.imgView);
        layoutIncludeSpellAttached.findViewById(R.id.txtsubclass).setVisibility(View.GONE);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and acts like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is the same container whose layout transition was enabled above.
        mContainerView = findViewById(R.id.layout_add_counter_feature);
        btnAddCounter = findViewById(R.id.btnAddNewCounter);
        btnAddCounter.setOnClickListener(OnClickListener_btnAddCounter());
        mToolTipsManager = new ToolTipsManager(this);
        mRootLayout = findViewById(R.id.activity_feature_layout);

        // Default for a brand-new feature, with no spell attached. It is replaced below when
        // EDIT_MODE or VIEW_MODE supplies a serialized FEATURE.
        featureNuevo = new feature();
        featureNuevo.setId_spell(-1);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // ID_PARENT and TYPE are set on the blank feature first. They are lost if a FEATURE
            // extra replaces it next.
            featureNuevo.setId_parent(bundle.getInt("ID_PARENT"));
            featureNuevo.setType(bundle.getString("TYPE"));
            // If both flags are true, the feature comes from FEATURE and both modes end up true.
            // PrepararDatosViewMode then leaves the edit and attach buttons available.
            if (bundle.getBoolean("EDIT_MODE") == true) {
                featureNuevo = (feature) bundle.getSerializable("FEATURE");
                editMode= true;
            }else
            {
                editMode= false;
            }
            if (bundle.getBoolean("VIEW_MODE") == true) {
                featureNuevo = (feature) bundle.getSerializable("FEATURE");
                viewMode= true;
            }else
            {
                viewMode= false;
            }
            // Bundle.getString returns null for a missing key, so tipo keeps its empty default in
            // that case.
            if (bundle.getString("TIPO") != null)
            {
                tipo = bundle.getString("TIPO");
            }
            // Bundle.getInt returns 0 for a missing key, so 0 keeps the -1 default.
            if (bundle.getInt("ID_SPELLBOOK") != 0)
            {
                idSpellbook = bundle.getInt("ID_SPELLBOOK");
            }
            if (bundle.getSerializable("LISTA_CLASES") != null)
            {
                mListaClases = (ArrayList<spellbookClass>) bundle.getSerializable("LISTA_CLASES");
            }
        }

        // In the spellbook context mListaClases must be present, because its size is read
        // unguarded. The class choice is shown only when there is more than one class. With a
        // single class, TraerIdClaseSeleccionada returns that class without the spinner.
        if (tipo.equals("spellbook")){
            spnclass = findViewById(R.id.feature_spnClass);
            if (mListaClases.size()>1) {
                // One slot more than the class count leaves room for "All" at index 0. For
                // example, with 2 classes the array is ["All", first, second].
                String[] arr = new String[mListaClases.size() + 1];
                arr[0] = "All";
                for (int i = 0; i < mListaClases.size(); i++)
                {
                    arr[i+1] = mListaClases.get(i).getName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnclass.setAdapter(adapter);
                findViewById(R.id.feature_linlayClass).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.feature_linlayClass).setVisibility(View.GONE);
            }
        }
        // Fills the widgets before re-anchoring the counter container, so rows added by
        // CargarDatosEditables are already in place.
        CargarDatosEditables();
        ActualizarParamsCounter();
    }

    //region Metodos Feature
    private void CargarDatosEditables() {
        txtName.setText(featureNuevo.getName());
        txtDescripcion.setText(featureNuevo.getDescription());
        // The level number is turned into its spinner text to find the position. For example,
        // level 5 becomes "5", which sits at position 4.
        String nivel = "" + featureNuevo.getLevel();
        int spinnerPosition = ((ArrayAdapter) spnLevel.getAdapter()).getPosition(nivel);
        spnLevel.setSelection(spinnerPosition);

        // Inflates one row per stored totalXLevel, in list order, so each row index matches its
        // list index.
        if (featureNuevo.getCounter() != null) {
            for (int i = 0; i < featureNuevo.getCounter().getListaTotalLevel().size(); i++) {
                totalXLevel mTXL = featureNuevo.getCounter().getListaTotalLevel().get(i);
                inflateEditRow(mTXL);
            }
        }

        // With several classes, the feature's detail row for this spellbook gives the saved class
        // id. The matching class i is selected at spinner position i+1, past "All". With no match,
        // the spinner keeps position 0 ("All").
        if (mListaClases != null)
        {
            if (mListaClases.size() > 1)
            {
                featureDetalle fd = db.traerFeature_PorFeatureSpellbook(featureNuevo.getId(), idSpellbook);
                for (int i = 0; i<mListaClases.size(); i++)
                {
                    if (mListaClases.get(i).getId() == fd.getIdSpellbookClass())
                    {
                        spnclass.setSelection(i+1);
                    }
                }
            }
        }

        // A stored spell is loaded and previewed, and the "no spell" message is hidden.
        if (featureNuevo.getId_spell() != -1) {
            txtMensajeSpell.setVisibility(View.GONE);
            spellSeleccionado = db.TraerSpell(featureNuevo.getId_spell());
            VistaPreviaSpell();
        }else
        {
            // With no spell, the attach button is shown for edit or view. PrepararDatosViewMode,
            // called below, hides it again in pure view mode.
            if (editMode == true || viewMode == true)
            {
                btnAttachSpell.setVisibility(View.VISIBLE);
            }
        }
        // The two radio buttons are set as opposites of the single optional flag.
        rbtOptional.setChecked(featureNuevo.isOptional());
        rbtAlways.setChecked(!featureNuevo.isOptional());
        // Runs last so its locking and visibility choices override those made above.
        PrepararDatosViewMode();
    }

    /**
     * Locks or unlocks the text fields and spinners from viewMode alone. Button visibility is
     * decided from viewMode together with editMode.
     */
    private void PrepararDatosViewMode()
    {
        txtName.setClickable(!viewMode);
        txtName.setLongClickable(!viewMode);
        txtName.setFocusable(!viewMode);
        // The length counter starts hidden whatever the mode, and reappears on the next insertion.
        txtContador.setVisibility(View.GONE);
        txtDescripcion.setClickable(!viewMode);
        txtDescripcion.setLongClickable(!viewMode);
        txtDescripcion.setFocusable(!viewMode);
        if (spnclass !=null)
        {
            spnclass.setEnabled(!viewMode);
        }
        spnLevel.setEnabled(!viewMode);
        btnRemoveSpell.setEnabled(!viewMode);

        // Pure view mode hides the add-counter and attach buttons. Each radio stays enabled only
        // if it is checked, so only the chosen mode looks active.
        if (editMode == false && viewMode == true)
        {
            btnAddCounter.setVisibility(View.GONE);
            btnAttachSpell.setVisibility(View.GONE);
            rbtAlways.setEnabled(rbtAlways.isChecked());
            rbtOptional.setEnabled(rbtOptional.isChecked());
        }else if (featureNuevo.getId_spell() == -1)
        {
            btnAttachSpell.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes the view-mode lock when the edit action is chosen. Setting editMode here also changes
     * how later rows and saves behave.
     */
    private void HabilitarEdicion()
    {
        editMode = true;
        txtName.setClickable(true);
        txtName.setLongClickable(true);
        // setFocusable(false) also clears focus in touch mode, so touch focus is restored
        // explicitly before the fields can be typed in again.
        txtName.setFocusableInTouchMode(true);
        txtName.setFocusable(true);
        txtDescripcion.setClickable(true);
        txtDescripcion.setLongClickable(true);
        txtDescripcion.setFocusableInTouchMode(true);
        txtDescripcion.setFocusable(true);
        spnLevel.setEnabled(true);
        if (spnclass !=null)
        {
            spnclass.setEnabled(true);
        }
        btnAddCounter.setVisibility(View.VISIBLE);
        btnRemoveSpell.setEnabled(true);
        rbtOptional.setEnabled(true);
        rbtAlways.setEnabled(true);
        // The attach button appears only when no spell is previewed, because the view-spell button
        // is visible exactly while a spell is shown.
        if(btnVerSpell.getVisibility() == View.GONE)
        {
            btnAttachSpell.setVisibility(View.VISIBLE);
        }else
        {
            btnAttachSpell.setVisibility(View.GONE);
        }
        // Stops before the last child, which is the fixed element and holds none of these views.
        for (int i = 0; i < mContainerView.getChildCount() - 1; i++)
        {
            mContainerView.getChildAt(i).findViewById(R.id.spnLevelCounter_feature).setEnabled(true);
            mContainerView.getChildAt(i).findViewById(R.id.spnTotalCounter_feature).setEnabled(true);
            mContainerView.getChildAt(i).findViewById(R.id.buttonDeleteCounter_feature).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used in class or race context. The feature is updated in memory only and returned to the
     * caller, which decides what to persist from the estado flags.
     */
    private void FeatureDone()
    {
        LlenarObjetoFeature();
        // With no counter rows left, a counter that was only added becomes DISCARD and one that
        // already existed becomes DELETE. The caller can then drop it or remove it.
        if (mContainerView.getChildCount() > 1) {
            LlenarObjetoCounter();
        }else
        {
            if (featureNuevo.getCounter() !=null)
            {
                if (featureNuevo.getCounter().getEstado() !=null)
                {
                    if (featureNuevo.getCounter().getEstado().equals("ADD"))
                    {
                        featureNuevo.getCounter().setEstado("DISCARD");
                    }else if (featureNuevo.getCounter().getEstado().equals("EDIT"))
                    {
                        featureNuevo.getCounter().setEstado("DELETE");
                    }
                }
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("NEW_FEATURE",featureNuevo);
        // The caller receives the feature under NEW_FEATURE with result code 2, not RESULT_OK.
        setResult(2, resultIntent);
        finish();
    }

    /**
     * Used in spellbook or default context. The feature is written straight to the database, and
     * an id of 0 selects insert over update.
     */
    private void FeatureSave()
    {
        LlenarObjetoFeature();
        if (featureNuevo.getId()==0)
        {
            // The insert returns the new row id as a long, narrowed to int and stored so the
            // counter and detail rows can reference it.
            featureNuevo.setId((int) db.insertarFeature(featureNuevo));
            // Must follow the insert, because GuardarCounterSpellbook copies the feature id into
            // the counter as its parent.
            GuardarCounterSpellbook();
            if (featureNuevo.getCounter() !=null && mListaClases != null)
            {
                GuardarDetalleCounter();
            }

            // Any non-empty context links the new feature to the spellbook through a detail row.
            // always is 1 when the always radio is checked, and 0 otherwise. The class slot passed
            // to the constructor is then set from the class choice.
            if (!tipo.equals(""))
            {
                int always = 0;
                if (rbtAlways.isChecked()) {
                    always = 1;
                }
                featureDetalle featureDetalle = new featureDetalle(-1, featureNuevo.getId(), idSpellbook, -1, always, featureNuevo);

                featureDetalle.setIdSpellbookClass(TraerIdClaseSeleccionada());
                featureDetalle.setIdSpellbook(idSpellbook);

                db.insertarDetalleFeature(featureDetalle);
            }
        }else
        {
            db.modificarFeature(featureNuevo);
            // Records whether the counter is new before GuardarCounterSpellbook gives it an id. A
            // counter_detalle is inserted only for a counter that has just been created.
            boolean counterNuevo = featureNuevo.getCounter() == null || featureNuevo.getCounter().getId() == 0;
            GuardarCounterSpellbook();
            if (counterNuevo && featureNuevo.getCounter() != null && featureNuevo.getCounter().getId() != 0 && mListaClases != null)
            {
                GuardarDetalleCounter();
            }
            // When the class spinner is in use, the chosen class is copied into the existing
            // feature detail row and, if there is one, the counter detail row for this spellbook.
            if (mListaClases != null && mListaClases.size() > 1)
            {
                featureDetalle fd = db.traerFeature_PorFeatureSpellbook(featureNuevo.getId(), idSpellbook);
                fd.setIdSpellbookClass(TraerIdClaseSeleccionada());
                db.modificarDetalleFeature(fd);
                if (featureNuevo.getCounter() !=null)
                {
                    counter_detalle  cD = db.traerCounterPorCodigo(featureNuevo.getCounter().getId(), idSpellbook);
                    if (cD != null)
                    {
                        cD.setIdSpellbookClass(TraerIdClaseSeleccionada());
                        db.modificarDetalleCounter(cD);
                    }
                }
            }
        }
    }

    /**
     * Runs both checks, so both error messages can show at once. Text made only of whitespace
     * counts as empty.
     */
    private boolean ValidarCampos()
    {
        boolean valido = true;
        if(txtName.getText().toString().trim().length() == 0) {
            txtName.setError("Feature name is required!");
            valido = false;
        }

        if(txtDescripcion.getText().toString().trim().length() == 0) {
            txtDescripcion.setError("Description is required!");
            valido = false;
        }

        return valido;
    }
//endregion

    //region Metodos Counter
    private void GuardarCounterSpellbook() {
        if (mContainerView.getChildCount() > 1) {
            LlenarObjetoCounter();
            featureNuevo.getCounter().setId_parent(featureNuevo.getId());
            if (featureNuevo.getCounter().getId() == 0) {
                featureNuevo.getCounter().setId((int) db.insertarCounter(featureNuevo.getCounter()));
            } else {
                db.modificarCounter(featureNuevo.getCounter());
            }
        }
    }

    /**
     * Creates the spellbook's usage record for the counter. Used starts at 0, and the total is the
     * value for the current level of the chosen class.
     */
    private void GuardarDetalleCounter()
    {
        counter_detalle  mCounterDetalle = new counter_detalle();
        mCounterDetalle.setName(featureNuevo.getCounter().getName());
        mCounterDetalle.setIdCounter(featureNuevo.getCounter().getId());
        mCounterDetalle.setIdSpellbook(idSpellbook);
        mCounterDetalle.setIdSpellbookClass(TraerIdClaseSeleccionada());
        mCounterDetalle.setDescription(featureNuevo.getCounter().getDescription());
        mCounterDetalle.setUsed(0);
        mCounterDetalle.setTotal(TraerTotalCounter());

        db.insertarDetalleCounter(mCounterDetalle);
    }

    /**
     * A single class needs no spinner and is returned directly. Otherwise spinner position p maps
     * to class p-1, and "All" at position 0 yields -1. For example, with classes with ids 7 and 9,
     * position 2 returns 9.
     */
    private int TraerIdClaseSeleccionada()
    {
        if (mListaClases.size()==1)
        {
            return mListaClases.get(0).getId();
        }else {
            int claseSeleccionada = -1;

            for (int i = 0; i < mListaClases.size(); i++) {
                if (i == (spnclass.getSelectedItemPosition() - 1)) {
                    claseSeleccionada = mListaClases.get(i).getId();
                }
            }
            return claseSeleccionada;
        }
    }

    /**
     * Adds up the levels of every class when "All" (-1) is chosen, or takes the level of the
     * chosen class. It then keeps the total of the last list entry whose level is not above that
     * level, and returns 0 if none qualifies.
     */
    private int TraerTotalCounter()
    {
        int claseSeleccionada = TraerIdClaseSeleccionada();
        int nivel = 0;
        int total = 0;
        for (spellbookClass sb : mListaClases)
        {
            if (claseSeleccionada == -1) {
                nivel = nivel + sb.getLevel();
            }else if (sb.getId() == claseSeleccionada)
            {
                nivel = sb.getLevel();
            }
        }
        // List order matters, because later matches overwrite earlier ones. For example, with
        // levels 3 and 5 under "All" (level 8) and entries (1,2), (5,3), (10,4), the result is 3.
        for (totalXLevel txl : featureNuevo.getCounter().getListaTotalLevel())
        {
            if (nivel >= txl.getLevel())
            {
                total = txl.getTotal();
            }
        }

        return total;
    }

    private void LlenarObjetoFeature() {
        featureNuevo.setName(txtName.getText().toString());
        featureNuevo.setDescription(txtDescripcion.getText().toString());
        // Spinner position 0 stands for level 1.
        featureNuevo.setLevel(spnLevel.getSelectedItemPosition()+1);
        featureNuevo.setOptional(rbtOptional.isChecked());
        // In any named context the feature takes tipo as its type. A new feature is also parented
        // to the spellbook id.
        if (!tipo.equals(""))
        {
            featureNuevo.setType(tipo);
            if (featureNuevo.getId() == 0)
            {
                featureNuevo.setId_parent(idSpellbook);
            }
        }
        // Marks the pending change for whoever consumes the feature: EDIT for a stored record and
        // ADD for a new one.
        if (featureNuevo.getId() > 0)
        {
            featureNuevo.setEstado("EDIT");
        } else {
            featureNuevo.setEstado("ADD");
        }
    }

    /**
     * Needs at least one counter row, which the callers check, because the trailing ";" is
     * stripped with substring.
     */
    private void LlenarObjetoCounter()
    {
        // An existing counter that has entries keeps its id. Its text is rebuilt as "level,total;"
        // for each row, skipping the fixed last child, which lacks both spinners. For example,
        // rows (1,2) and (5,3) give "1,2;5,3".
        if (featureNuevo.getCounter() != null && featureNuevo.getCounter().getListaTotalLevel().size()>0) {
            featureNuevo.getCounter().setName("Counter - " + txtName.getText());
            featureNuevo.getCounter().setDescription(txtDescripcion.getText().toString());
            featureNuevo.getCounter().setTotalXLevel("");
            for (int i = 0; i < mContainerView.getChildCount(); i++) {
                Spinner spLevel = mContainerView.getChildAt(i).findViewById(R.id.spnLevelCounter_feature);
                Spinner spTotal = mContainerView.getChildAt(i).findViewById(R.id.spnTotalCounter_feature);
                if (spLevel != null && spTotal != null) {
                    featureNuevo.getCounter().setTotalXLevel(featureNuevo.getCounter().getTotalXLevel() + spLevel.getSelectedItem() + "," + spTotal.getSelectedItem() + ";");
                }
            }
            featureNuevo.getCounter().setTotalXLevel(featureNuevo.getCounter().getTotalXLevel().substring(0, featureNuevo.getCounter().getTotalXLevel().length() - 1));
        } else {
            counter mCounter = new counter(0, "Counter " + txtName.getText(), txtDescripcion.getText().toString(), featureNuevo.getId(), "");
            mCounter.setEstado("ADD");
            if (mContainerView.getChildCount() > 1) {
                for (int i = 0; i < mContainerView.getChildCount(); i++) {
                    Spinner spLevel = mContainerView.findViewById(R.id.spnLevelCounter_feature);
                    Spinner spTotal = mContainerView.findViewById(R.id.spnTotalCounter_feature);
                    mCounter.setTotalXLevel(mCounter.getTotalXLevel() + spLevel.getSelectedItem() + "," + spTotal.getSelectedItem() + ";");
                }
                mCounter.setTotalXLevel(mCounter.getTotalXLevel().substring(0, mCounter.getTotalXLevel().length() - 1));
            }
            featureNuevo.setCounter(mCounter);
        }
    }

    /**
     * Values "1" to "20" for levels and "1" to "200" for totals, so the position for value v is
     * v-1.
     */
    private List<String> SpinnerArray(String level)
    {
        List<String> result = new ArrayList<String>();
        int cantidad = 20;
        if (level.equals("total"))
        {
            cantidad = 200;
        }
        for (int i = 1; i<=cantidad; i++)
        {
            result.add("" + i);
        }

        return result;
    }

    /**
     * Adds one counter row. A null mTXL means a blank row from the add button, and a non-null one
     * preloads stored values. The caller must already have added the matching list entry so
     * indexes stay aligned.
     */
    private void inflateEditRow(totalXLevel mTXL)
    {
        linlayCounter.setVisibility(View.VISIBLE);
        ActualizarParamsCounter();
        final View rowView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_add_counter, null);
        ImageButton borrar = rowView.findViewById(R.id.buttonDeleteCounter_feature);
        Spinner spnLevel = rowView.findViewById(R.id.spnLevelCounter_feature);
        Spinner spnTotal = rowView.findViewById(R.id.spnTotalCounter_feature);
        borrar.setOnClickListener(OnClickListener_btnDeleteSubclass());

        // Rows built in pure view mode cannot be deleted.
        if (viewMode == true && editMode == false) {
            borrar.setVisibility(View.GONE);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_selected_layout_center, SpinnerArray("level"));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnLevel.setAdapter(spinnerArrayAdapter);

        ArrayAdapter<String> spinnerArrayAdapterTotal = new ArrayAdapter<String>(this, R.layout.my_spinner_selected_layout_center, SpinnerArray("total"));
        spinnerArrayAdapterTotal.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnTotal.setAdapter(spinnerArrayAdapterTotal);

        // Values are turned into positions. For example, level 3 with total 2 selects positions 2
        // and 1.
        if (mTXL != null) {
            spnLevel.setSelection(mTXL.getLevel() - 1);
            spnTotal.setSelection(mTXL.getTotal() - 1);
        } else {
            mExclusiveEmptyView = rowView;
        }

        // Writes the row's level back into the list entry at the same index. This happens only
        // when the row count equals the list size, which guards the index mapping while rows and
        // entries are out of step.
        spnLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (featureNuevo.getCounter() != null) {
                    if (mExclusiveEmptyView == rowView) {
                        mExclusiveEmptyView = null;
                    }
                    if ((mContainerView.getChildCount() - 1) == featureNuevo.getCounter().getListaTotalLevel().size()) {
                        for (int i = 0; i < mContainerView.getChildCount(); i++) {
                            if (mContainerView.getChildAt(i) == rowView) {
                                totalXLevel mTXL = featureNuevo.getCounter().getListaTotalLevel().get(i);
                                Spinner mSpinnerLevel = mContainerView.getChildAt(i).findViewById(R.id.spnLevelCounter_feature);
                                mTXL.setLevel(mSpinnerLevel.getSelectedItemPosition() + 1);
                                break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same write-back as the level listener, for the row's total.
        spnTotal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (featureNuevo.getCounter() != null) {
                    if (mExclusiveEmptyView == rowView) {
                        mExclusiveEmptyView = null;
                    }
                    if ((mContainerView.getChildCount() - 1) == featureNuevo.getCounter().getListaTotalLevel().size()) {
                        for (int i = 0; i < mContainerView.getChildCount(); i++) {
                            if (mContainerView.getChildAt(i) == rowView) {
                                totalXLevel mTXL = featureNuevo.getCounter().getListaTotalLevel().get(i);
                                Spinner mSpinnerTotal = mContainerView.getChildAt(i).findViewById(R.id.spnTotalCounter_feature);
                                mTXL.setTotal(mSpinnerTotal.getSelectedItemPosition() + 1);
                                break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Spinners stay editable except in pure view mode.
        spnLevel.setEnabled(!viewMode || editMode);
        spnTotal.setEnabled(!viewMode || editMode);

        // Inserting just before the fixed last child keeps that child at the end, and makes each
        // new row's index match the entry just appended to the list.
        mContainerView.addView(rowView, mContainerView.getChildCount() - 1);
    }

    /**
     * Creates the counter on the first add, marked ADD. It appends an empty entry before
     * inflating, so that entry and the new row share an index.
     */
    private View.OnClickListener OnClickListener_btnAddCounter() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                totalXLevel mTotalXLevel = new totalXLevel();

                if (featureNuevo.getCounter() ==null)
                {
                    featureNuevo.setCounter(new counter());
                    featureNuevo.getCounter().setEstado("ADD");
                }
                featureNuevo.getCounter().getListaTotalLevel().add(mTotalXLevel);
                inflateEditRow(null);
            }
        };
    }

    /**
     * Detaches the header from any top or bottom alignment and places the row container below it.
     * Counter rows are laid out this way whenever the header shows.
     */
    private void ActualizarParamsCounter()
    {
        RelativeLayout.LayoutParams layoutParamsCounter = (RelativeLayout.LayoutParams) mContainerView.getLayoutParams();
        RelativeLayout.LayoutParams layoutLinlayoutCounter = (RelativeLayout.LayoutParams) findViewById(R.id.feature_linlaycounter).getLayoutParams();
        layoutLinlayoutCounter.removeRule(RelativeLayout.ALIGN_BOTTOM);
        layoutLinlayoutCounter.removeRule(RelativeLayout.ALIGN_TOP);
        layoutParamsCounter.removeRule(RelativeLayout.BELOW);
        layoutParamsCounter.addRule(RelativeLayout.BELOW, R.id.feature_linlaycounter);
        mContainerView.setLayoutParams(layoutParamsCounter);
    }

    /**
     * Finds the tapped row's index through the delete button's parent. It removes the list entry
     * at that index and then the view, so list and rows stay paired.
     */
    private View.OnClickListener OnClickListener_btnDeleteSubclass() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (mContainerView.getChildCount() > 1) {
                    for (int i = 0; i < mContainerView.getChildCount(); i++) {
                        if (mContainerView.getChildAt(i) == (View) v.getParent()) {
                            featureNuevo.getCounter().getListaTotalLevel().remove(i);
                            mContainerView.removeView((View) v.getParent());
                        }
                    }
                    linlayCounter.setVisibility(View.VISIBLE);
                    ActualizarParamsCounter();
                }

                // Once only the fixed child remains, the header is hidden and the container no
                // longer sits below it.
                if (mContainerView.getChildCount() == 1) {
                    linlayCounter.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParamsCounter = (RelativeLayout.LayoutParams) mContainerView.getLayoutParams();
                    RelativeLayout.LayoutParams layoutLinlayoutCounter = (RelativeLayout.LayoutParams) findViewById(R.id.feature_linlaycounter).getLayoutParams();

                    layoutParamsCounter.removeRule(RelativeLayout.BELOW);
                    mContainerView.setLayoutParams(layoutParamsCounter);
                    findViewById(R.id.feature_linlaycounter).setLayoutParams(layoutLinlayoutCounter);
                }
            }
        };
    }
//endregion

    //region Metodos SpellBook
    private void CrearSpinnerLevel() {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_selected_layout_center, spinnerArrayLevel);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnLevel.setAdapter(spinnerArrayAdapter);

        spnLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the spell picker with request code 1. The chosen spell comes back through
     * onActivityResult.
     */
    private View.OnClickListener OnClickListener_btnAttachSpell() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ActivityFeature.this, SeleccionarSpell.class);
                intent.putExtra("TIPO", "FEATURE");
                startActivityForResult(intent, 1);
            }
        };
    }
//endregion

    //region Metodos AllModes
    private View.OnClickListener OnClickListener_btnVerSpell() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent paginaDetalle = new Intent(ActivityFeature.this, SpellDetail.class);
                ArrayList<Integer> lista = new ArrayList<Integer>();
                ArrayList<String> listaCabecera = new ArrayList<>();
                ArrayList<String> listaClase = new ArrayList<>();
                lista.add(featureNuevo.getId_spell());
                spell mSpell = db.TraerSpell(featureNuevo.getId_spell());
                listaClase.add(mSpell.getClases());

                int recyclerSelected = 0;
                paginaDetalle.putExtra("ID_ITEM", recyclerSelected);
                paginaDetalle.putIntegerArrayListExtra("LISTA_CODIGOS_SPELLS", lista);
                paginaDetalle.putExtra("LISTA_DESC_CLASE", listaClase);
                paginaDetalle.putExtra("LISTA_CABECERA", listaCabecera);
                paginaDetalle.putExtra("BOOLEAN_ALL", false);
                paginaDetalle.putExtra("BOOLEAN_FAVORITE", false);
                paginaDetalle.putExtra("TEXTO_BUSQUEDA", false);
                paginaDetalle.putExtra("FILTER_LEVEL", false);
                paginaDetalle.putExtra("FILTER_SCHOOL", false);
                paginaDetalle.putExtra("CLASE_SELECCIONADA", 0);
                paginaDetalle.putExtra("SORT", "name");
                paginaDetalle.putExtra("MODO", "vista");
                startActivity(paginaDetalle);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        this.menu = menu;
        inflater.inflate(R.menu.menu_feature, menu);

        // The spellbook context shows save for a feature with no type yet, and edit for one of
        // type "spellbook". It shows none of the three actions for other types. Class and race
        // contexts show done, which returns the feature to the caller. Any other context shows
        // save.
        switch (tipo)
        {
            case "spellbook":
                if (featureNuevo.getType() == null)
                {
                    menu.findItem(R.id.action_edit_feature).setVisible(false);
                    menu.findItem(R.id.action_save_feature).setVisible(true);
                    menu.findItem(R.id.action_done_feature).setVisible(false);
                }else if (featureNuevo.getType().equals("spellbook")) {
                    menu.findItem(R.id.action_edit_feature).setVisible(true);
                    menu.findItem(R.id.action_save_feature).setVisible(false);
                    menu.findItem(R.id.action_done_feature).setVisible(false);
                }else
                {
                    menu.findItem(R.id.action_edit_feature).setVisible(false);
                    menu.findItem(R.id.action_save_feature).setVisible(false);
                    menu.findItem(R.id.action_done_feature).setVisible(false);
                }

                break;
            case "class":
            case "race":
                menu.findItem(R.id.action_edit_feature).setVisible(false);
                menu.findItem(R.id.action_save_feature).setVisible(false);
                menu.findItem(R.id.action_done_feature).setVisible(true);
                break;
            default:
                menu.findItem(R.id.action_edit_feature).setVisible(false);
                menu.findItem(R.id.action_save_feature).setVisible(true);
                menu.findItem(R.id.action_done_feature).setVisible(false);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done_feature:
                if (ValidarCampos())
                {
                    FeatureDone();
                    onBackPressed();
                }

                break;
            // Edit swaps the menu to save and unlocks the form. It runs only once the menu
            // reference has been stored by onCreateOptionsMenu.
            case R.id.action_edit_feature:
                if (menu != null)
                {
                    menu.findItem(R.id.action_save_feature).setVisible(true);
                    menu.findItem(R.id.action_edit_feature).setVisible(false);
                    menu.findItem(R.id.action_done_feature).setVisible(false);
                    HabilitarEdicion();
                }

                break;
            case R.id.action_save_feature:
                if (ValidarCampos())
                {
                    FeatureSave();
                    onBackPressed();
                }

                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            if (bundle.getInt("SPELL_SELECCIONADO") != 0) {
                spellSeleccionado = db.TraerSpell(bundle.getInt("SPELL_SELECCIONADO"));
            }
        }
        if (spellSeleccionado != null)
        {
            featureNuevo.setId_spell(spellSeleccionado.getId());
            VistaPreviaSpell();
            txtMensajeSpell.setVisibility(View.GONE);
        }
    }

    /**
     * Needs spellSeleccionado to be set. The book label is chosen by the first substring that
     * matches, in the order shown. A code matching none of them leaves the earlier label.
     */
    private void VistaPreviaSpell()
    {
        txtNameSpell.setText(spellSeleccionado.getName());
        txtLevelSpell.setText(mLevelManager.obtenerDescripcionLevel(spellSeleccionado.getLevel(), false));
        if (spellSeleccionado.getBook().toLowerCase().contains("phb")) {
            txtBookSpell.setText("Player's Handbook");
        } else if (spellSeleccionado.getBook().toLowerCase().contains("ee")) {
            txtBookSpell.setText("Elemental Evil");
        } else if (spellSeleccionado.getBook().toLowerCase().contains("custom")) {
            txtBookSpell.setText("Custom");
        } else if (spellSeleccionado.getBook().toLowerCase().contains("scag")) {
            txtBookSpell.setText("Sword Coast Adventure League");
        }

        layoutIncludeSpellAttached.setVisibility(View.VISIBLE);
        btnVerSpell.setVisibility(View.VISIBLE);
        btnAttachSpell.setVisibility(View.GONE);
        btnRemoveSpell.setImageResource(R.drawable.ic_clear_black_48dp);
        // Removing the spell hides the preview, shows attach again, and resets the feature's spell
        // id to -1.
        btnRemoveSpell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAttachSpell.setVisibility(View.VISIBLE);
                findViewById(R.id.layoutIncludeSpellAttached).setVisibility(View.GONE);
                btnVerSpell.setVisibility(View.GONE);
                featureNuevo.setId_spell(-1);
            }
        });
    }

    //Help
    @Override
    public void onClick(View view) {
        // Both help buttons share this handler. Any tooltip already on the tapped button is
        // dismissed first, so repeated taps do not stack tips.
        mAlign = 1;
        switch (view.getId()) {

            case R.id.btnHelpCounter_feature:
                mToolTipsManager.findAndDismiss(btnHelpCounter);
                String leftTipCounter = "This will create a counter in your spellbook and give you the total counter that you specify on each level.";
                ToolTip.Builder builder = new ToolTip.Builder(this, btnHelpCounter, mRootLayout, leftTipCounter, 1);
                builder.setAlign(mAlign);
                builder.setTextColor(getResources().getColor(R.color.white));
                builder.setBackgroundColor(getResources().getColor(R.color.orange));
                mToolTipsManager.show(builder.build());
                break;
            case R.id.btnHelpMode_feature:
                mToolTipsManager.findAndDismiss(btnHelpMode);
                String leftTipMode = "The optional mode will allow you to choose when you can use it. The always mode will allow you to use it as long as you have the necessary level.";
                ToolTip.Builder builder2 = new ToolTip.Builder(this, btnHelpMode, mRootLayout, leftTipMode, 1);
                builder2.setAlign(mAlign);
                builder2.setTextColor(getResources().getColor(R.color.white));
                builder2.setBackgroundColor(getResources().getColor(R.color.orange));
                mToolTipsManager.show(builder2.build());
                break;
        }
    }
    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters just inserted, so a pure deletion hides the
            // counter. Typing the 12th character shows "12 of" followed by totalCaracteres.
            if (count > 0)
            {
                txtContador.setVisibility(View.VISIBLE);
                txtContador.setText(String.valueOf(s.length())+" of "+totalCaracteres);
            }else
            {
                txtContador.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    //endregion

    //SaveState
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore instance
        featureNuevo = (feature) savedInstanceState.getSerializable(STATE_FEATURE);
        while (mContainerView.getChildCount() > 1) {
            mContainerView.removeViewAt(0);
        }
        if (featureNuevo != null && featureNuevo.getCounter() != null) {
            for (totalXLevel mTXL : featureNuevo.getCounter().getListaTotalLevel()) {
                inflateEditRow(mTXL);
            }
        }
        if (featureNuevo.getId_spell() !=-1)
        {
            spellSeleccionado = db.TraerSpell(featureNuevo.getId_spell());
            if (spellSeleccionado != null)
            {
                VistaPreviaSpell();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_FEATURE, featureNuevo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOn();
    }

    /**
     * Reads the boolean preference switch_preference_screen, defaulting to false, and sets or
     * clears the window flag that keeps the screen on.
     */
    public void screenOn()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean screen = sharedPref.getBoolean("switch_preference_screen", false);
        if (screen == true)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
