/*
 * An Android fragment that edits one class record, covering its name, whether its spells must be
 * prepared, a bonus or expanded spell option, and an optional list of subclasses whose type comes
 * from a spinner of existing types or a typed new type. onCreateView loads every class from
 * DBHelper to fill the type spinner and wires the listeners. onViewStateRestored then fills the
 * form either from the saved Bundle or from the "CLASE_ACTUAL" argument. Subclass rows live in
 * mContainerView before its last child, and the entries of ClaseActual's subclass list are kept
 * index-aligned with those rows. Each entry carries an "ADD" or "EDIT" state, and removed stored
 * subclasses are queued by id. GuardarDatosClaseEnDB finally writes the class, its subclasses and
 * the queued deletions through DBHelper.
 */
package com.belrador.manage.fixData;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.utils.BaseFragment;
import com.spellsdd5.R;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.ArrayList;
import java.util.List;

public class FrgTabFix_Classes extends BaseFragment implements ToolTipsManager.TipListener, View.OnClickListener {
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";


    private LinearLayout mContainerView;
    /**
     * Tracks the single subclass row whose text is empty, if any. When another row becomes empty,
     * the row tracked here is removed, so at most one empty row is kept.
     */
    private View mExclusiveEmptyView;
    EditText txtName, txtNewType;
    LinearLayout layoutHaveSubclass, layoutType;

    CheckBox chkHaveSubclass, chkNeedPrepare;
    RadioGroup rbtgType;
    RadioButton rbtExistingType,rbtNewType;
    Spinner spnTypeClass;
    List<String> spinnerArrayType;
    TextView txtLabelType;
    RadioButton rbtBonusSpell, rbtExpandedSpell;

    ImageButton btnHelpClass,btnHelpBonusSpell;
    RelativeLayout mRootLayout;


    /**
     * Every class returned by db.TraerClases, used only to collect the spinner's type names.
     */
    ArrayList<clase> ListaClases;
    /**
     * The class being edited, read from the "CLASE_ACTUAL" argument or the saved Bundle. Its
     * subclass list must stay in the same order as the rows in mContainerView.
     */
    clase ClaseActual;
    /**
     * Ids of subclasses with a non-"ADD" state whose rows were deleted. They are removed from the
     * database only when the class is saved in edit mode.
     */
    ArrayList<Integer> ListaSubclassDelete_EditMode;
    private Button btnAddSubclass;
    DBHelper db;
    /**
     * booEditMode becomes true when the loaded class has an id other than -1; IsFirstTime is
     * overwritten from the "FIRST_TIME" argument in onResume.
     */
    boolean booEditMode=false,IsFirstTime=true;
    /**
     * Last spinner position reported by onItemSelected, saved so the selection can be restored
     * after recreation.
     */
    int posSpnType =0;

