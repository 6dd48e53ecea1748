/*
 * Lists the books stored in the database and lets the user add, rename and delete them. onCreate
 * loads the books into ListaLibros, the same list object the BookAdapter displays. Each change is
 * written to the database and applied to that list, then notifyDataSetChanged redraws the view. A
 * row tap stores its index in posicionSeleccionada and opens the book dialog in edit mode, and the
 * add menu item opens the same dialog in create mode. The adapter's confirmed delete calls back
 * into BookRemovido. The activity also sets up a banner ad through BannerSpellbook and applies the
 * keep-screen-on preference on each resume.
 */
package com.belrador.manage.books;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.belrador.db.book;
import com.belrador.spellbooks.TabsSpellbook.BannerSpellbook;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;

public class manageBooks extends AppCompatActivity {

    private DBHelper db;
    /**
     * Shared with the adapter, so list indices are the same as row positions.
     */
    private ArrayList<book> ListaLibros;
    private ArrayList<String> ListaNombres;
    private ListView mlistView;
    private SharedPreferences sharedPrefs;
    /**
     * A value of -1 means no row is chosen. MostrarDialog reads the value and resets it.
     */
    private int posicionSeleccionada = -1;
    private boolean donate = false;
    //ad view
    private static String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static String TAG = "ManageBooks";
    private AdView adView;
    /**
     * Set from the banner helper in onCreate; VerificarTipoRemoveAds computes the same flag from
     * stored preferences.
     */
    boolean timeRemoveAds = false;
    BannerSpellbook mAdBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_manage_books);

        db = new DBHelper(this);

        ListaLibros = db.traerBooks();

        mlistView = (ListView) findViewById(R.id.listView_books);

        ListaNombres = new ArrayList<String>();

        for (int i = 0; i < ListaLibros.size(); i++)
        {
            ListaNombres.add(ListaLibros.get(i).getName());
        }

        BookAdapter adapter = new BookAdapter(ListaLibros, this);

        mlistView.setAdapter(adapter);

        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row index is stored first, because MostrarDialog reads it to fill
                // the edit fields.
                posicionSeleccionada = i;
                MostrarDialog(true);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        donate = sharedPrefs.getBoolean("preference_donate", false);

        //************************* TIME REMOVE ADS
        mAdBanner = new BannerSpellbook(this, AD_UNIT_ID, TAG);
        //**************************

        timeRemoveAds = mAdBanner.checkTimeRemoveAds();

        //Inicializar ADS en BannerSpellbook
        mAdBanner.initAds(getWindow().getDecorView());
    }

    /**
     * Returns false when there is no active network, or when it is not connected or not available;
     * otherwise it returns true.
     */
    private boolean checkConnectivity(){
        boolean enabled = true;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if ((info == null || !info.isConnected() || !info.isAvailable())) {
            enabled = false;
        }

        return enabled;
    }

    /**
     * Decides whether the timed ad-removal window is active. Both keys at -1 means the feature was
     * never used, so the flag is false. A last time later than now gives false and returns early.
     * Otherwise the flag is true only within 2 hours (7,200,000 ms) of the click time. For
     * example, a click 90 minutes ago gives 5,400,000 ms, which is under the limit, so the flag is
     * true; a click 3 hours ago gives false.
     */
    private void VerificarTipoRemoveAds() {
        SharedPreferences preferencia = PreferenceManager.getDefaultSharedPreferences(this);
        long clickTime, lastTime;

        clickTime = preferencia.getLong("CLICK_TIME_REMOVE_ADS", -1);
        lastTime = preferencia.getLong("LAST_TIME_REMOVE_ADS", -1);

        if (clickTime == -1 && lastTime == -1) { // Nunca se ha probado el remove Ads Time
            timeRemoveAds = false;
        } else {
            long horasDifLast = Calendar.getInstance().getTimeInMillis() - lastTime;

            if (horasDifLast < 0) {
                timeRemoveAds = false;
                return;
            }

            long horasDifClick = Calendar.getInstance().getTimeInMillis() - clickTime;
            if (horasDifClick < (2 * 3600000)) {
                timeRemoveAds = true;
            } else {
                timeRemoveAds = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_book, menu);
        return true;
    }

    /**
     * Home behaves like the back button. The method returns true for every item, including ones it
     * does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add_book:
                MostrarDialog(false);
                break;
        }

        return true;
    }

    private void MostrarDialog(final boolean edicion) {

        final int position;

        // Copies and clears the selection so a later add from the menu cannot pick up a stale row
        // index; the listeners use the copy.
        position = posicionSeleccionada;
        posicionSeleccionada = -1;

        final Dialog dialog = new Dialog(this, R.style.MyAlertDialogTheme);
        dialog.setContentView(R.layout.dialog_book);

        final EditText txtNameBook = (EditText) dialog.findViewById(R.id.txtName_book);
        final EditText txtAbrevBook = (EditText) dialog.findViewById(R.id.txtAbrev_book);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.book_txtTitle);
        Button btnSave = (Button) dialog.findViewById(R.id.btnSave_DialogBook);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel_DialogBook);

        if (!edicion) {
            txtTitle.setText("New Book");
        } else {
            txtTitle.setText("Edit Book");
            // In edit mode the position comes from the row click and must be a valid index into
            // ListaLibros.
            txtNameBook.setText(ListaLibros.get(position).getName());
            txtAbrevBook.setText(ListaLibros.get(position).getAbreviatura());
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Here `cancel` true means the input is valid. Both fields are checked before
                // acting, so both error messages can show at once.
                boolean cancel = true;

                // Input made only of whitespace is rejected, but the stored text is not trimmed.
                if (txtNameBook.getText().toString().trim().length() == 0) {
                    txtNameBook.setError("Name is required!");
                    cancel = false;
                }

                if (txtAbrevBook.getText().toString().trim().length() == 0) {
                    txtAbrevBook.setError("Abbreviation is required");
                    cancel = false;
                }

                if (cancel) {
                    if (!edicion) {
                        book book = new book();
                        book.setName(txtNameBook.getText().toString());
                        book.setAbreviatura(txtAbrevBook.getText().toString());
                        // The row id returned by insertarBook is cast to int and stored before the
                        // book joins the list, so later edits and deletes use that id.
                        book.setId((int) db.insertarBook(book));

                        ListaLibros.add(book);
                    } else {
                        // The list's own book object is changed in place, then written back to the
                        // database.
                        ListaLibros.get(position).setName(txtNameBook.getText().toString());
                        ListaLibros.get(position).setAbreviatura(txtAbrevBook.getText().toString());
                        db.modificarBook(ListaLibros.get(position));
                    }

                    ((BookAdapter) mlistView.getAdapter()).notifyDataSetChanged();

                    // Reached only when both fields pass, so a failed check leaves the dialog open
                    // with its errors shown.
                    dialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Runs after the user confirms in the adapter's dialog. The row is deleted by id from the
     * database and removed by position from the shared list, so that position must still point at
     * this book.
     */
    public void BookRemovido(book book, int position) {

        db.eliminarBook(book.getId());
        ListaLibros.remove(position);

        BookAdapter adap = (BookAdapter) mlistView.getAdapter();
        adap.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on each resume so a change to the preference takes effect when the user
        // returns here.
        screenOn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    //*******************************************
    // METHOD TO KEEP THE SCREEN ON 
    public void screenOn() {
        // When the switch is on the window keeps the screen awake; otherwise the flag is cleared.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("switch_preference_screen", false)) {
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
