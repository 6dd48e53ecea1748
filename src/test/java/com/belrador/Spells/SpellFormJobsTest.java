/*
 * Robolectric tests that drive the All spells screen through four user jobs: creating a spell,
 * using the detail pager, importing a spell file, and sharing spells then importing them back.
 * Before each test, openAllSpells points external storage at a temp folder, grants storage and
 * audio permissions, places zap.mp3 in the audio folder and sets up the shared AllSpellsJobsTest
 * screen. Results are checked in views, in toasts and by reading the database through DBHelper.
 * Small static helpers fill fields, pick spinner items, find pager cards and run the import flow.
 */
package com.belrador.Spells;

import static com.belrador.main.AllSpellsJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.belrador.Import.Import;
import com.belrador.MainActivity;
import com.belrador.MainActivityTest;
import com.belrador.SpellDetail.SpellDetail;
import com.belrador.db.DBHelper;
import com.belrador.db.spell;
import com.belrador.main.AllSpellsJobsTest;
import com.belrador.manage.sound.ManageSounds;
import com.spellsdd5.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 7-10 of the spell list: new spell, spell detail, import, and share then import. */
@RunWith(RobolectricTestRunner.class)
public class SpellFormJobsTest {

    /** The All spells section, driven with the helpers of its own test. */
    AllSpellsJobsTest screen = new AllSpellsJobsTest();

    @Before
    public void openAllSpells() throws Exception {
        // As on a device, the public folders sit in the external storage root (FileProvider's external-path).
        Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
        // The storage root and the public-directory root are the same temp folder, so every
        // getExternalStoragePublicDirectory path lands under it.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Granted up front so the screens under test can read, write and record without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File audio = Environment.getExternalStoragePublicDirectory("5th_Edition_Spellbook/Audio");
        audio.mkdirs();
        // An empty file is created. It is the only file in the audio folder, so the sound picker's
        // first row is zap.
        new File(audio, "zap.mp3").createNewFile();
        // The shared screen is set up last, once the storage folders exist.
        screen.setUp();
    }

