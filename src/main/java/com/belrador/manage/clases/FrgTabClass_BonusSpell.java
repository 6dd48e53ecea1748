/*
 * Shows the bonus spells of a clase and its subclasses. A spinner lists the class name followed by
 * each subclass name, and choosing an entry puts a new FrgTabClass_BonusSpell_Detalle into
 * viewerfrg with that entry's spell_subclass list. The shared state is the spinner position
 * (spnSeleccion) and the edited clase (ClaseActual). They arrive through the fragment arguments in
 * onResume, are saved in onSaveInstanceState, and are restored in onCreateView and
 * onViewStateRestored; each of these paths rebuilds the detail fragment and the spinner.
 * SaveBonusSpell writes the ADD and DELETE marks on those lists to the database through DBHelper.
 */
package com.belrador.manage.clases;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.spell_subclass;
import com.belrador.utils.BaseFragment;
import com.spellsdd5.R;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.ArrayList;

public class FrgTabClass_BonusSpell extends BaseFragment implements ToolTipsManager.TipListener, View.OnClickListener {
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String STATE_CLASE_ACTUAL = "ClaseActual";
    public static final String STATE_POSICION_SPINNER = "spnSeleccion";
    FragmentManager fm;
    FragmentTransaction ft = null;
    FrgTabClass_BonusSpell_Detalle fr;
    clase ClaseActual;
    Spinner spnListaSubclases;
    RelativeLayout mRootLayout;
    ImageButton btnHelpClass;
    ToolTipsManager mToolTipsManager;
    DBHelper db;
    boolean onResumenCargado = false;
    /**
     * Spinner position: -1 while no choice is known, 0 for the class itself, and n for subclass
     * n-1 of ClaseActual, matching the order built by ObtenerListaNombresSubclases.
     */
    int spnSeleccion = -1;
    /**
     * Copied from the MODO argument; in edit mode, stored spells are marked EDIT on first load,
     * and SaveBonusSpell also handles DELETE marks on subclasses.
     */
    boolean edit = false;
    /**
     * Tooltip alignment, set to 2 before each tooltip is built.
     */
    int mAlign;


    public FrgTabClass_BonusSpell() {
        mAlign = 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_tab_class_bonusspell, container, false);

        db = new DBHelper(getActivity());
        this.fm = getFragmentManager();

        spnListaSubclases = (Spinner) view.findViewById(R.id.spnListaSubclases);

        // On recreation, the saved position and clase replace the current ones. The whole back
        // stack is popped before the old detail is removed and a new one is placed in viewerfrg.
        if (savedInstanceState != null) {
            spnSeleccion = savedInstanceState.getInt(STATE_POSICION_SPINNER);
            ClaseActual = (clase) savedInstanceState.getSerializable(STATE_CLASE_ACTUAL);

            getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

            this.fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            this.ft = this.fm.beginTransaction();

            if (fr != null) {
                this.ft.remove(fr);
            }

            this.fr = new FrgTabClass_BonusSpell_Detalle();

            Bundle args = new Bundle();
            args.putBoolean("CARGAR", true);
            // Only CARGAR is passed and SPELL_SELECCIONADO is absent, so the detail's onResume
            // reads a null list and skips filling its ListView.
            this.fr.setArguments(args);

            this.ft.replace(R.id.viewerfrg, this.fr);

            this.ft.commit();

            CrearSpinnerClass();

            // Emptying the arguments makes onResume see size 0, so it does not reload on top of
            // the restored state.
            getArguments().clear();
        }

