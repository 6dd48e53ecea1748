/*
 * Runs the Features tab of a race editor. A spinner lists the race followed by its subraces, and a
 * child FrgTabRace_Feature_Detalle shows the features of the chosen entry. onResume, a spinner
 * change and onViewStateRestored each rebuild that child the same way: they empty the child back
 * stack, remove the old detail fragment, and hand a new one the chosen feature list under
 * FEATURE_SELECCIONADO with CARGAR set. spnSeleccion is the spinner index shared by these paths,
 * and it is saved together with the race.
 */
package com.belrador.manage.races;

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
import com.belrador.db.feature;
import com.belrador.db.race;
import com.belrador.utils.BaseFragment;
import com.spellsdd5.R;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.ArrayList;

public class FrgTabRace_Feature  extends BaseFragment implements ToolTipsManager.TipListener, View.OnClickListener {
    DBHelper db;
    Spinner spnListaSubRace;
    FragmentManager fm;
    FragmentTransaction ft = null;
    FrgTabRace_Feature_Detalle fr;
    boolean onResumenCargado=false;
    /**
     * Spinner index: -1 until a first selection, 0 for the race itself, and n for the subrace at
     * list index n-1.
     */
    int spnSeleccion=-1;
    race mEditRace;
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String STATE_POSICION_SPINNER = "spnSeleccion";
    public static final String STATE_RACE_ACTUAL = "mEditRace";
    boolean edit=false;

    ToolTipsManager mToolTipsManager;
    ImageButton btnHelpClass;


