/*
 * Edits one race and its subraces inside a tab. The race comes in through the fragment arguments,
 * its name and each subrace name show in editable rows, and GuardarDatosClaseEnDB writes the
 * result to the database. Rows in mContainerView and entries in mEditRace's subrace list are kept
 * parallel by index, so every add, delete and text change updates both together. Each subrace has
 * a state: "ADD" means not yet stored, and null or "EDIT" means stored. Save uses this state to
 * choose between insert and update, and ids of removed stored subraces wait in a list until save.
 */
package com.belrador.manage.races;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.db.DBHelper;
import com.belrador.db.race;
import com.belrador.utils.BaseFragment;
import com.spellsdd5.R;

import java.util.ArrayList;

public class FrgTabRace_General extends BaseFragment {
    DBHelper db;
    EditText txtName, txtNewType;
    Spinner spnTypeClass;
     LinearLayout mContainerView, layoutType,layoutHaveSubclass;
    TextView txtLabelType;
    CheckBox chkNeedPrepare,chkHaveSubclass;
    RadioGroup rbtgType;
    /**
     * True once the race has a nonzero id, meaning it already exists in the database; save then
     * updates instead of inserting.
     */
    boolean booEditMode = false;
    ArrayList<race> ListaRaces;
    race mEditRace;
    /**
     * The single row whose text is empty, or null when there is none; a newly emptied row takes
     * its place, so only one blank row is kept.
     */
    private View mExclusiveEmptyView;

    private Button btnAddSubRace;

    boolean IsFirstTime=true;
    RadioButton rbtExistingType,rbtNewType;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewStateRestored.
     */
    public static final String STATE_EDIT_MODE = "booEditMode";
    public static final String STATE_POSICION_SPNTYPE= "posSptnType";
    public static final String STATE_RACE_ACTUAL= "RaceActual";
    public static final String STATE_LISTA_SUBRACE_DELETE= "ListaSubclassDelete_EditMode";
    /**
     * Ids of stored subraces removed from the form; their features and database rows are deleted
     * only when the race is saved.
     */
    ArrayList<Integer> ListaSubraceDelete_EditMode;

    race RaceEditable=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

         View ff = inflater.inflate(R.layout.frg_tab_class_general, container, false);

        db = new DBHelper(getActivity());
            ListaRaces = db.TraerRaces(null);

        ListaSubraceDelete_EditMode = new ArrayList<>();

        spnTypeClass = (Spinner) ff.findViewById(R.id.spnType_class);
        txtName = (EditText) ff.findViewById(R.id.txtNameNewClass);
        txtNewType=(EditText)ff.findViewById(R.id.txtNewType);
         layoutHaveSubclass =(LinearLayout) ff.findViewById(R.id.layoutHaveSubClass);
         layoutType= (LinearLayout) ff.findViewById(R.id.layoutType);
        rbtgType = (RadioGroup) ff.findViewById(R.id.radioGroupType);
        rbtExistingType=(RadioButton) ff.findViewById(R.id.rbtExistingType);
        rbtNewType=(RadioButton) ff.findViewById(R.id.rbtNewType);
        chkHaveSubclass=(CheckBox)ff.findViewById(R.id.chkHaveSubclass);
        chkNeedPrepare=(CheckBox)ff.findViewById(R.id.chkNeedPrepareSpells);
        txtLabelType=(TextView) ff.findViewById(R.id.txtLabelType);
        mContainerView = (LinearLayout) ff.findViewById(R.id.layout_add_subclass);
        btnAddSubRace=(Button)ff.findViewById(R.id.btnAddNewItem);

        // Listeners are attached before any text is loaded, so filling the name field later also
        // passes through the name watcher into mEditRace.
        txtName.addTextChangedListener(TextChangedListener_txtName());

        chkHaveSubclass.setOnCheckedChangeListener(OnCheckedChangeListener_chkHaveSubClass());
        btnAddSubRace.setOnClickListener(OnClickListener_btnAddSubclass());

