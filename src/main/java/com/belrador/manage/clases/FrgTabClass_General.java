/*
 * Edits the general settings of a class record, either a new one or a stored one passed in the
 * arguments under "CLASE_ACTUAL", and writes them to the database through DBHelper. The screen
 * binds a name field, a prepare-spells checkbox, a bonus/expanded radio pair and an optional list
 * of subclass rows inflated into a container, where container child i matches entry i of the
 * class's subclass list. Each subclass carries a state string: "ADD" for rows created here, "EDIT"
 * for stored ones whose name changed, and null for stored ones left alone. GuardarDatosClaseEnDB
 * reads these states to insert, update or delete. The current class, the queue of ids to delete,
 * the edit flag and the spinner position survive recreation through onSaveInstanceState and
 * onViewStateRestored.
 */
package com.belrador.manage.clases;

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

/**
 * Acts as the tooltip listener for ToolTipsManager and as the click listener for both help
 * buttons, which onClick tells apart by view id.
 */
public class FrgTabClass_General extends BaseFragment implements ToolTipsManager.TipListener, View.OnClickListener {

    /**
     * Holds the subclass rows. New rows go in at getChildCount() - 1, ahead of the last child, and
     * the row text watcher only syncs names when there is exactly one child more than there are
     * subclasses.
     */
    private LinearLayout mContainerView;
    /**
     * The row whose text is currently empty, or null. At most one empty row is kept, and it is the
     * one with its delete button hidden.
     */
    private View mExclusiveEmptyView;
    private Button btnAddSubclass;
    EditText txtName;
    EditText txtNewType;
    RadioButton rbtExistingType;
    RadioButton rbtNewType;
    RadioGroup rbtgType;
    Spinner spnTypeClass;
    TextView txtLabelType;
    CheckBox chkHaveSubclass;
    CheckBox chkNeedPrepare;
    DBHelper db;
    ArrayList<clase> ListaClases;
    LinearLayout layoutHaveSubclass;
    RadioButton rbtBonusSpell;
    RadioButton rbtExpandedSpell;
    LinearLayout layoutType;
    List<String> spinnerArrayType;
    clase ClaseActual;
    /**
     * Ids of stored subclasses removed while editing. They are deleted from the database, spells
     * first, only when GuardarDatosClaseEnDB runs.
     */
    ArrayList<Integer> ListaSubclassDelete_EditMode;
    /**
     * Set when the loaded class has an id other than -1, meaning it already exists in the
     * database.
     */
    boolean booEditMode = false;
    boolean IsFirstTime = true;
    /**
     * Last spinner position chosen, kept so the selection can be restored after recreation.
     */
    int posSpnType = 0;
    public static final String STATE_CLASE_ACTUAL = "ClaseActual";
    public static final String STATE_LISTA_SUBCLASE_DELETE = "ListaSubclassDelete_EditMode";
    public static final String STATE_EDIT_MODE = "booEditMode";
    public static final String STATE_POSICION_SPNTYPE = "posSpnType";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    ToolTipsManager mToolTipsManager;
    int mAlign = 1;
    RelativeLayout mRootLayout;
    ImageButton btnHelpBonusSpell;
    ImageButton btnHelpClass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.frg_tab_class_general, container, false);

        db = new DBHelper(getActivity());
        // Every stored class is loaded only to gather the type names offered by the spinner.
        ListaClases = db.TraerClases();
        spinnerArrayType = new ArrayList<String>();
        ListaSubclassDelete_EditMode = new ArrayList<>();

        // Adds one entry per class with a non-empty type, so a type shared by two classes appears
        // twice in the spinner.
        for (int i = 0; i < ListaClases.size(); i++) {
            if (!ListaClases.get(i).getType().equals("")) {
                spinnerArrayType.add(ListaClases.get(i).getType());
            }
        }

        spnTypeClass = (Spinner) view.findViewById(R.id.spnType_class);
        txtName = (EditText) view.findViewById(R.id.txtNameNewClass);
        txtNewType = (EditText) view.findViewById(R.id.txtNewType);
        layoutHaveSubclass = (LinearLayout) view.findViewById(R.id.layoutHaveSubClass);
        view.findViewById(R.id.linlay_rbtBonusSpells).setVisibility(View.VISIBLE);

        layoutType = (LinearLayout) view.findViewById(R.id.layoutType);
        rbtgType = (RadioGroup) view.findViewById(R.id.radioGroupType);
        rbtExistingType = (RadioButton) view.findViewById(R.id.rbtExistingType);
        rbtNewType = (RadioButton) view.findViewById(R.id.rbtNewType);
        chkHaveSubclass = (CheckBox) view.findViewById(R.id.chkHaveSubclass);
        chkNeedPrepare = (CheckBox) view.findViewById(R.id.chkNeedPrepareSpells);
        txtLabelType = (TextView) view.findViewById(R.id.txtLabelType);
        rbtBonusSpell = (RadioButton) view.findViewById(R.id.rbtBonusSpell);
        rbtExpandedSpell = (RadioButton) view.findViewById(R.id.rbtExpandedSpell);
        mContainerView = (LinearLayout) view.findViewById(R.id.layout_add_subclass);
        btnAddSubclass = (Button) view.findViewById(R.id.btnAddNewItem);

        // Runs before ClaseActual is loaded. booEditMode is still false here, so the adapter is
        // set without reading ClaseActual; CargarDatosEditables builds it again once edit mode is
        // known.
        CrearSpinnerType();
        txtName.addTextChangedListener(TextChangedListener_txtName());
        chkHaveSubclass.setOnCheckedChangeListener(OnCheckedChangeListener_chkHaveSubClass());
        rbtExistingType.setOnCheckedChangeListener(OnCheckedChangeListener_rbtExistingType());
        btnAddSubclass.setOnClickListener(OnClickListener_btnAddSubclass());

        IsFirstTime = false;

        mToolTipsManager = new ToolTipsManager(this);
        mRootLayout = (RelativeLayout) view.findViewById(R.id.frg_class_general);
        btnHelpClass = (ImageButton) view.findViewById(R.id.btnHelp_prepared_class);
        btnHelpBonusSpell = (ImageButton) view.findViewById(R.id.btnHelp_bonus_class);
        btnHelpClass.setOnClickListener(this);
        btnHelpBonusSpell.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restored state takes priority over the arguments. The rows are rebuilt from the restored
        // subclass list, in order, so container indices line up with list indices again.
        if (savedInstanceState != null) {
            ListaSubclassDelete_EditMode = savedInstanceState.getIntegerArrayList(STATE_LISTA_SUBCLASE_DELETE);
            booEditMode = savedInstanceState.getBoolean(STATE_EDIT_MODE);
            posSpnType = savedInstanceState.getInt(STATE_POSICION_SPNTYPE);
            ClaseActual = (clase) savedInstanceState.getSerializable(STATE_CLASE_ACTUAL);
            spnTypeClass.setSelection(posSpnType);
            for (clase sub : ClaseActual.getListaSubClases()) {
                inflateEditRow(sub.getName());
            }
        } else {
            // With no saved state, the screen is filled from the fragment arguments.
            CargarDatosEditables();
        }
    }

    /**
     * An id of -1 marks a new class, which leaves every control at its layout default. For a
     * stored class the spinner is rebuilt with edit mode on so it preselects the class's type.
     * Rows are inflated before the subclass checkbox is set, so while that box is unchecked their
     * labels come from the edit-mode branch of TraerNombreType. The bonus radio is checked only
     * for the type "bonus", and the expanded radio always takes the opposite value.
     */
    public void CargarDatosEditables() {
        ClaseActual = (clase) getArguments().getSerializable("CLASE_ACTUAL");

        if (ClaseActual.getId() != -1) {
            booEditMode = true;
            CrearSpinnerType();
            for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                inflateEditRow(ClaseActual.getListaSubClases().get(i).getName());
            }
            if (ClaseActual.getBonusType() != null) {
                rbtBonusSpell.setChecked(ClaseActual.getBonusType().equals("bonus"));
            }
            rbtExpandedSpell.setChecked(!rbtBonusSpell.isChecked());
            // Checking the box fires its listener, which shows the type controls and the row
            // container.
            chkHaveSubclass.setChecked(ClaseActual.getListaSubClases() != null && ClaseActual.getListaSubClases().size() > 0);
            chkNeedPrepare.setChecked(ClaseActual.isPrepareSpell());
            txtName.setText(ClaseActual.getName());
        }
    }

    /**
     * Appends an "ADD" subclass to the list and inflates an empty row at the same position, which
     * keeps list and container aligned. The add button stays hidden until the new row gets text,
     * which makes its watcher show it again.
     */
    private View.OnClickListener OnClickListener_btnAddSubclass() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clase sub = new clase();
                sub.setEstado("ADD");
                sub.setBonusType("");
                sub.setListaSpellsSubclass(new ArrayList<>());

                ClaseActual.getListaSubClases().add(sub);
                inflateEditRow(null);
                v.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewStateRestored, so each resume replaces ClaseActual with whatever the
        // arguments bundle returns for "CLASE_ACTUAL".
        ClaseActual = (clase) getArguments().getSerializable("CLASE_ACTUAL");
        IsFirstTime = getArguments().getBoolean("FIRST_TIME", true);
    }

    private View.OnClickListener OnClickListener_btnDeleteSubclass() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row is found by its position in the container.
                EditText txtView = (EditText) ((View) v.getParent()).findViewById(R.id.editText);
                if (txtView != null) {
                    // Bounded by the subclass count because child i of the container is the row
                    // for subclass i; the trailing non-row child is never reached.
                    int size = ClaseActual.getListaSubClases().size();
                    for (int i = 0; i < size; i++) {
                        if (mContainerView.getChildAt(i) == v.getParent()) {
                            // Only "EDIT" subclasses are queued for deletion. "ADD" subclasses
                            // exist only in memory until saved, so dropping them from the list is
                            // enough.
                            if (ClaseActual.getListaSubClases().get(i).getEstado().equals("EDIT")) {
                                ListaSubclassDelete_EditMode.add(ClaseActual.getListaSubClases().get(i).getId());
                            }
                            // List entry and row are removed together so the indices stay aligned.
                            // For example, with rows A (id 7, "EDIT") and B ("ADD"), deleting A
                            // queues 7 and B becomes index 0 in both.
                            ClaseActual.getListaSubClases().remove(i);
                            mContainerView.removeView((View) v.getParent());
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Copies every name edit into ClaseActual, skipping changes while no class is loaded.
     */
    private TextWatcher TextChangedListener_txtName() {
        return new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (ClaseActual != null) {
                    ClaseActual.setName(s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };
    }

    /**
     * Builds one subclass row labelled with the current type name. A null or empty name makes the
     * row the single empty row, with its delete button hidden.
     */
    private void inflateEditRow(String name) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.row_add_subclass, null);
        final ImageButton deleteButton = (ImageButton) rowView.findViewById(R.id.buttonDelete);
        final EditText txtView = (EditText) rowView.findViewById(R.id.editText);
        final TextView txtViewNameDesc = (TextView) rowView.findViewById(R.id.txtNameDesc_newSubclass);
        deleteButton.setOnClickListener(OnClickListener_btnDeleteSubclass());
        txtViewNameDesc.setText(TraerNombreType() + ": ");

        if (name == null || name.isEmpty()) {
            mExclusiveEmptyView = rowView;
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            txtView.setText(name);
        }

        txtView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    btnAddSubclass.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    // Only one empty row may exist at a time. When this row is emptied, any other
                    // empty row is removed from the layout and its subclass from the list first.
                    if (mExclusiveEmptyView != null && mExclusiveEmptyView != rowView) {
                        // The old empty row's container index is also its list index. The bounds
                        // check skips the list removal when that index has no matching subclass,
                        // but the view is still removed. For example, with rows A and empty B,
                        // clearing A removes B at index 1 and A becomes the empty row.
                        int indiceVacio = mContainerView.indexOfChild(mExclusiveEmptyView);
                        if (indiceVacio >= 0 && indiceVacio < ClaseActual.getListaSubClases().size()) {
                            ClaseActual.getListaSubClases().remove(indiceVacio);
                        }
                        mContainerView.removeView(mExclusiveEmptyView);
                    }
                    mExclusiveEmptyView = rowView;
                    return;
                }

                // Once this row has text again, it is no longer the empty row.
                if (mExclusiveEmptyView == rowView) {
                    mExclusiveEmptyView = null;
                }

                btnAddSubclass.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                // Syncs only when the rows match the list plus one trailing child, for example
                // three children and two subclasses.
                if (mContainerView.getChildCount() - 1 == ClaseActual.getListaSubClases().size()) {
                    for (int i = 0; i < mContainerView.getChildCount(); i++) {
                        if (mContainerView.getChildAt(i) == rowView) {

                            // A stored subclass, whether untouched or already edited, is marked
                            // "EDIT" on any change so the save updates it. An "ADD" subclass keeps
                            // its state and only takes the new name.
                            if (ClaseActual.getListaSubClases().get(i).getEstado() == null || ClaseActual.getListaSubClases().get(i).getEstado().equals("EDIT")) {
                                ClaseActual.getListaSubClases().get(i).setName(s.toString());
                                ClaseActual.getListaSubClases().get(i).setEstado("EDIT");
                                ClaseActual.getListaSubClases().get(i).setName(s.toString());
                            } else if (ClaseActual.getListaSubClases().get(i).getEstado().equals("ADD")) {
                                ClaseActual.getListaSubClases().get(i).setName(s.toString());
                            }

                            break;
                        }
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // Inserted before the last child so the trailing child stays at the end.
        mContainerView.addView(rowView, mContainerView.getChildCount() - 1);
    }

    /**
     * Showing the subclass controls with no existing types forces new-type mode and disables the
     * existing-type option, since the spinner would be empty.
     */
    private CompoundButton.OnCheckedChangeListener OnCheckedChangeListener_chkHaveSubClass() {
        return new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    rbtgType.setVisibility(View.VISIBLE);
                    layoutType.setVisibility(View.VISIBLE);
                    mContainerView.setVisibility(View.VISIBLE);

                    if (spinnerArrayType.size() == 0) {
                        rbtNewType.setChecked(true);
                        rbtExistingType.setEnabled(false);
                        rbtExistingType.setChecked(false);
                        txtLabelType.setText("New type:");
                        spnTypeClass.setVisibility(View.GONE);
                        txtNewType.setVisibility(View.VISIBLE);
                    } else {
                        rbtExistingType.setEnabled(true);
                    }
                } else {
                    rbtgType.setVisibility(View.GONE);
                    layoutType.setVisibility(View.GONE);
                    mContainerView.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Switches between picking a stored type from the spinner and typing a new one.
     */
    private CompoundButton.OnCheckedChangeListener OnCheckedChangeListener_rbtExistingType() {
        return new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    txtLabelType.setText("Choose type:");
                    spnTypeClass.setVisibility(View.VISIBLE);
                    txtNewType.setVisibility(View.GONE);

                } else {
                    txtLabelType.setText("New type:");
                    spnTypeClass.setVisibility(View.GONE);
                    txtNewType.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Label precedence: with subclasses enabled, the chosen or typed type wins. Otherwise edit
     * mode shows the spinner's current item, or an empty string when it has none. A new class with
     * subclasses off gets "Subclass".
     */
    private String TraerNombreType() {

        if (chkHaveSubclass.isChecked()) {
            if (rbtExistingType.isChecked()) {
                return spnTypeClass.getSelectedItem().toString();
            } else if (rbtNewType.isChecked()) {
                return txtNewType.getText().toString();
            }
        }
        if (booEditMode) {
            return spnTypeClass.getSelectedItem() != null ? spnTypeClass.getSelectedItem().toString() : "";
        }
        return "Subclass";
    }

    /**
     * Returns false only in edit mode with the subclass box unchecked, after the class row itself
     * has been updated; subclass changes are then left unwritten. Every other path returns true.
     */
    public boolean GuardarDatosClaseEnDB() {

        // Stays empty when subclasses are off, so the saved type is cleared.
        String nombreType = "";

        if (chkHaveSubclass.isChecked()) {
            if (rbtExistingType.isChecked()) {
                nombreType = spnTypeClass.getSelectedItem().toString();
            } else if (rbtNewType.isChecked()) {
                nombreType = txtNewType.getText().toString();
            }
        }
        // Any state other than the bonus radio being checked is stored as "expanded".
        ClaseActual.setBonusType(rbtBonusSpell.isChecked() ? "bonus" : "expanded");
        if (!booEditMode) {
            ClaseActual.setSubClass(0);
            ClaseActual.setPrepareSpell(chkNeedPrepare.isChecked());
            ClaseActual.setName(txtName.getText().toString());
            ClaseActual.setType(nombreType);
            // The parent must be inserted first, because each subclass below stores the parent's
            // new id through setSubClass before its own insert.
            ClaseActual.setId((int) db.insertarClase(ClaseActual));
            // With the subclass box unchecked no subclass is kept, so none is inserted.
            if (!chkHaveSubclass.isChecked()) ClaseActual.getListaSubClases().clear();

            for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                ClaseActual.getListaSubClases().get(i).setSubClass(ClaseActual.getId());
                ClaseActual.getListaSubClases().get(i).setId((int) db.insertarClase(ClaseActual.getListaSubClases().get(i)));
            }

        } else {
            ClaseActual.setType(nombreType);
            ClaseActual.setPrepareSpell(chkNeedPrepare.isChecked());
            ClaseActual.setName(txtName.getText().toString());
            db.modificarClase(ClaseActual);

            if (!chkHaveSubclass.isChecked()) {
                return false;
            }

            // Copies each row's text into the subclass at the same index, and the null check skips
            // children without an edit field. A stored subclass with null state becomes "EDIT"
            // only when its text differs, so unchanged ones are not written.
            for (int i = 0; i < mContainerView.getChildCount(); i++) {
                View subclassRowView = mContainerView.getChildAt(i);
                EditText txtView = (EditText) subclassRowView.findViewById(R.id.editText);
                if (txtView != null) {
                    clase sub = ClaseActual.getListaSubClases().get(i);
                    String texto = txtView.getText().toString();
                    if (sub.getEstado() == null && !texto.equals(sub.getName())) {
                        sub.setEstado("EDIT");
                    }
                    if (sub.getEstado() != null) {
                        sub.setName(texto);
                    }
                }
            }

            // Subclases existentes---------------------------
            for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                if (ClaseActual.getListaSubClases().get(i).getEstado() != null && ClaseActual.getListaSubClases().get(i).getEstado().equals("EDIT")) {
                    db.modificarClase(ClaseActual.getListaSubClases().get(i));
                }
            }

            // Subclases a eliminar------------------------------------------
            for (int i = 0; i < ListaSubclassDelete_EditMode.size(); i++) {
                db.eliminarSpellSubclasePorSubclase(ListaSubclassDelete_EditMode.get(i));
                db.eliminarClase(ListaSubclassDelete_EditMode.get(i), null);
            }

            // New subclasses are inserted last, linked to the parent's existing id, and take their
            // generated ids back.
            if (mContainerView.getChildCount() > 0) {
                // Subclases nuevas-----------------------
                for (int i = 0; i < ClaseActual.getListaSubClases().size(); i++) {
                    if (ClaseActual.getListaSubClases().get(i).getEstado() != null && ClaseActual.getListaSubClases().get(i).getEstado().equals("ADD")) {

                        ClaseActual.getListaSubClases().get(i).setSubClass(ClaseActual.getId());
                        ClaseActual.getListaSubClases().get(i).setId((int) db.insertarClase(ClaseActual.getListaSubClases().get(i)));
                    }
                }
            }
        }

        return true;
    }

    private void CrearSpinnerType() {
        // The adapter reads spinnerArrayType, so the spinner lists the types gathered in
        // onCreateView.
        ArrayAdapter<String> dataAdapterType = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_selected_layout_center, spinnerArrayType);
        dataAdapterType.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnTypeClass.setAdapter(dataAdapterType);

        if (booEditMode) {
            // getPosition returns the index of the class's current type in the list, or -1 if it
            // is not there.
            int spinnerPosition = dataAdapterType.getPosition(ClaseActual.getType());
            spnTypeClass.setSelection(spinnerPosition);
        }
        spnTypeClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // In edit mode the chosen type is written to ClaseActual at once. The position is
                // always kept for state saving.
                if (booEditMode) {
                    ClaseActual.setType(spnTypeClass.getItemAtPosition(position).toString());
                }
                posSpnType = position;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four values are the ones onViewStateRestored reads back under the same keys.
        outState.putSerializable(STATE_CLASE_ACTUAL, ClaseActual);
        outState.putIntegerArrayList(STATE_LISTA_SUBCLASE_DELETE, ListaSubclassDelete_EditMode);
        outState.putBoolean(STATE_EDIT_MODE, booEditMode);
        outState.putInt(STATE_POSICION_SPNTYPE, posSpnType);

    }

    /**
     * Dismisses any tooltip already on the pressed help button, then shows a new one anchored to
     * it inside mRootLayout. Both tooltips use white text on an orange background.
     */
    @Override
    public void onClick(View v) {
        mAlign = 2;
        String contentText = null;
        ToolTip.Builder builder = null;

        switch (v.getId()) {
            case R.id.btnHelp_bonus_class:
                mToolTipsManager.findAndDismiss(btnHelpBonusSpell);
                contentText = "The bonus spell option is for classes that have some spells as a bonus.\n" +
                        "The expanded spell option is for classes that have some spells as an expanded spell list";
                builder = new ToolTip.Builder(getActivity(), btnHelpBonusSpell, mRootLayout, contentText, 1);
                builder.setTextColor(getResources().getColor(R.color.white));

                break;
            case R.id.btnHelp_prepared_class:
                mToolTipsManager.findAndDismiss(btnHelpClass);
                contentText = "Enable this option if the class needs to prepare manually " +
                        "spells before using them.\n" +
                        "Otherwise the spells that you add to your spellbook will always be " +
                        "prepared.";
                builder = new ToolTip.Builder(getActivity(), btnHelpClass, mRootLayout, contentText, 1);
                builder.setTextColor(getResources().getColor(R.color.white));
                break;
        }

        builder.setAlign(mAlign);
        builder.setBackgroundColor(getResources().getColor(R.color.orange));
        ToolTip toolTip = builder.build();
        mToolTipsManager.show(toolTip);
    }

    @Override
    public void onTipDismissed(View v, int anchorViewId, boolean byUser) {
    }

}
