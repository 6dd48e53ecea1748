/*
 * Lists stored races in an expandable list: each top-level race is a group showing its subrace
 * count, and its subraces are the children. The list is rebuilt from the database on every resume,
 * so races created or edited in ActivityRace, which the New Race menu item opens, appear on
 * return. onCreate also sets up the action bar and ad banner, and onResume applies the
 * keep-screen-on preference.
 */
package com.belrador.manage.races;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belrador.db.DBHelper;
import com.belrador.db.race;
import com.belrador.manage.ExpandableListAdapter;
import com.belrador.spellbooks.TabsSpellbook.BannerSpellbook;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class manageRaces extends AppCompatActivity{
	  
	ExpandableListView expListView;
	DBHelper db;
	String tipo;

	ArrayList<race> ListaRaces;
	ExpandableListAdapter listAdapter;
	HashMap<String, List<String>> listDataChild;
	List<String> listDataHeader;
	BannerSpellbook mAdBanner;
	private AdView adView;
	private static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	SharedPreferences sharedPrefs;
	boolean donate = false,timeRemoveAds=false;

    private static String TAG = "ManageRaces";



    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.layout_lista_clases_races);
		
		db = new DBHelper(this);

		// TIPO is optional; with no extras, tipo stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			tipo = extras.getString("TIPO");
		}
		

		expListView = (ExpandableListView) findViewById(R.id.listViewExpandableClasesRaces);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("Manage Races");
		

        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
		VerificarTipoRemoveAds();
		sharedPrefs=	PreferenceManager.getDefaultSharedPreferences(this);
		this.donate = sharedPrefs.getBoolean("preference_donate", false);

		mAdBanner=new BannerSpellbook(manageRaces.this,AD_UNIT_ID,TAG);

        // This replaces the value VerificarTipoRemoveAds stored in timeRemoveAds above.
        timeRemoveAds=mAdBanner.checkTimeRemoveAds();
         mAdBanner.initAds(getWindow().getDecorView());


	}


	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	private boolean checkConnectivity()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
	}
    /**
     * Ads count as removed for two hours after the stored click time. Example: a click one hour
     * ago gives 3,600,000 ms, which is under 7,200,000, so the result is true; a click three hours
     * ago gives false. A last time later than now also gives false.
     */
    private void VerificarTipoRemoveAds(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        long click_time_remove_ads=sharedPrefs.getLong("CLICK_TIME_REMOVE_ADS",-1);
        long last_time_remove_ads=sharedPrefs.getLong("LAST_TIME_REMOVE_ADS",-1);

        if(click_time_remove_ads==-1 && last_time_remove_ads==-1){
            timeRemoveAds=false;
        }else if((Calendar.getInstance().getTimeInMillis()-last_time_remove_ads)<0){//si la ultima fecha guardada es posterior a la actual, la fecha del sistema fue cambiada manualmente
            timeRemoveAds=false;
        }else if(Calendar.getInstance().getTimeInMillis()-click_time_remove_ads  <7200000){// 2 horas es 2*60*60*1000 --> 7200000
            timeRemoveAds=true;
        }else{
            timeRemoveAds=false;
        }
    }

	/**
	 * Counts races whose parent id equals clase; with clase 0, that is the top-level races.
	 * Example: parent ids {0, 5, 5, 0} give 2 for clase 5 and 2 for clase 0.
	 */
	private int ContarClases(ArrayList<race> races,int clase){
		int total=0;
		for(int k=0;k<races.size();k++){

			if(clase==0){
				total=races.get(k).getSubRace()==0 ? total+1 : total;
			}else{
				total=races.get(k).getSubRace()==clase ? total+1 : total;
			}
		}

		return total;
	}
	
	private void prepareListClases(){

		int clase=0;
		listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();


       
        ArrayList<String> ListaIds=new ArrayList<>();
         clase=0;
       if(ListaRaces!=null){
		   
			for (int i = 0; i < ListaRaces.size(); i++) {

				List<String> heading = new ArrayList<String>();


				clase= ListaRaces.get(i).getSubRace();


				// Only top-level races become groups. ListaIds receives each id at the same index
				// as its header, so the adapter can map a group back to its race.
				if(clase==0){//raza principal
					
					int totalArchetypes=ContarClases(ListaRaces, ListaRaces.get(i).getId());
					// Example: a race with three subraces shows as "Name (3)"; a race with none
					// shows just its name.
					listDataHeader.add(ListaRaces.get(i).getName()+ (totalArchetypes>0? " ("+totalArchetypes+")":""));
					ListaIds.add(String.valueOf(ListaRaces.get(i).getId()));

					for (int k = 0; k < ListaRaces.size(); k++) {

						if (ListaRaces.get(i).getId() == ListaRaces.get(k).getSubRace()) {

							heading.add(ListaRaces.get(k).getName());
						}

					}
			
				// Children are keyed by the full header text, count suffix included.
				listDataChild.put(listDataHeader.get(listDataHeader.size()-1), heading);

				}

		   }
      }


	   	listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild,ListaIds,"race");
	   	expListView.setAdapter(listAdapter);
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();


		// Reloaded on each resume so changes saved in other screens show up.
		ListaRaces = db.TraerRaces(null);

		prepareListClases();

		screenOn();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_clases, menu);
		// The class menu is reused; only the title of the new-item entry changes.
		menu.findItem(R.id.action_new_class).setTitle("New Race");

	
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId()) {
		case R.id.action_new_class:
				Intent i2 = new Intent(this, ActivityRace.class);
				i2.putExtra("MODO", "NEW");
				startActivity(i2);
			break;
		case android.R.id.home:
			onBackPressed();
			break;

					default:
			
			
		}
	return false;
	}

	@Override
	protected void onDestroy() {

        super.onDestroy();

	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
         
      }

    /**
     * Sets the keep-screen-on flag when the "switch_preference_screen" preference is on and clears
     * it otherwise. It runs from onResume, so a changed setting applies on return.
     */
    public void screenOn(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isscreenon = prefs.getBoolean("switch_preference_screen",false);
        if (isscreenon)
        {
            Log.d(TAG, "PANTALLA ACTIVA");
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d(TAG, "BLOQUEANDO PANTALLA");
        }
    }







	@Override
	protected void onPause() {
            super.onPause();
	}


}
