/*
 * Edits a spell search filter: it loads every book and school from DBHelper, mirrors a filtro
 * object into radio buttons, check boxes, spinners and two multi-choice dialogs, and writes the
 * widgets back into that object when OK is pressed. The filtro comes from saved state, from the
 * fragment arguments in onResume, or from defaults built from the full book and school lists.
 * CargarFiltro is the single path that pushes it into the views. The parent string decides the
 * output: under "ALL" the filter goes back into the arguments and the parent pager turns; under
 * "SPELLBOOK" it goes to the TabsSpellbook activity.
 */
package com.belrador.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.filtro;
import com.belrador.db.school;
import com.belrador.spellbooks.TabsSpellbook.TabsSpellbook;
import com.belrador.utils.BaseFragment;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.List;

public class FrgFiltro extends BaseFragment implements View.OnClickListener {

    /**
     * Dialog labels for schools and books, built once on first use and kept, so dialog position i
     * always matches index i of mListSchools or mListBooks.
     */
    CharSequence[] itemsSchool;
    CharSequence[] itemsBook;

    RadioButton rbtAllConcentration;
    RadioButton rbtNoRitual;
    RadioButton rbtNoConcentration;
    List<Integer> spinnerArrayNumAction;
    RadioButton rbtNoComponent;
    RadioButton rbtYesGP;
    RadioButton rbtNoGP;
    Button btnOk;
    LinearLayout linLaySchool;
    RadioButton rbtYesComponent;
    Button btnCancel;
    RadioButton rbtAllComponent;
    LinearLayout linLayGP;

    CheckBox chkMaterial;
    /**
     * The filter being edited; widgets only reflect it after CargarFiltro and only update it in
     * AplicarFiltro or a dialog's OK button.
     */
    filtro mFiltro;
    RadioButton rbtYesRitual;
    TextView txtBook;
    DBHelper db;
    /**
     * Master lists read from the database in onCreateView; their sizes decide when a selection is
     * shown as "All".
     */
    ArrayList<book> mListBooks;
    TextView txtSchool;
    CheckBox chkVerbal;
    CheckBox chkSomatic;
    RadioButton rbtAllRitual;
    Spinner spnCastingTime;
    LinearLayout linLayBook;
    ArrayList<school> mListSchools;
    Button btnReset;


    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    private static final String KEY_POSITION = "position";
    private static final String STATE_FILTRO = "mFiltro";

    Spinner spnRange, spnDuration;
    RadioButton rbtYesConcentration;
    RadioButton rbtAllGP;

    /**
     * Either "ALL" or "SPELLBOOK", read from the "PARENT" argument in onResume; any other value
     * makes OK and Cancel do nothing beyond updating mFiltro.
     */
    String parent = "ALL";

    /**
     * Stores the position under "position" and a flag under "DEFAULT_VALUE"; onResume reads that
     * flag and, when true, resets the filter to defaults on every resume.
     */
    public static FrgFiltro newInstance(int position, boolean defalut) {
        FrgFiltro frg = new FrgFiltro();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putBoolean("DEFAULT_VALUE", defalut);
        frg.setArguments(args);
        return frg;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frg_filtros, container, false);


        // The master lists must be loaded before ValoresPorDefecto or CargarFiltro run below,
        // since both clone them or compare against their sizes.
        db = new DBHelper(getActivity());
        mListBooks = db.traerBooks();
        mListSchools = db.traerSchools();

        btnOk = (Button) v.findViewById(R.id.LayoutFiltros_btnOk);
        btnReset = (Button) v.findViewById(R.id.LayoutFiltros_btnDefault);
        btnCancel = (Button) v.findViewById(R.id.LayoutFiltros_btnCancel);

        btnOk.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        linLaySchool = (LinearLayout) v.findViewById(R.id.LayoutFiltros_LinLaySchool);
        txtSchool = (TextView) v.findViewById(R.id.LayoutFiltros_txtSchool);
        linLaySchool.setOnClickListener(this);