        mToolTipsManager = new ToolTipsManager(this);
        mRootLayout = (RelativeLayout) view.findViewById(R.id.frg_tabBonusSpell);
        btnHelpClass = (ImageButton) view.findViewById(R.id.btnHelp_class);
        btnHelpClass.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View sender) {
        mAlign = 2;
        switch (sender.getId()) {
            case R.id.btnHelp_class:
                String mensaje;
                // ClaseActual must be set before the help button is pressed. The hint depends on
                // whether the class already has a name.
                if (ClaseActual.getName().length() != 0)
                    mensaje = "Select the class or subclass to see the bonus spells you receive.";
                else
                    mensaje = "First set the class and subclasses name to add bonus spells in this section.";
                mToolTipsManager.findAndDismiss(btnHelpClass);
                ToolTip.Builder builder = new ToolTip.Builder(getActivity(), btnHelpClass, mRootLayout, mensaje, 1);
                builder.setAlign(mAlign);
                builder.setTextColor(getResources().getColor(R.color.white));
                builder.setBackgroundColor(getResources().getColor(R.color.orange));
                mToolTipsManager.show(builder.build());
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The arguments act as a one-shot message. After a load they are cleared and only
        // POSICION_SUBCLASE is put back, so a later resume reads CARGAR as false and does nothing
        // until the caller supplies new arguments.
        if (getArguments().size() > 0) {
            onResumenCargado = getArguments().getBoolean("CARGAR", false);

            if (getArguments().getSerializable("CLASE_ACTUAL") != null) {
                ClaseActual = (clase) getArguments().getSerializable("CLASE_ACTUAL");
            }

            edit = getArguments().getBoolean("MODO");

            if (onResumenCargado && ClaseActual != null) {
                onResumenCargado = false;

                // The spinner is shown when there is at least one subclass or the class has a
                // non-empty name; otherwise it is hidden.
                if ((ClaseActual.getListaSubClases() != null && ClaseActual.getListaSubClases().size() != 0) || !ClaseActual.getName().equals("")) {
                    spnListaSubclases.setVisibility(View.VISIBLE);
                } else {
                    spnListaSubclases.setVisibility(View.GONE);
                }

                // FIRST_TIME counts as true when absent. In edit mode, every spell of every
                // subclass is marked EDIT, the state the detail list shows and SpellRemovido turns
                // into DELETE. The class-level list is not marked here.
                if (getArguments().getBoolean("FIRST_TIME", true) && ClaseActual.getListaSubClases() != null) {
                    for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                        if (edit && ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().size() > 0) {
                            for (int j = 0; j < ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().size(); j++) {
                                ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).setEstado("EDIT");
                            }
                        }
                    }
                }

                // The detail is rebuilt when any of the three flags asks for it and there is
                // something to show: a subclass or a class name.
                if ((getArguments().getBoolean("REFRESCAR_SUBCLASES", false) || getArguments().getBoolean("FIRST_TIME", true) || getArguments().getBoolean("ACTUALIZAR_LISTA_SPELLS", false)) && ((ClaseActual.getListaSubClases() != null && ClaseActual.getListaSubClases().size() > 0) || !ClaseActual.getName().equals(""))) {
                    getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

                    this.fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    this.ft = this.fm.beginTransaction();

                    if (fr != null) {
                        this.ft.remove(fr);
                    }

                    this.fr = new FrgTabClass_BonusSpell_Detalle();

                    // A position past the end of the subclass list falls back to the class entry.
                    // For example, with 2 subclasses a stored position of 3 becomes 0, while 1 and
                    // 2 are kept.
                    if (spnSeleccion > 0 && (ClaseActual.getListaSubClases() == null || spnSeleccion > ClaseActual.getListaSubClases().size())) {
                        spnSeleccion = 0;
                    }

                    Bundle args = new Bundle();
                    // Position n > 0 sends the list of subclass n-1; position 0 sends the class's
                    // own list.
                    if (spnSeleccion > 0) {
                        args.putSerializable("SPELL_SELECCIONADO", spnSeleccion != -1 ? ClaseActual.getListaSubClases().get(spnSeleccion - 1).getListaSpellsSubclass() : null);
                    } else {
                        // With position -1 the detail receives null and shows nothing until the
                        // spinner reports a selection.
                        args.putSerializable("SPELL_SELECCIONADO", spnSeleccion != -1 ? ClaseActual.getListaSpellsSubclass() : null);
                    }
                    args.putBoolean("CARGAR", true);
                    this.fr.setArguments(args);

                    this.ft.replace(R.id.viewerfrg, this.fr);

                    this.ft.commit();

                    CrearSpinnerClass();
                }

                getArguments().clear();

                getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);
            }
        }
    }

    /**
     * Persists pending changes for the given clase and keeps it as ClaseActual. An ADD entry is
     * inserted after its owner id is stored in idSubclase, and a DELETE entry is deleted by its
     * own id. Nothing runs when the class has no subclass list.
     */
    public void SaveBonusSpell(clase clase, boolean edit) {
        ClaseActual = clase;

        if (ClaseActual.getListaSubClases() != null) {
            this.edit = edit;

            // Outside edit mode only ADD entries of subclasses are written; DELETE marks on
            // subclass spells are ignored.
            if (!edit) {
                for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                    if (ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass() != null) {
                        for (int j = 0; j < ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().size(); j++) {
                            if (ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).getEstado().equals("ADD")) {
                                ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).setIdSubclase(ClaseActual.getListaSubClases().get(i).getId());
                                db.insertarSpellSubclase(ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j));
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                    for (int j = 0; ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass() != null && j < ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().size(); j++) {
                        if (ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).getEstado().equals("ADD")) {
                            ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).setIdSubclase(ClaseActual.getListaSubClases().get(i).getId());
                            db.insertarSpellSubclase(ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j));
                        }

                        if (ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).getEstado().equals("DELETE")) {
                            db.eliminarSpellSubclasePorCodigo(ClaseActual.getListaSubClases().get(i).getListaSpellsSubclass().get(j).getId());
                        }
                    }
                }
            }

            // The class-level list is handled in both modes, with the class id as owner. It must
            // be non-null here, because it is read without a check.
            if (ClaseActual.getListaSpellsSubclass().size() > 0) {
                for (int j = 0; j < ClaseActual.getListaSpellsSubclass().size(); j++) {
                    if (ClaseActual.getListaSpellsSubclass().get(j).getEstado().equals("ADD")) {
                        ClaseActual.getListaSpellsSubclass().get(j).setIdSubclase(ClaseActual.getId());
                        db.insertarSpellSubclase(ClaseActual.getListaSpellsSubclass().get(j));
                    }

                    if (ClaseActual.getListaSpellsSubclass().get(j).getEstado().equals("DELETE")) {
                        db.eliminarSpellSubclasePorCodigo(ClaseActual.getListaSpellsSubclass().get(j).getId());
                    }
                }
            }
        }
    }

    /**
     * Fills the spinner from ObtenerListaNombresSubclases, reselects the stored position, and
     * attaches the listener that swaps the detail fragment.
     */
    private void CrearSpinnerClass() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_selected_layout_left, ObtenerListaNombresSubclases());
        adapter.setDropDownViewResource(R.layout.my_spinner_layout_left);
        spnListaSubclases.setAdapter(adapter);

        if(spnSeleccion != -1) {
            spnListaSubclases.setSelection(spnSeleccion);
        }

        spnListaSubclases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int posicion, long id) {
                // A report of the position already stored, such as the reselected one, is skipped,
                // so the detail is only replaced when the choice actually changes.
                if (posicion != spnSeleccion) {
                    spnSeleccion = posicion;

                    getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

                    // Emptying the back stack and removing the old detail before replace leaves a
                    // single detail in viewerfrg.
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft = fm.beginTransaction();
                    if (fr != null) {
                        ft.remove(fr);
                    }
                    fr = new FrgTabClass_BonusSpell_Detalle();
                    Bundle args = new Bundle();
                    args.putString("NOMBRE", spnListaSubclases.getItemAtPosition(posicion).toString());
                    args.putBoolean("CARGAR", true);
                    if (spnSeleccion > 0) {
                        // Same mapping as in onResume: position n > 0 sends subclass n-1's list,
                        // and 0 sends the class's own list.
                        args.putSerializable("SPELL_SELECCIONADO", spnSeleccion != -1 ? ClaseActual.getListaSubClases().get(spnSeleccion - 1).getListaSpellsSubclass() : null);
                    } else {
                        args.putSerializable("SPELL_SELECCIONADO", spnSeleccion != -1 ? ClaseActual.getListaSpellsSubclass() : null);
                    }
                    fr.setArguments(args);
                    ft.replace(R.id.viewerfrg, fr);
                    ft.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Index 0 is the class name and index i+1 is subclass i, which is why spnSeleccion - 1 indexes
     * getListaSubClases.
     */
    private ArrayList<String> ObtenerListaNombresSubclases() {
        ArrayList<String> mLista = new ArrayList<>();

        mLista.add(ClaseActual.getName());
        for (int i = 0; ClaseActual.getListaSubClases() != null && i < ClaseActual.getListaSubClases().size(); i++) {
            mLista.add(ClaseActual.getListaSubClases().get(i).getName());
        }

        return mLista;
    }

    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back under the same keys in onCreateView and onViewStateRestored.
        outState.putInt(STATE_POSICION_SPINNER, spnSeleccion);
        outState.putSerializable(STATE_CLASE_ACTUAL, ClaseActual);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            spnSeleccion = savedInstanceState.getInt(STATE_POSICION_SPINNER);
            // The spinner view must already exist here, since it is created in onCreateView.
            spnListaSubclases.setSelection(spnSeleccion);
            ClaseActual = (clase) savedInstanceState.getSerializable(STATE_CLASE_ACTUAL);

            // The restored clase and position are copied into the arguments, then the detail and
            // spinner are rebuilt the same way as in onCreateView.
            getArguments().putSerializable("CLASE_ACTUAL", ClaseActual);
            getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

            this.fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            this.ft = this.fm.beginTransaction();

            if (fr != null) {
                this.ft.remove(fr);
            }

            this.fr = new FrgTabClass_BonusSpell_Detalle();

            Bundle args = new Bundle();
            args.putBoolean("CARGAR", true);
            this.fr.setArguments(args);

            this.ft.replace(R.id.viewerfrg, this.fr);

            this.ft.commit();

            CrearSpinnerClass();

            CrearSpinnerClass();

            getArguments().clear();
        }
    }
}
