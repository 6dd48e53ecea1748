/*
 * Hosts a tabbed screen for correcting stored data by hand: a toolbar and sliding tabs over a
 * ViewPager whose pages come from FrgPageAdapterFix. The activity drives the visible page fragment
 * directly. The options menu writes a SHOW filter into that fragment's arguments and calls its
 * onResume, while switching tabs clears those arguments and calls onResume again. A dim-screen
 * wake lock is taken in onResume when the keep-screen preference is on. It is released in onPause,
 * onSaveInstanceState and onDestroy, each time only if held.
 */
package com.belrador.manage.fixData;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.utils.BaseActivity;
import com.belrador.utils.BaseFragment;
import com.belrador.utils.SlidingTabLayout;
import com.spellsdd5.R;

import java.util.ArrayList;

public class ActivityFix extends BaseActivity implements View.OnClickListener {
    public final static String STATE_CLASE_ACTUAL = "ClaseActual";
    public final static String STATE_TAB_ACTIVO = "posicionTabActivo";

    ////////////////////////// MENU
    public View mHeaderView;
    private ViewPager mPager;
    public FrgPageAdapterFix mPagerAdapter;
    Menu menu;
    String ITEM_PREFS_SORT;
    SharedPreferences settings;
    public static final String PREFS_NAME = "MyPrefsOrder";

    ArrayList<clase> ListaClases;

    DBHelper db;

    /**
     * Index of the selected tab, updated by the page listener and by restored instance state.
     */
    int posicionTabActivo=0;

    Toolbar mToolbarView;

    /**
     * Last page fragment fetched from the adapter, reassigned before each use.
     */
    BaseFragment fragmentActivo;

    protected PowerManager.WakeLock wakelock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_class);
        db = new DBHelper(this);
        Toolbar mToolbarView = (Toolbar) findViewById(R.id.toolbar_class);
        setSupportActionBar(mToolbarView);

        mHeaderView = findViewById(R.id.header_class);
        ViewCompat.setElevation(mHeaderView, getResources().getDimension(R.dimen.toolbar_elevation));

        // The field gets the same toolbar view as the local variable, so the title set through the
        // local appears on the action bar.
        this.mToolbarView = (Toolbar)findViewById(R.id.toolbar_class);
        setSupportActionBar(this.mToolbarView);

        mToolbarView.setTitle("Fix data manualy");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PowerManager powerManager = (PowerManager) getSystemService(getApplicationContext().POWER_SERVICE);
        // Created here but not acquired. BloqueoPantalla acquires it and the lifecycle callbacks
        // below release it.
        wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");

        mPagerAdapter = new FrgPageAdapterFix(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager_class);
        mPager.setAdapter(mPagerAdapter);
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs_class);

        mSlidingTabLayout.setCustomTabView( R.layout.tab_indicator_spellbook, android.R.id.text1);

        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.colorAccent));
        mSlidingTabLayout.setDistributeEvenly(true);

        mSlidingTabLayout.setViewPager(mPager);

        settings = getSharedPreferences(PREFS_NAME, 0);
        // Reads the sort order from its own preference file, falling back to "name" when SORT is
        // unset.
        ITEM_PREFS_SORT= settings.getString("SORT","name");
        /*
        Cuando la página se selecciona, cambio el fragment activo
         */
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                posicionTabActivo=position;
                // Page 0 is requested first, then the current page, and only the second result is
                // kept. Requesting a page through the adapter's instantiateItem also records that
                // fragment's tag in FrgPageAdapterFix.
                fragmentActivo= (BaseFragment) mPager.getAdapter().instantiateItem(mPager,0);

                fragmentActivo= (BaseFragment) mPager.getAdapter().instantiateItem(mPager,mPager.getCurrentItem());
                // Clearing the arguments drops any SHOW value set from the menu, so a newly
                // selected tab reloads without that filter.
                fragmentActivo.getArguments().clear();

                if ( fragmentActivo != null) {
                    // Calling onResume directly makes the fragment reload using its current
                    // arguments.
                    fragmentActivo.onResume();
                }
            }
        });
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Obtenemos el tab activo
        posicionTabActivo = savedInstanceState.getInt(STATE_TAB_ACTIVO);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu=menu;
        getMenuInflater().inflate(R.menu.menu_fix, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_show_all:
                //Cambio el selector
                fragmentActivo= (BaseFragment) mPager.getAdapter().instantiateItem(mPager,mPager.getCurrentItem());
                fragmentActivo.getArguments().putString("SHOW","ALL");

                if ( fragmentActivo != null) {
                    fragmentActivo.onResume();
                }
                break;
            case R.id.action_show_without_class:
                //Cambio el selector
                fragmentActivo= (BaseFragment) mPager.getAdapter().instantiateItem(mPager,mPager.getCurrentItem());
                fragmentActivo.getArguments().putString("SHOW","WITHOUT_CLASS");

                if ( fragmentActivo != null) {
                    fragmentActivo.onResume();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for any item, including ones not handled above.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BloqueoPantalla();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isHeld guards each release, because releasing a wake lock that is not held throws.
        if(wakelock.isHeld())
            wakelock.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
            if(wakelock.isHeld())
                wakelock.release();
    }

    private void BloqueoPantalla(){


        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);

        // This is the same switch that keeps the screen on elsewhere. acquire has no timeout, so
        // the lock lasts until one of the release calls runs.
        if(prefs.getBoolean("switch_preference_screen",false)) {
            wakelock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on pause so the screen is not kept awake while the activity is hidden. The next
        // onResume re-acquires it if the preference is still on.
        if(wakelock.isHeld())
            wakelock.release();
    }

    @Override
    public void onClick(View v) {

    }

}
