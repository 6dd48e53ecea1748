/*
 * Shows the user's saved spellbooks in a list, with a floating action menu to create one or switch
 * the sort order, and an adaptive banner ad underneath. onCreateView wires the views, reads the
 * saved sort order and the ad-related preferences, and decides whether the banner is shown.
 * onResume reloads every spellbook and its classes from DBHelper, rebuilds the adapter and
 * restores the scroll offset that onPause captured. Item taps open TabsSpellbook with stats
 * derived from the row. onActivityResult reacts to the two activities this screen starts.
 */
package com.belrador.spellbooks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowMetrics;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.belrador.MainActivity;
import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.race;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.spellbooks.TabsSpellbook.TabsSpellbook;
import com.belrador.utils.Other.FileMedia;
import com.spellsdd5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own list item listener, so onItemClick below handles row taps.
 */
public class FragmentMySpellbooks extends Fragment implements AdapterView.OnItemClickListener{
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String TAG = "FragmentMySpellbook";
	public final static String PREFS_NAME = "MyPrefsOrder";
	ListView listView_spellList;
	ArrayList<spellbook> listaSpellLists;
	ArrayList<clase> lista_clases;
	ArrayList<race> lista_race;
	ListaMySpellBookAdapter mySpellListAdapter;
	DBHelper bd;
	/**
	 * Index of the first visible row and its pixel offset from the list top, saved in onPause and
	 * applied in onResume so a reload keeps the scroll place.
	 */
	int posicionListView, posicionTopListView;
	/**
	 * Either "name" or "level"; passed to the database query as the sort key and flipped by the
	 * sort button.
	 */
	String PREFS_SORT;
	SharedPreferences settings;
	LinearLayout linlayAds;
	private LinearLayout adContainerView;
	private AdView adView;
	private FloatingActionMenu btnMenu;
	private FloatingActionButton fabNewSpellbook;
	private FloatingActionButton fabSort;
	/**
	 * First visible row from the previous scroll callback, compared with the current one to tell
	 * scroll direction.
	 */
	private int mPreviousVisibleItem;
	/**
	 * Guards the global layout callback so the banner is requested only once, after the container
	 * has a measured width.
	 */
	private boolean initialLayoutComplete = false;
	boolean tipoLevelCero;
	boolean donate = false;
	/**
	 * True while inside the two-hour ad-free window computed by checkTimeRemoveAds.
	 */
	boolean timeRemoveAds = false;
	boolean imageSpellbook = false;
	boolean IsBuy = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.layout_my_spellbooks, container, false);
		// Needed so the host activity routes menu callbacks such as onOptionsItemSelected to this
		// fragment.
		super.setHasOptionsMenu(true);

		listView_spellList = (ListView) rootView.findViewById(R.id.listView_spell_list);
		bd = new DBHelper(getActivity());

		// Traigo lo argumentos del fragment
		if (getArguments() != null) {
			imageSpellbook = getArguments().getBoolean("IMAGE_SPELLBOOK", false);
		}
		
		SharedPreferences PrefenciaSharedDefault = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Copied onto each new adapter in onResume.
		tipoLevelCero = PrefenciaSharedDefault.getBoolean("switch_preference_level", false);
		
		// Recupero el PREFS_SORT de SharedPreferences
		settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
		// A first run with nothing saved falls back to "name" order.
		PREFS_SORT = settings.getString("SORT_SPELLBOOK", "name");
		
		btnMenu = (FloatingActionMenu) rootView.findViewById(R.id.spellbook_fam);
		fabNewSpellbook = (FloatingActionButton) rootView.findViewById(R.id.spellbook_fabAdd);
		fabSort = (FloatingActionButton) rootView.findViewById(R.id.spellbook_fabSort);

		fabSort.setOnClickListener(clickListener);
		fabNewSpellbook.setOnClickListener(clickListener);
		// Must run after btnMenu is bound, because it animates the menu's icon view.
		createCustomAnimation();

		// The button offers the order not in use: with "level" saved it shows the alphabetic icon
		// and "Sort by name", otherwise the numbered icon and "Sort by level".
		if (PREFS_SORT.equals("level"))
		{
			fabSort.setImageResource(R.drawable.ic_sort_by_alpha_white_18dp);
			fabSort.setLabelText("Sort by name");
		}
		else
		{
			fabSort.setImageResource(R.drawable.ic_format_list_numbered_white_18dp);
			fabSort.setLabelText("Sort by level");
		}

		loadDataVenta();


		listView_spellList.setOnScrollListener( new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Scrolling down (first visible row grows, e.g. 3 to 4) hides the menu; scrolling
				// up shows it; an unchanged row leaves it as is.
				if (firstVisibleItem > mPreviousVisibleItem)
					btnMenu.hideMenu(true);
				else if (firstVisibleItem < mPreviousVisibleItem)
					btnMenu.showMenu(true);

				mPreviousVisibleItem = firstVisibleItem;

			}
		});


		adContainerView = rootView.findViewById(R.id.linlay_banner_spellbook);

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// The AdView is added empty here; its unit id and size are set later in loadBanner, once
		// the width is known.
		adView = new AdView(getActivity());
		adContainerView.addView(adView);


		adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Global layout fires many times; without the flag each pass would request another
				// ad.
				if (!initialLayoutComplete) {
					initialLayoutComplete = true;
					loadBanner();
				}
			}
		});

		donate = PrefenciaSharedDefault.getBoolean("preference_donate", false);
		// Sets timeRemoveAds before the visibility check below reads it.
		checkTimeRemoveAds();

		Log.d(TAG,"donate: "+donate);

		// The banner stays only when the user has not donated, is outside the ad-free window and
		// has an active network.
		if (!donate && !timeRemoveAds)
			adContainerView.setVisibility(View.VISIBLE);
		else
			adContainerView.setVisibility(View.GONE);

		if(!checkConnectivity()) {
			adContainerView.setVisibility(View.GONE);
		}


		return rootView;
	}  // onCreateView

	/**
	 * Sets the unit id and adaptive size on the existing AdView, then issues one plain request.
	 */
	private void loadBanner() {
		adView.setAdUnitId(AD_UNIT_ID);
		AdSize adSize = getAdSize();
		// Set the adSize (or adSizes) and adUnitId on the AdView.
		adView.setAdSize(adSize);

		AdRequest adRequest =
				new AdRequest.Builder()
						.build();

		adView.loadAd(adRequest);
	}

	/**
	 * Turns the banner container width into density-independent pixels for an anchored adaptive
	 * size. For example 1080 px at density 2.75 gives 1080 / 2.75 = 392.7, cut to 392 dp.
	 */
	private AdSize getAdSize() {
		//Determinar el ancho de pantalla del dispositivo.
		WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
		Rect bounds = windowMetrics.getBounds();

		// Before layout the container can report zero width, so the full window width is used
		// instead.
		float widthPixels = adContainerView.getWidth();
		if(widthPixels == 0){
			widthPixels = bounds.width();
		}

		float density = getResources().getDisplayMetrics().density;
		int adWidth = (int) (widthPixels / density);

		//Conseguir la escala adaptativa con el ancho_por defecto.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(),adWidth);
	}

	//-------------------
	//CHECK REMOVEADS TIME
	//-------------------
	private void checkTimeRemoveAds(){

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Both times are in epoch milliseconds; -1 means never stored.
		long mClickTimeRemoveAds = sharedPreferences.getLong("CLICK_TIME_REMOVE_ADS", -1);
		long lastTime = sharedPreferences.getLong("LAST_TIME_REMOVE_ADS", -1);


		// Nothing stored means no ad-free period.
		if (mClickTimeRemoveAds == -1 && lastTime == -1) {
			timeRemoveAds = false;
		}
		else{

			final Calendar c = Calendar.getInstance();
			long nowTime =  c.getTimeInMillis();

			// A stored last time later than the current clock ends the ad-free period at once.
			if (nowTime - lastTime < 0){
				timeRemoveAds = false;
			}
			else {
				// The window lasts 1000 * 60 * 60 * 2 = 7,200,000 ms. A click one hour ago gives
				// 3,600,000, which is less, so ads are hidden; a click three hours ago gives
				// 10,800,000, so they return.
				if (nowTime - mClickTimeRemoveAds < 1000 * 60 * 60 * 2) {
					timeRemoveAds = true;
				}
				else{
					timeRemoveAds = false;
				}
			}
		}
	}


	//-------------------
	//CHECK CONECTIVIDAD
	//-------------------
	private boolean checkConnectivity(){
		ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		// Needs an active network that reports both connected and available; no active network
		// gives false.
		final boolean connected = netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
		return connected;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the menu before acting, so it does not stay open over the new screen or the
			// reordered list.
			btnMenu.close(true);

			switch (v.getId()) {
				case R.id.spellbook_fabAdd:
					Intent intent = new Intent(getActivity().getBaseContext(), NewSpellbook.class);
					// Request code 1 is matched in onActivityResult, where result code 1 reloads
					// the list.
					startActivityForResult(intent, 1);

					break;
				case R.id.spellbook_fabSort:
					// Flips the order and sets the button to offer the other one, mirroring the
					// start-up logic in onCreateView.
					if (PREFS_SORT.equals("level"))
					{
						PREFS_SORT = "name";
						fabSort.setLabelText("Sort by level");
						fabSort.setImageResource(R.drawable.ic_format_list_numbered_white_18dp);
					}
					else
					{
						PREFS_SORT = "level";
						fabSort.setLabelText("Sort by name");
						fabSort.setImageResource(R.drawable.ic_sort_by_alpha_white_18dp);
					}
					// Persists the new order for the next onCreateView, then calls onResume
					// directly to requery the list with the updated sort key.
					guardarOrden();
					onResume();

					break;

			}
		}
	};

	/**
	 * The menu icon shrinks from 1.0 to 0.2 scale in 50 ms, then grows back over 150 ms with
	 * overshoot.
	 */
	private void createCustomAnimation() {
		AnimatorSet set = new AnimatorSet();

		ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
		ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

		ObjectAnimator scaleInX = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
		ObjectAnimator scaleInY = ObjectAnimator.ofFloat(btnMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

		scaleOutX.setDuration(50);
		scaleOutY.setDuration(50);

		scaleInX.setDuration(150);
		scaleInY.setDuration(150);

		scaleInX.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The icon swaps at the start of the grow phase, while it is smallest: a clear
				// icon when the menu is open, a menu icon when closed.
				btnMenu.getMenuIconView().setImageResource(btnMenu.isOpened()
						? R.drawable.ic_clear_white_18dp : R.drawable.ic_menu_white_24dp);
			}
		});

		set.play(scaleOutX).with(scaleOutY);
		// Chaining the scale-in after scaleOutX makes the two phases run one after the other
		// rather than together.
		set.play(scaleInX).with(scaleInY).after(scaleOutX);
		set.setInterpolator(new OvershootInterpolator(2));

		btnMenu.setIconToggleAnimatorSet(set);
	}

	private void guardarOrden()
	{
		SharedPreferences SettingsOrden = getActivity().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = SettingsOrden.edit();

		editor.putString ("SORT_SPELLBOOK", PREFS_SORT);
		editor.commit();
	}
	
	/**
	 * Writes default filter values into the same preferences file as the sort order, and sets
	 * LISTA_MODIFICADA to true, after each successful reload.
	 */
	private void ResetPreferences()
	{
		SharedPreferences SettingsOrden2 = getActivity().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor2 = SettingsOrden2.edit();
		
		editor2.putInt ("FILTRO_LEVEL", 0);
		editor2.putString ("FILTRO_CLASES", "All classes");
		editor2.putString ("FILTRO_BUSQUEDA_PREPARED", "");
		editor2.putString ("FILTRO_BUSQUEDA_SPELLBOOK", "");
		editor2.putString ("FILTRO_BUSQUEDA_ALL", "");
		editor2.putBoolean ("LISTA_MODIFICADA", true);
		editor2.putBoolean ("FILTRO_ACTIVO", false);
		editor2.commit();
	}

	@Override
	public void onResume() {
		try
		{
			// Traigo lo argumentos del fragment
			if (getArguments() != null) {
				imageSpellbook = getArguments().getBoolean("IMAGE_SPELLBOOK", false);
			}
			
			// Reads the full list again on each resume, so edits made in TabsSpellbook or
			// NewSpellbook show up on return.
			listaSpellLists = bd.ListarSpellList(null, PREFS_SORT);
			lista_clases = bd.TraerClases();
			lista_race = bd.TraerRaces(null);
			for (spellbook item : listaSpellLists)
			{
				// Each spellbook gets its class list through a separate query keyed by its id.
				ArrayList<spellbookClass> lista = bd.TraerClasesSpellbook(item.getId());
				item.setListaClases(lista);// Add Clases en SpellList
				// Any spellbook whose image path names img-default.jpg triggers VerificarImagen,
				// once per such row.
				if (item.getImagen() != null)
					if (item.getImagen().toLowerCase().contains("img-default.jpg"))
						VerificarImagen();
			}

			// A new adapter is built on each resume rather than refreshing the old one, so
			// imageSpellbook and tipoLevelCero are copied in before it is attached.
			mySpellListAdapter = new ListaMySpellBookAdapter(listaSpellLists, getActivity(), lista_clases, lista_race);
			mySpellListAdapter.imageSpellbook = imageSpellbook;
			mySpellListAdapter.tipoLevelCero = this.tipoLevelCero;
			listView_spellList.setAdapter(mySpellListAdapter);
			listView_spellList.setOnItemClickListener(this);

			// Applies the position saved by the last onPause; both values are 0 before the first
			// pause.
			listView_spellList.setSelectionFromTop(posicionListView, posicionTopListView);
			ResetPreferences();
		}
		catch (Exception e) 
		{
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("ERROR", String.valueOf(e.getMessage()));
		}

		// Any exception in the reload is shown as a toast and logged, so the ad resume and super
		// call below still run.
		if (adView != null)
			adView.resume();
		super.onResume();
	}
		
	private void VerificarImagen()
	{
		//-VERIFICO EXISTE LA IMAGEN "IMG-DEFAULT.JPG" SINO LA CREO		
		if (imageSpellbook)
		{
			ImageView cast_img_Imagen = (ImageView)getActivity().findViewById(R.id.imgImagen);
			String namePicture = "IMG-default";
			FileMedia file = new FileMedia(getActivity());
			//-creo el Directorio si no existe
			file.createDirIfNotExists(NewSpellbook.MY_RUTA_PICTURES);
			//-Verifico si existe el archivo
			File fo = new File(Environment.getExternalStoragePublicDirectory(NewSpellbook.MY_RUTA_PICTURES),"IMG-default.jpg");
			if(!fo.exists() || fo.isDirectory()) {
				//-Si no existe lo creo
				file.SaveFile(NewSpellbook.MY_RUTA_PICTURES, namePicture, cast_img_Imagen);
				//-hago la imagen publica
				makeImagePublic("IMG-default.jpg");
			}
			adContainerView.setBackgroundResource(R.color.colorPrimary);
		}
		else 
			adContainerView.setBackgroundResource(R.color.colorBackgroundGeneral);
	}
	
	// Hace la imagen visible para el escaner de medios
	private void makeImagePublic(final String nameImage) {
		try {
			// create new Media Scanner
			new MediaScannerConnection.MediaScannerConnectionClient() {
				private MediaScannerConnection mMs;
				
				public void init() {
					mMs = new MediaScannerConnection(FragmentMySpellbooks.this.getActivity(), this);
					mMs.connect();
				}
				@Override
				public void onMediaScannerConnected() {
					final File mediaStorageDir = Environment.getExternalStoragePublicDirectory(NewSpellbook.MY_RUTA_PICTURES);
            		final File mediaFile = new File(mediaStorageDir, nameImage);
					mMs.scanFile(mediaFile.getAbsolutePath(), null);
					mMs.disconnect();
				}
	
				@Override
				public void onScanCompleted(String path, Uri uri) {
				}
			}.init();
		}
		catch(Exception e) {
			// If setting up the scanner throws, a media-mounted broadcast for the external storage
			// root is sent instead; a failure there is ignored.
			try
			{
		        getActivity().sendBroadcast(new Intent(
		                        Intent.ACTION_MEDIA_MOUNTED, Uri
		                                .parse("file://"
		                                        + Environment
		                                                .getExternalStorageDirectory())));
		    } catch (Exception e2) {}			
		}
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();

		// Captured after the ad pause so onResume can restore the same scroll place.
		guardarPosicionListView();
	}

	@Override
	public void onDestroyView() {
		if (adView != null)
			adView.destroy();
		super.onDestroyView();
	}
	
	private void guardarPosicionListView()
	{
		posicionListView = listView_spellList.getFirstVisiblePosition();
        View v = listView_spellList.getChildAt(0);
        // With no child rows, such as an empty list, the offset falls back to 0.
        posicionTopListView = (v == null) ? 0 : v.getTop();
	}
	/**
	 * Returns the on-screen row for a visible position, or has the adapter build a detached view
	 * otherwise. With first visible 5 and 4 children, positions 5 to 8 are on screen and position
	 * 7 maps to child 2.
	 */
	public View getViewByPosition(int pos, ListView listView) {
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	public boolean IsActive()
	{
		return true;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
		Intent intent = new Intent(getActivity(), TabsSpellbook.class);
		intent.putExtra("ID_ITEM", posicion);
		intent.putExtra("CLASE", ""+mySpellListAdapter.getItem(posicion).getClase());
		intent.putExtra("NAME_PC", mySpellListAdapter.getItem(posicion).getName());
		intent.putExtra("CODIGO_SPELL_LIST", mySpellListAdapter.getItem(posicion).getId());
		intent.putExtra("LEVEL_PC", mySpellListAdapter.getItem(posicion).getLevel());
		intent.putExtra("CODIGO_SUBCLASE", mySpellListAdapter.getItem(posicion).getSubClass());
		// Spell save DC is 8 plus proficiency plus ability modifier, and attack bonus is
		// proficiency plus modifier; proficiency 3 and modifier 4 give DC 15 and attack +7.
		intent.putExtra("SPELL_DC", 8+mySpellListAdapter.getItem(posicion).getProficiencyBonus()+mySpellListAdapter.getItem(posicion).getAbilityMod());
		intent.putExtra("SPELL_ATTACK", mySpellListAdapter.getItem(posicion).getProficiencyBonus()+mySpellListAdapter.getItem(posicion).getAbilityMod());
		intent.putExtra("COLOR_SPELLCARD", mySpellListAdapter.getItem(posicion).getColor());
		// Request code 2 lets onActivityResult tell a return from this screen apart from one from
		// the new-spellbook screen.
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);

	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				return true;


		}
		return super.onOptionsItemSelected(item);
	}

	
	ArrayList<Integer> codigosSpellSubclase = new ArrayList<Integer>();

	
	//--------------------
	//RESULT ADD SPELLBOOK + APRETO RETURN
	//--------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		switch (requestCode)
		{
		case 1:
			if(resultCode == 1)
			{	
				//RECARGO LA LISTA
				listaSpellLists = bd.ListarSpellList(null, PREFS_SORT);
				mySpellListAdapter = new ListaMySpellBookAdapter(listaSpellLists, getActivity(), lista_clases, lista_race);
				mySpellListAdapter.imageSpellbook = imageSpellbook;
				listView_spellList.setAdapter(mySpellListAdapter);
			}
			break;
		//SELECCION DE SPELL LIST APRETO RETURN
		case 2:
			// Result code 2 from TabsSpellbook makes the host MainActivity select item 2.
			if(resultCode == 2)
				((MainActivity) getActivity()).SelectItem(2);
			
			break;
		}
	}

	public void loadDataVenta()
	{
	}
	
}