            // The class layout is reused for races: the subclass controls are relabelled, and the
            // spell-preparation, type and help widgets are hidden.
            chkHaveSubclass.setText("Have subraces");
            btnAddSubRace.setText("ADD SUBRACE");
            chkNeedPrepare.setVisibility(View.GONE);
            rbtExistingType.setVisibility(View.GONE);
            rbtNewType.setVisibility(View.GONE);
            txtLabelType.setVisibility(View.GONE);
            spnTypeClass.setVisibility(View.GONE);
            ff.findViewById(R.id.btnHelp_prepared_class).setVisibility(View.GONE);

        IsFirstTime=false;
        return ff;
    }

   @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


        // With no saved state, the race is read from the arguments. After recreation, the saved
        // race, pending deletes and edit flag are used, and one row is rebuilt per subrace in list
        // order, which keeps rows and entries aligned.
        if (savedInstanceState==null  )
        {
            CargarDatosEditables();
        }else{
            mEditRace = (race) savedInstanceState.getSerializable(STATE_RACE_ACTUAL);

            ListaSubraceDelete_EditMode=savedInstanceState.getIntegerArrayList(STATE_LISTA_SUBRACE_DELETE);
            booEditMode=savedInstanceState.getBoolean(STATE_EDIT_MODE);

            for(com.belrador.db.race race:mEditRace.getListaSubRaces()){
                inflateEditRow(race.getName());
            }
        }
    }

    /**
     * Reads the race passed under "RACE_ACTUAL". An id of 0 marks a race not yet stored, so the
     * form stays in new mode with no rows. Otherwise one row is inflated per subrace, the checkbox
     * is ticked when any subraces exist, and the name field is filled.
     */
    public void CargarDatosEditables() {
        mEditRace=(race) getArguments().getSerializable("RACE_ACTUAL");

        if(mEditRace.getId()!=0) {
            booEditMode=true;
            for (int i=0;i< mEditRace.getListaSubRaces().size();i++) {
                inflateEditRow(mEditRace.getListaSubRaces().get(i).getName());
            }

            chkHaveSubclass.setChecked(mEditRace.getListaSubRaces()!=null && mEditRace.getListaSubRaces().size()>0);

            txtName.setText(mEditRace.getName());
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume replaces mEditRace with the race from the arguments and reads the first-time
        // flag, which defaults to true.
        mEditRace=(race) getArguments().getSerializable("RACE_ACTUAL");

        IsFirstTime=getArguments().getBoolean("FIRST_TIME", true);

    }


    private View.OnClickListener OnClickListener_btnDeleteSubclass(){
        return  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button sits inside its row, so the row is its parent. The subrace is
                // found by the row's position in the container.
                ViewParent vista = view.getParent();
                EditText txtNew=( EditText)((View)vista).findViewById(R.id.editText);

                if(txtNew!=null){
                    // Example: a click on delete in the second row matches i = 1. If that subrace
                    // is stored with id 7, then 7 is added to the pending deletes. Entry 1 and the
                    // row are then removed together, so later rows and entries shift down in step.
                    for(int i=0;i<mEditRace.getListaSubRaces().size();i++){
                        if(mContainerView.getChildAt(i)==vista){
                           // Only subraces already stored ("EDIT" or null) need a database delete on
                           // save. "ADD" entries were never inserted, so dropping them from the list
                           // is enough.
                           if(mEditRace.getListaSubRaces().get(i).getEstado()==null || mEditRace.getListaSubRaces().get(i).getEstado().equals("EDIT")){
                               ListaSubraceDelete_EditMode.add(Integer.valueOf( mEditRace.getListaSubRaces().get(i).getId()));
                           }
                            mEditRace.getListaSubRaces().remove(i);

                            mContainerView.removeView((View)vista);
                            break;
                        }
                    }
                }
            }
        };
    }



    /**
     * Copies every edit of the name field into mEditRace; while no race is loaded, mEditRace is
     * null and the edit is ignored.
     */
    private TextWatcher TextChangedListener_txtName(){

        return  new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if( mEditRace!=null) {
                     mEditRace.setName(s.toString());
                }
            }

        };
    }


    /**
     * Appends a subrace marked "ADD" with an empty feature list, plus a blank row for it. The add
     * button stays hidden until that row gets text, which keeps at most one blank row.
     */
    private View.OnClickListener OnClickListener_btnAddSubclass(){
        return  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                race subclass = new race();
                subclass.setEstado("ADD");
                subclass.setListaFeature(new ArrayList<>());
                mEditRace.getListaSubRaces().add(subclass);
                inflateEditRow(null);
                btnAddSubRace.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Inflates one subrace row, wires its delete button and text watcher, and inserts it into
     * mContainerView. A non-empty name fills the field; a null or empty name makes the row the
     * exclusive empty row and hides its delete button. Callers add the matching subrace entry in
     * the same order, so the row index equals the list index.
     */
    private void inflateEditRow(String name){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = inflater.inflate(R.layout.row_add_subclass,null);
         final ImageButton btnRemove = ( ImageButton)row.findViewById(R.id.buttonDelete);
        final EditText txtNew=( EditText)row.findViewById(R.id.editText);
        final TextView txtNewS=( TextView) row.findViewById(R.id.txtNameDesc_newSubclass);

        btnRemove.setOnClickListener(OnClickListener_btnDeleteSubclass());

        txtNewS.setText("Subrace: ");


        if (name != null && !name.isEmpty()) {
            txtNew.setText(name);
        }else{
            // solo se permite una fila vacia a la vez
            mExclusiveEmptyView = row;
            btnRemove.setVisibility(View.INVISIBLE);
        }



        txtNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An emptied row hides both the add and delete buttons, so a blank row can neither
                // be removed nor followed by another.
                if(s.toString().isEmpty()){
                   btnAddSubRace.setVisibility(View.GONE);
                    btnRemove.setVisibility(View.INVISIBLE);

                    // Clearing another row's text removes the earlier blank row view and its
                    // subrace, so at most one empty row is ever shown.
                    if (mExclusiveEmptyView != null && mExclusiveEmptyView!=row){
                        mEditRace.getListaSubRaces().remove(mContainerView.indexOfChild(mExclusiveEmptyView));
                        mContainerView.removeView(mExclusiveEmptyView);
                    }
                    mExclusiveEmptyView = row;

                }else{

                    // Text in the row means it is no longer the blank one, so adding and deleting
                    // are allowed again.
                    if(mExclusiveEmptyView==row){
                        mExclusiveEmptyView=null;
                    }
                    btnAddSubRace.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);

                    // Names are copied only when the container holds exactly one child more than
                    // there are subraces. Example: two subraces and three children pass this
                    // check, and the index i found below is then also the subrace index.
                    if(mContainerView.getChildCount()-1==mEditRace.getListaSubRaces().size())
                    {
                        for(int i=0;i<mContainerView.getChildCount();i++){
                            View vista = mContainerView.getChildAt(i);
                            if(vista==row){
                                // A stored subrace (state null or "EDIT") is renamed and marked
                                // "EDIT" so save updates it. An "ADD" entry keeps its state and is
                                // inserted under the new name.
                                if(mEditRace.getListaSubRaces().get(i).getEstado()==null ||mEditRace.getListaSubRaces().get(i).getEstado().equals("EDIT")){
                                    mEditRace.getListaSubRaces().get(i).setName(s.toString());
                                    mEditRace.getListaSubRaces().get(i).setEstado("EDIT");
                                    mEditRace.getListaSubRaces().get(i).setName(s.toString());
                                }else if(mEditRace.getListaSubRaces().get(i).getEstado().equals("ADD")){
                                    mEditRace.getListaSubRaces().get(i).setName(s.toString());
                                }


                                break;
                            }
                        }
                    }
                }
            }

        });


        // Index childCount - 1 places each new row just before the container's last child, so that
        // child stays at the end and rows keep the order they were added in.
        mContainerView.addView(row, mContainerView.getChildCount() - 1);

    }

    /**
     * Shows the type controls and subrace rows while the box is ticked and hides them otherwise;
     * rows and list entries are kept either way.
     */
    private CompoundButton.OnCheckedChangeListener OnCheckedChangeListener_chkHaveSubClass(){
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                    rbtgType.setVisibility(View.VISIBLE);
                    layoutType.setVisibility(View.VISIBLE);
                     mContainerView.setVisibility(View.VISIBLE);
                }else{
                     rbtgType.setVisibility(View.GONE);
                     layoutType.setVisibility(View.GONE);
                     mContainerView.setVisibility(View.GONE);
                 }

            }
        };
    }

    /**
     * Writes the form to the database and returns whether it did so. A new race is inserted first
     * so its id can become the parent (setSubRace) of each subrace inserted after it; a top-level
     * race has parent 0. In edit mode, the race is updated and then subraces are renamed from the
     * rows, updated, deleted and inserted, in that order. This happens only while the subrace box
     * is ticked; otherwise false is returned after the race update alone.
     */
    public boolean GuardarDatosClaseEnDB() {

        if (!booEditMode) {
            //nuevo
            mEditRace.setSubRace(0);
            mEditRace.setName(txtName.getText().toString());
            mEditRace.setId((int) db.insertarRace(mEditRace));
            // With the subrace box unchecked no subrace is kept, so none is inserted.
            if (!chkHaveSubclass.isChecked()) mEditRace.getListaSubRaces().clear();
            for (int i = 0; i < mEditRace.getListaSubRaces().size(); i++) {
                mEditRace.getListaSubRaces().get(i).setSubRace(mEditRace.getId());
                mEditRace.getListaSubRaces().get(i).setId((int) db.insertarRace(mEditRace.getListaSubRaces().get(i)));
            }
        } else {
            //modificar
            mEditRace.setName(txtName.getText().toString());


            db.modificarRace(mEditRace);

            if(chkHaveSubclass.isChecked()) {

                for (int i = 0; i < mContainerView.getChildCount(); i++) {
                    // Names are copied from the rows by index before the updates below. Children
                    // without an editText, such as the last one, are skipped.
                    EditText txtNew = (EditText) mContainerView.getChildAt(i).findViewById(R.id.editText);

                    if (txtNew != null) {
                        // A stored subrace whose row text differs from its saved name is marked
                        // "EDIT". Any entry that has a state, "ADD" or "EDIT", then takes the row
                        // text.
                        if (mEditRace.getListaSubRaces().get(i).getEstado() == null && !txtNew.getText().toString().equals(mEditRace.getListaSubRaces().get(i).getName())) {
                            mEditRace.getListaSubRaces().get(i).setEstado("EDIT");
                        }
                        if (mEditRace.getListaSubRaces().get(i).getEstado() != null) {
                            mEditRace.getListaSubRaces().get(i).setName(txtNew.getText().toString());
                        }
                    }
                }

                // Only entries marked "EDIT" are updated; untouched stored subraces, with state
                // null, are left as they are.
                for (int i = 0; i < mEditRace.getListaSubRaces().size(); i++) {
                    if ("EDIT".equals(mEditRace.getListaSubRaces().get(i).getEstado())) {
                        db.modificarRace(mEditRace.getListaSubRaces().get(i));
                    }
                }




                // For each removed subrace id, its features are deleted before the subrace itself.
                for (int i = 0; i < ListaSubraceDelete_EditMode.size(); i++) {
                    db.eliminarFeaturePorParent(ListaSubraceDelete_EditMode.get(i), "race");
                    db.eliminarRace(ListaSubraceDelete_EditMode.get(i));
                }

                if (mContainerView.getChildCount() > 0) {
                    for(int i=0;i<mEditRace.getListaSubRaces().size();i++){
                        // New entries get the race id as their parent and keep the id returned by
                        // the insert.
                        if(mEditRace.getListaSubRaces().get(i).getEstado()!=null && mEditRace.getListaSubRaces().get(i).getEstado().equals("ADD")){
                            mEditRace.getListaSubRaces().get(i).setSubRace(mEditRace.getId());
                            mEditRace.getListaSubRaces().get(i).setId((int)db.insertarRace(mEditRace.getListaSubRaces().get(i)));
                        }
                    }

                }

            } else {
                return false;
            }
        }



        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
         // The same three values are read back in onViewStateRestored when the fragment is
         // recreated.
         savedInstanceState.putSerializable(STATE_RACE_ACTUAL, mEditRace);
        savedInstanceState.putIntegerArrayList(STATE_LISTA_SUBRACE_DELETE, ListaSubraceDelete_EditMode);
        savedInstanceState.putBoolean(STATE_EDIT_MODE, booEditMode);

    }



}