    RelativeLayout mRootLayout;
    int mAlign = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_tab_class_feature, container, false);
        db=new DBHelper(getActivity());
        fm=getChildFragmentManager();


        spnListaSubRace=(Spinner)view.findViewById(R.id.spnListaSubclases_feature);


        // Restores the spinner index and the race before onResume runs, so a recreated fragment
        // keeps its race even if the arguments no longer hold one.
        if (savedInstanceState != null) {
            spnSeleccion=savedInstanceState.getInt(STATE_POSICION_SPINNER);
            mEditRace=(race)savedInstanceState.getSerializable(STATE_RACE_ACTUAL);

        }


        mToolTipsManager = new ToolTipsManager(this);

        mRootLayout= (RelativeLayout) view.findViewById(R.id.frg_tabFeature);
        btnHelpClass=(ImageButton)view.findViewById(R.id.btnHelp_class_feature);

        btnHelpClass.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();



        // The block loads only when the arguments hold CARGAR=true and a race is known. The
        // arguments are cleared at its end, so each set of arguments is loaded once.
        if (getArguments().size()>0){

            onResumenCargado=getArguments().getBoolean("CARGAR",false);

            if (getArguments().getSerializable("RACE_ACTUAL")!=null) {
                mEditRace = (race) getArguments().getSerializable("RACE_ACTUAL");
            }

            edit=getArguments().getBoolean("MODO");

            if (onResumenCargado && mEditRace!=null) {



                onResumenCargado = false;
                // The spinner is shown when the race has subraces or a non-empty name, the same
                // test that later decides whether the detail list is built.
                if ((mEditRace.getListaSubRaces() != null && mEditRace.getListaSubRaces().size() != 0)||(!mEditRace.getName().equals(""))) {
                    spnListaSubRace.setVisibility(View.VISIBLE);

                } else {
                    spnListaSubRace.setVisibility(View.GONE);
                }


            // FIRST_TIME defaults to true when absent. In edit mode (MODO), every feature of every
            // subrace is marked EDIT, which lets the detail list show it and lets removal turn it
            // into DELETE. The race's own feature list is left unchanged.
            if (getArguments().getBoolean("FIRST_TIME",true)) {
                if ((mEditRace.getListaSubRaces() != null)) {

                    for (int i = 0; i < mEditRace.getListaSubRaces().size(); i++) {

                        if (edit) {

                            if (mEditRace.getListaSubRaces().get(i).getListaFeature().size() > 0) {
                                for (int i2 = 0; i2 < mEditRace.getListaSubRaces().get(i).getListaFeature().size(); i2++) {
                                    mEditRace.getListaSubRaces().get(i).getListaFeature().get(i2).setEstado("EDIT");
                                }
                            }


                        }


                    }


                }

                }

                // Because FIRST_TIME defaults to true, the detail list is rebuilt unless the
                // caller sets it to false and also leaves both refresh flags unset.
                if ((getArguments().getBoolean("REFRESCAR_SUBCLASES", false)) || (getArguments().getBoolean("FIRST_TIME",true)) || (getArguments().getBoolean("ACTUALIZAR_LISTA_SPELLS", false))) {
                    if ((mEditRace.getListaSubRaces() != null && mEditRace.getListaSubRaces().size() > 0) || (!mEditRace.getName().equals(""))) {

                        getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);


                        // Emptying the child back stack and removing the old fr keeps a single
                        // detail fragment in viewerfrg_feature.
                        fm.popBackStack(null, fm.POP_BACK_STACK_INCLUSIVE);
                        ft = fm.beginTransaction();
                        if (fr != null) {
                            ft.remove(fr);
                        }


                        fr = new FrgTabRace_Feature_Detalle();
                        Bundle args = new Bundle();

                        // Resets a stale index to the race entry. With two subraces the spinner
                        // has three entries (0 to 2), so a stored 3 becomes 0, and any value above
                        // 0 becomes 0 when the race has no subrace list.
                        if (spnSeleccion > 0 && (mEditRace.getListaSubRaces() == null || spnSeleccion > mEditRace.getListaSubRaces().size())) {
                            spnSeleccion = 0;
                        }
                        // Spinner index 2 gives the features of the subrace at list index 1. Index
                        // 0 gives the race's own features, and -1 passes null, which makes the
                        // detail fragment skip filling its list.
                        if (spnSeleccion > 0) {
                            args.putSerializable("FEATURE_SELECCIONADO", spnSeleccion != -1 ? mEditRace.getListaSubRaces().get(spnSeleccion - 1).getListaFeature() : null);

                        } else {
                            args.putSerializable("FEATURE_SELECCIONADO", spnSeleccion != -1 ? mEditRace.getListaFeature() : null);
                        }
                        args.putBoolean("CARGAR", true);
                        fr.setArguments(args);
                        ft.replace(R.id.viewerfrg_feature, fr);
                        ft.commit();

                        CrearSpinnerClass();
                    }
                }
                // Only the spinner position is written back after clearing, so a later onResume
                // finds no CARGAR and does not reload.
                getArguments().clear();
                getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);
            }
        }
    }


    private void CrearSpinnerClass() {

        // The adapter lists the race name first and then the subrace names in order, which gives
        // the index mapping used for spnSeleccion.
        ArrayAdapter<String> adaptadorDific = new ArrayAdapter(getActivity(), R.layout.my_spinner_selected_layout_left, ObtenerListaNombresSubraces());
        adaptadorDific.setDropDownViewResource(R.layout.my_spinner_layout_left);

        spnListaSubRace.setAdapter(adaptadorDific);
        if (spnSeleccion != -1) {
            spnListaSubRace.setSelection(spnSeleccion);
        }

        spnListaSubRace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {



                // spnSeleccion starts at -1, so the first position the spinner reports, even 0,
                // passes this check and loads a list. Reselecting the current entry does nothing.
                if (position != spnSeleccion) {

                    spnSeleccion=position;
                    // The new position is also stored in the arguments, which keep
                    // POSICION_SUBCLASE after onResume clears them.
                    getArguments().putInt("POSICION_SUBCLASE", position);






                    fm.popBackStack(null, fm.POP_BACK_STACK_INCLUSIVE);
                    ft = fm.beginTransaction();
                    if (fr != null) {
                        ft.remove(fr);
                    }


                    fr = new FrgTabRace_Feature_Detalle();
                    Bundle args = new Bundle();
                    args.putBoolean("CARGAR", true);

                    if (spnSeleccion > 0) {
                        args.putSerializable("FEATURE_SELECCIONADO", spnSeleccion != -1 ? mEditRace.getListaSubRaces().get(spnSeleccion - 1).getListaFeature() : null);

                    } else {
                        args.putSerializable("FEATURE_SELECCIONADO", spnSeleccion != -1 ? mEditRace.getListaFeature() : null);
                    }
                    fr.setArguments(args);
                    ft.replace(R.id.viewerfrg_feature, fr);
                    ft.commit();



                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });



    }
    /**
     * The list always has one more entry than there are subraces, because the race name takes
     * position 0.
     */
    private ArrayList<String> ObtenerListaNombresSubraces() {
        ArrayList<String> ClassNames = new ArrayList<String>();

        ClassNames.add(mEditRace.getName());

        for (int i = 0; i < mEditRace.getListaSubRaces().size(); i++) {

            ClassNames.add(mEditRace.getListaSubRaces().get(i).getName());
        }

        return ClassNames;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSICION_SPINNER, spnSeleccion);
        outState.putSerializable(STATE_RACE_ACTUAL,mEditRace);
    }

    /**
     * Called before onResume. It rebuilds the detail fragment and spinner from the saved index and
     * race, then clears the arguments so onResume finds them empty and does not build the list a
     * second time.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {

            spnSeleccion = savedInstanceState.getInt(STATE_POSICION_SPINNER);
            spnListaSubRace.setSelection(spnSeleccion);

            mEditRace=(race)savedInstanceState.getSerializable(STATE_RACE_ACTUAL);
            getArguments().putSerializable("RACE_ACTUAL",mEditRace);
            getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

            fm.popBackStack(null, fm.POP_BACK_STACK_INCLUSIVE);
            ft = fm.beginTransaction();
            if (fr != null) {
                ft.remove(fr);
            }


            fr = new FrgTabRace_Feature_Detalle();
            Bundle arg2 = new Bundle();
            arg2.putBoolean("CARGAR", true);
            if (spnSeleccion > 0) {
                arg2.putSerializable("FEATURE_SELECCIONADO", mEditRace.getListaSubRaces().get(spnSeleccion - 1).getListaFeature());
            } else {
                arg2.putSerializable("FEATURE_SELECCIONADO", spnSeleccion != -1 ? mEditRace.getListaFeature() : null);
            }
            fr.setArguments(arg2);

            ft.replace(R.id.viewerfrg_feature, fr);
            ft.commit();


            CrearSpinnerClass();
            getArguments().clear();


        }
    }


    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

    }

    /**
     * Shows a help tooltip under the button. The text changes to a prompt to name the race first
     * when the race name is empty. Any tooltip already on the button is dismissed before the new
     * one is shown.
     */
    @Override
    public void onClick(View v) {


        mAlign = 2;

            switch (v.getId()) {
                case R.id.btnHelp_class_feature:
                    String message="Select the class or subclass to see the features you receive.";
                    if(mEditRace.getName().length()==0){

                        message="First set the race and subraces name to add features in this section.";

                    }
                    mToolTipsManager.findAndDismiss(btnHelpClass);
                    ToolTip.Builder builder1 = new ToolTip.Builder(
                            getActivity(),
                            btnHelpClass,
                            mRootLayout,
                            message ,
                            ToolTip.POSITION_BELOW
                    );
                    builder1.setAlign(mAlign);
                    builder1.setTextColor(getResources().getColor(R.color.white));
                    builder1.setBackgroundColor(getResources().getColor(R.color.orange));

                    mToolTipsManager.show(builder1.build());

                    break;

                default:
                    break;
            }

    }
    }
