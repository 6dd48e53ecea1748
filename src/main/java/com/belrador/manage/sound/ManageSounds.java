/*
 * Lists the audio files kept in a public external-storage folder and lets the user play, delete,
 * record or import them, or, when launched with a "select" type, pick one and return its name.
 * onCreate reads the launching intent, checks storage and recording permissions and wires the
 * listeners, and onResume rebuilds the list through ActualizarLista, which scans the folder with
 * ListarDatos and sets a fresh ListAdapterSounds. The public methods PlaySound, StopPlaying,
 * RemoverSound and StartCountdown take list positions and share one MediaPlayer, the lastPosition
 * index and one CountDownTimer that shows a running count in the row being played. Imports go from
 * the system picker through onActivityResult into GuardarArchivo, which copies the file into the
 * folder and asks the media scanner to index it.
 */
package com.belrador.manage.sound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.belrador.spellbooks.TabsSpellbook.BannerSpellbook;
import com.belrador.utils.Other.FileMedia;
import com.belrador.utils.Other.PathUtil;
import com.spellsdd5.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ManageSounds extends AppCompatActivity implements View.OnClickListener {

    /**
     * Folder relative to the public external-storage root; every listing, playback, delete and
     * import joins it with getExternalStoragePublicDirectory, so changing it moves all of them at
     * once.
     */
    public static String MY_PATH_AUDIO = "5th_Edition_Spellbook/Audio";

    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult.
     */
    private static final int RequestPermissionCode = 1;
    /**
     * Rebuilt from scratch by each ListarDatos call; every position passed to the play, stop and
     * delete methods indexes into this list.
     */
    private ArrayList<sound> mListSound;
    /**
     * Position of the row currently playing, -1 when none; in select mode ListarDatos also sets it
     * to the preselected match, which ActualizarLista hands to the adapter.
     */
    private int lastPosition = -1;
    private FloatingActionMenu fabAddSound;
    private FloatingActionButton fabAddRecord, fabAddLibrary;
    private ListAdapterSounds mAdapter;
    private ListView mListViewSounds;
    /**
     * First visible row seen by the previous scroll event, compared with the new one to tell
     * scroll direction.
     */
    private int mPreviousVisibleItem;
    MediaPlayer mediaPlayer;
    /**
     * Counter shown in the playing row; reset by StartCountdown and onFinish, incremented once per
     * tick.
     */
    private int cnt = 0;
    CountDownTimer mCountdown;

    private LinearLayout LinLayButtons;
    private Button btnCancel, btnOk;
    /**
     * Row whose radio button is checked in select mode, -1 until the user picks one or ListarDatos
     * finds a preselected match.
     */
    public int lastPositionSelected = -1;

    //<editor-fold desc="Variables para seleccionar">
    private String type = "manage";
    private static String STATE_TYPE = "type";

    /**
     * Name from the SOUND extra that ListarDatos looks for among the file names; left empty, no
     * row is preselected.
     */
    private String nameSelected = "";
    //</editor-fold>


    //<editor-fold desc="Variables banner">
    private AdView adView;
    private static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static String TAG = "ManageSounds";
    SharedPreferences sharedPrefs;
    BannerSpellbook mAdBanner;
    boolean donate = false;
    boolean timeRemoveAds = false;
    //</editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_manage_sound);

        mListViewSounds = (ListView) findViewById(R.id.sounds_listView);
        fabAddSound = (FloatingActionMenu) findViewById(R.id.sound_fabAddSound);
        fabAddRecord = (FloatingActionButton) findViewById(R.id.sound_fabAddRecord);
        fabAddLibrary = (FloatingActionButton) findViewById(R.id.sound_fabAddLibrary);
        LinLayButtons = findViewById(R.id.sound_layoutButtons);
        btnCancel = findViewById(R.id.sound_btnCancel);
        btnOk = findViewById(R.id.sound_btnOk);

        fabAddLibrary.setOnClickListener(this);
        fabAddRecord.setOnClickListener(this);

        //Obtener datos enviados de quien hizo la petición.
        Bundle extras = getIntent().getExtras();
        // Without extras the screen stays in manage mode with the default title.
        if (extras != null) {
            if (extras.get("TYPE") != null) {
                type = extras.get("TYPE").toString();
            }

            if (type.equals("select")) {
                if (extras.get("SOUND") != null) {
                    nameSelected = extras.get("SOUND").toString();
                }
                getSupportActionBar().setTitle("Select sound");
            }
        }


        // The folder is created here only when both permissions are already held; otherwise the
        // permission result handler creates it and fills the list.
        if (checkPermission()) {
            FileMedia fileMedia = new FileMedia(ManageSounds.this);
            fileMedia.createDirIfNotExists(MY_PATH_AUDIO);
        } else {
            requestPermission();
        }

        // Saved state is read after the intent, so a restored type governs the listener setup
        // below while the title above follows only the intent.
        if (savedInstanceState != null) {
            if (savedInstanceState.get(STATE_TYPE) != null)
                type = savedInstanceState.get(STATE_TYPE).toString();
        }

        //Configuración en el caso de que este en ActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListViewSounds.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling down (first visible row grows) hides the floating menu and scrolling
                // up shows it again; an unchanged row leaves it as is.
                if (firstVisibleItem > mPreviousVisibleItem) {
                    fabAddSound.hideMenu(true);
                } else if (firstVisibleItem < mPreviousVisibleItem) {
                    fabAddSound.showMenu(true);
                }
                mPreviousVisibleItem = firstVisibleItem;
            }
        });

        // The OK and Cancel buttons and row selection exist only in select mode.
        if (type.equals("select")) {
            btnCancel.setOnClickListener(this);
            btnOk.setOnClickListener(this);

            mListViewSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getChildAt indexes visible children only, so the first visible position is
                    // subtracted; position 12 with row 10 at the top gives child 2, and an
                    // off-screen row returns null and the click is ignored.
                    View v = mListViewSounds.getChildAt(position - mListViewSounds.getFirstVisiblePosition());
                    if (v == null)
                        return;

                    // The previously checked radio button is cleared only if that row is still on
                    // screen.
                    if (lastPositionSelected != -1) {
                        View lastViewChild = mListViewSounds.getChildAt(lastPositionSelected - mListViewSounds.getFirstVisiblePosition());
                        if (lastViewChild != null) {
                            RadioButton mRadioButton1 = (RadioButton) lastViewChild.findViewById(R.id.sound_rbtSelect);
                            mRadioButton1.setChecked(false);
                        }
                    }

                    RadioButton mRadioButton = (RadioButton) v.findViewById(R.id.sound_rbtSelect);
                    mRadioButton.setChecked(true);
                    // The choice is kept on the adapter, where the OK button reads it, and in
                    // lastPositionSelected for the next click.
                    mAdapter.selectedPosition = position;
                    lastPositionSelected = position;
                    ShowButtons();
                }
            });
        }
        //Anuncios
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        donate = sharedPrefs.getBoolean("preference_donate", false);

        mAdBanner = new BannerSpellbook(ManageSounds.this, AD_UNIT_ID, TAG);
        timeRemoveAds = mAdBanner.checkTimeRemoveAds();
        mAdBanner.initAds(this.getWindow().getDecorView());
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean checkConnectivity() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    /**
     * Reads two stored timestamps; with neither stored, ads stay on, and a LAST_TIME later than
     * now also keeps them on. Otherwise ads are removed for 7,200,000 ms (two hours) after
     * CLICK_TIME; a click 90 minutes ago gives 5,400,000, below the limit, so timeRemoveAds
     * becomes true.
     */
    private void VerificarTipoRemoveAds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long dato1 = prefs.getLong("CLICK_TIME_REMOVE_ADS", -1);
        long dato2 = prefs.getLong("LAST_TIME_REMOVE_ADS", -1);

        if (dato1 == -1 && dato2 == -1) {
            //Mostrar anuncios
            timeRemoveAds = false;
        } else {
            long tiempoHaceIngreso = Calendar.getInstance().getTimeInMillis() - dato2;
            if (tiempoHaceIngreso < 0) {
                timeRemoveAds = false;
                return;
            }
            long tiempo = Calendar.getInstance().getTimeInMillis() - dato1;
            if (tiempo < 7200000) {//Remover anuncios
                timeRemoveAds = true;
            } else {
                timeRemoveAds = false;
            }
        }
    }

    /**
     * Shows the OK/Cancel bar and re-anchors the floating menu above it instead of at the parent
     * bottom so the menu does not cover the buttons.
     */
    public void ShowButtons() {
        LinLayButtons.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fabAddSound.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ABOVE, LinLayButtons.getId());
        fabAddSound.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilding on every resume makes files added while the screen was away, such as new
     * recordings, appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ActualizarLista();
    }

    @Override
    public void onClick(View v) {
        // The floating menu is closed before any of the actions below runs.
        fabAddSound.close(true);
        Intent i;
        switch (v.getId()) {
            // Opens a system picker for any audio type; the chosen item comes back to
            // onActivityResult under request code 1.
            case R.id.sound_fabAddLibrary:
                i = new Intent();
                i.setType("audio/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, 1);
                break;
            case R.id.sound_fabAddRecord:
                i = new Intent(this, AddSound.class);
                startActivity(i);
                break;
            case R.id.sound_btnCancel:
                this.finish();
                break;
            // Returns the chosen file name without its extension under result code 1, so
            // "bell.mp3" is sent back as "bell".
            case R.id.sound_btnOk:
                i = new Intent();
                i.putExtra("NAME_SOUND", stripExtension(mListSound.get(mAdapter.selectedPosition).getName()));
                setResult(1, i);
                this.finish();
                break;
        }
    }

    /**
     * A new adapter is built on every call, so any play state held by the previous adapter is
     * replaced; in select mode it also receives the type and the preselected position.
     */
    private void ActualizarLista() {
        ListarDatos();
        mAdapter = new ListAdapterSounds(mListSound, this);
        if (type.equals("select")) {
            mAdapter.type = type;
            mAdapter.selectedPosition = lastPosition;
        }
        mListViewSounds.setAdapter(mAdapter);
    }

    private void ListarDatos() {
        mListSound = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable; the array length then
        // becomes zero and the list stays empty.
        File f = new File(Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath());
        File[] files = f.listFiles();
        String[] FileNameStrings = new String[files != null ? files.length : 0];
        for (int i = 0; i < FileNameStrings.length; i++) {
            mListSound.add(new sound(files[i].getName(), "play"));
        }
        // The counter follows list order, so the matched index is the row position used by the
        // adapter and the OK button.
        if (type.equals("select")) {
            int cnt = 0;
            boolean exact = false;
            for (sound s : mListSound) {
                if (!nameSelected.equals("")) {
                    // The match uses contains. A file whose name, with or without its extension,
                    // equals the saved name is kept once found; otherwise the last matching file
                    // wins. For example, "bell" keeps "bell.mp3" even if "bell2.mp3" comes later.
                    if (!exact && s.getName().contains(nameSelected)) {
                        lastPositionSelected = cnt;
                        lastPosition = cnt;
                        exact = stripExtension(s.getName()).equals(nameSelected) || s.getName().equals(nameSelected);
                    }
                }
                cnt += 1;
            }
        }
    }

    /**
     * Cuts at the last dot, so "a.b.mp3" becomes "a.b", a name without a dot is returned unchanged
     * and ".mp3" becomes an empty string.
     */
    static String stripExtension(String name) {
        int dot = name.lastIndexOf(".");
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * Deletes the file named at that position, reports the outcome in a toast and rebuilds the
     * list, so later positions shift down by one after a successful delete.
     */
    public void RemoverSound(int position) {
        File file = new File(Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath() + "/" + mListSound.get(position).getName());
        boolean deleted = file.delete();
        if (deleted) {
            Toast.makeText(ManageSounds.this, "The sound was deleted.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ManageSounds.this, "There was an error deleting the sound.", Toast.LENGTH_SHORT).show();
        }
        ActualizarLista();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the library picker's result is handled here, and a cancelled pick is ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                try {
                    GuardarArchivo("prueba1", uri);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the picked URI to a file path through PathUtil, copies that file into the audio
     * folder under its own name and then asks the media scanner to index the copy.
     */
    private void GuardarArchivo(String nombreArchivo, Uri uri) throws URISyntaxException {
        FileMedia fm = new FileMedia(ManageSounds.this);
        fm.createDirIfNotExists(MY_PATH_AUDIO);

        String path = PathUtil.getPath(ManageSounds.this, uri);
        final File out = new File(path);
        // The substring starts at the last slash and keeps it, so "/sdcard/Download/bell.mp3"
        // becomes the audio folder path plus "/bell.mp3".
        path = Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath() + path.substring(path.lastIndexOf("/"), path.length());

        final File destinationPath = new File(path);
        // An IOException during the copy shows a toast and returns, any other exception returns
        // silently; either way no scan is requested.
        try {
            try {
                FileUtils.copyFile(out, destinationPath);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ManageSounds.this, "There was an error importing the sound.", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The client connects to the scanner, requests a scan of the copied file once connected
        // and disconnects right after the request.
        var mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
            private MediaScannerConnection mMs;

            public void init() {
                mMs = new MediaScannerConnection(ManageSounds.this, this);
                mMs.connect();
            }

            @Override
            public void onMediaScannerConnected() {
                File scanFile = new File(destinationPath.getAbsolutePath());
                mMs.scanFile(scanFile.getAbsolutePath(), null);
                mMs.disconnect();
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        };

        // If connecting throws, a media-mounted broadcast for the storage root is sent instead,
        // and a failure there is ignored.
        try {
            mediaScannerConnectionClient.init();
        } catch (Exception e1) {
            try {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } catch (Exception e2) {

            }
        }
    }

    /**
     * Queries the DATA column of the given URI through a CursorLoader on the calling thread, moves
     * to the first row and returns that column's value.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};

        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Both permissions are requested together; storage comes first and recording second, which is
     * the order the result handler reads.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(ManageSounds.this, new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, RequestPermissionCode);
    }

    /**
     * If a player exists and another row is tapped, that row is stopped first; then a new player
     * is prepared synchronously for the tapped file. Playing row 2 and tapping row 5 resets row 2
     * to its play icon, sets lastPosition to 5 and starts row 5.
     */
    public void PlaySound(int position) {
        if (mediaPlayer != null) {
            if (position != lastPosition) {
                StopPlayingItem(lastPosition);
            }
        }

        lastPosition = position;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath() + "/" + mListSound.get(position).getName());
            mediaPlayer.prepare();

            // When the sound ends on its own, the same cleanup runs as for a manual stop of this
            // row.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    StopPlaying(position);
                }
            });

        } catch (IOException e) {
            // On a load failure the new player is released and cleared, so start is never reached.
            e.printStackTrace();
            Toast.makeText(this, "Audio file not found", Toast.LENGTH_LONG).show();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.start();
    }

    /**
     * Stops and releases the player; for a real position it also stops that row's counter and
     * flips its play flag, then clears lastPosition and lets the adapter redraw. Passing -1 skips
     * the row updates, and any exception is caught so the caller continues.
     */
    public void StopPlaying(int position) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            if (position != -1) {
                StopCountdown(position);
                mAdapter.mListSound.get(position).setPlay(!mAdapter.mListSound.get(position).isPlay());
            }
            lastPosition = -1;
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Acts only while some row is recorded as playing; it flips the row's play flag, sets its icon
     * name to "play" and redraws the visible row directly rather than through the adapter.
     */
    public void StopPlayingItem(int position) {
        if (lastPosition != -1) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            StopCountdown(position);
            mAdapter.mListSound.get(position).setPlay(!mAdapter.mListSound.get(position).isPlay());
            mAdapter.mListSound.get(position).setIcon("play");
            updateView(position);
        }
    }

    /**
     * Only a row on screen has a view to update; for an off-screen row nothing is changed.
     */
    private void updateView(int index) {
        View v = mListViewSounds.getChildAt(index - mListViewSounds.getFirstVisiblePosition());
        if (v == null)
            return;

        ImageView mImageView = (ImageView) v.findViewById(R.id.imgViewPlayPause);
        mImageView.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case RequestPermissionCode:
                if (grantResults.length > 0) {
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Index 0 is storage and index 1 is recording, matching the order in
                    // requestPermission.
                    boolean RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    // With both granted, the folder is created and the list built here, since
                    // onCreate skipped that step while permissions were missing.
                    if (StoragePermission && RecordPermission) {
                        FileMedia fileMedia = new FileMedia(ManageSounds.this);
                        fileMedia.createDirIfNotExists(MY_PATH_AUDIO);
                        ListarDatos();
                        mAdapter = new ListAdapterSounds(mListSound, this);
                        mListViewSounds.setAdapter(mAdapter);
                    }
                }
                break;
        }
    }

    /**
     * True only when both storage and recording permissions are granted.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * The up arrow goes through onBackPressed so it stops playback the same way the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return false;
    }

    /**
     * If isPlaying throws, the screen is left at once; if a sound is playing, playback and the
     * counter are stopped before leaving.
     */
    @Override
    public void onBackPressed() {
        if (mediaPlayer != null) {
            boolean si = false;
            try {
                si = mediaPlayer.isPlaying();
            }catch (Exception e){
                si = false;
                super.onBackPressed();
                return;
            }
            if (si) {
                StopPlaying(-1);
                mCountdown.cancel();
            }
        }
        super.onBackPressed();
    }

    /**
     * Resets the counter, shows the counter text in the row if it is on screen, cancels any
     * earlier timer so only one runs, and starts a new one; an off-screen row gets no timer.
     */
    public void StartCountdown(int position) {
        cnt = 0;
        final View v = mListViewSounds.getChildAt(position - mListViewSounds.getFirstVisiblePosition());
        if (v == null)
            return;

        TextView txtCount = (TextView) v.findViewById(R.id.sound_txtCount);
        txtCount.setVisibility(View.VISIBLE);
        if (mCountdown != null) {
            mCountdown.cancel();
        }
        mCountdown = NewCountDown(txtCount);
        mCountdown.start();
    }

    /**
     * Returns early when the row is off screen; otherwise it cancels the shared timer and hides
     * the row's counter.
     */
    public void StopCountdown(int position) {
        View v = mListViewSounds.getChildAt(position - mListViewSounds.getFirstVisiblePosition());
        if (v == null)
            return;

        TextView txtCount = (TextView) v.findViewById(R.id.sound_txtCount);
        if (mCountdown != null) {
            mCountdown.cancel();
        }
        txtCount.setVisibility(View.GONE);
    }

    /**
     * Runs for 11,100 ms with a tick every 1,000 ms, writing the counter as "mm:ss"; with cnt at
     * 7, min is (7/60)%60 = 0 and the text reads "00:07". When it finishes, it resets the counter,
     * hides the text and stops whatever row lastPosition names.
     */
    public CountDownTimer NewCountDown(final TextView txt) {
        CountDownTimer mCountdown = new CountDownTimer(11100, 1000) {
            public void onTick(long millisUntilFinished) {
                long tmp2 = cnt;
                long min = (tmp2 / 60) % 60;
                txt.setText(String.format("%02d:%02d", min, cnt));
                cnt++;
            }

            public void onFinish() {
                cnt=0;
                txt.setVisibility(View.GONE);
                StopPlaying(lastPosition);
            }
        };
        return mCountdown;
    }
}
