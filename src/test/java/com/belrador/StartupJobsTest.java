/*
 * Robolectric tests that start MainActivity through MainActivityTest.start and check jobs a user
 * reaches from it: the first-start announcement and the keep-screen-on setting, the account
 * picker, settings changed on SettingsActivity and read after a restart, backup and restore
 * through driveApi, and the remove-ads paths. Shared helpers read the default SharedPreferences,
 * drain the main looper, and inspect window flags and logs. Section helpers tap preference rows,
 * answer document pickers with temporary files, and open a spell card. Several tests end by
 * checking that preference_donate is still false, so none of these paths marks the user as paid.
 */
package com.belrador;

import static com.belrador.MainActivityTest.openDrawerEntry;
import static com.belrador.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrador.db.DBHelper;
import com.belrador.SpellDetail.SpellDetail;
import com.belrador.db.book;
import com.belrador.donation.BuyBeer;
import com.belrador.main.SettingsActivity;
import com.belrador.utils.driveApi.driveApi;
import com.spellsdd5.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** Start-up, drawer account, settings, backup & restore and remove-ads jobs, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * Gives each test a fresh directory for backup and source files, which JUnit removes
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SharedPreferences prefs() {
        // Values committed here before a MainActivity is built are what it reads at start, as the
        // keep-screen-on and ad-free tests rely on.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs the tasks currently due on the main looper; helpers call it after each click so
        // that dialogs and callbacks settle before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean keepsScreenOn(Activity activity) {
        // A nonzero result of masking the window's layout flags means FLAG_KEEP_SCREEN_ON is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** MainActivity logs each failed interstitial load ("domain: ..., code: ..."). */
    private static long interstitialLoadsFailed() {
        // Counts only entries under the tag MainActivity whose message begins with "domain: "; the
        // log gathers over the whole test, so the count covers every start made in it.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.startsWith("domain: ")).count();
    }

    private static boolean unpaid() {
        // A missing key reads as false, so a fresh install counts as unpaid.
        return !prefs().getBoolean("preference_donate", false);
    }

    @Test
    public void startShowsTheAnnouncementUntilAcknowledgedKeepsTheScreenOnAndAsksForAnAd() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            // The latest dialog shown in this test is taken to be the announcement.
            AlertDialog announcement = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(announcement.isShowing());
            // With default settings the screen-on flag is clear.
            assertFalse(keepsScreenOn(activity));
            // the stand-in's load fails and the app goes on, with its banner slot shown
            assertEquals(1, interstitialLoadsFailed());
            assertEquals("Spellbooks", activity.getSupportActionBar().getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.linlay_banner_spellbook).getVisibility());
            // Back closes the dialog without acknowledging it, which the second start confirms by
            // finding the announcement again.
            announcement.onBackPressed();
            idle();
            assertFalse(announcement.isShowing());
        }
        // commit writes synchronously, so the next MainActivity reads the switch as on.
        prefs().edit().putBoolean("switch_preference_screen", true).commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            assertTrue(keepsScreenOn(activity));
            AlertDialog announcement = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("Back leaves the announcement for the next start", announcement.isShowing());
            // The positive button acknowledges the announcement, which keeps it from showing on
            // later starts.
            announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Snapshot of the dialogs shown so far; the third start must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            start(controller);
            assertEquals("no announcement after \"I got it\"", dialogs, ShadowDialog.getShownDialogs().size());
        }
        assertTrue(unpaid());
    }

    @Test
    public void pickingAnAccountShowsItInTheDrawerHeaderAndTheUserStaysUnpaid() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            activity.findViewById(R.id.btnEditAccount).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull(picker);
            // receiveResult hands the picker's reply, with the account-name extra, to the
            // activity's result handling; the name must then appear both in the header TextView
            // and under preference_account.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.org"));
            assertEquals("player@example.org", ((TextView) activity.findViewById(R.id.txtAccount)).getText().toString());
            assertEquals("player@example.org", prefs().getString("preference_account", null));
            assertTrue(unpaid());
        }
    }

    // ---------------------------------------------------------------- Settings

    private static ListView settingsList(SettingsActivity settings) {
        // SettingsActivity hosts a framework PreferenceFragment in android.R.id.content, and its
        // rows are in the standard android.R.id.list ListView.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Taps the settings row of this key, as a user does. */
    private static void tapSetting(SettingsActivity settings, String key) {
        ListView list = settingsList(settings);
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter instead of the visible children, so a row is found even when it is off
        // screen; the first Preference with the key is used.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicking through the list's item-click path is what makes a preference open its
                // dialog or toggle its switch.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Taps a list setting and picks the entry with this text in its dialog. */
    private static void pickSetting(SettingsActivity settings, String key, String entry) {
        tapSetting(settings, key);
        // A ListPreference shows a framework android.app.AlertDialog, not the AppCompat one, hence
        // this cast; entries are matched by their display text.
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (entry.equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String summaryOf(SettingsActivity settings, String key) {
        ListAdapter adapter = settingsList(settings).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only ListPreference rows match, so asking for a switch key ends in the
            // AssertionError even when that row exists.
            if (item instanceof ListPreference && key.equals(((Preference) item).getKey()))
                return ((Preference) item).getSummary().toString();
        }
        throw new AssertionError("no setting " + key);
    }

    /** Taps the first spell row (headers are not enabled) of the All spells list and opens its card. */
    private static SpellDetail openFirstSpell(MainActivity activity) {
        // Three rounds of draining the main looper and then every other looper give work that is
        // passed between threads several chances to finish before the list is read.
        for (int n = 0; n < 3; n++) {
            idle();
            for (Looper l : ShadowLooper.getAllLoopers())
                if (l != Looper.getMainLooper()) shadowOf(l).idle();
        }
        idle();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Disabled positions are headers, so the first enabled position is the first spell.
            if (list.getAdapter().isEnabled(i)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The click only records an Intent; building SpellDetail from it is what shows the
                // card.
                SpellDetail detail = Robolectric.buildActivity(SpellDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
                idle();
                return detail;
            }
        }
        throw new AssertionError("no spell in the list");
    }

    @Test
    public void settingsChangedOnTheScreenHoldAndAreReadAfterARestart() {
        // AsyncTasks run on the calling thread, so background work started by the screens finishes
        // inside each call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            // Drawer entry 4 is expected to have started SettingsActivity, whose Intent is taken
            // next.
            openDrawerEntry(activity, 4);
            try (ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(activity).getNextStartedActivity())) {
                SettingsActivity settings = sc.setup().get();
                idle();
                pickSetting(settings, "list_preference_default_section", "All spells");
                tapSetting(settings, "switch_preference_screen");
                tapSetting(settings, "switch_preference_image_spellbook");
                pickSetting(settings, "list_preference_tool_position", "Top of the list");
                pickSetting(settings, "list_preference_font_size", "Large (18)");
            }
            // back in the app: onResume reads the screen and picture settings again
            controller.pause().resume();
            idle();
            assertTrue(keepsScreenOn(activity));
            // After the spellbook picture switch is turned on, resuming asks for
            // WRITE_EXTERNAL_STORAGE; only the first requested permission is checked.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            // A fresh MainActivity opens on the stored default section, so its title shows that
            // section.
            assertEquals("All spells", activity.getSupportActionBar().getTitle().toString());
            assertTrue(keepsScreenOn(activity));
            // the spell list puts its tools at the top
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutButtons).getVisibility());
            // a spell card uses the font size: its name is 5 sp larger
            SpellDetail detail = openFirstSpell(activity);
            // getTextSize is in pixels, and dividing by scaledDensity gives sp: the Large setting
            // is 18 sp, plus 5 gives 23, with 0.01 allowed for float rounding.
            assertEquals(23f, ((TextView) detail.findViewById(R.id.txtName)).getTextSize() / detail.getResources().getDisplayMetrics().scaledDensity, 0.01f);
            openDrawerEntry(activity, 4);
            try (ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(activity).getNextStartedActivity())) {
                SettingsActivity settings = sc.setup().get();
                idle();
                // The summaries show the picked entries, so the choices were stored and not only
                // shown.
                assertEquals("All spells", summaryOf(settings, "list_preference_default_section"));
                assertEquals("Top of the list", summaryOf(settings, "list_preference_tool_position"));
            }
        }
    }

    // ---------------------------------------------------------------- Backup & Restore

    private static driveApi openBackupAndRestore(MainActivity main) {
        // Drawer entry 5 starts driveApi; its Intent is consumed here and used to build and set up
        // that screen.
        openDrawerEntry(main, 5);
        driveApi drive = Robolectric.buildActivity(driveApi.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return drive;
    }

    /**
     * Taps Backup or Restore and answers the document picker with this file. The host's JVM does not
     * let the framework open a file Uri for writing, so the resolver hands out a plain file stream.
     */
    private static void pickFile(driveApi drive, int button, String action, File file) {
        // Each request for the stream opens a new FileOutputStream, which truncates the file; a
        // FileNotFoundException becomes an AssertionError so the test fails at once.
        shadowOf(drive.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        drive.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(drive).getNextStartedActivityForResult();
        // The action tells Backup, which creates a document, from Restore, which opens one.
        assertEquals(action, picker.intent.getAction());
        // The reply carries the file Uri as its data, as a document picker returns it.
        shadowOf(drive).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static String status(driveApi drive) {
        return ((TextView) drive.findViewById(R.id.txtStatusDrive)).getText().toString();
    }

    @Test
    public void restoringABackupBringsTheDatabaseBack() throws Exception {
        // newFile creates an empty file, which the backup then overwrites.
        File backup = folder.newFile("spells_backup.db");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            driveApi drive = openBackupAndRestore(start(controller));
            pickFile(drive, R.id.btnBackup, Intent.ACTION_CREATE_DOCUMENT, backup);
            assertEquals("Backup saved.", status(drive));

            // A separate DBHelper on the same application adds a third book after the backup, so
            // the later count shows whether restore rolled it back.
            DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
            db.insertarBook(new book(0, "Third Book", "BK3"));
            assertEquals(3, db.traerBooks().size());

            pickFile(drive, R.id.btnRestore, Intent.ACTION_OPEN_DOCUMENT, backup);
            assertEquals("Backup restored.", status(drive));
            // Two books again means the database was replaced by the copy taken before the insert.
            assertEquals(2, new DBHelper(RuntimeEnvironment.getApplication()).traerBooks().size());
            // the app starts again on the restored data
            assertEquals(MainActivity.class.getName(), shadowOf(drive).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void restoreRefusesATextFileAndADatabaseOfAnOlderVersion() throws Exception {
        File text = folder.newFile("notes.txt");
        // Plain text bytes give a file that is not SQLite at all.
        Files.write(text.toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        File old = new File(folder.getRoot(), "old.db");
        // openOrCreateDatabase writes a real SQLite file, and setVersion stores 5 as its schema
        // version; try-with-resources closes it before the restore reads it.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null)) {
            db.setVersion(5);
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            driveApi drive = openBackupAndRestore(start(controller));
            pickFile(drive, R.id.btnRestore, Intent.ACTION_OPEN_DOCUMENT, text);
            assertEquals("This file is not a backup of the app.", status(drive));
            // The same message is also shown as a toast.
            assertEquals(status(drive), ShadowToast.getTextOfLatestToast());
            pickFile(drive, R.id.btnRestore, Intent.ACTION_OPEN_DOCUMENT, old);
            assertEquals("This backup has a database version (5) that the app cannot open.", status(drive));
            // A refused restore leaves driveApi open and the database at its two books.
            assertFalse(drive.isFinishing());
            assertEquals(2, new DBHelper(RuntimeEnvironment.getApplication()).traerBooks().size());
        }
    }

    // ---------------------------------------------------------------- Remove ads

    @Test
    public void removeAdsOffersNothingThatMakesTheUserPaidHere() {
        // Precondition for the rest: the environment has no account of type com.google.
        assertEquals("no Google account on the device", 0,
                AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.google").length);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            // The remove-ads buttons are then found on MainActivity itself, so entry 3 shows its
            // content inside this activity.
            openDrawerEntry(activity, 3);

            // watch an ad: none could load, so no ad-free time is granted
            activity.findViewById(R.id.btnRemoveAdsReward).performClick();
            idle();
            // Getting the default -1 back means CLICK_TIME_REMOVE_ADS was never written, so no
            // ad-free time began.
            assertEquals(-1, prefs().getLong("CLICK_TIME_REMOVE_ADS", -1));

            // donate: the billing library finds no store
            activity.findViewById(R.id.btnRemoveAds).performClick();
            // The donate button starts BuyBeer, which is built from the Intent it queued.
            try (ActivityController<BuyBeer> bc = Robolectric.buildActivity(BuyBeer.class, shadowOf(activity).getNextStartedActivity())) {
                BuyBeer beer = bc.setup().get();
                idle();
                assertTrue(((TextView) beer.findViewById(R.id.txtStatusBuyBeer)).getText().toString()
                        .startsWith("Purchases are not available"));
                // With no store the donate button stays disabled.
                assertFalse(((Button) beer.findViewById(R.id.btnDonate)).isEnabled());
            }

            // restore: the purchase history is empty, and no account is sent to the donation service
            activity.findViewById(R.id.btnRestorePaymentAds).performClick();
            idle();
            assertEquals("You don't have any donations yet. If it is an error, please contact us.", ShadowToast.getTextOfLatestToast());
            // A ProgressDialog among the shown dialogs would mean a donation request started, so
            // each shown dialog is checked.
            for (Dialog d : ShadowDialog.getShownDialogs())
                assertFalse("no donation request is made", d instanceof ProgressDialog);
        }
        assertTrue(unpaid());
    }

    @Test
    public void theAdFreeWindowHidesTheBannerAndStopsTheInterstitial() {
        // Setting both timestamps to now puts the start inside the ad-free window.
        long now = Calendar.getInstance().getTimeInMillis();
        prefs().edit().putLong("CLICK_TIME_REMOVE_ADS", now).putLong("LAST_TIME_REMOVE_ADS", now).commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            // the flag onResume and showInterstitial consult before showing an interstitial
            assertTrue(activity.timeRemoveAds);
            // Inside the window the spellbook banner slot is GONE, not merely empty.
            assertEquals(View.GONE, activity.findViewById(R.id.linlay_banner_spellbook).getVisibility());
        }
        assertTrue(unpaid());
    }
}
