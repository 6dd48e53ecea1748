/*
 * Robolectric tests that seed spellbooks through DBHelper, start MainActivity on its Spellbooks
 * entry, then drive the spellbook list, the NewSpellbook form and the TabsSpellbook screen by
 * taps, checking both the rows shown and the database contents. Tests chain a few helpers:
 * startApp reaches the list, openSpellbook turns the recorded intent into a live TabsSpellbook,
 * selectTab switches pages, select, click and chooseInDialog act on spell rows, and returnToList
 * replays the pause, result delivery and resume a child screen's close would cause. Each UI step
 * is followed by idle() so queued main-looper work has run before the next assertion. The db field
 * and the screens use the same application database, so rows inserted before startApp are what the
 * screens load.
 */
package com.belrador.spellbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belrador.MainActivity;
import com.belrador.MainActivityTest;
import com.belrador.SpellDetail.SpellDetail;
import com.belrador.db.DBHelper;
import com.belrador.db.counter_detalle;
import com.belrador.db.featureDetalle;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.spellbooks.Slots.slot;
import com.belrador.spellbooks.TabsSpellbook.FrgTabFeature;
import com.belrador.spellbooks.TabsSpellbook.SpellListAdapterSpellbook;
import com.belrador.spellbooks.TabsSpellbook.TabsSpellbook;
import com.spellsdd5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spellbooks (the list, NewSpellbook) and the spellbook screen's Spellbook and All Spells tabs.
 * Every test starts the app, picks "Spellbooks" in the drawer and goes through the screens as a
 * user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellbooksJobsTest {

    /**
     * Class and subclass ids as stored in the class rows; job2 confirms that picking Cleric and
     * Dawn Domain by name in the form stores exactly CLERIC and DAWN_DOMAIN.
     */
    private static final int CLERIC = 2, SORCERER = 6, WIZARD = 8, DAWN_DOMAIN = 9;
    /**
     * Spell ids passed to insertarDetalleSpellList; job6 expects the detail intent for the Spark
     * Bolt row to carry SPARK_BOLT.
     */
    private static final int SPARK_BOLT = 1, SOOTHING_LIGHT = 4, QUICK_SHIELD = 5,
            VEIL_OF_MIST = 6, DIM_SIGHT = 8;

    /**
     * Built on the test's application context, so it opens the database the activities read;
     * Robolectric creates a fresh application for each test.
     */
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    // ---- data, stored through the DBHelper calls NewSpellbook makes ----

    /** An Elf spellbook with one class row per {clase, subclase, level}; returns {book id, class row ids...}. */
    private int[] spellbook(String name, int[]... classes) {
        spellbook book = new spellbook();
        book.setName(name);
        book.setRace("2");
        book.setColor("#FF607D8B");
        book.setRutaImagen("IMG-default.jpg");
        // The book level is the sum of each triple's third element: {WIZARD,0,3} and {CLERIC,0,2}
        // give 5.
        int level = 0;
        for (int[] c : classes) level += c[2];
        book.setLevel(level);
        // The insert returns the new row id as a long; it is narrowed to int because the other
        // DBHelper calls and the screens take int ids.
        int id = (int) db.insertarSpellList(book);
        book.setId(id);
        // Saved again once it carries its id, with null as the second argument.
        db.modificarSpellList(book, null);
        // ids[0] is the book and ids[i+1] the class row made from classes[i], so callers use
        // book[1] to tie spells, slots, features and counters to the first class.
        int[] ids = new int[classes.length + 1];
        ids[0] = id;
        // One color per class row in order, so callers pass at most three classes.
        String[] colors = {"#FF2196F3", "#FFF44336", "#FF4CAF50"};
        for (int i = 0; i < classes.length; i++) {
            int[] c = classes[i];
            // Class rows are inserted in argument order with fixed values 3 and 2 after the level;
            // that order is the one the class chooser dialog later lists.
            ids[i + 1] = (int) db.insertarSpellbookClass(new spellbookClass(0, c[0], c[1], c[2], 3, 2, id, colors[i]), null);
        }
        return ids;
    }

    // ---- driving the screens ----

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work such as adapter refreshes,
        // dialogs and fragment changes has happened before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and picks "Spellbooks" in the drawer. */
    private static MainActivity startApp(ActivityController<MainActivity> controller) {
        MainActivity activity = MainActivityTest.start(controller);
        // Drawer position 0 must be the Spellbooks entry; every helper that looks up
        // listView_spell_list depends on this having run.
        MainActivityTest.openDrawerEntry(activity, 0);
        return activity;
    }

    /** The spellbook list as shown: "name | race\nclasses" per row. */
    private static List<String> spellbookRows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listView_spell_list);
        List<String> rows = new ArrayList<>();
        // Rows come from getView(i, null, list) rather than from visible children, so every item
        // is rendered even when it is off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The class text already holds the race, a newline and the classes, so name Zed yields
            // "Zed | Elf\nWizard 3/Cleric 2".
            rows.add(((TextView) row.findViewById(R.id.txtName_my_spell_list)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtClase_my_spell_list)).getText());
        }
        return rows;
    }

    /**
     * The list comes back after the screen it started (with startedForResult, or null when started
     * without one) has closed.
     */
    private static void returnToList(ActivityController<MainActivity> main, Intent startedForResult, Activity closed) {
        // The child screen must have called finish(); a save that leaves the form open fails here
        // first.
        assertTrue(closed.isFinishing());
        // Pausing and stopping the list reproduces what it went through while the child screen was
        // on top, so restart and resume run its reload path.
        main.pause().stop();
        // Only a for-result launch gets a result: receiveResult matches the original intent to the
        // pending request and delivers the closed screen's code and data to onActivityResult.
        if (startedForResult != null) {
            shadowOf(main.get()).receiveResult(startedForResult, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        }
        main.restart().resume();
        idle();
    }

    private static ActivityController<TabsSpellbook> openSpellbook(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView_spell_list);
        // performItemClick runs the list's item listener as a tap would; getChildAt indexes
        // visible children, so position must be on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        // Robolectric only records the started intent, so the test builds TabsSpellbook from it;
        // setup then takes the activity through create to resume.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<TabsSpellbook> tabs = Robolectric.buildActivity(TabsSpellbook.class, started).setup();
        idle();
        return tabs;
    }

    /** Taps a tab title and returns that tab's list. */
    private static ListView selectTab(TabsSpellbook tabs, int position) {
        // The sliding tab layout's first child holds one view per tab title in page order, and
        // clicking one changes the pager page as a tap would.
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.sliding_tabs_prueba)).getChildAt(0);
        strip.getChildAt(position).performClick();
        idle();
        // Page 3 keeps its list under listViewSlots while pages 0 to 2 use
        // listView_class_my_spell_list, so the id depends on position.
        return tab(tabs, position).getView().findViewById(position == 3 ? R.id.listViewSlots : R.id.listView_class_my_spell_list);
    }

    private static Fragment tab(TabsSpellbook tabs, int position) {
        // Asks the pager's adapter for the fragment at that position, which gives the test that
        // page's view and buttons.
        return (Fragment) tabs.mPager.getAdapter().instantiateItem(tabs.mPager, position);
    }

    private static SpellListAdapterSpellbook adapter(ListView list) {
        // The tab lists have header views, so ListView wraps their adapter in a
        // HeaderViewListAdapter; unwrapping gives SpellListAdapterSpellbook, whose positions
        // exclude those headers.
        return (SpellListAdapterSpellbook) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The spell rows of a tab as shown: "name (class)", plus " *" when the prepared dot shows. */
    private static List<String> spellRows(ListView list) {
        List<String> rows = new ArrayList<>();
        SpellListAdapterSpellbook adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh getView per item covers rows that are off screen.
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.text);
            // Skipping header rows makes the result's size a count of spells only, which job4's
            // eight rows rely on.
            if (name == null) continue; // a header
            // Yields entries such as "Soothing Light (Cleric) *" when the row is prepared, or "Dim
            // Sight (Cleric)" otherwise.
            rows.add(name.getText() + " (" + ((TextView) row.findViewById(R.id.txtsubclass)).getText() + ")"
                    + (row.findViewById(R.id.txtPrepared).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }

    /** Scrolls to the row showing the spell and returns that row. */
    private static View row(ListView list, String name) {
        // Each position is scrolled into view in turn, so rows beyond the first screen are
        // reached; the returned view is a live child that takes clicks, unlike getView's detached
        // rows.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            list.setSelection(p);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.text);
                if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
            }
        }
        // Reached only after every position was tried without a matching name.
        throw new AssertionError("no row " + name);
    }

    /** Taps the round icon of the spell's row to select or unselect it. */
    private static void select(Activity activity, ListView list, String name) {
        row(list, name).findViewById(R.id.imgView).performClick();
        // the selection flips in the icon's animation, which runs when the screen is drawn
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        // Queued work then runs, so the row's selected state is settled before the next tap or
        // button press.
        idle();
    }

    private static void click(Fragment tab, int button) {
        // The button is looked up inside that page's fragment view, so the press goes to the
        // button of that page.
        tab.getView().findViewById(button).performClick();
        idle();
    }

    private static void chooseInDialog(int position) {
        // The latest dialog must be the AlertDialog with the class list; item positions follow the
        // order the class rows were added (in job5: 0 Wizard, 1 Sorcerer, 2 Cleric), and the
        // positive button confirms the checked item.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(position), position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches each item's toString against a shown label such as "Elf" or "Wood Elf"; idle
            // after setSelection lets the selection listeners run before the next step.
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** NewSpellbook's "+" beside Classes, then the class dialog's Save. */
    private static void addClass(NewSpellbook form, String clase, String subclase, int level, int mod, int prof) {
        form.findViewById(R.id.newSpellbook_btnAddClass).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The subclass label must already be among the subclass spinner's items when it is picked,
        // otherwise pick fails.
        pick(dialog.findViewById(R.id.newSpellbookClass_spnClase), clase);
        pick(dialog.findViewById(R.id.newSpellbookClass_spnSubclase), subclase);
        ((EditText) dialog.findViewById(R.id.newSpellbookClass_txtLevel)).setText("" + level);
        ((EditText) dialog.findViewById(R.id.newSpellbookClass_txtAbilityMod)).setText("" + mod);
        ((EditText) dialog.findViewById(R.id.newSpellbookClass_txtProficiency)).setText("" + prof);
        // Save adds the class row to the form; job2 then reads "Level 5" after classes of level 3
        // and 2.
        dialog.findViewById(R.id.newSpellbookClass_btnSave).performClick();
        idle();
    }

    private static void menu(Activity activity, int item) {
        // Calls the handler directly with a RoboMenuItem that carries only the id, bypassing the
        // toolbar.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        idle();
    }

    // ---- A1: spellbooks ----

    @Test
    public void job1_listsSpellbooksWithRaceAndClassesSortedByNameOrLevel() throws InterruptedException {
        // Zed's level is 3 + 2 = 5 and Abe's is 6, so name order puts Abe first and level order
        // puts Zed first.
        spellbook("Zed", new int[]{WIZARD, 0, 3}, new int[]{CLERIC, 0, 2});
        spellbook("Abe", new int[]{SORCERER, 0, 6});
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = startApp(main);
            assertEquals(Arrays.asList("Abe | Elf\nSorcerer 6", "Zed | Elf\nWizard 3/Cleric 2"), spellbookRows(activity));
            assertNull(((ImageView) ((ListView) activity.findViewById(R.id.listView_spell_list)).getChildAt(0)
                    .findViewById(R.id.imgSpellbook)).getDrawable()); // no picture while the setting is off

            activity.findViewById(R.id.spellbook_fabSort).performClick(); // "Sort by level"
            idle();
            // Level order is ascending: Zed at 5 comes before Abe at 6.
            assertEquals(Arrays.asList("Zed | Elf\nWizard 3/Cleric 2", "Abe | Elf\nSorcerer 6"), spellbookRows(activity));
        }
        // Committed synchronously before the second MainActivity is built, so that activity starts
        // with pictures switched on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("switch_preference_image_spellbook", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = startApp(main);
            // Zed is still first, so the level order chosen in the first activity stays in force
            // in the new one.
            assertEquals("Zed | Elf\nWizard 3/Cleric 2", spellbookRows(activity).get(0));
            ImageView picture = ((ListView) activity.findViewById(R.id.listView_spell_list)).getChildAt(0).findViewById(R.id.imgSpellbook);
            // the default picture is written, then loaded into the row in the background
            for (int wait = 0; wait < 100 && picture.getDrawable() == null; wait++) {
                // Loading runs off the main thread, so each round sleeps in real time and then
                // advances the main looper 250 ms to deliver the result; the loop stops after 100
                // rounds, about 10 seconds of sleep.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            assertNotNull(picture.getDrawable());
        }
    }

    @Test
    public void job2_newSpellbookFromTheFormAppearsInTheList() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = startApp(main);
            // The add button starts NewSpellbook for a result, so returnToList is given that
            // intent.
            activity.findViewById(R.id.spellbook_fabAdd).performClick();
            idle();
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            try (ActivityController<NewSpellbook> newSpellbook = Robolectric.buildActivity(NewSpellbook.class, started).setup()) {
                NewSpellbook form = newSpellbook.get();
                idle();
                ((EditText) form.findViewById(R.id.newSpellbook_txtName)).setText("Aria");
                pick(form.findViewById(R.id.newSpellbook_spnRace), "Elf");
                pick(form.findViewById(R.id.newSpellbook_spnSubrace), "Wood Elf");
                pick(form.findViewById(R.id.newSpellbook_spnColor), "Red");
                addClass(form, "Wizard", "None", 3, 3, 2);
                addClass(form, "Cleric", "Dawn Domain", 2, 4, 2);
                // The form's level label is the sum of the class levels, 3 + 2.
                assertEquals("Level 5", ((TextView) form.findViewById(R.id.newSpellbook_txtLevel)).getText().toString());
                menu(form, R.id.action_save_spellbook);
                returnToList(main, started, form);
            }
            assertEquals(Arrays.asList("Aria | Wood Elf\nWizard 3/Cleric 2"), spellbookRows(activity));

            // With only one book, the name-ordered list holds it at index 0.
            spellbook saved = db.ListarSpellList(null, "name").get(0);
            // The "Red" item picked in the color spinner is stored as this ARGB string.
            assertEquals("#FFF44336", saved.getColor());
            assertEquals(5, saved.getLevel());
            // Index 1 is the second class added, the Cleric.
            spellbookClass cleric = db.TraerClasesSpellbook(saved.getId()).get(1);
            assertEquals(Arrays.asList(CLERIC, DAWN_DOMAIN, 2, 4, 2), Arrays.asList(cleric.getClase(),
                    cleric.getSubClase(), cleric.getLevel(), cleric.getAbilityMod(), cleric.getProficiencyBonus()));
            featureDetalle channelPower = db.traerFeatures_Spellbook(saved.getId()).get(0); // the Cleric's class feature
            // The Cleric's feature is tied to the Cleric's class row and stored with activo 0.
            assertEquals(Arrays.asList("Channel Power", cleric.getId(), 0), Arrays.asList(
                    channelPower.getObjetoFeature().getName(), channelPower.getIdSpellbookClass(), channelPower.getActivo()));
        }
    }

    @Test
    public void job3_editSpellbookFromTheListAndFromTheCharacterSummary() {
        int[] book = spellbook("Mira", new int[]{WIZARD, 0, 3});
        // Quick Shield is tied to the Wizard row with 1 as the last argument, and the Spellbook
        // tab later shows it with the prepared mark.
        db.insertarDetalleSpellList(QUICK_SHIELD, book[0], book[1], 1);
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = startApp(main);
            ListView list = activity.findViewById(R.id.listView_spell_list);
            list.getChildAt(0).findViewById(R.id.btnEditar_my_spell_list).performClick();
            // The edit button uses plain startActivity, so returnToList gets null and the list
            // reloads on resume only.
            Intent started = shadowOf(activity).getNextStartedActivity();
            try (ActivityController<NewSpellbook> newSpellbook = Robolectric.buildActivity(NewSpellbook.class, started).setup()) {
                NewSpellbook form = newSpellbook.get();
                idle();
                ((EditText) form.findViewById(R.id.newSpellbook_txtName)).setText("Mira the Wise");
                addClass(form, "Sorcerer", "None", 2, 3, 2);
                menu(form, R.id.action_save_spellbook);
                returnToList(main, null, form);
            }
            assertEquals(Arrays.asList("Mira the Wise | Elf\nWizard 3/Sorcerer 2"), spellbookRows(activity));

            try (ActivityController<TabsSpellbook> screen = openSpellbook(activity, 0)) {
                TabsSpellbook tabs = screen.get();
                assertEquals(Arrays.asList("Quick Shield (Wizard) *"), spellRows(selectTab(tabs, 1)));
                menu(tabs, R.id.action_character);
                ShadowDialog.getLatestDialog().findViewById(R.id.btnEdit_see_char).performClick();
                idle();
                // Edit in the character summary dialog starts NewSpellbook for a result from the
                // tabs screen.
                Intent edit = shadowOf(tabs).getNextStartedActivityForResult().intent;
                try (ActivityController<NewSpellbook> newSpellbook = Robolectric.buildActivity(NewSpellbook.class, edit).setup()) {
                    NewSpellbook form = newSpellbook.get();
                    idle();
                    ListView classes = form.findViewById(R.id.newSpellbook_listClases);
                    classes.getChildAt(0).findViewById(R.id.imgView).performClick(); // the Wizard row's "x"
                    idle();
                    menu(form, R.id.action_save_spellbook);
                    // The tabs screen is not paused here; its result is delivered directly, and
                    // the subtitle and tabs must reflect the edit afterwards.
                    shadowOf(tabs).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
                    idle();
                }
                // The subtitle lists the remaining classes; only the Sorcerer at level 2 is left.
                assertEquals("Sorcerer 2", tabs.getSupportActionBar().getSubtitle().toString());
                assertEquals(Arrays.asList(), spellRows(selectTab(tabs, 1))); // the Wizard's spell went with it
                // Back closes the tabs screen; no result is delivered to the list, which reloads
                // on resume.
                tabs.onBackPressed();
                returnToList(main, null, tabs);
            }
            assertEquals(Arrays.asList("Mira the Wise | Elf\nSorcerer 2"), spellbookRows(activity));
            // Only the Sorcerer class row remains for this book.
            assertEquals(1, db.TraerClasesSpellbook(book[0]).size());
        }
    }

    @Test
    public void job3_deleteSpellbookWithItsSpellsSlotsFeaturesAndCounters() {
        int[] mira = spellbook("Mira", new int[]{CLERIC, 0, 3});
        int[] other = spellbook("Other", new int[]{CLERIC, 0, 3});
        // Both books get one spell, slot, feature and counter tied to their first class, so the
        // checks can show the delete removes only Mira's rows.
        for (int[] book : new int[][]{mira, other}) {
            db.insertarDetalleSpellList(SOOTHING_LIGHT, book[0], book[1], 1);
            db.insertarSlot(new slot(0, book[0], 1, 2, 0, "", book[1]));
            db.insertarDetalleFeature(new featureDetalle(-1, 1, book[0], book[1], 1, null));
            db.insertarDetalleCounter(new counter_detalle(0, 1, "Counter - Channel Power", "", 0, 1, book[0], book[1]));
        }
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = startApp(main);
            ListView list = activity.findViewById(R.id.listView_spell_list);
            // Row 0 is Mira, first by name.
            list.getChildAt(0).findViewById(R.id.btnEditar_my_spell_list).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            try (ActivityController<NewSpellbook> newSpellbook = Robolectric.buildActivity(NewSpellbook.class, started).setup()) {
                NewSpellbook form = newSpellbook.get();
                menu(form, R.id.action_delete_spellbook);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                returnToList(main, null, form);
            }
            assertEquals(Arrays.asList("Other | Elf\nCleric 3"), spellbookRows(activity));
        }
        assertNull(db.TraerSpellListPorCodigo(mira[0]));
        // Counts in order: class rows, spells, slots, features, counters.
        assertEquals("[0, 0, 0, 0, 0]", Arrays.toString(new int[]{db.TraerClasesSpellbook(mira[0]).size(),
                db.traerSpells_spellBook(mira[0], "name").size(), db.traerSlotsPorSpellbook(mira[0], null).size(),
                db.traerFeatures_Spellbook(mira[0]).size(), db.traerCounterPorSpellbook(mira[0]).size()}));
        assertEquals("[1, 1, 1, 1, 1]", Arrays.toString(new int[]{db.TraerClasesSpellbook(other[0]).size(),
                db.traerSpells_spellBook(other[0], "name").size(), db.traerSlotsPorSpellbook(other[0], null).size(),
                db.traerFeatures_Spellbook(other[0]).size(), db.traerCounterPorSpellbook(other[0]).size()}));
    }

    // ---- A2: the spellbook screen ----

    @Test
    public void job4_openSpellbookWithItsFourTabs() {
        int[] book = spellbook("Mira", new int[]{CLERIC, 0, 3});
        // Soothing Light is stored with 1 and Dim Sight with 0; the Prepared tab shows only
        // Soothing Light, and the Spellbook tab shows both with the mark on Soothing Light only.
        db.insertarDetalleSpellList(SOOTHING_LIGHT, book[0], book[1], 1);
        db.insertarDetalleSpellList(DIM_SIGHT, book[0], book[1], 0);
        db.insertarDetalleFeature(new featureDetalle(-1, 1, book[0], book[1], 0, null));
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            try (ActivityController<TabsSpellbook> screen = openSpellbook(startApp(main), 0)) {
                TabsSpellbook tabs = screen.get();
                assertEquals("Mira", tabs.getSupportActionBar().getTitle().toString());
                ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.sliding_tabs_prueba)).getChildAt(0);
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < strip.getChildCount(); i++) {
                    titles.add(((TextView) strip.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
                }
                assertEquals(Arrays.asList("Prepared", "Spellbook", "All Spells", "Features"), titles);

                assertEquals(Arrays.asList("Soothing Light (Cleric) *"), spellRows(selectTab(tabs, 0)));
                assertEquals(Arrays.asList("Dim Sight (Cleric)", "Soothing Light (Cleric) *"), spellRows(selectTab(tabs, 1)));
                // All Spells shows 8 spell rows once headers are skipped.
                assertEquals(8, spellRows(selectTab(tabs, 2)).size());

                ListView features = selectTab(tabs, 3);
                assertTrue(tab(tabs, 3) instanceof FrgTabFeature);
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < features.getAdapter().getCount(); i++) {
                    // The feature rows are read with getView and R.id.text directly, not through
                    // spellRows, which assumes a SpellListAdapterSpellbook.
                    TextView name = features.getAdapter().getView(i, null, features).findViewById(R.id.text);
                    if (name != null) shown.append(name.getText()).append(';');
                }
                assertEquals("Channel Power;", shown.toString());
            }
        }
    }

    @Test
    public void job5_allSpellsTabAddsSpellsPreparedOnlyWhereNoPreparationIsNeeded() {
        // Three classes in dialog order Wizard, Sorcerer, Cleric; the Cleric row carries the Dawn
        // Domain subclass.
        spellbook("Mira", new int[]{WIZARD, 0, 3}, new int[]{SORCERER, 0, 2}, new int[]{CLERIC, DAWN_DOMAIN, 1});
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            try (ActivityController<TabsSpellbook> screen = openSpellbook(startApp(main), 0)) {
                TabsSpellbook tabs = screen.get();
                ListView all = selectTab(tabs, 2);
                // Quick Shield and Spark Bolt are selected together and added to the class at
                // dialog position 0.
                select(tabs, all, "Quick Shield");
                select(tabs, all, "Spark Bolt");
                click(tab(tabs, 2), R.id.btnAddSpellSeleccionado_tabs);
                chooseInDialog(0); // Wizard, which prepares its spells
                select(tabs, all, "Quick Shield");
                click(tab(tabs, 2), R.id.btnAddSpellSeleccionado_tabs);
                chooseInDialog(1); // Sorcerer, which does not
                select(tabs, all, "Ward Glyph");
                select(tabs, all, "Soothing Light");
                click(tab(tabs, 2), R.id.btnAddSpellSeleccionado_tabs);
                chooseInDialog(2); // Cleric: Ward Glyph is a Dawn Domain bonus spell

                // Each spell appears once per class it was added to, so Quick Shield shows twice.
                // The mark is expected under Sorcerer for Quick Shield, under Wizard for Spark
                // Bolt and under Cleric for Ward Glyph, but not on Wizard's Quick Shield or on
                // Soothing Light.
                assertEquals(Arrays.asList("Quick Shield (Wizard)", "Quick Shield (Sorcerer) *", "Soothing Light (Cleric)",
                        "Spark Bolt (Wizard) *", "Ward Glyph (Cleric) *"), spellRows(selectTab(tabs, 1)));
                // The Prepared tab lists exactly the three marked rows.
                assertEquals(Arrays.asList("Quick Shield (Sorcerer) *", "Spark Bolt (Wizard) *", "Ward Glyph (Cleric) *"),
                        spellRows(selectTab(tabs, 0)));
            }
        }
    }

    @Test
    public void job6_spellbookTabPreparesRestsRemovesAndOpensTheDetail() {
        int[] book = spellbook("Mira", new int[]{WIZARD, 0, 3});
        // Quick Shield and Veil of Mist start unprepared (0) and Spark Bolt prepared (1).
        for (int s : new int[]{QUICK_SHIELD, VEIL_OF_MIST}) db.insertarDetalleSpellList(s, book[0], book[1], 0);
        db.insertarDetalleSpellList(SPARK_BOLT, book[0], book[1], 1);
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)) {
            try (ActivityController<TabsSpellbook> screen = openSpellbook(startApp(main), 0)) {
                TabsSpellbook tabs = screen.get();
                ListView list = selectTab(tabs, 1);
                select(tabs, list, "Quick Shield");
                select(tabs, list, "Veil of Mist");
                click(tab(tabs, 1), R.id.btnPrepareSpellSeleccionado_tabs);
                select(tabs, list, "Veil of Mist");
                // After both selected spells are prepared, resting Veil of Mist alone leaves Quick
                // Shield and Spark Bolt prepared.
                click(tab(tabs, 1), R.id.btnRestSpellSeleccionado_tabs);
                assertEquals(Arrays.asList("Quick Shield (Wizard) *", "Spark Bolt (Wizard) *", "Veil of Mist (Wizard)"), spellRows(list));
                assertEquals(Arrays.asList("Quick Shield (Wizard) *", "Spark Bolt (Wizard) *"), spellRows(selectTab(tabs, 0)));

                // The tab is selected again so that its list is in use after the Prepared tab was
                // shown.
                list = selectTab(tabs, 1);
                select(tabs, list, "Quick Shield");
                click(tab(tabs, 1), R.id.btnDeleteSpellSeleccionado_tabs);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals(Arrays.asList("Spark Bolt (Wizard) *", "Veil of Mist (Wizard)"), spellRows(list));
                assertEquals(Arrays.asList("Spark Bolt (Wizard) *"), spellRows(selectTab(tabs, 0)));
                List<String> markedInAllSpells = new ArrayList<>();
                // SpellFiltrado holds the All Spells adapter's current items; the ones marked
                // SPELLBOOK are those in this book, which after Quick Shield's removal are Spark
                // Bolt and Veil of Mist.
                for (spell s : adapter(selectTab(tabs, 2)).SpellFiltrado) {
                    if ("SPELLBOOK".equals(s.getIcon())) markedInAllSpells.add(s.getName());
                }
                assertEquals(Arrays.asList("Spark Bolt", "Veil of Mist"), markedInAllSpells);

                list = selectTab(tabs, 1);
                // Filter "i" matches Veil of Mist but not Spark Bolt, so deleting under the filter
                // empties the shown list, and clearing the filter shows that only Spark Bolt
                // remains.
                tabs.onQueryTextChange("i");
                idle();
                select(tabs, list, "Veil of Mist");
                click(tab(tabs, 1), R.id.btnDeleteSpellSeleccionado_tabs);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals(Arrays.asList(), spellRows(list));
                tabs.onQueryTextChange("");
                idle();
                assertEquals(Arrays.asList("Spark Bolt (Wizard) *"), spellRows(list));

                View sparkBolt = row(list, "Spark Bolt");
                // getPositionForView gives the live row's position in the list, which is the
                // position the item click passes to the list's listener.
                list.performItemClick(sparkBolt, list.getPositionForView(sparkBolt), 0);
                Intent detail = shadowOf(tabs).getNextStartedActivity();
                assertEquals(SpellDetail.class.getName(), detail.getComponent().getClassName());
                assertEquals("vista", detail.getStringExtra("MODO"));
                // ID_ITEM is an index into LISTA_CODIGOS_SPELLS, and the code at that index must
                // be Spark Bolt's id.
                assertEquals(SPARK_BOLT, (int) detail.getIntegerArrayListExtra("LISTA_CODIGOS_SPELLS").get(detail.getIntExtra("ID_ITEM", -1)));
            }
        }
    }
}