        rbtYesConcentration = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtYesConcetration);
        rbtNoConcentration = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtNoConcetration);
        rbtAllConcentration = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtAllConcetration);

        rbtYesRitual = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtYesRitual);
        rbtNoRitual = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtNoRitual);
        rbtAllRitual = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtAllRitual);

        rbtYesComponent = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtYesComponents);
        rbtNoComponent = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtNoComponents);
        rbtAllComponent = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtAllComponents);

        chkVerbal = (CheckBox) v.findViewById(R.id.LayoutFiltros_chkVerbal);
        chkSomatic = (CheckBox) v.findViewById(R.id.LayoutFiltros_chkSomatic);
        chkMaterial = (CheckBox) v.findViewById(R.id.LayoutFiltros_chkMaterial);

        linLayGP = (LinearLayout) v.findViewById(R.id.LayoutFiltros_LinLayGP);
        rbtNoGP = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtNoGP);
        rbtYesGP = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtYesGP);
        rbtAllGP = (RadioButton) v.findViewById(R.id.LayoutFiltros_rbtAllGP);

        // Choosing Yes for components enables and ticks all three V/S/M boxes; leaving Yes
        // disables and unticks them.
        rbtYesComponent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                chkMaterial.setEnabled(isChecked);
                chkSomatic.setEnabled(isChecked);
                chkVerbal.setEnabled(isChecked);

                chkMaterial.setChecked(isChecked);
                chkSomatic.setChecked(isChecked);
                chkVerbal.setChecked(isChecked);
            }
        });

        // Unticking Material hides the GP row and forces GP back to All, so a hidden GP choice can
        // never narrow the filter.
        chkMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    linLayGP.setVisibility(View.VISIBLE);
                } else {
                    linLayGP.setVisibility(View.GONE);
                    rbtAllGP.setChecked(true);
                }
            }
        });

        spnCastingTime = (Spinner) v.findViewById(R.id.LayoutFiltros_spnCastingTime);
        spnRange = (Spinner) v.findViewById(R.id.LayoutFiltros_spnRange);
        spnDuration = (Spinner) v.findViewById(R.id.LayoutFiltros_spnDuration);

        linLayBook = (LinearLayout) v.findViewById(R.id.LayoutFiltros_LinLayBook);
        txtBook = (TextView) v.findViewById(R.id.LayoutFiltros_txtBook);
        linLayBook.setOnClickListener(this);

        // A fresh filtro is replaced either by the saved one or by defaults; all views must
        // already be bound because both paths write into them.
        mFiltro = new filtro();

        // A non-null saved state restores the filtro written by onSaveInstanceState; onResume may
        // still overwrite it from the arguments afterwards.
        if (savedInstanceState != null) {
            mFiltro = (filtro) savedInstanceState.getSerializable(STATE_FILTRO);
            CargarFiltro();
        } else {
            ValoresPorDefecto();
        }
        // Builds the spinners last so their selections follow whichever filter was just loaded.
        CrearSpinners();

        return v;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (v.getId()) {
            case R.id.LayoutFiltros_btnOk:
                AplicarFiltro();
                break;
            case R.id.LayoutFiltros_btnDefault:
                ValoresPorDefecto();
                break;
            // Cancel leaves mFiltro unchanged: under "ALL" it only moves the parent pager to page
            // 1, under "SPELLBOOK" it goes back.
            case R.id.LayoutFiltros_btnCancel:
                if (parent.equals("ALL")) {
                    ((FragmentAllSpells) getParentFragment()).pager.setCurrentItem(1);
                } else if (parent.equals("SPELLBOOK")) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.LayoutFiltros_LinLaySchool:
                MostrarItemsSchool();
                break;
            case R.id.LayoutFiltros_LinLayBook:
                MostrarItemsBook();
                break;
            default:
                break;
        }

    }

    /**
     * Each spinner gets an adapter over a string-array resource, then is set to the position of
     * the stored text; ArrayAdapter.getPosition returns -1 when that text is not one of the
     * entries.
     */
    private void CrearSpinners() {
        ArrayAdapter myAdap = ArrayAdapter.createFromResource(getActivity(), R.array.filter_casting_time, R.layout.my_spinner_selected_layout_center);
        myAdap.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnCastingTime.setAdapter(myAdap);
        if (mFiltro.getCastingTime() != null) {
            int spinnerPosition = myAdap.getPosition(mFiltro.getCastingTime());
            spnCastingTime.setSelection(spinnerPosition);
        }


        myAdap = ArrayAdapter.createFromResource(getActivity(), R.array.filter_range, R.layout.my_spinner_selected_layout_center);
        myAdap.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnRange.setAdapter(myAdap);
        if (mFiltro.getRange() != null) {
            int spinnerPosition = myAdap.getPosition(mFiltro.getRange());
            spnRange.setSelection(spinnerPosition);
        }

        myAdap = ArrayAdapter.createFromResource(getActivity(), R.array.filter_duration, R.layout.my_spinner_selected_layout_center);
        myAdap.setDropDownViewResource(R.layout.my_spinner_layout_center);
        spnDuration.setAdapter(myAdap);
        if (mFiltro.getDuration() != null) {
            int spinnerPosition = myAdap.getPosition(mFiltro.getDuration());
            spnDuration.setSelection(spinnerPosition);
        }

    }

    /**
     * Copies every widget into mFiltro as "YES", "NO" or "ALL" strings plus the spinner texts,
     * then delivers the filter to whichever parent is set.
     */
    private void AplicarFiltro() {

        //Concentracion
        if (rbtYesConcentration.isChecked()) {
            mFiltro.setConcentration("YES");
        } else if (rbtNoConcentration.isChecked()) {
            mFiltro.setConcentration("NO");
        } else if (rbtAllConcentration.isChecked()) {
            mFiltro.setConcentration("ALL");
        }

        //Ritual
        if (rbtYesRitual.isChecked()) {
            mFiltro.setRitual("YES");
        } else if (rbtNoRitual.isChecked()) {
            mFiltro.setRitual("NO");
        } else if (rbtAllRitual.isChecked()) {
            mFiltro.setRitual("ALL");
        }

        //Components
        if (rbtYesComponent.isChecked()) {
            mFiltro.setComponent("YES");
            if (mFiltro.getMaterial() == null) {
                mFiltro.setMaterial(new ArrayList<String>());
            }
            mFiltro.getMaterial().clear();
            if (chkVerbal.isChecked()) {
                mFiltro.getMaterial().add("V");
            }
            if (chkSomatic.isChecked()) {
                mFiltro.getMaterial().add("S");
            }
            if (chkMaterial.isChecked()) {
                mFiltro.getMaterial().add("M");
                if (rbtYesGP.isChecked()) {
                    mFiltro.setGp("YES");
                } else if (rbtNoGP.isChecked()) {
                    mFiltro.setGp("NO");
                } else if (rbtAllGP.isChecked()) {
                    mFiltro.setGp("ALL");
                }
            }
        } else if (rbtNoComponent.isChecked()) {
            mFiltro.setComponent("NO");
            if (mFiltro.getMaterial() != null) {
                mFiltro.getMaterial().clear();
            }
        } else if (rbtAllComponent.isChecked()) {
            mFiltro.setComponent("ALL");
        }

        // getSelectedItem is only non-null once CrearSpinners has given each spinner an adapter,
        // which onCreateView does.
        mFiltro.setCastingTime(spnCastingTime.getSelectedItem().toString());
        mFiltro.setRange(spnRange.getSelectedItem().toString());
        mFiltro.setDuration(spnDuration.getSelectedItem().toString());

        if (parent.equals("ALL")) {
            // Writing into the arguments lets the next onResume reload this filter, and "APPLY" is
            // set to true alongside it.
            getArguments().putSerializable("FILTRO", mFiltro);
            getArguments().putBoolean("APPLY", true);
            ((FragmentAllSpells) getParentFragment()).pager.setCurrentItem(1);
        } else if (parent.equals("SPELLBOOK")) {
            ((TabsSpellbook) getActivity()).AplicarFiltro(mFiltro);
        }
    }

    /**
     * Runs after onCreateView, so arguments win over saved state: a "FILTRO" argument replaces
     * mFiltro, and a true "DEFAULT_VALUE" then discards even that.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A fragment built without newInstance may have no arguments, leaving parent at "ALL" and
        // the filter untouched.
        if (getArguments() != null) {
            parent = getArguments().getString("PARENT", "ALL");
            if (getArguments().getSerializable("FILTRO") != null) {
                mFiltro = (filtro) getArguments().getSerializable("FILTRO");
                CargarFiltro();
            }
            if (getArguments().getBoolean("DEFAULT_VALUE", false)) {
                ValoresPorDefecto();
            }
        }
    }

    /**
     * Defaults receive shallow clones of the master lists, so the dialogs can clear the filter's
     * own lists without emptying mListSchools or mListBooks.
     */
    private void ValoresPorDefecto() {

        if (mFiltro == null) {
            mFiltro = new filtro();
        }
        mFiltro.RestoreDefaultValues((ArrayList<school>) mListSchools.clone(),
                (ArrayList<book>) mListBooks.clone());


        CargarFiltro();
    }

    /**
     * Requires non-null school and book lists and non-null concentration, ritual and component
     * strings, because a Java switch on a null String throws NullPointerException.
     */
    private void CargarFiltro() {
        //presentacion school
        txtSchool.setText("");
        // Names are joined with line breaks, so two chosen schools show as two lines; if the
        // filter holds as many schools as the master list, the text becomes "All" instead.
        for (int i = 0; i < mFiltro.getSchools().size(); i++) {
            txtSchool.setText((txtSchool.getText().equals("") ? "" : txtSchool.getText() + "\n") + mFiltro.getSchools().get(i).getName());
        }
        if (mFiltro.getSchools().size() == mListSchools.size()) {
            txtSchool.setText("All");
        }

        //presentacion book
        txtBook.setText("");
        for (int i = 0; i < mFiltro.getBooks().size(); i++) {
            txtBook.setText((txtBook.getText().equals("") ? "" : txtBook.getText() + "\n") + mFiltro.getBooks().get(i).getName());
        }
        if (mFiltro.getBooks().size() == mListBooks.size()) {
            txtBook.setText("All");
        }

        //Concentracion
        switch (mFiltro.getConcentration()) {
            case "NO":
                rbtNoConcentration.setChecked(true);
                break;
            case "YES":
                rbtYesConcentration.setChecked(true);
                break;
            case "ALL":
                rbtAllConcentration.setChecked(true);
                break;
        }

        //Ritual
        switch (mFiltro.getRitual()) {
            case "YES":
                rbtYesRitual.setChecked(true);
                break;
            case "NO":
                rbtNoRitual.setChecked(true);
                break;
            case "ALL":
                rbtAllRitual.setChecked(true);
                break;
        }

        switch (mFiltro.getComponent()) {
            case "YES":
                // Checking this fires the components listener only if its state actually changes.
                // That listener ticks all three boxes; the stored V/S/M choice then replaces them.
                rbtYesComponent.setChecked(true);
                // Setting each box individually also fires the Material listener, so a stored list
                // without "M" hides the GP row and resets it to All.
                if (mFiltro.getMaterial() != null) {
                    chkVerbal.setChecked(mFiltro.getMaterial().contains("V"));
                    chkSomatic.setChecked(mFiltro.getMaterial().contains("S"));
                    chkMaterial.setChecked(mFiltro.getMaterial().contains("M"));
                }
                break;
            case "NO":
                rbtNoComponent.setChecked(true);
                break;
            case "ALL":
                rbtAllComponent.setChecked(true);
                break;
        }

        // Rebuilding the spinners here keeps them in step with every filter load, including
        // defaults and restores.
        CrearSpinners();
    }

    /**
     * Preselects the dialog rows whose labels match the filter's school names, then applies the
     * selection only when OK is pressed; Cancel leaves mFiltro as it was.
     */
    private void MostrarItemsSchool() {
        // Holds the indices ticked in the dialog: preselected rows first in filter order, then new
        // ticks in click order, and that order decides the order of the saved list and the
        // displayed lines.
        final ArrayList<Integer> seletedItems = new ArrayList<>();
        boolean itemsSeleted[] = new boolean[mListSchools.size()];
        if (itemsSchool == null) {
            itemsSchool = new CharSequence[mListSchools.size()];
            for (int i = 0; i < mListSchools.size(); i++) {
                itemsSchool[i] = mListSchools.get(i).getName();
                itemsSeleted[i] = false;
            }
        }
        // Matching is by name, so a filter school with no equal label is silently not preselected.
        if (mFiltro.getSchools() != null) {
            for (int i = 0; i < mFiltro.getSchools().size(); i++) {
                for (int j = 0; j < itemsSchool.length; j++) {
                    if (mFiltro.getSchools().get(i).getName().equals(itemsSchool[j])) {
                        seletedItems.add(j);
                        itemsSeleted[j] = true;
                    }
                }
            }

        }


        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme)
                .setTitle("Select the school")

                .setMultiChoiceItems(itemsSchool, itemsSeleted,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int item, boolean isSelected) {
                                if (isSelected) {
                                    seletedItems.add(item);
                                } else if (seletedItems.contains(item)) {
                                    // Integer.valueOf is needed so remove deletes the matching
                                    // value rather than the element at that index.
                                    seletedItems.remove(Integer.valueOf(item));
                                }
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ticking every school or none both mean no restriction: with eight
                        // schools, zero or eight ticks both give "All" and a fresh clone of the
                        // master list.
                        if (seletedItems.size() == itemsSchool.length || seletedItems.size() == 0) {
                            txtSchool.setText("All");
                            // A clone again, so the later clear in the else branch cannot empty
                            // mListSchools.
                            mFiltro.setSchools((ArrayList<school>) mListSchools.clone());
                            mFiltro.setAllSchools(true);
                        } else {
                            txtSchool.setText("");
                            if (mFiltro.getSchools() == null) {
                                mFiltro.setSchools(new ArrayList<school>());
                            } else {
                                // The existing list is cleared and refilled in place rather than
                                // replaced.
                                mFiltro.getSchools().clear();
                            }
                            for (int i = 0; i < seletedItems.size(); i++) {
                                mFiltro.getSchools().add(mListSchools.get(seletedItems.get(i)));
                                txtSchool.setText((txtSchool.getText().equals("") ? "" : txtSchool.getText() + "\n") + itemsSchool[seletedItems.get(i)]);
                            }
                            mFiltro.setAllSchools(false);
                        }
                    }

                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })

                .create();

        dialog.show();
    }

    /**
     * Same flow as the school dialog but over mListBooks, itemsBook and the filter's book list,
     * with the same all-or-none rule meaning every book.
     */
    private void MostrarItemsBook() {

        final ArrayList<Integer> seletedItems = new ArrayList<>();
        boolean itemsSeleted[] = new boolean[mListBooks.size()];
        if (itemsBook == null) {
            itemsBook = new CharSequence[mListBooks.size()];
            for (int i = 0; i < mListBooks.size(); i++) {
                itemsBook[i] = mListBooks.get(i).getName();
                itemsSeleted[i] = false;
            }

        }

        if (mFiltro.getBooks() != null) {
            for (int i = 0; i < mFiltro.getBooks().size(); i++) {
                for (int j = 0; j < itemsBook.length; j++) {
                    if (mFiltro.getBooks().get(i).getName().equals(itemsBook[j])) {
                        seletedItems.add(j);
                        itemsSeleted[j] = true;
                    }
                }
            }

        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme)
                .setTitle("Select the books")
                .setMultiChoiceItems(itemsBook, itemsSeleted,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int item, boolean isSelected) {
                                if (isSelected) {
                                    seletedItems.add(item);
                                } else if (seletedItems.contains(item)) {
                                    seletedItems.remove(Integer.valueOf(item));
                                }
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With five books, ticking zero or all five stores a full clone and shows
                        // "All"; ticking two stores those two and shows their names on two lines.
                        if (seletedItems.size() == itemsBook.length || seletedItems.size() == 0) {
                            txtBook.setText("All");
                            mFiltro.setBooks((ArrayList<book>) mListBooks.clone());
                            mFiltro.setAllBooks(true);
                        } else {
                            txtBook.setText("");
                            if (mFiltro.getBooks() == null) {
                                mFiltro.setBooks(new ArrayList<book>());
                            } else {
                                mFiltro.getBooks().clear();
                            }
                            for (int i = 0; i < seletedItems.size(); i++) {
                                mFiltro.getBooks().add(mListBooks.get(seletedItems.get(i)));
                                txtBook.setText((txtBook.getText().equals("") ? "" : txtBook.getText() + "\n") + itemsBook[seletedItems.get(i)].toString());
                            }
                            mFiltro.setAllBooks(false);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the filter so onCreateView can restore it after the fragment is recreated; filtro
        // must be Serializable for this to work.
        outState.putSerializable(STATE_FILTRO, mFiltro);

    }

}
