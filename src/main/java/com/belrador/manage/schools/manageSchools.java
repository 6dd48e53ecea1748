/*
 * Screen for listing, adding, renaming and deleting schools kept in the database through DBHelper.
 * On create it loads all schools into ListaSchools, the same list the SchoolAdapter reads. A row
 * tap stores the position and opens the dialog in edit mode, the add menu item opens it in
 * new-school mode, and the adapter's delete confirmation calls back into SchoolRemovido. Each
 * change updates both the database and the in-memory list, then refreshes the adapter. On each
 * resume it applies the keep-screen-on preference, and at creation it sets up an ad banner.
 */
package com.belrador.manage.schools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.belrador.db.DBHelper;
import com.belrador.db.school;
import com.belrador.spellbooks.TabsSpellbook.BannerSpellbook;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;

public class manageSchools extends AppCompatActivity {

	private static String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static String TAG = "ManageSchool";
	ListView mlistView;
	DBHelper db;
	ArrayList<school> ListaSchools;
	ArrayList<String> ListaNombres;
	/**
	 * Position of the tapped row, or -1 when none; MostrarDialog reads it and resets it.
	 */
	int posicionSeleccionada = -1;
	SharedPreferences sharedPrefs; //PREFERENCIAS
	boolean donate = false;
	boolean timeRemoveAds = false;
	BannerSpellbook mAdBanner;

	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_manage_books);

		db = new DBHelper(this);
		ListaSchools = db.traerSchools();
		mlistView = (ListView) findViewById(R.id.listView_books);
		ListaNombres = new ArrayList<String>();

		for (int i = 0; i < ListaSchools.size(); i++) {
			ListaNombres.add(ListaSchools.get(i).getName());
		}

		SchoolAdapter schoolsAdapter = new SchoolAdapter(ListaSchools, this);
		mlistView.setAdapter(schoolsAdapter);

		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //ESCUCHA EL CLICK DEL LISTVIEW SELECCIONANDO EL ITEM
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Must be stored before MostrarDialog runs, since that method reads it as the row
				// to edit.
				posicionSeleccionada = pos;
				MostrarDialog(true);
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// ACTUALIZO PREFERENCIAS
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		donate = sharedPrefs.getBoolean("preference_donate", false);

		mAdBanner = new BannerSpellbook(this, AD_UNIT_ID,TAG);
		timeRemoveAds = mAdBanner.checkTimeRemoveAds();
		mAdBanner.initAds(getWindow().getDecorView());

	}

	private boolean checkConnectivity() {
		final ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	private void VerificarTipoRemoveAds() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		long lastClick = sharedPrefs.getLong("CLICK_TIME_REMOVE_ADS", -1);
		long lastTime = sharedPrefs.getLong("LAST_TIME_REMOVE_ADS", -1);

		if (lastClick == -1 && lastTime == -1) {
			this.timeRemoveAds = false;
		} else {
			long ahora = Calendar.getInstance().getTimeInMillis();

			if (ahora - lastTime < 0) { // horaActual < horaVieja
				this.timeRemoveAds = false;
			} else {
				if (ahora - lastClick < 7200000) { // 2 HORAS
					this.timeRemoveAds = true;
				} else {
					this.timeRemoveAds = false;
				}
			}
		}

	}

	//AGREGO EL MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_book, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids that neither case handles.
		switch (item.getItemId()) {

		case R.id.action_add_book:
			MostrarDialog(false);
			break;

		case android.R.id.home:
			onBackPressed();
			break;

		}

		return true;
	}
	
	//MUESTRO EL DIALOGO
	private void MostrarDialog(final boolean editMode) {

		// Copied into a final local so the save listener can use it, then reset so a later add
		// from the menu never sees a stale row; in edit mode it must be a valid index into
		// ListaSchools.
		final int posicion = posicionSeleccionada;
		posicionSeleccionada = -1;

		final Dialog mDialog = new Dialog(this, R.style.MyAlertDialogTheme);
		mDialog.setContentView(R.layout.dialog_school);
		
		final EditText txtNombre = (EditText) mDialog.findViewById(R.id.txtName_School);
		TextView txtTitulo = (TextView) mDialog.findViewById(R.id.school_txtTitle);
		Button btnGuardar = (Button) mDialog.findViewById(R.id.btnSave_DialogSchool);
		Button btnCancelar = (Button) mDialog.findViewById(R.id.btnCancel_DialogSchool);

		if (!editMode) {
			txtTitulo.setText("New school");
		} else {
			txtTitulo.setText("Edit school");
			// Edit mode prefills the field with the school's current name.
			txtNombre.setText(ListaSchools.get(posicion).getName());
		}

		btnGuardar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Boolean esValido = true;

				// VALIDACIONES
				if (txtNombre.getText().toString().trim().length() == 0) {
					txtNombre.setError("Name is required!");
					esValido = false;
				}

				// SI ESTA TODO CORRECTO, GUARDAMOS EN LA BASE DE DATOS
				// Y LUEGO CERRAMOS EL POPUP
				if (esValido) {

					if (!editMode) {

						school NuevaSchool = new school();
						NuevaSchool.setName(txtNombre.getText().toString());
						// The insert's long row id is narrowed to int and stored on the new
						// school, so later renames and deletes can find that row.
						NuevaSchool.setId((int) db.insertarSchool(NuevaSchool)); // INSERTA LA ESCUELA EN LA BASE DE DATOS
						ListaSchools.add(NuevaSchool);
					} else {
						
						// The list object is renamed in place first, then the same object is
						// written to the database.
						ListaSchools.get(posicion).setName(txtNombre.getText().toString()); 
						db.modificarSchool(ListaSchools.get(posicion));
					}
					((SchoolAdapter) mlistView.getAdapter()).notifyDataSetChanged();

					// Reached only after a valid save; a failed check leaves the dialog open with
					// the error shown.
					mDialog.dismiss();

				}

			}
		});

		btnCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.show();
	}

	public void SchoolRemovido(school mSchool, int position) {
		
		// Deletes by database id, then removes the list entry at the position the adapter captured
		// when it bound the row, so that position must still point at this school.
		db.eliminarSchool(mSchool.getId());
		ListaSchools.remove(position);
		((SchoolAdapter) mlistView.getAdapter()).notifyDataSetChanged();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a change made on another screen applies on return.
		this.screenOn();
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
	 * Adds the keep-screen-on window flag when the preference is true and clears it otherwise; a
	 * missing preference counts as false.
	 */
	public void screenOn() { //FUNCION PARA BLOQUEAR EL BLOQUEO AUTOMATICO DE BLOQUEDO POR TIEMPO
		boolean screenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("switch_preference_screen", false);
		if (screenOn) {
			Log.d(TAG, "PANTALLA ACTIVA");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Log.d(TAG, "BLOQUEANDO PANTALLA");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
