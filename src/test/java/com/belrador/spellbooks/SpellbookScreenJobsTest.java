/*
 * Robolectric tests that seed spellbooks straight into the app database and then drive the real
 * screens from MainActivity into TabsSpellbook and the activities it starts. They check both the
 * text on screen and the rows read back from the database. Seeding helpers build and return an int
 * array whose index 0 is the book id and whose later entries are the class row ids, in the order
 * the classes were given. The driving helpers advance the main looper after each tap so that
 * posted work and timed animations finish before any assertion. Seeding must come before
 * openSpellbook, because the screens read their lists when they start. Slot usage is stored as a
 * string of "spellId:classRow," entries, and several tests compare it directly.
 */
package com.belrador.spellbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belrador.MainActivity;
import com.belrador.MainActivityTest;
import com.belrador.db.DBHelper;
import com.belrador.db.counter_detalle;
import com.belrador.db.feature;
import com.belrador.db.featureDetalle;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.spellbooks.Slots.ActivitySlots;
import com.belrador.spellbooks.Slots.slot;
import com.belrador.spellbooks.TabsSpellbook.FragmentPageAdapterSpellbooks;
import com.belrador.spellbooks.TabsSpellbook.TabsSpellbook;
import com.belrador.spellbooks.counter.ActivityCounter;
import com.spellsdd5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The spellbook screen (TabsSpellbook) and what it opens: the Prepared and Features tabs, search,
 * sort and filters, the character summary, materials, slots and counters. Every test opens the
 * spellbook as a user does: MainActivity, drawer "Spellbooks", tap the row.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellbookScreenJobsTest {

    /**
     * Class ids passed as the first element of each class array handed to spellbook(). DAWN_DOMAIN
     * goes in the optional fifth element as the subclass.
     */
    private static final int CLERIC = 2, WIZARD = 8, DAWN_DOMAIN = 9;
    /**
     * Spell ids passed to insertarDetalleSpellList and TraerSpell. The tests then look for the
     * matching names as row texts on screen.
     */
    private static final int MENDING_TOUCH = 2, WARD_GLYPH = 3, SOOTHING_LIGHT = 4, QUICK_SHIELD = 5,
            VEIL_OF_MIST = 6, DIM_SIGHT = 8;

    /**
     * Seeding and assertions both go through this helper, so every check of stored rows depends on
     * it seeing what the screens write.
     */
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    // ---- data, stored through the DBHelper calls NewSpellbook makes ----

    /** A spellbook with one class row per {clase, level, mod, prof[, subclase]}; returns {book id, class row ids...}. */
    private int[] spellbook(String name, boolean chooseSlot, int[]... classes) {
        // Built the way NewSpellbook would fill it; race and color are fixed, because no test
        // checks them.
        spellbook book = new spellbook();
        book.setName(name);
        book.setRace("1");
        book.setColor("#FF455A64");
        book.setChooseSlot(chooseSlot);
        // The id only exists after the insert, so the book gets it afterwards and is written a
        // second time through modificarSpellList.
        int id = (int) db.insertarSpellList(book);
        book.setId(id);
        db.modificarSpellList(book, null);
        // With two classes this gives {book id, first class row id, second class row id}, so
        // book[1] and book[2] are the class rows.
        int[] ids = new int[classes.length + 1];
        ids[0] = id;
        // Colors are indexed by class position, so at most two classes can be passed; a third
        // would index past this array.
        String[] colors = {"#FF3F51B5", "#FF4CAF50"};
        for (int i = 0; i < classes.length; i++) {
            int[] c = classes[i];
            // Element order is {class, level, mod, prof[, subclass]} and the subclass defaults to
            // 0. The constructor takes class, subclass, level, mod, prof, book id and color, so
            // {CLERIC, 3, 3, 2} becomes level 3, mod 3, prof 2, no subclass.
            ids[i + 1] = (int) db.insertarSpellbookClass(new spellbookClass(0, c[0], c.length > 4 ? c[4] : 0, c[1], c[2], c[3], id, colors[i]), null);
        }
        return ids;
    }

    private int[] cleric(String name) {
        // A single-class Cleric book at level 3 with mod 3 and prof 2, with chooseSlot off, used
        // where the class details don't matter.
        return spellbook(name, false, new int[]{CLERIC, 3, 3, 2});
    }

    private void addSpells(int[] book, int classRow, int prepared, int... spells) {
        // Every spell is tied to the same class row with the same prepared value. The tests pass 1
        // for prepared and 0 for a spell kept in the book but not prepared.
        for (int s : spells) db.insertarDetalleSpellList(s, book[0], classRow, prepared);
    }

    private void addSlot(int[] book, int classRow, int level, int total, String used) {
        // The slot starts with an empty used string. Its new id is not kept here, so the row is
        // found again below by level and class row.
        db.insertarSlot(new slot(0, book[0], level, total, 0, "", classRow));
        // An empty string leaves the slot unused and skips the lookup. Otherwise each use is a
        // "spellId:classRow," entry, and a string with two entries counts as two uses.
        if (!used.isEmpty()) {
            for (slot s : db.traerSlotsPorSpellbook(book[0], null)) {
                // Level and class row pick out the row just inserted, because a book holds at most
                // one slot per level and class.
                if (s.getLevel_slot() == level && s.getIdSpellbookClass() == classRow) {
                    s.setId_spells_usados(used);
                    db.modificarSlot(s, null);
                }
            }
        }
    }

    /** Links the seeded Cleric feature "Channel Power" (id 1) to a class row, as a class feature of the book. */
    private void linkChannelPower(int[] book, int classRow) {
        // The fifth argument is 0 here; the leave test inserts 1 instead, and the tests read this
        // state back through getActivo.
        db.insertarDetalleFeature(new featureDetalle(-1, 1, book[0], classRow, 0, null));
    }

    /** A feature made in the spellbook, stored as ActivityFeature saves one; returns its id. */
    private int ownFeature(int[] book, String name) {
        // Typed "spellbook" and owned by this book id, which is what lets the delete test remove
        // it while the shared Channel Power stays.
        int id = (int) db.insertarFeature(new feature(0, name, 1, "Catch your breath.", "spellbook", false, book[0], -1));
        // Linked to the book's first class row, so it shows on the Features tab next to the class
        // features.
        db.insertarDetalleFeature(new featureDetalle(-1, id, book[0], book[1], 0, null));
        return id;
    }

    // ---- driving the screens ----

    private static void idle() {
        // Runs every task already due on the main looper, such as posted adapter refreshes and
        // dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(long ms) {
        // Moves the looper clock forward by the given time and runs what falls due in that window,
        // which timed work like the flip animation needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** MainActivity, drawer "Spellbooks", tap the row of the named book, then "Got it" on the tip. */
    private ActivityController<TabsSpellbook> openSpellbook(String name) {
        // Entry 0 of the drawer is the Spellbooks list.
        MainActivity main = MainActivityTest.start(Robolectric.buildActivity(MainActivity.class));
        MainActivityTest.openDrawerEntry(main, 0);
        ListView books = main.findViewById(R.id.listView_spell_list);
        int row = -1;
        // Each adapter row is inflated instead of reading the visible children, so a book below
        // the fold is still found. When several rows share the name, the last one wins.
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            TextView t = books.getAdapter().getView(i, null, books).findViewById(R.id.txtName_my_spell_list);
            if (name.contentEquals(t.getText())) row = i;
        }
        // If no row matched, row stays -1 and getView fails here, before any spellbook is opened.
        books.performItemClick(books.getAdapter().getView(row, null, books), row, row);
        idle();
        // Robolectric records started activities without launching them, so the intent
        // MainActivity sent is taken and TabsSpellbook is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<TabsSpellbook> controller = Robolectric.buildActivity(TabsSpellbook.class, intent).setup();
        idle();
        // Dismisses the tip dialog that opens with the spellbook; the 500 ms wait after it lets
        // the tab pages get created.
        clickPositive();
        waitFor(500);
        return controller;
    }

    /** Taps a page title in the tab strip and returns that page's view. */
    private static View tab(TabsSpellbook tabs, int page) {
        // The tab strip's first child holds one view per page title, so tapping child page
        // switches pages as a user tap would.
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.sliding_tabs_prueba)).getChildAt(0);
        strip.getChildAt(page).performClick();
        waitFor(500);
        // Returns the fragment's root view. It is only there once the 500 ms wait has let the
        // pager create that page.
        return ((FragmentPageAdapterSpellbooks) tabs.mPager.getAdapter()).getItemAt(page).getView();
    }

    private static <T extends Activity> T startedFrom(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // read only once. The class-name check fails early if a different screen was opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    private static <T extends Activity> T fromMenu(TabsSpellbook tabs, int item, Class<T> type) {
        // Fires the menu item as if tapped in the options menu.
        shadowOf(tabs).clickMenuItem(item);
        idle();
        return startedFrom(tabs, type);
    }

    /** Taps the round icon of a visible row, which selects it (the selection runs with the flip animation). */
    private static void select(ListView list, String name) {
        // Tapping the round icon selects the row, unlike tapping the row body, which opens it
        // elsewhere in these tests.
        row(list, name).findViewById(R.id.imgView).performClick();
        waitFor(500);
    }

    /** The on-screen row of the named item, scrolling the list to it when it is off screen. */
    private static View row(ListView list, String name) {
        // The first pass checks only the rows on screen. If the name is missing, the adapter is
        // scanned, the list is scrolled to the last matching position, and after layout a second
        // pass looks again.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.text);
                if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
                if (t != null && name.contentEquals(t.getText())) list.setSelection(i);
            }
            idle();
        }
        // The failure message lists every row text, which shows at once whether the row is missing
        // or just mistyped.
        throw new AssertionError("no row " + name + " in " + texts(list, R.id.text));
    }

    /** The texts of one view id over every row of the list, visible or not. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Negative view types, such as header or footer wrappers, have no row layout to read,
            // so they are skipped.
            if (adapter.getItemViewType(i) < 0) continue;
            TextView t = adapter.getView(i, null, list).findViewById(id);
            // Only visible text views count. Rows that hide this view, or lack it, leave no entry,
            // so group headers and child rows can be read apart by their ids.
            if (t != null && t.getVisibility() == View.VISIBLE) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search in preorder, returning the first match, so it suits dialogs that
        // hold a single view of the type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- 7. Prepared tab ----

    @Test
    public void castUsesASlotOfTheSpellLevelOrHigherAndPlaysItsSound() {
        // One Cleric class row with one prepared spell and two slots, level 1 with two uses and
        // level 2 with one.
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, SOOTHING_LIGHT);
        addSlot(book, book[1], 1, 2, "");
        addSlot(book, book[1], 2, 1, "");
        spell light = db.TraerSpell(SOOTHING_LIGHT);
        // Gives the spell a sound name, which the cast should turn into a file path under the
        // app's audio folder.
        light.setSound("chime");
        db.modificarSpell(light, null);
        // The sound setting must be on, or no media player is prepared and played stays empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("switch_preference_sound", true).commit();
        List<DataSource> played = new ArrayList<>();
        // Records the data source of every media player that is prepared, and reports a length of
        // 1000 ms so preparing succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        TabsSpellbook tabs = openSpellbook("Aria").get();
        // Switches to level grouping, whose group header shows slot usage. Only the level 1 group
        // appears, because it is the only level with a spell here.
        tabs.findViewById(R.id.fabSort_allSpell).performClick();
        idle();
        View prepared = tab(tabs, 0);
        ListView list = prepared.findViewById(R.id.listView_class_my_spell_list);
        assertEquals(Arrays.asList("SLOTS USED 0/2"), texts(list, R.id.header_group_descripcion));

        select(list, "Soothing Light");
        prepared.findViewById(R.id.btnCastSpellSeleccionado_tabs).performClick();
        idle();
        NumberPicker slotLevels = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        // The picker offers every slot level at or above the spell's level. With level 1 and 2
        // slots that is "1" and "2", and the default, the lowest, is accepted.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(slotLevels.getDisplayedValues()));
        clickPositive();

        // Index 0 is the level 1 slot, inserted first; the cast wrote one entry for this spell and
        // its class row.
        assertEquals(SOOTHING_LIGHT + ":" + book[1] + ",", db.traerSlotsPorSpellbook(book[0], null).get(0).getId_spells_usados());
        assertEquals(Arrays.asList("SLOTS USED 1/2"), texts(list, R.id.header_group_descripcion));
        // The expected file is the sound name plus ".mp3" in the public
        // 5th_Edition_Spellbook/Audio folder, and it must be the only source played.
        String file = Environment.getExternalStoragePublicDirectory("5th_Edition_Spellbook/Audio").getAbsolutePath() + "/chime.mp3";
        assertEquals(Arrays.asList(DataSource.toDataSource(file)), played);
    }

    /** Opens the spellbook, selects the spell on the Prepared tab and taps Cast. */
    private void cast(String spellbook, String spell) {
        // Opens a fresh spellbook screen each time, so callers must have finished seeding before
        // calling.
        View prepared = tab(openSpellbook(spellbook).get(), 0);
        select(prepared.findViewById(R.id.listView_class_my_spell_list), spell);
        prepared.findViewById(R.id.btnCastSpellSeleccionado_tabs).performClick();
        idle();
    }

    @Test
    public void withChooseSlotAndTwoClassesTheClassIsAskedFirst() {
        // chooseSlot is on and both class rows have a level 1 slot, which makes the cast ask which
        // class pays for it.
        int[] book = spellbook("Duo", true, new int[]{CLERIC, 3, 3, 2}, new int[]{WIZARD, 2, 4, 2});
        addSpells(book, book[1], 1, SOOTHING_LIGHT);
        addSpells(book, book[2], 1, QUICK_SHIELD);
        addSlot(book, book[1], 1, 2, "");
        addSlot(book, book[2], 1, 1, "");
        cast("Duo", "Quick Shield");
        AlertDialog classes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Classes are listed in class row order, so position 1 is the second row, the Wizard.
        assertEquals("Wizard", ((TextView) classes.getListView().getChildAt(1)).getText().toString());
        classes.getListView().performItemClick(classes.getListView().getChildAt(1), 1, 1);
        // The first confirm accepts the class choice and the second accepts the slot level.
        clickPositive();
        clickPositive();

        ArrayList<slot> slots = db.traerSlotsPorSpellbook(book[0], null);
        assertEquals("", slots.get(0).getId_spells_usados());
        // Only the Wizard row's slot records the cast. Its total of 1 is now used, which brings up
        // the last-slot warning checked next.
        assertEquals(QUICK_SHIELD + ":" + book[2] + ",", slots.get(1).getId_spells_usados());
        assertEquals("This is the last level 1 slot!", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void castWithNoClassChosenUsesOneSlotOnly() {
        int[] book = spellbook("Duo", false, new int[]{CLERIC, 3, 3, 2}, new int[]{WIZARD, 2, 4, 2});
        addSpells(book, book[1], 1, SOOTHING_LIGHT);
        addSlot(book, book[1], 1, 2, "");
        addSlot(book, book[2], 1, 2, "");
        // With chooseSlot off no class dialog appears, so a single confirm, for the slot level,
        // finishes the cast.
        cast("Duo", "Soothing Light");
        clickPositive();

        ArrayList<slot> slots = db.traerSlotsPorSpellbook(book[0], null);
        // Only the slot on the first class row, which is also the spell's own row, gets the entry;
        // the second row's slot stays empty.
        assertEquals(SOOTHING_LIGHT + ":" + book[1] + ",", slots.get(0).getId_spells_usados());
        assertEquals("", slots.get(1).getId_spells_usados());
    }

    @Test
    public void restTakesTheSelectedSpellOutOfPrepared() {
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, SOOTHING_LIGHT, DIM_SIGHT);
        TabsSpellbook tabs = openSpellbook("Aria").get();
        View prepared = tab(tabs, 0);
        ListView list = prepared.findViewById(R.id.listView_class_my_spell_list);

        select(list, "Dim Sight");
        // Rest acts on the selected rows only and takes them out of the Prepared list at once.
        prepared.findViewById(R.id.btnRestSpellSeleccionado_tabs).performClick();
        idle();

        assertEquals(Arrays.asList("Soothing Light"), texts(list, R.id.text));
        for (spell s : db.traerSpells_spellBook(book[0], "name")) {
            // The spell name is the failure message, so a wrong prepared value says which spell it
            // was.
            assertEquals(s.getName(), s.getId() == DIM_SIGHT ? 0 : 1, s.getPrepared());
        }
    }

    // ---- 8. Search, sort and filter ----

    @Test
    public void searchKeepsTheNamesThatContainTheText() {
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, MENDING_TOUCH, SOOTHING_LIGHT, DIM_SIGHT, VEIL_OF_MIST);
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ListView list = tab(tabs, 0).findViewById(R.id.listView_class_my_spell_list);
        Toolbar toolbar = tabs.findViewById(R.id.toolbar_prueba);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search_spellbook).getActionView();

        // The search view has to be expanded before a query reaches the filter; false submits
        // nothing.
        search.setIconified(false);
        search.setQuery("ig", false);
        idle();

        // "ig" matches inside both names, and the remaining rows keep name order.
        assertEquals(Arrays.asList("Dim Sight", "Soothing Light"), texts(list, R.id.text));
    }

    @Test
    public void sortByNameByLevelAndByClass() {
        int[] book = spellbook("Duo", false, new int[]{CLERIC, 3, 3, 2}, new int[]{WIZARD, 2, 4, 2});
        addSpells(book, book[1], 1, DIM_SIGHT, SOOTHING_LIGHT);
        addSpells(book, book[2], 1, QUICK_SHIELD, MENDING_TOUCH);
        TabsSpellbook tabs = openSpellbook("Duo").get();
        ListView list = tab(tabs, 0).findViewById(R.id.listView_class_my_spell_list);
        // By default the spells of both class rows are mixed in one list in name order.
        assertEquals(Arrays.asList("Dim Sight", "Mending Touch", "Quick Shield", "Soothing Light"), texts(list, R.id.text));

        tabs.findViewById(R.id.fabSort_allSpell).performClick();
        idle();
        // The level sort groups the rows under one header per level, cantrip first.
        assertEquals(Arrays.asList("Mending Touch", "Quick Shield", "Soothing Light", "Dim Sight"), texts(list, R.id.text));
        assertEquals(Arrays.asList("CANTRIP", "1ST LEVEL", "2ND LEVEL"), texts(list, R.id.header_group_name));

        tabs.findViewById(R.id.fabSortClass_allSpell).performClick();
        idle();
        // The class sort puts the first class row's spells before the second's. Within each class
        // the level order from the previous sort is kept.
        assertEquals(Arrays.asList("Soothing Light", "Dim Sight", "Mending Touch", "Quick Shield"), texts(list, R.id.text));

        tabs.findViewById(R.id.fabSort_allSpell).performClick();
        idle();
        // A second press of the level button goes back to plain name order.
        assertEquals(Arrays.asList("Dim Sight", "Mending Touch", "Quick Shield", "Soothing Light"), texts(list, R.id.text));
    }

    @Test
    public void filterByClassAndByLevel() {
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, MENDING_TOUCH, SOOTHING_LIGHT, DIM_SIGHT, VEIL_OF_MIST, WARD_GLYPH);
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ListView list = tab(tabs, 0).findViewById(R.id.listView_class_my_spell_list);
        Spinner classes = tabs.findViewById(R.id.spnClass_spellbook);
        Spinner levels = tabs.findViewById(R.id.spnLevel_spellbook);

        // The label list mirrors the spinner entries, so indexOf gives the position, 2 for Cleric;
        // the Cleric filter keeps three of the five spells.
        classes.setSelection(Arrays.asList("All Classes", "Bard", "Cleric", "Druid", "Paladin", "Ranger", "Sorcerer", "Warlock", "Wizard").indexOf("Cleric"));
        idle();
        assertEquals(Arrays.asList("Dim Sight", "Mending Touch", "Soothing Light"), texts(list, R.id.text));

        // The level filter adds to the class filter already set, leaving only the 1st-level Cleric
        // spell.
        levels.setSelection(Arrays.asList("All levels", "Cantrip", "1st level").indexOf("1st level"));
        idle();
        assertEquals(Arrays.asList("Soothing Light"), texts(list, R.id.text));
    }

    @Test
    public void moreFiltersPanelAppliesItsFilterToTheTab() {
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, MENDING_TOUCH, SOOTHING_LIGHT, WARD_GLYPH, VEIL_OF_MIST);
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ListView list = tab(tabs, 0).findViewById(R.id.listView_class_my_spell_list);

        tabs.findViewById(R.id.tabSpellbook_btnShowMoreFilters).performClick();
        idle();
        View panel = tabs.findViewById(R.id.frmLayoutFiltros);
        // Keeps only the spells that need concentration. The filter is applied on OK, not when the
        // button is tapped.
        panel.findViewById(R.id.LayoutFiltros_rbtYesConcetration).performClick();
        panel.findViewById(R.id.LayoutFiltros_btnOk).performClick();
        idle();

        assertEquals(Arrays.asList("Veil of Mist"), texts(list, R.id.text));
        // OK also removes the panel's content, so the frame layout ends up with no children.
        assertEquals(0, ((ViewGroup) panel).getChildCount());
    }

    // ---- 9. Character summary and materials ----

    @Test
    public void characterSummaryCountsSpellsAndShowsSaveDcAndAttack() {
        // The class array carries DAWN_DOMAIN as its subclass, which is where the bonus count in
        // the summary comes from.
        int[] book = spellbook("Aria", false, new int[]{CLERIC, 3, 3, 2, DAWN_DOMAIN});
        addSpells(book, book[1], 1, MENDING_TOUCH, SOOTHING_LIGHT, WARD_GLYPH);
        // A fourth spell kept in the book but not prepared, so the book count and the prepared
        // counts differ.
        addSpells(book, book[1], 0, VEIL_OF_MIST);
        TabsSpellbook tabs = openSpellbook("Aria").get();

        shadowOf(tabs).clickMenuItem(R.id.action_character);
        idle();
        View summary = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        // The title joins the book name and its class name with " - ".
        assertEquals("Aria - Cleric", text(summary, R.id.dialogSpellbook_title));
        assertEquals("1", text(summary, R.id.txtSpell_Cantrip));
        assertEquals("1 + 1 bonus = 2", text(summary, R.id.txtSpell_Prepared));
        assertEquals("4", text(summary, R.id.txtSpell_Spellbook));
        assertEquals("2", text(summary, R.id.txtSpell_Picked));
        assertEquals("1", text(summary, R.id.txtSpell_Bonus));
        // With prof 2 and mod 3, the save DC is 8 + 2 + 3 = 13 and the spell attack is 2 + 3,
        // shown as "+5".
        assertEquals("13", text(summary, R.id.txtSpellSaveDC_see_char));
        assertEquals("+5", text(summary, R.id.txtSpellAttack_see_char));
    }

    @Test
    public void materialsListThePreparedSpellsThatNeedOne() {
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, MENDING_TOUCH, SOOTHING_LIGHT, DIM_SIGHT);
        // Not prepared, so it stays off the materials list even if it needs a material.
        addSpells(book, book[1], 0, WARD_GLYPH);
        TabsSpellbook tabs = openSpellbook("Aria").get();

        shadowOf(tabs).clickMenuItem(R.id.action_material);
        idle();
        ListView materials = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        // Each row pairs a material with its spell, so both lists line up by position and follow
        // spell name order.
        assertEquals(Arrays.asList("A drop of ink", "A small item"), texts(materials, R.id.material_text1));
        assertEquals(Arrays.asList("Dim Sight", "Mending Touch"), texts(materials, R.id.material_text2));
    }

    // ---- 10. Slots ----

    private static void newSlot(ActivitySlots screen, String level, String total) {
        // Opens the new-slot dialog; the level spinner is matched by its label, not by position.
        shadowOf(screen).clickMenuItem(R.id.action_new_slot);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner levels = dialog.findViewById(R.id.spnlevel_slot);
        // If no label matches, the spinner stays on its default level.
        for (int i = 0; i < levels.getCount(); i++) {
            if (levels.getItemAtPosition(i).equals(level)) levels.setSelection(i);
        }
        type(dialog, R.id.slot_txtTotal, total);
        dialog.findViewById(R.id.btnAceptarSlot).performClick();
        idle();
    }

    @Test
    public void newSlotIsListedAndADuplicateClassAndLevelIsRefused() {
        int[] book = cleric("Aria");
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ActivitySlots screen = fromMenu(tabs, R.id.action_slots, ActivitySlots.class);
        ListView list = screen.findViewById(R.id.listViewSlots);

        newSlot(screen, "2nd level", "3");
        // Same class row and level as the slot just made, so the save is refused with a toast.
        newSlot(screen, "2nd level", "1");

        assertEquals("This slot is already exists", ShadowToast.getTextOfLatestToast());
        // The header still shows the first slot's total of 3, proof that the duplicate neither
        // replaced nor changed it.
        assertEquals(Arrays.asList("SLOTS USED 0/3"), texts(list, R.id.header_group_descripcion));
        ArrayList<slot> slots = db.traerSlotsPorSpellbook(book[0], null);
        assertEquals(1, slots.size());
        assertEquals(2, slots.get(0).getLevel_slot());
        // New slots go on the book's only class row.
        assertEquals(book[1], slots.get(0).getIdSpellbookClass());
    }

    @Test
    public void newSlotWithAnEmptyTotalIsStoredWithNone() {
        int[] book = cleric("Aria");
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ActivitySlots screen = fromMenu(tabs, R.id.action_slots, ActivitySlots.class);
        ListView list = screen.findViewById(R.id.listViewSlots);

        // An empty total is not refused; it is stored as 0, and the header reads 0/0.
        newSlot(screen, "1st level", "");

        assertEquals(Arrays.asList("SLOTS USED 0/0"), texts(list, R.id.header_group_descripcion));
        assertEquals(0, db.traerSlotsPorSpellbook(book[0], null).get(0).getCantidad_slot());
    }

    @Test
    public void editAndDeleteASlotFromItsHeader() {
        int[] book = cleric("Aria");
        addSlot(book, book[1], 1, 2, "");
        addSlot(book, book[1], 2, 1, "");
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ActivitySlots screen = fromMenu(tabs, R.id.action_slots, ActivitySlots.class);
        ListView list = screen.findViewById(R.id.listViewSlots);

        // Position 0 is the level 1 group header, and tapping it opens the edit dialog for that
        // slot.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Edit spell slot", text(edit.getWindow().getDecorView(), R.id.slot_txtTitle));
        // One tap of the add button raises the total from 2 to 3 before saving.
        edit.findViewById(R.id.slot_btnAddTotal).performClick();
        edit.findViewById(R.id.btnAceptarSlot).performClick();
        idle();
        assertEquals(Arrays.asList("SLOTS USED 0/3", "SLOTS USED 0/1"), texts(list, R.id.header_group_descripcion));

        // Child 1 is the second header, since neither group holds a used-spell row.
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        // Deleting a slot needs no confirming dialog, unlike deleting a counter below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEliminarSlot).performClick();
        idle();
        assertEquals(Arrays.asList("SLOTS USED 0/3"), texts(list, R.id.header_group_descripcion));
        assertEquals(1, db.traerSlotsPorSpellbook(book[0], null).size());
    }

    @Test
    public void refundOneUseThenRestAllSlots() {
        int[] book = cleric("Aria");
        addSpells(book, book[1], 1, SOOTHING_LIGHT, DIM_SIGHT);
        // Two uses of the level 1 slot and one of the level 2 slot, each an entry for the spell
        // and its class row.
        addSlot(book, book[1], 1, 2, SOOTHING_LIGHT + ":" + book[1] + "," + SOOTHING_LIGHT + ":" + book[1] + ",");
        addSlot(book, book[1], 2, 1, DIM_SIGHT + ":" + book[1] + ",");
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ActivitySlots screen = fromMenu(tabs, R.id.action_slots, ActivitySlots.class);
        ListView list = screen.findViewById(R.id.listViewSlots);
        // The slots screen lists one row per recorded use, so a spell used twice appears twice.
        assertEquals(Arrays.asList("Soothing Light", "Soothing Light", "Dim Sight"), texts(list, R.id.text));

        // Tapping the icon of a used-spell row gives that one use back, removing a single entry
        // from the slot's string.
        row(list, "Soothing Light").findViewById(R.id.imgView).performClick();
        idle();
        assertEquals(Arrays.asList("SLOTS USED 1/2", "SLOTS USED 1/1"), texts(list, R.id.header_group_descripcion));
        assertEquals(SOOTHING_LIGHT + ":" + book[1] + ",", db.traerSlotsPorSpellbook(book[0], null).get(0).getId_spells_usados());

        // Rest all asks for confirmation first and then clears the used string of every slot in
        // the book.
        shadowOf(screen).clickMenuItem(R.id.action_rest_all);
        idle();
        clickPositive();
        assertEquals(Arrays.asList("SLOTS USED 0/2", "SLOTS USED 0/1"), texts(list, R.id.header_group_descripcion));
        for (slot s : db.traerSlotsPorSpellbook(book[0], null)) assertEquals("", s.getId_spells_usados());
    }

    // ---- 11. Counters ----

    private static void newCounter(ActivityCounter screen, String name, String total) {
        // Fills the new-counter dialog and confirms it; an empty name or a name already in use is
        // refused with a toast.
        shadowOf(screen).clickMenuItem(R.id.action_new_counter);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.counter_txtName, name);
        type(dialog, R.id.counter_txtTotal, total);
        dialog.findViewById(R.id.counter_btnAceptar).performClick();
        idle();
    }

    @Test
    public void newCounterNeedsAFreeName() {
        int[] book = cleric("Aria");
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ActivityCounter screen = fromMenu(tabs, R.id.action_counters, ActivityCounter.class);
        // The counters screen reuses the listViewSlots id for its list.
        ListView list = screen.findViewById(R.id.listViewSlots);

        newCounter(screen, "Ki", "5");
        // Group names show in upper case.
        assertEquals(Arrays.asList("KI"), texts(list, R.id.headerCounter_txtGroupName));
        assertEquals(Arrays.asList("COUNTER USED 0/5"), texts(list, R.id.headerCounter_txtDescripcion));

        newCounter(screen, "", "2");
        assertEquals("You must set a counter name", ShadowToast.getTextOfLatestToast());
        // "ki" is refused against "Ki", so names are compared regardless of case.
        newCounter(screen, "ki", "2");
        assertEquals("This name is being used by another counter", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.traerCounterPorSpellbook(book[0]).size());
        // The new counter is tied to the book's first class row.
        assertEquals(book[1], db.traerCounterPorSpellbook(book[0]).get(0).getIdSpellbookClass());
    }

    @Test
    public void editUsedThenRestAllThenDeleteACounter() {
        int[] book = cleric("Aria");
        // A counter with no parent (-1), used 0 of a total of 5, on the book's first class row.
        db.insertarDetalleCounter(new counter_detalle(0, -1, "Ki", "", 0, 5, book[0], book[1]));
        TabsSpellbook tabs = openSpellbook("Aria").get();
        ActivityCounter screen = fromMenu(tabs, R.id.action_counters, ActivityCounter.class);
        ListView list = screen.findViewById(R.id.listViewSlots);

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        // Three taps of the add-used button raise used from 0 to 3 before saving.
        for (int i = 0; i < 3; i++) edit.findViewById(R.id.Counter_btnAddUsed).performClick();
        edit.findViewById(R.id.counter_btnAceptar).performClick();
        idle();
        assertEquals(Arrays.asList("COUNTER USED 3/5"), texts(list, R.id.headerCounter_txtDescripcion));

        shadowOf(screen).clickMenuItem(R.id.action_rest_all);
        idle();
        clickPositive();
        assertEquals(Arrays.asList("COUNTER USED 0/5"), texts(list, R.id.headerCounter_txtDescripcion));
        assertEquals(0, db.traerCounterPorSpellbook(book[0]).get(0).getUsed());

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.counter_btnEliminar).performClick();
        idle();
        // Delete asks for confirmation; the positive button removes the counter from the list and
        // from the database.
        clickPositive();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.traerCounterPorSpellbook(book[0]).isEmpty());
    }

    // ---- 12. Features tab ----

    private List<String> counters(int[] book) {
        List<String> counters = new ArrayList<>();
        // Each counter as "name used/total", which makes stored usage easy to compare.
        for (counter_detalle c : db.traerCounterPorSpellbook(book[0])) counters.add(c.getName() + " " + c.getUsed() + "/" + c.getTotal());
        return counters;
    }

    @Test
    public void activateAFeatureThenUseItsCounter() {
        // A level 6 Cleric with mod 3 and prof 3, which sets the total of the counter that Add
        // creates below.
        int[] book = spellbook("Aria", false, new int[]{CLERIC, 6, 3, 3});
        linkChannelPower(book, book[1]);
        TabsSpellbook tabs = openSpellbook("Aria").get();
        View features = tab(tabs, 3);
        ListView list = features.findViewById(R.id.listViewSlots);
        assertEquals(Arrays.asList("FEATURE 2ND LEVEL"), texts(list, R.id.header_group_name));
        assertEquals(Arrays.asList("Channel Power"), texts(list, R.id.text));

        select(list, "Channel Power");
        // Add marks the selected feature active and creates its counter, at 0 used of 2 for this
        // book.
        features.findViewById(R.id.tabFeature_btnAdd).performClick();
        idle();
        assertEquals(Arrays.asList("Counter - Channel Power 0/2"), counters(book));
        assertEquals(1, db.traerFeatures_Spellbook(book[0]).get(0).getActivo());

        select(list, "Channel Power");
        features.findViewById(R.id.tabFeature_btnUse).performClick();
        idle();
        // Use first asks which counter pays, listing the counters linked to the feature.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialogSelectCounter_listView);
        assertEquals("Counter - Channel Power", ((TextView) choices.getChildAt(0)).getText().toString());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        idle();
        NumberPicker uses = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        // The picker offers 1 up to the uses left, here 2, and accepting the default spends 1.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(uses.getDisplayedValues()));
        clickPositive();
        assertEquals(Arrays.asList("Counter - Channel Power 1/2"), counters(book));

        ActivityCounter screen = fromMenu(tabs, R.id.action_counters, ActivityCounter.class);
        // The counters screen reads the same stored row, so it shows the use made from the
        // Features tab.
        assertEquals(Arrays.asList("COUNTER USED 1/2"), texts(screen.findViewById(R.id.listViewSlots), R.id.headerCounter_txtDescripcion));
    }

    @Test
    public void useWithACounterUsedPastItsTotalWarns() {
        int[] book = spellbook("Aria", false, new int[]{CLERIC, 6, 3, 3});
        linkChannelPower(book, book[1]);
        TabsSpellbook tabs = openSpellbook("Aria").get();
        View features = tab(tabs, 3);
        ListView list = features.findViewById(R.id.listViewSlots);
        select(list, "Channel Power");
        features.findViewById(R.id.tabFeature_btnAdd).performClick();
        idle();
        // A total lowered below used, as the Counters screen saves an edit.
        counter_detalle counter = db.traerCounterPorSpellbook(book[0]).get(0);
        counter.setUsed(2);
        counter.setTotal(1);
        db.modificarDetalleCounter(counter);

        select(list, "Channel Power");
        features.findViewById(R.id.tabFeature_btnUse).performClick();
        idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialogSelectCounter_listView);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        idle();

        // Choosing a counter with no uses left shows a toast instead of the picker and stores
        // nothing.
        assertEquals("You don't have enought counters for use this feature", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Counter - Channel Power 2/1"), counters(book));
    }

    @Test
    public void leaveDeactivatesTheFeatureAndDropsOnlyThisSpellbooksCounter() {
        // The id of the counter whose parent is feature 1, so both books' counters are children of
        // the same feature counter.
        int counterId = db.traercounter_parent(1).getId();
        int[] other = cleric("Bram");
        int[] book = cleric("Aria");
        for (int[] b : new int[][]{other, book}) {
            // Both books get the feature already active, each with its own counter at 0 used of 1.
            db.insertarDetalleFeature(new featureDetalle(-1, 1, b[0], b[1], 1, null));
            db.insertarDetalleCounter(new counter_detalle(0, counterId, "Counter - Channel Power", "", 0, 1, b[0], b[1]));
        }
        TabsSpellbook tabs = openSpellbook("Aria").get();
        View features = tab(tabs, 3);
        ListView list = features.findViewById(R.id.listViewSlots);

        select(list, "Channel Power");
        features.findViewById(R.id.tabFeature_btnLeave).performClick();
        idle();

        // Leave marks the feature inactive for this book only and drops this book's counter. The
        // other book's counter stays, because the counters are kept per spellbook.
        assertEquals(0, db.traerFeatures_Spellbook(book[0]).get(0).getActivo());
        assertTrue(counters(book).isEmpty());
        assertEquals(Arrays.asList("Counter - Channel Power 0/1"), counters(other));
    }

    @Test
    public void newFeatureFromTheButtonIsListedWithItsCounter() {
        int[] book = cleric("Aria");
        ActivityController<TabsSpellbook> controller = openSpellbook("Aria");
        TabsSpellbook tabs = controller.get();
        View features = tab(tabs, 3);

        tabs.findViewById(R.id.tabSpellbook_fabAddFeature).performClick();
        idle();
        ActivityFeature form = startedFrom(tabs, ActivityFeature.class);
        ((EditText) form.findViewById(R.id.txtName_feature)).setText("Second Wind");
        ((EditText) form.findViewById(R.id.txtDescription_feature)).setText("Catch your breath.");
        form.findViewById(R.id.btnAddNewCounter).performClick();
        idle();
        ((Spinner) form.findViewById(R.id.spnTotalCounter_feature)).setSelection(2);
        idle();
        shadowOf(form).clickMenuItem(R.id.action_save_feature);
        idle();
        assertTrue(form.isFinishing());
        // The Features tab reads its list again when the screen comes back, so the pause-to-resume
        // cycle is needed before the new feature shows.
        controller.pause().stop().restart().resume();
        idle();

        ListView list = features.findViewById(R.id.listViewSlots);
        assertEquals(Arrays.asList("Second Wind"), texts(list, R.id.text));
        // A feature made from the spellbook is stored with type "spellbook", which marks it as the
        // book's own.
        assertEquals("spellbook", db.traerFeatures_Spellbook(book[0]).get(0).getObjetoFeature().getType());
        assertEquals(Arrays.asList("Counter - Second Wind 0/3"), counters(book));
    }

    @Test
    public void deleteRemovesTheSpellbooksOwnFeaturesOnly() {
        int[] book = cleric("Aria");
        linkChannelPower(book, book[1]);
        int own = ownFeature(book, "Second Wind");
        TabsSpellbook tabs = openSpellbook("Aria").get();
        View features = tab(tabs, 3);
        ListView list = features.findViewById(R.id.listViewSlots);

        select(list, "Second Wind");
        // Both an own feature and a shared class feature are selected before Delete.
        select(list, "Channel Power");
        features.findViewById(R.id.tabFeature_btnDelete).performClick();
        idle();
        clickPositive();

        // The toast warns that only own features go; the shared one stays in the list and only the
        // own feature is removed from the database.
        assertEquals("Only the features created in this spellbook will be deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Channel Power"), texts(list, R.id.text));
        assertNull(db.TraerFeature_PorCodigo(own));
    }

    @Test
    public void tappingAFeatureShowsItAndAnOwnFeatureCanBeEdited() {
        int[] book = cleric("Aria");
        ownFeature(book, "Second Wind");
        ActivityController<TabsSpellbook> controller = openSpellbook("Aria");
        TabsSpellbook tabs = controller.get();
        ListView list = tab(tabs, 3).findViewById(R.id.listViewSlots);

        View row = row(list, "Second Wind");
        // performItemClick needs the adapter position, so the first visible position is added to
        // the row's index among the children.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        idle();
        ActivityFeature view = startedFrom(tabs, ActivityFeature.class);
        EditText name = view.findViewById(R.id.txtName_feature);
        assertEquals("Second Wind", name.getText().toString());
        // The feature opens read-only, and the name field only becomes editable through the edit
        // menu item.
        assertFalse(name.isFocusable());

        shadowOf(view).clickMenuItem(R.id.action_edit_feature);
        name.setText("Second Breath");
        shadowOf(view).clickMenuItem(R.id.action_save_feature);
        idle();
        // Saving finishes the feature screen, and the resume reloads the tab so the new name
        // shows.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(Arrays.asList("Second Breath"), texts(list, R.id.text));
    }
}
