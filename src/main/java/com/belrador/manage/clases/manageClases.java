/*
 * Shows the stored classes as an expandable list, where each top-level class (sub-class value 0)
 * is a group header and the entries pointing at its id are its children. onCreate sets up the
 * layout, database helper, action bar and ad banner once. onResume reloads the classes from the
 * database and rebuilds the list, so edits made in other screens appear when the user returns.
 * Header texts, a parallel list of class ids and the header-to-children map go together to
 * ExpandableListAdapter. The menu opens ActivityClass in NEW mode, and a stored preference decides
 * whether the screen stays on.
 */
package com.belrador.manage.clases;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.manage.ExpandableListAdapter;
import com.belrador.spellbooks.TabsSpellbook.BannerSpellbook;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class manageClases extends AppCompatActivity {

    private final static String TAG ="ManageClasses";
    private final static String AD_UNIT_ID="ca-app-pub-0000000000000000/0000000000";
    BannerSpellbook mAdBanner;

    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    DBHelper db;

    /**
     * Rows loaded by DBHelper.TraerClases in onResume. getSubClass() is 0 for a top-level class;
     * otherwise it is compared against other entries' getId() to place the entry under that class.
     */
    ArrayList<clase> ListaClases;

    String tipo;

    SharedPreferences sharedPrefs;
    boolean donate=false;
    boolean timeRemoveAds=false;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_lista_clases_races);
        db = new DBHelper(this);
        //Obtenemos parámetros
        Bundle parametros = this.getIntent().getExtras();
        if(parametros !=null) {
            // TIPO is read only when the launching intent carries extras; otherwise tipo stays
            // null.
            tipo=parametros.getString("TIPO");
        }

        expListView = (ExpandableListView)findViewById(R.id.listViewExpandableClasesRaces);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        sharedPrefs= PreferenceManager.getDefaultSharedPreferences(this);
        donate = sharedPrefs.getBoolean("preference_donate", false);

        //=======================================================COMPROBAMOS SI SEGUIMOS MOSTRANDO PUBLI
        mAdBanner=new BannerSpellbook(this,AD_UNIT_ID,TAG);

        // The donation flag and the banner's time check are kept in fields, and the banner is then
        // started on the window's decor view.
        timeRemoveAds=mAdBanner.checkTimeRemoveAds();

        //=======================================================CARGAMOS ADS
        mAdBanner.initAds(getWindow().getDecorView());
    }

    /**
     * Returns false when there is no active network, or when that network is not both connected
     * and available; otherwise returns true.
     */
    private boolean checkConnectivity() {
        boolean enabled = true;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if ((info == null || !info.isConnected() || !info.isAvailable())) {
            enabled = false;
        }

        return enabled;
    }

    //COMPRUEBA LAS CLASES QUE LLEVA DENTRO UNA SUBCLASE
    private int ContarClases(ArrayList<clase> ListaClases, int id) {
        // Counts entries whose sub-class value equals id, so an id of 0 counts top-level classes.
        // Example: for A(id 1, sub 0), B(id 2, sub 1) and C(id 3, sub 1), an id of 1 gives 2 and
        // an id of 0 gives 1.
        int k=0; //contador
        for(int j=0; j<ListaClases.size(); j++){
            //Si estamos comprobando alguna clase principal._.
            if(id==0){
                //comprobamos si tiene alguna clase
                if(ListaClases.get(j).getSubClass()==0){
                    k++;
                }
            }else{
                //Comprobamos si tiene alguna subclase
                if(ListaClases.get(j).getSubClass()==id){
                    k++;
                }
            }
        }

        return k;
    }

    /**
     * Preparing the list data
     */
    private void prepareListClases() {
        // Both collections are rebuilt from scratch on each call, so repeated onResume calls do
        // not pile up headers.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Adding child data
        ArrayList<String> claseID = new ArrayList<String>();
        // j counts headers added so far, so listDataHeader.get(j) is the header just added. It
        // differs from i whenever non-top-level entries appear earlier in ListaClases.
        int j=0;
        if(ListaClases!=null) {
            for (int i = 0; i < ListaClases.size(); i++) {

                List<String> spell_name = new ArrayList<String>();

                //pillamos las clases principales. No tienen subclases
                if(ListaClases.get(i).getSubClass()==0) {


                    // Adding childList

                    //Comprobamos cuantas clases hay dentro de la clase principal
                    int sizeClases=ContarClases(ListaClases, ListaClases.get(i).getId());

                    //save all clases names and id
                    listDataHeader.add(ListaClases.get(i).getName() + (sizeClases > 0 ? " (" + sizeClases + ")" : ""));
                    // The header text carries the child count: a class with 2 children shows as
                    // "Name (2)" and one with none as "Name". claseID grows in step with
                    // listDataHeader, so index n of both lists describes the same class.
                    claseID.add(String.valueOf(ListaClases.get(i).getId()));

                    // A second pass over the whole list collects, in list order, the names of
                    // entries whose sub-class value is this class's id.
                    for (int k = 0; k < ListaClases.size(); k++) {
                        //pillamos las clases que tengan como subclase el id de esta clase
                        if (ListaClases.get(i).getId() == (ListaClases.get(k).getSubClass())) {
                            spell_name.add(ListaClases.get(k).getName());
                        }
                    }

                    // The map is keyed by the displayed header text, count suffix included, so
                    // children must be looked up with exactly that string.
                    listDataChild.put(listDataHeader.get(j), spell_name); // Header, Child data

                    //encrementamos la j
                    j++;
                }

            }
        }

        // Setting a new adapter replaces the one built on the previous resume.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild,claseID,"class");
        expListView.setAdapter(listAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Abrir Base de datos
        ListaClases=db.TraerClases();

        // Listview Clases
        prepareListClases();
        // The keep-screen-on setting is applied on every resume, so a change made in another
        // screen takes effect on return.
        screenOn();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_clases, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_new_class:
                Intent intent = new Intent(this, ActivityClass.class);
                // Opens the class editor in NEW mode. The list shows the new class because
                // onResume reloads from the database when this screen comes back.
                intent.putExtra("MODO","NEW");
                this.startActivity(intent);
                break;
        }
        return false;
    }

    public void screenOn() {
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);

        // The keep-screen-on flag follows the stored switch, which defaults to off. The flag is
        // also cleared explicitly, so turning the switch off takes effect on the next resume.
        if(prefs.getBoolean("switch_preference_screen",false)) {
            Log.d(TAG, "PANTALLA ACTIVA");
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d(TAG,"BLOQUEANDO PANTALLA");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
