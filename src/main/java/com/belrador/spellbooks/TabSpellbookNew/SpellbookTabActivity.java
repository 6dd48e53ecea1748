/*
 * Shows one spellbook as four swipeable tabs. onCreate reads the spellbook code, class filter and
 * card color from the launching intent's extras. It then loads every class and the spellbook from
 * DBHelper and attaches the matching class objects to the spellbook's class entries. That
 * spellbook goes to SectionsPagerAdapter, which passes it to each tab fragment it creates. Order
 * matters: mListaClases must be filled before TraerArrayClases and AgregarClasesSpellbook read it,
 * and mSpellbook must exist before the adapter is built.
 */
package com.belrador.spellbooks.TabSpellbookNew;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.spellsdd5.R;

import java.util.ArrayList;

public class SpellbookTabActivity  extends AppCompatActivity implements
        SpellbookTabPrepared.OnListFragmentInteractionListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Stays 0 when the intent carries no extras, and that 0 is then used as the spellbook code for
     * the database lookup.
     */
    int codigoSpellbook;
    /**
     * Overwritten by the "CLASE" extra whenever extras exist, so it becomes null if a non-null
     * bundle lacks that key.
     */
    String FiltroClaseSeleccionada="All Class";
    DBHelper db;

    String colorSpellcard;

    private ArrayList<clase> mListaClases;
    private spellbook mSpellbook;

    String[] mArrayClases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spellbook_tab);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        db= new DBHelper(this);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        // Get the ViewPager and set it's PagerAdapter so that it can display items

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            FiltroClaseSeleccionada=bundle.getString("CLASE");
            codigoSpellbook = bundle.getInt("CODIGO_SPELL_LIST");
            colorSpellcard = bundle.getString("COLOR_SPELLCARD");
        }

        // Must run before the next two calls, which both read mListaClases.
        mListaClases= db.TraerClases();

        // With 0 the array holds "All Classes" plus the names of classes whose getSubClass() is 0.
        mArrayClases = TraerArrayClases(0);

        mSpellbook= db.TraerSpellListPorCodigo(codigoSpellbook);

        // Needs mSpellbook from the line above, since it uses its id and fills its class list.
        AgregarClasesSpellbook();

        // Built only after the class objects are attached, so the fragments receive a spellbook
        // with complete class entries.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), mSpellbook);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // One tab per adapter page, titled from Tabs, so tab i lines up with page i.
        for(int i =0; i<mSectionsPagerAdapter.getCount();i++){
            tabLayout.addTab(tabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)));
        }

        // The first listener moves the tab indicator when a page is swiped and the second moves
        // the pager when a tab is tapped; without both, the two views drift apart.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * Returns "All Classes" followed by the names of classes whose getSubClass() equals
     * claseACargar, in list order; for classes A(0), B(0), C(3) and claseACargar 0 the result is
     * {"All Classes", "A", "B"}. Because the header is always added, the list is never empty and
     * the array is never null.
     */
    private String[] TraerArrayClases(int claseACargar){
        ArrayList<CharSequence> arlNombre = new ArrayList<>();
        arlNombre.add("All Classes");

        for (int i =0;i<mListaClases.size();i++){
            if(mListaClases.get(i).getSubClass()==claseACargar){
                arlNombre.add(mListaClases.get(i).getName());
            }
        }

        String[] arrayClases=null;

        if(arlNombre.size()!=0){
            arrayClases= new String[arlNombre.size()];
            arrayClases= arlNombre.toArray(arrayClases);
        }

        return arrayClases;
    }

    /**
     * Replaces the spellbook's class entries with the rows stored for its id, then for each entry
     * scans mListaClases for the class with the same id and stores a clone of it; the break keeps
     * the first match, and an entry with no matching id gets no object here.
     */
    private void AgregarClasesSpellbook(){
        mSpellbook.setListaClases(db.TraerClasesSpellbook(mSpellbook.getId()));

        // Attach a copy of the matching class object to each spellbook class entry.
        for(spellbookClass sc: mSpellbook.getListaClases()){
            for(clase c: mListaClases){

                if(sc.getClase()==c.getId()){
                    sc.setClaseObjeto(c.Clone());
                    break;
                }
            }
        }
    }

    /**
     * Creation returns true so the mode starts, preparation returns false to report the menu
     * unchanged, and any item click ends the mode.
     */
    public static final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        Context ctx;

        public AnActionModeOfEpicProportions(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            mode.finish();
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spellbook_tab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimpleIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * getCount returns this length, so the pager asks only for positions 0 to 3, each of which
         * getItem handles.
         */
        public String[] Tabs = new String[4];

        public spellbook mSpellbook;


        public SectionsPagerAdapter(FragmentManager fm, spellbook spellbook) {
            super(fm);

            Tabs[0] = "PREPARED";
            Tabs[1] = "SPELLBOOK";
            Tabs[2] = "ALL SPELLS";
            Tabs[3] = "FEATURES";

            // Every fragment built by getItem gets this same spellbook reference.
            mSpellbook = spellbook;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position){
                // Position order must match Tabs: 0 prepared, 1 spellbook, 2 all spells, 3
                // features.
                case 0:
                    return SpellbookTabPrepared.newInstance(mSpellbook);
                case 1:
                    return SpellbookTabSpellbook.newInstance(mSpellbook);
                case 2:
                    return SpellbookTabAllSpells.newInstance(mSpellbook);
                case 3:
                    return SpellbookTabFeature.newInstance(mSpellbook);
            }
            return null;
        }

        @Override
        public int getCount() {
            // One page per tab title.
            return Tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Tabs[position];
        }
    }


    public void PosicionFabButton(boolean visible){
    }

    @Override
    public void onListFragmentInteraction(spell item) {

    }

}
