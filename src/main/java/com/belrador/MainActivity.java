/*
 * Hosts the app's main screen: a navigation drawer whose entries either swap a section fragment
 * into the content frame or start a separate activity, plus the scheduling of interstitial ads and
 * a check for supporter accounts. Startup and drawer clicks both go through SelectItem, which
 * records the shown section in pos and keeps the current fragment in the fragment field;
 * onBackPressed, the options menu and the contextual action mode read both. Ads flow from
 * initializeMobileAdsSdk into loadAd, whose load callback calls showInterstitial. showInterstitial
 * is gated by preference_donate, by the ad-free window computed in checkTimeRemoveAds and by a
 * two-hour spacing stored as last_time_ads. Most flags live in the default SharedPreferences, read
 * and written in several lifecycle methods.
 */
package com.belrador;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.AccountPicker;
import com.belrador.Import.Import;
import com.belrador.main.CustomDrawerAdapter;
import com.belrador.main.DrawerItem;
import com.belrador.main.FragmentAllSpells;
import com.belrador.main.FragmentBuyMeABeer;
import com.belrador.main.FragmentManage;
import com.belrador.main.FragmentRemoveAds;
import com.belrador.main.SettingsActivity;
import com.belrador.spellbooks.FragmentMySpellbooks;
import com.belrador.spellbooks.NewSpellbook;
import com.belrador.utils.Other.FileMedia;
import com.belrador.utils.driveApi.driveApi;
import com.belrador.utils.helperDonation;
import com.spellsdd5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity {

    /**
     * Ad unit passed to the InterstitialAd.load call in loadAd.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Loaded interstitial not yet shown; null when none is held, which lets loadAd fetch another.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Set while a load request is in flight so a second loadAd call returns early instead of
     * issuing a duplicate request.
     */
    private boolean adIsLoading;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Supporter flag: true suppresses interstitials in showInterstitial and skips the
     * purchase-restore and ad-free checks; mirrored in preference_donate.
     */
    boolean donate = false;

    /**
     * Minimum gap between two shown interstitials: 2 * 60 * 60 * 1000 = 7,200,000 ms, that is two
     * hours.
     */
    private static final long ADS_DIARY_MILLISECONDS = 2 * 60 * 60 * 1000;
    /**
     * Length of the ad-free window that starts at the stored CLICK_TIME_REMOVE_ADS time, also
     * 7,200,000 ms.
     */
    private static final long ADS_FREE_MILLISECONDS = 2 * 60 * 60 * 1000;
    /**
     * Epoch milliseconds of the last shown interstitial, loaded from last_time_ads in onResume and
     * saved again by SavePreferenceTimeAds.
     */
    Long lastTimeShowAds;
    /**
     * True while the ad-free window is running; recomputed by checkTimeRemoveAds before ads are
     * shown or loaded.
     */
    boolean timeRemoveAds = false;

    CustomDrawerAdapter adapter;
    List<DrawerItem> dataList;

    Fragment fragment = null;
    FragmentActivity fragmentActivity = null;

    private DrawerLayout mDrawerLayout;
    RelativeLayout linlayDrawer;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    TextView txtLog;
    TextView txtAccount;
    Button btnCloseLog;
    ImageButton btnEditAccount;
    LinearLayout linlaHeaderProgress;

    /**
     * Mirrors switch_preference_image_spellbook; when true, the write-storage permission is
     * requested and the value is handed to the spellbooks fragment.
     */
    Boolean imageSpellbook = false;
    public static final String inputFormat = "HH:mm";

    String account = "None";
    /**
     * Request code matching the account picker result in onActivityResult.
     */
    private static final int REQ_ACCPICK = 2;

    /**
     * Index of the section fragment shown now; only positions 0 to 3 are stored, because the other
     * entries open activities.
     */
    int pos = 0;

    private SearchView mSearchView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);

        mTitle = getTitle();

        dataList = new ArrayList<>();

        // Initialising Navigation Drawer
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        linlayDrawer = findViewById(R.id.linlayDrawer);
        linlayDrawer.bringToFront();
        txtLog = findViewById(R.id.txtLog);
        txtAccount = findViewById(R.id.txtAccount);
        btnCloseLog = findViewById(R.id.btnCloseLog);

        btnEditAccount = findViewById(R.id.btnEditAccount);

        // Opens the system account chooser limited to Google accounts; the picked name comes back
        // through onActivityResult under REQ_ACCPICK.
        btnEditAccount.setOnClickListener(v -> {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(intent, REQ_ACCPICK);
        });

        // The order of these entries fixes the positions that SelectItem, onItemClick and
        // DefaultSection switch on, so inserting or moving one shifts every case.
        dataList.add(new DrawerItem("Spellbooks", R.drawable.ic_spellbook_menu_24dp));
        dataList.add(new DrawerItem("All spells", R.drawable.ic_view_list_black_24dp));
        dataList.add(new DrawerItem("Manage", R.drawable.ic_folder_black_24dp));
        dataList.add(new DrawerItem("Remove ads", R.drawable.ic_card_giftcard_black_24dp));
        dataList.add(new DrawerItem("Settings", R.drawable.ic_settings_black_24dp));
        dataList.add(new DrawerItem("Backup & Restore", R.drawable.ic_cloud_black_24dp));
        dataList.add(new DrawerItem("Import spells", R.drawable.ic_get_app_black_24dp));

        adapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item, dataList);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        linlaHeaderProgress = findViewById(R.id.linlaHeaderProgress);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Stores the version name before any fragment is shown, so screens that read
        // preference_version find it already written.
        GetAppVersion();

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */ mDrawerLayout,/* DrawerLayout object */ R.string.open_drawer, /* "open drawer" description for accessibility */ R.string.close_drawer/* "close drawer" description for accessibility */) {
            // The drawer toggle switches the action bar title between the section title and the
            // drawer title and rebuilds the menu so onPrepareOptionsMenu can hide or show the
            // search item.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);

                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);

                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Shows the configured start section. At this point donate still holds its default false,
        // because the preference is read only a few lines below, so SelectItem always runs
        // checkTimeRemoveAds here.
        SelectItem(DefaultSection());

        // Created after the first SelectItem call; the handler is used only by drawer clicks,
        // which can arrive only after onCreate returns.
        mHandler = new Handler();

        requestPermissions();

        checkTimeRemoveAds();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Purchases are restored only when the stored flag is false, so mHelperDonation stays null
        // for users already marked as supporters.
        donate = sharedPref.getBoolean("preference_donate",false);
        Log.i("MainActivity","Donate: "+donate);
        if(!donate) {
            mHelperDonation = new helperDonation(this);
            mHelperDonation.purchaseRestore();
        }
        // The first ad load starts only from the SDK's initialization callback.
        initializeMobileAdsSdk();

        // The announcement shows on every launch until its button stores preference_announcement;
        // closing it by tapping outside or pressing back stores nothing.
        if(!sharedPref.getBoolean("preference_announcement",false))
            ShowAnnouncement();
    }

    /**
     * Requests one interstitial. Success stores the ad and tries to show it at once through
     * showInterstitial. Failure clears both the ad and the loading flag, so a later call can
     * retry.
     */
    public void loadAd() {
        // Do not load ad if there is an unused ad or one is already loading.
        if (adIsLoading || mInterstitialAd != null) {
            return;
        }
        // Raised before the asynchronous request so that repeated calls made while it runs are
        // ignored.
        adIsLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                adIsLoading = false;
                Log.i(TAG,"onAdLoaded");
                // showInterstitial calls loadAd again at its end, but that call returns early
                // because mInterstitialAd is now set, so no loop of requests follows.
                showInterstitial();
                // Clearing the ad on dismissal or on a failed show lets the next loadAd call fetch
                // a fresh one.
                interstitialAd.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the ad reference to null so you don't show the ad a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Set the ad reference to null so you don't show the ad a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when the ad is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(TAG,loadAdError.getMessage());
                mInterstitialAd = null;
                adIsLoading = false;
                Log.d(TAG, String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage()));
            }
        });
    }

    /**
     * Shows the held ad if there is one, the app is in the foreground, at least two hours have
     * passed since the last show and no ad-free window is running. Example: last_time_ads of 0 on
     * a first run gives an elapsed time far above 7,200,000 ms, so the ad shows. Afterwards,
     * unless ad-free, it asks loadAd for the next ad.
     */
    public void showInterstitial() {
        // Rereads the supporter flag from preferences instead of trusting the field, so a purchase
        // recorded elsewhere takes effect at once.
        if(GetDonation())
            return;

        if (mInterstitialAd != null && !isAppIsInBackground(this)) {
            Long tsLong = Calendar.getInstance().getTimeInMillis();

            Log.d(TAG, "time: " + (tsLong - lastTimeShowAds) + " milliseconds");
            // The timestamp is saved before show() so that a resume right after the ad closes
            // already sees the new time and does not show again.
            if((tsLong - lastTimeShowAds >= ADS_DIARY_MILLISECONDS) && !timeRemoveAds){
                lastTimeShowAds = tsLong;
                SavePreferenceTimeAds();
                mInterstitialAd.show(this);
            }
        }
        if(!timeRemoveAds)
            loadAd();
    }

    /**
     * Reads preference_donate, also updates the donate field, and returns it.
     */
    private boolean GetDonation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        donate = sharedPref.getBoolean("preference_donate", false);

        return donate;
    }

    /** Initializes the Mobile Ads SDK and loads an ad once it is ready. */
    private void initializeMobileAdsSdk() {
        MobileAds.initialize(
                this,
                initializationStatus -> {
                        loadAd();

                });
    }

    /**
     * Sets timeRemoveAds from two stored times. If LAST_TIME_REMOVE_ADS lies in the future, the
     * window counts as over. Otherwise the window is on while less than 7,200,000 ms have passed
     * since CLICK_TIME_REMOVE_ADS. Example: a click 30 minutes ago gives 1,800,000 < 7,200,000, so
     * timeRemoveAds is true.
     */
    private void checkTimeRemoveAds() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Long time = sharedPref.getLong("CLICK_TIME_REMOVE_ADS",-1);
        Long lastTime = sharedPref.getLong("LAST_TIME_REMOVE_ADS",-1);

        // Either key alone is enough to enter. With only LAST_TIME_REMOVE_ADS set, time is -1, so
        // now minus -1 exceeds two hours and the result is false.
        if(time != -1 || lastTime != -1){
            if(Calendar.getInstance().getTimeInMillis() - lastTime < 0) {
                timeRemoveAds = false;
                return;
            }

            if (Calendar.getInstance().getTimeInMillis() - time < ADS_FREE_MILLISECONDS)
                timeRemoveAds = true;
            else
                timeRemoveAds = false;

        }else {
            timeRemoveAds = false;
            return;
        }

        Log.i(TAG, "timeRemoveAds: " + timeRemoveAds);
    }

    /**
     * One-time notice dialog; only the positive button records that it was seen.
     */
    private void ShowAnnouncement(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogTheme);
        builder.setMessage("Hi there, \n\nSoon you will enjoy the best D&D 5e community."+
                "\nWe are creating the best for all of you, thanks for keeping the app. ");

        builder.setCancelable(true);
        builder.setPositiveButton("I got it",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("preference_announcement", true);
                        editor.commit();
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Each return to the screen refreshes the ad-free state, may show an ad, reapplies the
     * keep-screen-on preference and reloads the image and ad-time preferences.
     */
    protected void onResume() {
        checkTimeRemoveAds();

        // showInterstitial runs before lastTimeShowAds is reloaded below, so it compares against
        // the value already held in the field.
        if(!timeRemoveAds)
            showInterstitial();

        screenOn();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        imageSpellbook = sharedPref.getBoolean("switch_preference_image_spellbook",false);
        lastTimeShowAds = sharedPref.getLong("last_time_ads",(long) 0);

        // Asks again for write permission whenever the image option is on and the permission is
        // missing.
        if(imageSpellbook)
            PermisoWriteActivo();

        // Updates the live fragment's argument bundle so the spellbooks section sees a changed
        // image preference after returning from Settings.
        if(fragment!=null && fragment.getArguments()!=null)
            fragment.getArguments().putBoolean("IMAGE_SPELLBOOK",imageSpellbook);

        super.onResume();
    }

    /**
     * In the All spells section (pos 1), the fragment decides first: a result of 0 moves its pager
     * to page 1 instead of leaving; any other result falls through to the default back handling.
     */
    public void onBackPressed() {
        if(pos==1){
            if(((FragmentAllSpells)fragment).onBackPressed()==0)
                ((FragmentAllSpells)fragment).pager.setCurrentItem(1);
            else
                super.onBackPressed();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Adds or clears the window's keep-screen-on flag from switch_preference_screen; called on
     * every resume so a change made in Settings applies on return.
     */
    public void screenOn() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sharedPref.getBoolean("switch_preference_screen", false)){
            Log.d(TAG, "PANTALLA ACTIVA");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d(TAG, "BLOQUEANDO PANTALLA");
        }
    }

    /**
     * Writes "v" plus the package version name to preference_version; if the package lookup fails,
     * only "v" is stored.
     */
    private void GetAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (pInfo != null) {
            version = pInfo.versionName;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor2 = sharedPref.edit();
        editor2.putString("preference_version", "v" + version);
        editor2.commit();
    }

    /**
     * Maps list_preference_default_section to a drawer position: "all" gives 1 (All spells); any
     * other value, including the default "spellbook", gives 0 (Spellbooks).
     */
    private int DefaultSection() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sharedPref.getString("list_preference_default_section", "spellbook").equals("all"))
            return 1;
        else
            return 0;
    }

    /**
     * Handles the account picker result. The picked name is shown, checked against the supporter
     * list when the user is not yet a supporter, and saved with the supporter flag. A cancelled
     * pick reaches the else branch because data is null.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ACCPICK) {
            if (data != null && data.getStringExtra("authAccount") != null) {
                account = data.getStringExtra("authAccount");
                txtAccount.setText(account);
                // An existing supporter flag is never turned off here; only false can become true.
                if (!donate) donate = getEmailID(this);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("preference_account", account);
                editor.putBoolean("preference_donate", donate);
                editor.apply();
            }else
                Toast.makeText(this, "No account selected", Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Syncing here rather than in onCreate lets the toggle reflect a drawer state restored by the
     * framework.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Routes drawer taps. An item with a null title is selected after a 250 ms delay through the
     * handler. Every entry except Backup & Restore (position 5) is marked checked and closes the
     * drawer here.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        public DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (dataList.get(position).getTitle() == null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SelectItem(position);
                    }
                }, 250);
            }

            if (position != 5) {
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(linlayDrawer);
            }
        }
    }

    /**
     * Only the drawer toggle consumes action bar items here; all others return false so the
     * framework keeps dispatching them, for example to the hosted fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Hides search while the drawer is open, or when the current fragment is the spellbooks, beer
     * or manage screen and reports itself active.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(linlayDrawer);

        if (drawerOpen) {
            menu.findItem(R.id.action_search).setVisible(!drawerOpen);
        } else {
            // A cast to a type the current fragment does not have throws and is swallowed, so each
            // block acts only for its own fragment type; a null fragment is swallowed the same
            // way.
            try {
                if(((FragmentMySpellbooks)fragment).IsActive()){
                    menu.findItem(R.id.action_search).setVisible(false);
                }
            } catch (Exception e) {
            }

            try {
                if(((FragmentBuyMeABeer)fragment).IsActive()){
                    menu.findItem(R.id.action_search).setVisible(false);
                }
            } catch (Exception e) {
            }

            try {
                if(((FragmentManage)fragment).IsActive()){
                    menu.findItem(R.id.action_search).setVisible(false);
                }
            } catch (Exception e) {
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Switches sections by drawer position: 0 to 3 build a fragment with its arguments and replace
     * the content frame, while 4 (Settings), 5 (Backup & Restore) and 6 (Import) start activities
     * and leave the shown fragment in place.
     */
    public void SelectItem(int possition) {
        // Supporters skip the ad-free refresh, since ads never show for them anyway.
        if(!donate) {
            checkTimeRemoveAds();
            Log.i(TAG, "time: " + timeRemoveAds);
        }

        Bundle args = new Bundle();
        switch (possition) {
            // Spellbooks needs the write permission when the image option is on, and its menu is
            // rebuilt because it hides search.
            case 0:
                PermisoWriteActivo();

                fragment = new FragmentMySpellbooks();
                invalidateOptionsMenu();
                args.putString("itemName", dataList.get(possition).getItemName());
                args.putBoolean("IMAGE_SPELLBOOK",imageSpellbook);

                break;
            case 1:
                // All spells receives the item name under the key MyPrefsOrder instead of
                // itemName.
                fragment = new FragmentAllSpells();
                args.putString("MyPrefsOrder", dataList.get(possition).getItemName());
                break;
            case 2:
                fragment = new FragmentManage();
                args.putString("itemName", dataList.get(possition).getItemName());
                break;
            case 3:
                fragment = new FragmentRemoveAds();
                args.putString("itemName", dataList.get(possition).getItemName());
                break;
            case 4:
                Intent i = new Intent(this,SettingsActivity.class);
                startActivity(i);
                break;
            case 5:
                Intent intent = new Intent(this,driveApi.class);
                startActivity(intent);
                break;
            case 6:
                Intent importD = new Intent(this,Import.class);
                startActivity(importD);
                break;
        }
        // Settings, backup and import open their own activities; the drawer keeps the current section checked
        if (possition!=5 && possition!=4 && possition!=6) {
            // pos changes only for fragment sections, which is what onBackPressed and the action
            // mode rely on.
            pos = possition;
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

            mDrawerList.setItemChecked(possition, true);
            setTitle(dataList.get(possition).getItemName());

            mDrawerLayout.closeDrawer(linlayDrawer);
        } else {
            // Restores the check mark to the section still on screen, since the tapped entry only
            // launched an activity.
            mDrawerList.setItemChecked(pos, true);
            mDrawerLayout.closeDrawer(linlayDrawer);
        }
    }

    /**
     * Keeps mTitle in step so the drawer-closed callback restores the section's title.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Contextual action bar for the All spells list. Each action is dispatched by comparing the
     * tapped item's title with the strings added in onCreateActionMode, so both places must change
     * together. ctx must be this activity with a FragmentAllSpells shown; otherwise the cast
     * throws and the action is silently ignored.
     */
    public static final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        Context ctx;

        public AnActionModeOfEpicProportions(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // SHOW_AS_ACTION_IF_ROOM puts each action in the bar when it fits and in the overflow
            // menu otherwise.
            menu.add("Edit").setIcon(R.drawable.ic_edit_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add("Share").setIcon(R.drawable.ic_share_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add("Delete").setIcon(R.drawable.ic_delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add("Select all").setIcon(R.drawable.ic_select_all_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add("Copy").setIcon(R.drawable.ic_content_copy_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        /**
         * Returning false tells the framework that the menu needs no update after creation.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                // Titles are compared as exact strings, so "Select all" must match the added
                // item's case and spacing.
                if (item.getTitle().equals("Delete"))
                    ((FragmentAllSpells) ((MainActivity) ctx).fragment).EliminarSpell();
                else if (item.getTitle().equals("Select all"))
                    ((FragmentAllSpells) ((MainActivity) ctx).fragment).SeleccionarAllSpells();
                else if (item.getTitle().equals("Copy"))
                    ((FragmentAllSpells) ((MainActivity) ctx).fragment).CopySpell();
                else if (item.getTitle().equals("Edit"))
                    ((FragmentAllSpells) ((MainActivity) ctx).fragment).EditSpell();
                else if (item.getTitle().equals("Share"))
                    ((FragmentAllSpells) ((MainActivity) ctx).fragment).ShareSpell();
            } catch (Exception e) {
            }
            return true;
        }

        /**
         * When the mode ends, the selection is cleared only if the fragment still reports the
         * action mode as showing.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                if (((FragmentAllSpells) ((MainActivity) ctx).fragment).IsActionModeShowing())
                    ((FragmentAllSpells) ((MainActivity) ctx).fragment).clearSeleccionSpells();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns true when any Google account on the device, or the account name picked through the
     * chooser, matches an entry in the supporter list. Any exception during the check counts as no
     * match.
     */
    private boolean getEmailID(final Context ctx) {
        try {
            Account[] accounts = this.getAccount(AccountManager.get(ctx));
            ArrayList<String> myEmails = new ArrayList<String>();
            // Single-entry supporter list; every comparison below checks against it.
            myEmails.add("supporter@mail.example");

            boolean value = false;
            // With no Google accounts on the device, getAccount returns null and only the picked
            // name is compared below.
            if (accounts != null) {
                for (Account account : accounts) {
                    for (String mail : myEmails) {
                        if (account.name.equals(mail)) {
                            value = true;
                        }
                    }
                }
                // After the loop, account refers to the String field holding the picked name, not
                // the loop variable.
                for (String mail : myEmails) {
                    if (mail.equals(account)) {
                        value = true;
                    }
                }
                return value;
            }
            for (String mail : myEmails) {
                if (mail.equals(account)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the device's Google accounts, or null when there are none or the lookup throws, so
     * callers need a null check.
     */
    private static Account[] getAccount(AccountManager manager) {
        try {
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts.length > 0) return accounts;
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Logs every account with its type and then the names of the Google accounts; it returns
     * nothing and changes no state.
     */
    private void getGoogleAccounts() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        if (accounts != null && accounts.length > 0) {
            ArrayList<String> googleAccounts = new ArrayList<>();
            for (Account ac : accounts) {
                String acname = ac.name;
                String actype = ac.type;
                if(ac.type.equals("com.google"))
                    googleAccounts.add(ac.name);
                Log.d(TAG, "Account Info: " + acname + ":" + actype);
            }
            Log.d("tag", "Google Play Accounts present on phone are :: " + googleAccounts);
        }
    }

    /**
     * Request code shared by PermisoWriteActivo and onRequestPermissionsResult.
     */
    private static int MY_PERMISSIONS_REQUEST_PERMISO = 1;

    /**
     * A denied write permission turns the image spellbook preference off, so later resumes stop
     * asking. An empty result array throws on index 0 and is swallowed.
     */
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_PERMISO) {
            try {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Inside this branch the expression is always false; it writes the preference
                    // as off.
                    editor.putBoolean("switch_preference_image_spellbook", grantResults[0] != PackageManager.PERMISSION_DENIED);
                    editor.commit();
                }
            }catch (Exception ex){}
        }
    }

    /**
     * Requests write access only when the image option is on and the permission is not granted;
     * the answer arrives in onRequestPermissionsResult.
     */
    private void PermisoWriteActivo(){
        if (imageSpellbook && ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_PERMISO);
        }
    }

    private static final String TAG = "MainActivity";
    private boolean mostrarDialogAds = true;

    /**
     * Treats the app as in the background unless a process marked IMPORTANCE_FOREGROUND lists this
     * package. Any exception, including a null process list, leaves the result true, which blocks
     * ads in showInterstitial.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {

                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                    for (String activeProcess : processInfo.pkgList) {

                        if (activeProcess.equals(context.getPackageName())) {

                            isInBackground = false;

                        }

                    }

                }

            }
        }catch (Exception ex){
        }

        return isInBackground;

    }

    /**
     * Persists lastTimeShowAds under last_time_ads with a synchronous commit, so onResume reads
     * back the newest value.
     */
    private void SavePreferenceTimeAds(){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong("last_time_ads", lastTimeShowAds);
        editor.commit();

        Log.d(TAG, "saving milliseconds: "+ lastTimeShowAds);
    }

    /**
     * True only when an active network exists and reports both connected and available.
     */
    private boolean checkConnectivity() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        return  (activeNetwork != null) && (activeNetwork.isConnected()) && (activeNetwork.isAvailable());}

    private Handler mHandler;

    public helperDonation mHelperDonation;

    private void checkDonation() {
    }

    private void requestPermissions () {
    }

    /**
     * When the image option is on, makes sure the pictures folder exists and that it holds
     * IMG-default.jpg. If the file is missing or the path is a directory, the current imgImagen
     * view image is saved under that name and handed to the media scanner.
     */
    private void VerificarImagen(){
        if(imageSpellbook){
            ImageView miImagen = (ImageView)findViewById(R.id.imgImagen);
            FileMedia file = new FileMedia(this);
            file.createDirIfNotExists(NewSpellbook.MY_RUTA_PICTURES);

            File f = new File(Environment.getExternalStoragePublicDirectory(NewSpellbook.MY_RUTA_PICTURES), "IMG-default.jpg");

            if(!f.exists() || f.isDirectory()){
                file.SaveFile(NewSpellbook.MY_RUTA_PICTURES,"IMG-default",miImagen);
                makeImagePublic("IMG-default.jpg");
            }
        }
    }

    /**
     * Asks the media scanner to index one image in the pictures folder. If setting up the scanner
     * throws, it falls back to broadcasting ACTION_MEDIA_MOUNTED for the external storage root,
     * and errors from that fallback are ignored.
     */
    private void makeImagePublic(final String nameImage) {

        try{
            // The anonymous client needs its own init method because the connection must receive
            // the client itself as its callback before connect is called.
            new MediaScannerConnection.MediaScannerConnectionClient() {
                private MediaScannerConnection msc = null;

                public void init() {
                    msc = new MediaScannerConnection(MainActivity.this, this);
                    msc.connect();
                }

                @Override
                public void onMediaScannerConnected() {
                    File folder = Environment.getExternalStoragePublicDirectory(NewSpellbook.MY_RUTA_PICTURES);
                    File image = new File(folder, nameImage);

                    // The connection is closed right after the scan request, so onScanCompleted
                    // does nothing.
                    msc.scanFile(image.getAbsolutePath(), null);
                    msc.disconnect();
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            }.init();
        }catch (Exception ex){
            try {
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://"
                                + Environment.getExternalStorageDirectory())
                ));
            }catch (Exception e){}
        }
    }

    /**
     * Shows msg in a cancelable dialog whose OK button simply closes it.
     */
    public void ShowMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogTheme);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }
}