    static void set(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * When no item matches, the selection stays where it was, and the assertion catches a label
     * the spinner does not hold.
     */
    static void pick(Activity form, int id, String item) {
        Spinner spinner = form.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i).toString()))
                spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem().toString());
    }

    @Test
    public void newSpellWithEveryFieldIsListedUnderItsLevel() {
        screen.click(R.id.fabNewSpell_allSpell);
        screen.runForResult(NewSpell.class, form -> {
            // Saving with an empty name shows a toast and an error on the name field, and the form
            // stays open.
            form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_spell));
            assertEquals("Data incomplete", ShadowToast.getTextOfLatestToast());
            assertEquals("Spell name is required!", ((EditText) form.findViewById(R.id.txtName_newSpell)).getError().toString());
            assertFalse(form.isFinishing());

            set(form, R.id.txtName_newSpell, "Test Bolt");
            pick(form, R.id.spnLevel_new_spell, "3rd level");
            pick(form, R.id.spnSchool_new_spell, "Evocation");
            set(form, R.id.txtCastingTime_newSpell, "1");
            pick(form, R.id.spnCastingTime_new_spell, "Reaction");
            set(form, R.id.txtCastingTimeDesc_newSpell, "when you are hit");
            pick(form, R.id.spnTypeRange_new_spell, "Touch");
            // The checkboxes are clicked rather than set, so their click handlers run as they
            // would for a user.
            form.findViewById(R.id.chkV).performClick();
            form.findViewById(R.id.chkM).performClick();
            set(form, R.id.txtComponent_newSpell, "a copper wire");
            pick(form, R.id.spnDuration_new_spell, "Minute");
            set(form, R.id.txtDuration_newSpell, "10");
            form.findViewById(R.id.chkConcentration).performClick();
            form.findViewById(R.id.chkRitual).performClick();
            set(form, R.id.txtDescription_newSpell, "A bolt leaps out.");
            set(form, R.id.txtHighDescription_newSpell, "More bolts.");
            pick(form, R.id.spnBook_new_spell, "SSB");
            set(form, R.id.txtPage_newSpell, "42");

            form.findViewById(R.id.LayoutNewSpell_LinLayClases).performClick();
            AlertDialog classes = (AlertDialog) ShadowDialog.getLatestDialog();
            // Row 7 of the class dialog is Wizard, as the label check below confirms. The positive
            // button then applies the choice.
            classes.getListView().performItemClick(classes.getListView(), 7, 7);
            classes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("Wizard", ((TextView) form.findViewById(R.id.LayoutNewSpell_txtClases)).getText().toString());

            form.findViewById(R.id.LayoutNewSpell_LinLaySound).performClick();
            // The sound row starts ManageSounds for a result. The test builds that activity from
            // the same intent and hands its result back to the form by hand.
            Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
            ManageSounds sounds = Robolectric.buildActivity(ManageSounds.class, asked).setup().get();
            settle();
            ListView files = sounds.findViewById(R.id.sounds_listView);
            files.performItemClick(files.getChildAt(0), 0, 0);
            sounds.findViewById(R.id.sound_btnOk).performClick();
            shadowOf(form).receiveResult(asked, shadowOf(sounds).getResultCode(), shadowOf(sounds).getResultIntent());
            assertEquals("zap", ((TextView) form.findViewById(R.id.LayoutNewSpell_txtSound)).getText().toString());
        });
        // Sorting groups the list by level under headers such as [3]. The new level-3 spell lands
        // last, after Stone Call.
        screen.click(R.id.fabSort_allSpell);
        assertEquals(Arrays.asList("[3]", "Stone Call", "Test Bolt"), screen.rows().subList(screen.rows().size() - 3, screen.rows().size()));

        // The test expects the saved spell to be stored with id 9.
        spell saved = new DBHelper(RuntimeEnvironment.getApplication()).TraerSpell(9);
        // Stored fields combine several inputs: amount, unit and condition form the casting time,
        // the M text goes in parentheses, and the book abbreviation and page share one string.
        assertEquals(Arrays.asList("Test Bolt", "3rd level Evocation", "1 Reaction, when you are hit", "Touch", "V, M (a copper wire)",
                        "10 Minute", "A bolt leaps out.", "More bolts.", "SSB 42", "Wizard", "zap"),
                Arrays.asList(saved.getName(), saved.getSchool(), saved.getCasting_time(), saved.getRange(), saved.getComponents(),
                        saved.getDuration(), saved.getDescription(), saved.getDescription_high(), saved.getBook(), saved.getClases(), saved.getSound()));
        assertTrue(saved.isConcentration() && saved.isRitual() && saved.getLevel() == 3);
    }

    /** The card of the pager that shows this spell name. */
    static View card(SpellDetail detail, String name) {
        // Only pages the ViewPager has created are its children, so the named spell has to be
        // close to the current page. Names are matched as the card displays them, in capitals.
        ViewPager pager = detail.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (name.equals(((TextView) pager.getChildAt(i).findViewById(R.id.txtName)).getText().toString()))
                return pager.getChildAt(i);
        throw new AssertionError(name + " has no card");
    }

    @Test
    public void spellDetailSwipesKeepsNotesPlaysTheSoundAndAddsToASpellbook() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        spell stone = db.TraerSpell(7);
        stone.setSound("zap");
        db.modificarSpell(stone, null);
        String zap = new File(Environment.getExternalStoragePublicDirectory("5th_Edition_Spellbook/Audio"), "zap.mp3").getAbsolutePath();
        // Robolectric plays only paths it has media info for. Here the clip lasts 4000 ms and has
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(zap), new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer's shadow as it is created, so the first player's state can be
        // checked after the play button is pressed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AllSpellsJobsTest.newSpellbook("Mira", new int[]{8, 0}, new int[]{3, 10});
        screen.openAllSpells();

        Intent opened = screen.tapRow("Soothing Light");
        SpellDetail detail = Robolectric.buildActivity(SpellDetail.class, opened).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        // The pager opens on the tapped spell, at the same index that spell has in screen.rows().
        assertEquals(screen.rows().indexOf("Soothing Light"), pager.getCurrentItem());
        // Two pages after Soothing Light is Stone Call in this data, which card then confirms.
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        settle();
        View card = card(detail, "STONE CALL");

        card.findViewById(R.id.btnEditNote).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.txtNotes)).setText("Bring pebbles");
        note.findViewById(R.id.btnSave_DialogEditNotes).performClick();
        settle();
        assertEquals("Bring pebbles", db.TraerSpell(7).getNote());

        card = card(detail, "STONE CALL");
        card.findViewById(R.id.btnPlaySound).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The countdown on the card is read after 2.5 s of looper time have passed on the 4000 ms
        // clip.
        assertEquals("00:03", ((TextView) card.findViewById(R.id.spellDetail_txtCountDown)).getText().toString());

        detail.findViewById(R.id.btnAdd_SpellDetail).performClick();
        AllSpellsJobsTest.choose(0);
        AllSpellsJobsTest.choose(1);
        assertEquals("Spell added", ShadowToast.getTextOfLatestToast());
        assertEquals("7,2", db.traerCodigosSpells_spellList(1).get(0));
        detail.findViewById(R.id.btnAdd_SpellDetail).performClick();
        AllSpellsJobsTest.choose(0);
        AllSpellsJobsTest.choose(1);
        // The same spell with the same two choices is refused the second time.
        assertEquals("Spell is already in your spellbook", ShadowToast.getTextOfLatestToast());

        screen.controller.pause().resume(); // back on the list, which reloads
        settle();
        SpellDetail again = Robolectric.buildActivity(SpellDetail.class, screen.tapRow("Stone Call")).setup().get();
        settle();
        // A fresh SpellDetail shows the note, so the note is read back from the database and not
        // from the first activity.
        assertEquals("Bring pebbles", ((TextView) card(again, "STONE CALL").findViewById(R.id.txtNotes)).getText().toString());
    }

    /** Opens "Import spells" from the drawer. */
    Import openImport() throws Exception {
        // Drawer row 6 is Import spells. Its started intent is used to build Import directly.
        MainActivityTest.openDrawerEntry(screen.activity, 6);
        return Robolectric.buildActivity(Import.class, shadowOf(screen.activity).getNextStartedActivity()).setup().get();
    }

    /** "Import spells", picks the file, then the dialog's choice. */
    static void importFile(Import screen, Uri file, int choice) {
        screen.findViewById(R.id.btnImportSpells).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is delivered by hand with the given Uri. The dialog that follows
        // offers the skip, replace and keep-both choices by button id.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        settle();
    }

    /**
     * Builds one spell object in the shape of an export file's data entries. Only the name, book,
     * classes and description vary between calls.
     */
    static String exported(String name, String book, String classes, String description) throws Exception {
        return new JSONObject().put("name", name).put("school", "1st-level evocation").put("level", 1).put("casting_time", "1 action")
                .put("range", "Self").put("components", "V").put("duration", "1 round").put("description", description)
                .put("description_high", "-").put("book", book).put("note", "").put("classes", classes)
                .put("concentration", false).put("ritual", true).put("sound", "").toString();
    }

    @Test
    public void importAddsNewSpellsAndReplacesKeepsOrSkipsExistingOnes() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.txt");
        // The file follows the export layout: a version object, a db object and a data array.
        // Frost Needle is new, and Stone Call already exists.
        Files.write(file.toPath(), ("[{\"version\":\"1.0\"},{\"db\":\"15\"},{\"data\":[" + exported("Frost Needle", "XGE 12", "Artificer,Wizard", "Cold.")
                + "," + exported("Stone Call", "SSB 7", "Druid,Ranger", "Changed.") + "]}]").getBytes(StandardCharsets.UTF_8));
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        Import importer = openImport();

        importer.findViewById(R.id.btnGetSpells).performClick();
        Intent web = shadowOf(importer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The get-spells button opens a web page through ACTION_VIEW.
        assertTrue(web.getDataString().startsWith("http"));

        // The skip choice adds only Frost Needle, taking the list from 8 to 9 spells. Stone Call
        // keeps its stored description, and the book XGE and the class Artificer are created.
        importFile(importer, Uri.fromFile(file), R.id.dontImport_btnImport);
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        assertEquals(9, AllSpellsJobsTest.storedNames().size());
        assertTrue(AllSpellsJobsTest.storedNames().contains("Frost Needle"));
        assertEquals("Stones rise from the ground around a point you choose.", db.TraerSpell(7).getDescription());
        assertTrue(db.traerBooks().stream().anyMatch(b -> b.getAbreviatura().equals("XGE")));
        // Artificer is added as a top-level class, with subclass 0.
        assertTrue(db.TraerClases().stream().anyMatch(c -> c.getName().equals("Artificer") && c.getSubClass() == 0));

        // Replace runs once, in the background, behind the progress bar; its toast still shows.
        List<Runnable> background = new ArrayList<>();
        // Each AsyncTask runnable is captured instead of run, so the progress bar can be seen
        // while the replace is pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowToast.reset();
        importFile(importer, Uri.fromFile(file), R.id.replace_btnImport);
        assertEquals(View.VISIBLE, importer.findViewById(R.id.rl_progress_bar).getVisibility());
        assertEquals("Stones rise from the ground around a point you choose.", db.TraerSpell(7).getDescription());
        // The captured work runs on its own thread, and settling the main looper afterwards lets
        // the task's completion hide the bar and show the toast.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        settle();
        assertEquals(View.GONE, importer.findViewById(R.id.rl_progress_bar).getVisibility());
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Changed.", db.TraerSpell(7).getDescription());
        assertEquals(9, AllSpellsJobsTest.storedNames().size());

        importFile(importer, Uri.fromFile(file), R.id.importKeepBoth_btnImport);
        // Keep both stores the incoming spells again under their names with a trailing asterisk,
        // giving 11 spells, while the book count stays at 3.
        assertTrue(AllSpellsJobsTest.storedNames().containsAll(Arrays.asList("Frost Needle*", "Stone Call*")));
        assertEquals(11, AllSpellsJobsTest.storedNames().size());
        assertEquals(3, db.traerBooks().size());
    }

    @Test
    public void sharedSpellsReimportCleanly() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Compose";
        // A fake mail app that resolves text/plain ACTION_SEND gives the share chooser a target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        screen.select("Stone Call");
        screen.select("Ward Glyph");
        screen.action("Share");

        // Share wraps the send intent in a chooser. The file travels as a content Uri in
        // EXTRA_STREAM.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        File shared = Environment.getExternalStoragePublicDirectory("5th_Edition_Spellbook/files").listFiles()[0];
        // The third entry of the shared JSON array holds the data array with the two selected
        // spells.
        assertEquals(2, new JSONArray(new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8)).getJSONObject(2).getJSONArray("data").length());

        // The picker hands Import the same content Uri; its bytes are the shared file's.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(stream, new FileInputStream(shared));
        importFile(openImport(), stream, R.id.importKeepBoth_btnImport);
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Keep both adds the two shared spells as starred copies, taking the list from 8 to 10.
        assertEquals(10, AllSpellsJobsTest.storedNames().size());
        // Ids 3 and 7 are the two shared spells. Each copy, found by its starred name, must match
        // its original in every listed field.
        for (int id : new int[]{3, 7}) {
            spell original = db.TraerSpell(id);
            spell copy = db.TraerSpell(db.SpellExist(original.getName() + "*"));
            assertEquals(Arrays.asList(original.getSchool(), original.getLevel(), original.getCasting_time(), original.getRange(), original.getComponents(),
                            original.getDuration(), original.getDescription(), original.getBook(), original.getClases(), original.isRitual(), original.isConcentration()),
                    Arrays.asList(copy.getSchool(), copy.getLevel(), copy.getCasting_time(), copy.getRange(), copy.getComponents(),
                            copy.getDuration(), copy.getDescription(), copy.getBook(), copy.getClases(), copy.isRitual(), copy.isConcentration()));
        }
    }
}