    ToolTipsManager mToolTipsManager;
    /**
     * Tooltip alignment passed to ToolTip.Builder.setAlign; onClick sets it to 2 before every
     * tooltip.
     */
    int mAlign = 1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewStateRestored.
     */
    public static final String STATE_CLASE_ACTUAL = "ClaseActual";
    public static final String STATE_LISTA_SUBCLASE_DELETE = "ListaSubclassDelete_EditMode";
    public static final String STATE_EDIT_MODE = "booEditMode";
    public static final String STATE_POSICION_SPNTYPE = "posSpnType";


    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container,Bundle savedInstances) {
        View root = inflater.inflate(R.layout.frg_tab_class_general, container, false);
        db=new DBHelper(getActivity());
        ListaClases=db.TraerClases();
        spinnerArrayType = new ArrayList<String>();
        ListaSubclassDelete_EditMode=new ArrayList<Integer>();


        // Every class with a non-empty type adds one entry, without removing duplicates. Classes
        // typed "Domain", "Domain" and "" give a spinner with two "Domain" entries.
        for (int i = 0; i < ListaClases.size(); i++) {
            if(!ListaClases.get(i).getType().equals("")){
                spinnerArrayType.add(ListaClases.get(i).getType());
            }
        }

        spnTypeClass = (Spinner) root.findViewById(R.id.spnType_class);
        txtName = (EditText) root.findViewById(R.id.txtNameNewClass);
        txtNewType = (EditText) root.findViewById(R.id.txtNewType);
        layoutHaveSubclass=(LinearLayout) root.findViewById(R.id.layoutHaveSubClass);
        View bonus = root.findViewById(R.id.linlay_rbtBonusSpells);
        // The bonus/expanded spell section is forced visible whatever the layout says.
        bonus.setVisibility(View.VISIBLE);
        layoutType=(LinearLayout) root.findViewById(R.id.layoutType);

        rbtgType=(RadioGroup)root.findViewById(R.id.radioGroupType);
        rbtExistingType=(RadioButton)root.findViewById(R.id.rbtExistingType);
        rbtNewType=(RadioButton)root.findViewById(R.id.rbtNewType);
        chkHaveSubclass = (CheckBox)root.findViewById(R.id.chkHaveSubclass);
        chkNeedPrepare = (CheckBox)root.findViewById(R.id.chkNeedPrepareSpells);
        txtLabelType=(TextView)root.findViewById(R.id.txtLabelType);
        rbtBonusSpell = (RadioButton) root.findViewById(R.id.rbtBonusSpell);
        rbtExpandedSpell = (RadioButton) root.findViewById(R.id.rbtExpandedSpell);

        mContainerView = (LinearLayout) root.findViewById(R.id.layout_add_subclass);
        btnAddSubclass = (Button) root.findViewById(R.id.btnAddNewItem);

        // booEditMode is still false here, so no type is preselected; CargarDatosEditables builds
        // the spinner again once edit mode is known.
        CrearSpinnerType();

        txtName.addTextChangedListener(TextChangedListener_txtName());
        chkHaveSubclass.setOnCheckedChangeListener(OnCheckedChangeListener_chkHaveSubClass());
        rbtExistingType.setOnCheckedChangeListener(OnCheckedChangeListener_rbtExistingType());
        btnAddSubclass.setOnClickListener(OnClickListener_btnAddSubclass());

        IsFirstTime =false;

        mToolTipsManager = new ToolTipsManager(this);
        mRootLayout = (RelativeLayout) root.findViewById(R.id.frg_class_general);
        btnHelpClass = (ImageButton) root.findViewById(R.id.btnHelp_prepared_class);
        btnHelpBonusSpell = (ImageButton) root.findViewById(R.id.btnHelp_bonus_class);
        btnHelpClass.setOnClickListener(this);
        btnHelpBonusSpell.setOnClickListener(this);
        return root;
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Recreated fragment: the delete queue, edit flag, spinner position and class come from
        // the Bundle. A row is inflated for each stored subclass name so the rows line up with the
        // list again.
        if (savedInstanceState!= null){
            ListaSubclassDelete_EditMode = savedInstanceState.getIntegerArrayList(STATE_LISTA_SUBCLASE_DELETE);
            booEditMode = savedInstanceState.getBoolean(STATE_EDIT_MODE);
            posSpnType =savedInstanceState.getInt(STATE_POSICION_SPNTYPE);
            spnTypeClass.setSelection(posSpnType);
            ClaseActual =(clase)savedInstanceState.getSerializable(STATE_CLASE_ACTUAL);
            for(clase subclase : ClaseActual.getListaSubClases()){
                inflateEditRow(subclase.getName());
            }
        }
        else{
            CargarDatosEditables();
        }
    }

    /**
     * Does nothing for a new class (id -1). Otherwise it enters edit mode, rebuilds the spinner to
     * preselect the class type, inflates one row per subclass, and sets the radio buttons,
     * checkboxes and name from the stored class.
     */
    public void CargarDatosEditables(){
        ClaseActual = (clase) getArguments().getSerializable("CLASE_ACTUAL");

        if(ClaseActual.getId() != -1){

            booEditMode = true;
            CrearSpinnerType();

            for (int i=0;i<ClaseActual.getListaSubClases().size(); i++) {
                inflateEditRow(ClaseActual.getListaSubClases().get(i).getName());
            }
            // The bonus radio is checked only when the type equals "bonus". With a null type it is
            // left as it is, and expanded always ends up the opposite of bonus.
            if(ClaseActual.getBonusType()!= null){
                rbtBonusSpell.setChecked(ClaseActual.getBonusType().equals("bonus"));
            }
            rbtExpandedSpell.setChecked(!rbtBonusSpell.isChecked());
            // Checked only for a non-empty subclass list; setChecked also fires the checkbox
            // listener, which shows or hides the type controls and the rows.
            chkHaveSubclass.setChecked((ClaseActual.getListaSubClases()== null || ClaseActual.getListaSubClases().size()<=0)?false:true);
            chkNeedPrepare.setChecked(ClaseActual.isPrepareSpell());
            txtName.setText(ClaseActual.getName());
        }
    }

    /**
     * Appends a new "ADD" entry to the end of the subclass list and an empty row before the
     * container's last child, keeping both at the same index. The add button stays hidden until
     * that row gets text, because the row's watcher shows it again.
     */
    private View.OnClickListener OnClickListener_btnAddSubclass() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               clase subClase = new clase();
                subClase.setEstado("ADD");
                subClase.setBonusType("");

                subClase.setListaSpellsSubclass(new ArrayList<>());
                ClaseActual.getListaSubClases().add(subClase);

                inflateEditRow(null);
                v.setVisibility(View.GONE);
            }
        };
    }
    @Override
    public void onResume() {
        super.onResume();

        // Replaces ClaseActual with the object from the arguments on every resume, after
        // onViewStateRestored has already run.
        ClaseActual = (clase) getArguments().getSerializable("CLASE_ACTUAL");

        IsFirstTime=getArguments().getBoolean("FIRST_TIME",true);
    }

    private View.OnClickListener OnClickListener_btnDeleteSubclass(){
       return new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The delete button's parent is the row view, which is the container child being
               // matched below.
               View tempView= (View) v.getParent();

               EditText txtNameNewSubclass=(EditText) tempView.findViewById(R.id.editText);
               if(txtNameNewSubclass != null){
                   // The loop runs only up to the list size, so a row is matched only at an index
                   // that has a list entry.
                   int largo=ClaseActual.getListaSubClases().size();

                   for(int i = 0; i<largo; i++){
                       // The subclass is the one at the row's position in the container.
                       // Subclasses already in the database (EDIT) are queued for deletion on
                       // save. ADD entries were never stored, so they are just dropped.
                       if(mContainerView.getChildAt(i) == tempView){
                           if(!"ADD".equals(ClaseActual.getListaSubClases().get(i).getEstado())){
                               ListaSubclassDelete_EditMode.add(ClaseActual.getListaSubClases().get(i).getId());
                           }
                           ClaseActual.getListaSubClases().remove(i);
                           mContainerView.removeView((View) v.getParent());
                           break;
                       }
                   }
               }
           }
       };
    }

    private TextWatcher TextChangedListener_txtName(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is copied into ClaseActual only after ClaseActual has been set.
                if(ClaseActual!=null){
                    ClaseActual.setName(s.toString());
                }
            }
        };
    }



    /**
     * Inflates one subclass row. Its label is "<type>: " taken from TraerNombreType at creation
     * and never refreshed. A null or empty name makes the row the tracked empty row with its
     * delete button hidden.
     */
    private void inflateEditRow(String name) {
        View rowView = ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_add_subclass, null);

        final ImageButton deleteButton = (ImageButton) rowView.findViewById(R.id.buttonDelete);
        final EditText editText= (EditText) rowView.findViewById(R.id.editText);

        TextView txtNameType= (TextView)rowView.findViewById(R.id.txtNameDesc_newSubclass);
        deleteButton.setOnClickListener(OnClickListener_btnDeleteSubclass());
        txtNameType.setText(TraerNombreType() + ": ");

        if (name == null || name.isEmpty()) {
            mExclusiveEmptyView = rowView;
            deleteButton.setVisibility(View.INVISIBLE);
        }else{
            editText.setText(name);
        }

        // Keeps the row's buttons, the single-empty-row rule and the matching list entry's name in
        // step with what the user types.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The row just became empty. If another row was the tracked empty one, that row
                // and the list entry at its index are both removed, so only this row stays empty.
                // Example: rows A (empty, index 0) and B; clearing B removes A and list entry 0,
                // and B is tracked.
                if (s.toString().isEmpty()) {
                    btnAddSubclass.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.INVISIBLE);

                    if(mExclusiveEmptyView != null && mExclusiveEmptyView != rowView){
                        // The index is read before removeView, while rows and list entries still
                        // share positions; the bounds check skips a row with no matching entry.
                        int posVacia = mContainerView.indexOfChild(mExclusiveEmptyView);
                        if(posVacia >= 0 && posVacia < ClaseActual.getListaSubClases().size()){
                            ClaseActual.getListaSubClases().remove(posVacia);
                        }
                        mContainerView.removeView(mExclusiveEmptyView);
                    }
                    mExclusiveEmptyView = rowView;
                }else{
                    // A row with text is no longer the empty one, so it can be deleted and another
                    // subclass can be added.
                    if (mExclusiveEmptyView == rowView) {
                        mExclusiveEmptyView = null;
                    }
                    btnAddSubclass.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    // The name is written only when the row count (children minus the trailing
                    // one) equals the list size. Example: 3 children and 2 entries means the row
                    // at index 1 updates entry 1.
                    if ((mContainerView.getChildCount()-1) == ClaseActual.getListaSubClases().size()){
                        for(int i = 0;i<mContainerView.getChildCount();i++){
                            if(mContainerView.getChildAt(i) ==rowView){
                                // Stored entries (null or "EDIT") are marked "EDIT" so saving
                                // updates them; "ADD" entries keep their state and only take the
                                // new name.
                                if(ClaseActual.getListaSubClases().get(i).getEstado()== null || ClaseActual.getListaSubClases().get(i).getEstado().equals("EDIT")){
                                    ClaseActual.getListaSubClases().get(i).setName(s.toString());
                                    ClaseActual.getListaSubClases().get(i).setEstado("EDIT");
                                    ClaseActual.getListaSubClases().get(i).setName(s.toString());
                                }else{
                                    if(ClaseActual.getListaSubClases().get(i).getEstado().equals("ADD")){
                                        ClaseActual.getListaSubClases().get(i).setName(s.toString());
                                    }
                                }
                                break;
                            }
                        }

                    }
                }
            }
        });
        // Inserting at childCount - 1 keeps the container's last child at the end, after every
        // row.
        mContainerView.addView(rowView, mContainerView.getChildCount() - 1);
    }

    /**
     * Shows the type controls and subclass rows only while the box is checked. With no existing
     * types, it forces the new-type option and disables the existing-type choice.
     */
    private CompoundButton.OnCheckedChangeListener OnCheckedChangeListener_chkHaveSubClass(){
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    rbtgType.setVisibility(View.VISIBLE);
                    layoutType.setVisibility(View.VISIBLE);
                    mContainerView.setVisibility(View.VISIBLE);
                    if(spinnerArrayType.size()==0){
                        rbtNewType.setChecked(true);
                        rbtExistingType.setEnabled(false);
                        // Unchecking the existing-type radio also fires its own listener, which
                        // swaps the spinner for the new-type field.
                        rbtExistingType.setChecked(false);
                        txtLabelType.setText("New type:");
                        spnTypeClass.setVisibility(View.GONE);
                        txtNewType.setVisibility(View.VISIBLE);
                    }else{
                        rbtExistingType.setEnabled(true);
                    }
                }else{
                    rbtgType.setVisibility(View.GONE);
                    layoutType.setVisibility(View.GONE);
                    mContainerView.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Switches between choosing an existing type from the spinner and typing a new one, and
     * changes the label to match.
     */
    private CompoundButton.OnCheckedChangeListener OnCheckedChangeListener_rbtExistingType(){
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    txtLabelType.setText("Choose type:");
                    spnTypeClass.setVisibility(View.VISIBLE);
                    txtNewType.setVisibility(View.GONE);
                }else{
                    txtLabelType.setText("New type:");
                    spnTypeClass.setVisibility(View.GONE);
                    txtNewType.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Name used in row labels. With the subclass box checked, it is the spinner item or the typed
     * new type. If neither radio is checked, or the box is unchecked, it falls back to the spinner
     * item in edit mode and to "Subclass" otherwise.
     */
    private String TraerNombreType(){

        if(chkHaveSubclass.isChecked()){
            if(rbtExistingType.isChecked()){
                return spnTypeClass.getSelectedItem().toString();
            }else{
                if(rbtNewType.isChecked()){
                    return txtNewType.getText().toString();
                }
            }
        }
        if(booEditMode){
            return spnTypeClass.getSelectedItem().toString();
        }
        return "Subclass";
    }

    /**
     * Writes the class and its subclasses. In add mode the class is inserted, and its subclasses
     * too when the subclass box is checked. In edit mode the
     * class is updated, and subclasses are updated, deleted or inserted according to their state.
     * Returns false only in edit mode with the subclass box unchecked; the subclass steps are then
     * skipped.
     */
    public boolean GuardarDatosClaseEnDB(){
        int id=0;
        String type="";

        // The type is taken only while the subclass box is checked; otherwise an empty type is
        // saved.
        if(chkHaveSubclass.isChecked()){
            if(rbtExistingType.isChecked()){
                type= spnTypeClass.getSelectedItem().toString();
            }else{
                if(rbtNewType.isChecked()){
                    type=txtNewType.getText().toString();
                }
            }
        }
        // Any state other than the bonus radio checked is stored as "expanded".
        ClaseActual.setBonusType((rbtBonusSpell.isChecked())?"bonus":"expanded");
        if(!booEditMode){
            // A subclass value of 0 marks a top-level class; each subclass below gets the parent's
            // id instead.
            ClaseActual.setSubClass(0);
            ClaseActual.setPrepareSpell(chkNeedPrepare.isChecked());
            ClaseActual.setName(txtName.getText().toString());
            ClaseActual.setType(type);
            id=(int)db.insertarClase(ClaseActual);
            ClaseActual.setId(id);
            // The loop condition includes the checkbox, so an unchecked box inserts no subclasses
            // even when the list has entries. Each id returned by insertarClase is written back
            // into its object.
            for(int i = 0; chkHaveSubclass.isChecked() && i<ClaseActual.getListaSubClases().size();i++){
                ClaseActual.getListaSubClases().get(i).setSubClass(ClaseActual.getId());
                id=(int)db.insertarClase(ClaseActual.getListaSubClases().get(i));
                ClaseActual.getListaSubClases().get(i).setId(id);
            }
        }else{
            ClaseActual.setType(type);
            ClaseActual.setPrepareSpell(chkNeedPrepare.isChecked());
            ClaseActual.setName(txtName.getText().toString());
            db.modificarClase(ClaseActual);
            if(!chkHaveSubclass.isChecked()){
                return false;
            }else{
                //modificar subclases existentes
                for(int i = 0; i<ClaseActual.getListaSubClases().size();i++){
                    // "EDIT" entries are updated with the names their row watchers already copied
                    // in.
                    if(ClaseActual.getListaSubClases().get(i).getEstado() != null && ClaseActual.getListaSubClases().get(i).getEstado().equals("EDIT")){
                        db.modificarClase(ClaseActual.getListaSubClases().get(i));
                    }
                }
                //eliminar subclases existentes
                for(int i = 0; i<ListaSubclassDelete_EditMode.size();i++){
                    db.eliminarSpellSubclasePorSubclase(ListaSubclassDelete_EditMode.get(i));
                    db.eliminarClase(ListaSubclassDelete_EditMode.get(i),null);
                }

                //actualizo el nombre de las subclases
                if(mContainerView.getChildCount()>0){
                    // The row names are copied into the list entries with the same index; the
                    // trailing child has no editText and is skipped by the null check.
                    for(int i = 0;i<mContainerView.getChildCount();i++){
                        EditText txtSubClaseName=(EditText) mContainerView.getChildAt(i).findViewById(R.id.editText);
                        if(txtSubClaseName!=null && ClaseActual.getListaSubClases().get(i).getEstado() != null){
                            ClaseActual.getListaSubClases().get(i).setName(txtSubClaseName.getText().toString());
                        }
                    }
                    //subclases nuevas
                    for(int i = 0;i<ClaseActual.getListaSubClases().size();i++){
                        if(ClaseActual.getListaSubClases().get(i).getEstado() != null && ClaseActual.getListaSubClases().get(i).getEstado().equals("ADD")){
                            ClaseActual.getListaSubClases().get(i).setSubClass(ClaseActual.getId());
                            id=(int)db.insertarClase(ClaseActual.getListaSubClases().get(i));
                            ClaseActual.getListaSubClases().get(i).setId(id);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills the spinner from spinnerArrayType. In edit mode it preselects the class type found by
     * ArrayAdapter.getPosition.
     */
    private void CrearSpinnerType(){
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_selected_layout_center, spinnerArrayType);

        dataAdapter.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnTypeClass.setAdapter(dataAdapter);

        if(booEditMode){
            int spinnerPosition = dataAdapter.getPosition(ClaseActual.getType());
            spnTypeClass.setSelection(spinnerPosition);

        }
        spnTypeClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a new selection changes the class type immediately; the position is
                // recorded in both modes for onSaveInstanceState.
                if(booEditMode){
                    ClaseActual.setType(spnTypeClass.getItemAtPosition(position).toString());
                }
                posSpnType=position;

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four values are what onViewStateRestored reads back to rebuild the rows and
        // selection.
        outState.putSerializable(STATE_CLASE_ACTUAL, ClaseActual);
        outState.putIntegerArrayList(STATE_LISTA_SUBCLASE_DELETE, ListaSubclassDelete_EditMode);
        outState.putBoolean(STATE_EDIT_MODE,booEditMode);
        outState.putInt(STATE_POSICION_SPNTYPE,posSpnType);

    }

    /**
     * Shows the help tooltip for the tapped help button. Any tooltip already on that anchor is
     * dismissed first, so repeated taps do not stack, and it is drawn with white text on orange.
     */
    @Override
    public void onClick(View v) {


        int id = v.getId();
        mAlign = 2;
        ToolTip.Builder builder = null;
        switch (id) {

            case R.id.btnHelp_prepared_class:
                mToolTipsManager.findAndDismiss(btnHelpClass);
                builder = new ToolTip.Builder(getActivity(), btnHelpClass, mRootLayout,"Enable this option if the class needs to prepare manually spells before using them.\n" +
                        "Otherwise the spells that you add to your spellbook will always be prepared.", 1);
                builder.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.btnHelp_bonus_class:
                mToolTipsManager.findAndDismiss(btnHelpBonusSpell);
                builder = new ToolTip.Builder(getActivity(), btnHelpBonusSpell, mRootLayout,"The bonus spell option is for classes that have some spells as a bonus.\n" +
                        "The expanded spell option is for classes that have some spells as an expanded spell list", 1);
                builder.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                break;
        }
        builder.setAlign(mAlign);
        builder.setBackgroundColor(getResources().getColor(R.color.orange));

        mToolTipsManager.show(builder.build());
    }

    /**
     * Dismissal needs no follow-up; the method only satisfies ToolTipsManager.TipListener.
     */
    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean fromUser) {

    }
}
