/*
 * Robolectric tests that drive MainActivity's All spells screen as a user would and check three
 * things: the rows its adapter keeps in SpellFiltrado, the database behind them, and the screens
 * the list starts. setUp makes AsyncTask work run inline and opens the screen. Every helper that
 * taps something then calls settle, so work queued on the main and other loopers has finished
 * before an assertion reads the list. rows flattens the adapter's list into strings with
 * separators in brackets, so whole layouts compare as lists. settle is public and static because
 * the manage tests call it too.
 */
package com.belrador.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;

import com.belrador.MainActivity;
import com.belrador.MainActivityTest;
import com.belrador.Spells.EditSpell;
import com.belrador.db.DBHelper;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.spellsdd5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each test starts from a fresh activity. openAllSpells reassigns controller, activity and list,
 * so after a reopen those fields point at the new screen and the old one is left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class AllSpellsJobsTest {

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * The inner list fragment; tests reach into its adapter, list view, spinners, selection and
     * action mode directly rather than through views.
     */
    FrgAllSpells list;

    @Before
    public void setUp() {
        // The background work of every AsyncTask runs at once on the calling thread instead of an
        // executor thread, so loads start inside the tap that triggers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openAllSpells();
    }

    /** Launches the app and opens the drawer's "All spells". */
    public void openAllSpells() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = MainActivityTest.start(controller);
        MainActivityTest.openDrawerEntry(activity, 1);
        settle();
        // The list is a child fragment of the FragmentAllSpells shown in content_frame;
        // findFirst().get() throws if no FrgAllSpells exists yet, which is why settle runs before
        // this lookup.
        FragmentAllSpells host = (FragmentAllSpells) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        list = (FrgAllSpells) host.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof FrgAllSpells).findFirst().get();
    }

    /** Runs the reload tasks and the adapter's filter thread, then the main looper. */
    public static void settle() {
        // Three rounds are needed because idling one looper can queue work on another, for
        // instance a filter result handed back to the main thread. The final main-looper idle
        // flushes whatever the last round posted.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Loopers other than the main one are idled here from the test thread, so their queued
            // messages run in a fixed order before the checks.
            for (Looper l : ShadowLooper.getAllLoopers())
                if (l != Looper.getMainLooper()) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public List<String> rows() {
        List<String> out = new ArrayList<>();
        // A separator with a name prints as "[D]"; one with an empty name prints its level
        // instead, so the level sort's cantrip header reads "[-1]" and a level-3 header reads
        // "[3]".
        for (spell s : list.spellAdapter.SpellFiltrado)
            out.add(s.isSeparator ? "[" + (s.getName().isEmpty() ? String.valueOf(s.getLevel()) : s.getName()) + "]" : s.getName());
        return out;
    }

    /** The row view the adapter draws for the named spell. */
    View row(String name) {
        // getView is called with no convertView, so the row is built fresh and need not be on
        // screen. The first spell with that name wins, and an absent name fails the test.
        for (int i = 0; i < list.spellAdapter.getCount(); i++)
            if (name.equals(list.spellAdapter.SpellFiltrado.get(i).getName()))
                return list.spellAdapter.getView(i, null, list.listView);
        throw new AssertionError(name + " not listed");
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden, and an id missing from
     * the row throws NullPointerException.
     */
    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search that checks the root before its children and returns the first match, or
     * null when the tree holds no view of that type.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    public void click(int id) {
        // The id is looked up in the list fragment's own view, so buttons outside that fragment
        // cannot be reached through this helper.
        list.getView().findViewById(id).performClick();
        settle();
    }

    @Test
    public void browsesSpellsGroupedByInitialWithBadges() {
        // Fourteen rows: eight spells under six initial-letter separators, with Spark Bolt and
        // Stone Call sharing "[S]". Later tests use 14 as the count of the unfiltered list.
        assertEquals(Arrays.asList("[D]", "Dim Sight", "[M]", "Mending Touch", "[Q]", "Quick Shield", "[S]", "Soothing Light",
                "Spark Bolt", "Stone Call", "[V]", "Veil of Mist", "[W]", "Ward Glyph"), rows());
        View ward = row("Ward Glyph");
        assertTrue(shown(ward, R.id.row_spell_ritual) && !shown(ward, R.id.row_spell_concentration));
        assertTrue(shown(ward, R.id.row_spell_verbal) && shown(ward, R.id.row_spell_somatic) && shown(ward, R.id.row_spell_material));
        assertEquals("1 minute", ((TextView) ward.findViewById(R.id.row_spell_casting)).getText().toString());
        // txtlibro shows the source book's full name, not its abbreviation.
        assertEquals("First Sample Book", ((TextView) ward.findViewById(R.id.txtlibro)).getText().toString());
        View veil = row("Veil of Mist");
        assertTrue(shown(veil, R.id.row_spell_concentration) && !shown(veil, R.id.row_spell_ritual));
        assertTrue(!shown(veil, R.id.row_spell_verbal) && shown(veil, R.id.row_spell_somatic) && !shown(veil, R.id.row_spell_material));
        assertEquals("1 reaction", ((TextView) row("Quick Shield").findViewById(R.id.row_spell_casting)).getText().toString());
    }

    @Test
    public void searchesByNameFromTheActionBar() {
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // Passing false only sets the text, which fires the query-text listener without a submit.
        // "st" matches the start of "Stone Call" and the end of "Veil of Mist", so the match
        // ignores case and may fall anywhere in the name.
        search.setQuery("st", false);
        settle();
        assertEquals(Arrays.asList("[S]", "Stone Call", "[V]", "Veil of Mist"), rows());
    }

    @Test
    public void sortsByLevelAndKeepsItAfterARestart() {
        click(R.id.fabSort_allSpell);
        // Level order puts cantrips first under level -1, then levels 1, 2 and 3, with names
        // sorted inside each group.
        assertEquals(Arrays.asList("[-1]", "Mending Touch", "Spark Bolt", "[1]", "Quick Shield", "Soothing Light", "Ward Glyph",
                "[2]", "Dim Sight", "Veil of Mist", "[3]", "Stone Call"), rows());
        // A new activity and fragment are built here, so the level order has to outlast the
        // fragment that chose it.
        openAllSpells();
        assertEquals("[-1]", rows().get(0));
        // The header drawn for the "[-1]" separator shows the text CANTRIP.
        assertEquals("CANTRIP", ((TextView) list.spellAdapter.getView(0, null, list.listView).findViewById(R.id.header_group_name)).getText().toString());
        // The sort button toggles, so a second tap returns to name order.
        click(R.id.fabSort_allSpell);
        assertEquals("[D]", rows().get(0));
    }

    @Test
    public void filtersByLevelAndByClassWithSubclassBonusSpells() {
        click(R.id.fabFilter_allSpell);
        // Level spinner position 2 is level 1: exactly the three level-1 spells remain, and with a
        // level filter on, no separators are drawn.
        list.spnLevel.setSelection(2);
        settle();
        assertEquals(Arrays.asList("Quick Shield", "Soothing Light", "Ward Glyph"), rows());
        list.spnLevel.setSelection(0);
        // Level goes back to "all" first so only the class filter applies. Ward Glyph, which the
        // manage tests show linked to Cleric's Dawn Domain, is kept, and separators return.
        list.spnClass.setSelection(2);
        settle();
        assertEquals("Cleric", list.spnClass.getSelectedItem());
        assertEquals(Arrays.asList("[D]", "Dim Sight", "[M]", "Mending Touch", "[S]", "Soothing Light", "[W]", "Ward Glyph"), rows());
    }

    /** "More filters", then the filter page's own view. */
    View openFilterPage() {
        click(R.id.btnShowMoreFilters);
        // The filter page sits in the host's pager beside the list. "More filters" must switch the
        // pager to page 0, and the page fragment is found among the host's children by its type.
        FragmentAllSpells host = (FragmentAllSpells) list.getParentFragment();
        assertEquals(0, host.pager.getCurrentItem());
        return host.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof FrgFiltro).findFirst().get().getView();
    }

    static void tap(View page, int id) {
        page.findViewById(id).performClick();
        settle();
    }

    static boolean ticked(View page, int id) {
        return ((CheckBox) page.findViewById(id)).isChecked();
    }

    @Test
    public void filterPageAppliesCancelsAndResets() {
        click(R.id.fabFilter_allSpell);
        assertTrue(shown(list.getView(), R.id.layout_filtros));
        View page = openFilterPage();
        tap(page, R.id.LayoutFiltros_rbtYesRitual);
        tap(page, R.id.LayoutFiltros_btnOk);
        // Ward Glyph is the only ritual, matching its ritual badge in the browsing test.
        assertEquals(Arrays.asList("[W]", "Ward Glyph"), rows());

        page = openFilterPage();
        // Ritual goes back to "all" and components to "yes". The two checkbox taps clear somatic
        // and material, leaving verbal ticked as checked below, and then only Soothing Light
        // matches.
        tap(page, R.id.LayoutFiltros_rbtAllRitual);
        tap(page, R.id.LayoutFiltros_rbtYesComponents);
        tap(page, R.id.LayoutFiltros_chkSomatic);
        tap(page, R.id.LayoutFiltros_chkMaterial);
        tap(page, R.id.LayoutFiltros_btnOk);
        assertEquals(Arrays.asList("[S]", "Soothing Light"), rows());

        page = openFilterPage();
        tap(page, R.id.LayoutFiltros_btnDefault);
        assertTrue(((RadioButton) page.findViewById(R.id.LayoutFiltros_rbtAllComponents)).isChecked());
        // Cancel discards the Default just pressed: the pager moves to page 1, and both the list
        // and the ticks stay as last applied.
        tap(page, R.id.LayoutFiltros_btnCancel);
        assertEquals(1, ((FragmentAllSpells) list.getParentFragment()).pager.getCurrentItem());
        assertEquals(Arrays.asList("[S]", "Soothing Light"), rows());
        page = openFilterPage();
        assertTrue(ticked(page, R.id.LayoutFiltros_chkVerbal) && !ticked(page, R.id.LayoutFiltros_chkSomatic) && !ticked(page, R.id.LayoutFiltros_chkMaterial));
        // OK on the unchanged page applies the same filter again, so the rows stay the same.
        tap(page, R.id.LayoutFiltros_btnOk);
        assertEquals(Arrays.asList("[S]", "Soothing Light"), rows());

        // The reset button clears every filter, bringing back all 14 rows.
        click(R.id.fabResetFilter_allSpell);
        assertEquals(14, rows().size());
        // The filter button toggles, so this second tap hides the bar shown at the start of the
        // test.
        click(R.id.fabFilter_allSpell);
        assertTrue(!shown(list.getView(), R.id.layout_filtros));
    }

    @Test
    public void topButtonsShowFiltersResetAndSort() {
        // commit() writes synchronously, so the screen rebuilt by openAllSpells sees the tools
        // placed at the top.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("list_preference_tool_position", "top").commit();
        openAllSpells();
        click(R.id.btnShowFilter);
        assertTrue(shown(list.getView(), R.id.layout_filtros));
        // The top button's label flips together with the bar.
        assertEquals("Hide filters", ((Button) list.getView().findViewById(R.id.btnShowFilter)).getText().toString());
        // Position 4 is level 3, which only Stone Call has.
        list.spnLevel.setSelection(4);
        settle();
        assertEquals(Arrays.asList("Stone Call"), rows());
        click(R.id.btnResetFilters);
        assertEquals(14, rows().size());
        // The top bar's sort button gives the same level order as the floating sort button.
        click(R.id.btnSortByLevel);
        assertEquals("[-1]", rows().get(0));
    }

    @Test
    public void filterBarSwitchedOnOpensShownWithTheToolsAtTheTop() {
        // Both preferences are written before reopening; the filter-bar switch makes the bar start
        // out shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("list_preference_tool_position", "top")
                .putBoolean("switch_preference_filter_bar", true).commit();
        openAllSpells();
        assertTrue(shown(list.getView(), R.id.layout_filtros));
        assertEquals("Hide filters", ((Button) list.getView().findViewById(R.id.btnShowFilter)).getText().toString());
        click(R.id.btnShowFilter);
        assertTrue(!shown(list.getView(), R.id.layout_filtros));
    }

    /** Taps the round icon of the named spell's row, as a user selects it. */
    public void select(String name) {
        int position = rows().indexOf(name);
        // setSelection scrolls the row on screen so its live child view can be tapped as a user
        // would. Subtracting the first visible position turns the adapter index into a child
        // index; a missing name gives -1 and fails.
        list.listView.setSelection(position);
        settle();
        View row = list.listView.getChildAt(position - list.listView.getFirstVisiblePosition());
        row.findViewById(R.id.imgView).performClick();
        // A second of clock time passes, so anything the tap posted with a delay runs before
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** Taps the action mode's item with this title (shown on the bar or in its overflow). */
    public void action(String title) {
        // The action mode's menu hangs off the ActionMenuView inside the contextual bar. Overflow
        // items belong to the same menu, so a lookup by title reaches them too.
        Menu menu = find(find(activity.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class).getMenu();
        // contentEquals compares against the CharSequence title, and every item whose title
        // matches is performed.
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        settle();
    }

    /** Runs the EditSpell or NewSpell the list started, lets {@code fill} work on it, and returns to the list. */
    public <T extends Activity> T runForResult(Class<T> type, java.util.function.Consumer<T> fill) {
        // Robolectric only records the start, so the intent is taken from the shadow and the
        // target screen is built from it by hand. Its result is fed back below with receiveResult.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The list activity is paused while the other screen runs and resumed afterwards, giving
        // it the lifecycle it would see on a device.
        controller.pause();
        T screen = Robolectric.buildActivity(type, started).setup().get();
        fill.accept(screen);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_spell));
        settle();
        // The screen must have finished on save, otherwise its result code and intent would not be
        // final.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        settle();
        return screen;
    }

    public static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Reads straight from DBHelper, so it checks what was saved rather than what the list
        // shows.
        for (spell s : new DBHelper(RuntimeEnvironment.getApplication()).ListarSpells("name", null))
            names.add(s.getName());
        return names;
    }

    @Test
    public void actionModeEditsCopiesAndDeletes() {
        // Level order comes first, so the edited spell's new level shows up as a group at the end.
        click(R.id.fabSort_allSpell);
        select("Stone Call");
        assertTrue(shown(list.getView(), R.id.layoutButtonsAddSpell));
        action("Edit");
        // After saving, Stone Call forms its own "[4]" group at the very end, so this spinner
        // position gives level 4.
        runForResult(EditSpell.class, edit -> ((Spinner) edit.findViewById(R.id.spnLevel_new_spell)).setSelection(4));
        assertEquals(Arrays.asList("[4]", "Stone Call"), rows().subList(rows().size() - 2, rows().size()));

        select("Ward Glyph");
        action("Copy");
        // Saving the copy unchanged adds a second Ward Glyph.
        runForResult(EditSpell.class, copy -> { });
        assertEquals(2, Collections.frequency(rows(), "Ward Glyph"));

        select("Dim Sight");
        action("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(!rows().contains("Dim Sight") && !storedNames().contains("Dim Sight"));
        // Eight are stored: the eight spells at the start, plus the copy, minus the deleted one.
        assertEquals(8, storedNames().size());
    }

    @Test
    public void editKeepsTheComponentsWhenTheMaterialNoteHasCommas() {
        DBHelper db = new DBHelper(activity);
        spell stone = db.TraerSpell(7);
        // The material note carries commas of its own; opening the editor and saving unchanged
        // must give back this exact string.
        stone.setComponents("V, M (moss, leaves, a pebble)");
        db.modificarSpell(stone, null);
        openAllSpells();
        select("Stone Call");
        action("Edit");
        runForResult(EditSpell.class, edit -> { });
        assertEquals("V, M (moss, leaves, a pebble)", db.TraerSpell(7).getComponents());
    }

    @Test
    public void aSpellSavedWithAnEmptyNameLeavesTheOthersListed() {
        select("Dim Sight");
        action("Edit");
        runForResult(EditSpell.class, edit -> ((EditText) edit.findViewById(R.id.txtName_newSpell)).setText(""));
        // An empty name sorts first. Its separator's name is a single space, so rows prints "[ ]"
        // rather than a level, and no other spell leaves the list.
        assertEquals(Arrays.asList("[ ]", "", "[M]", "Mending Touch"), rows().subList(0, 4));
        assertEquals(14, rows().size());
    }

    /** A spellbook made as the spellbook screens store it; classes are {class id, subclass id} pairs. */
    public static int newSpellbook(String name, int[]... classes) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        spellbook book = new spellbook();
        book.setName(name);
        book.setRace("1");
        book.setColor("#ff455A64");
        // The insert returns the new row id, cast to int, and each class row below is tied to it.
        int id = (int) db.insertarSpellList(book);
        for (int[] c : classes)
            db.insertarSpellbookClass(new spellbookClass(-1, c[0], c[1], 3, 3, 2, id, "#ff1E88E5"), null);
        return id;
    }

    /** Picks a row of the latest single-choice dialog and presses its positive button. */
    public static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the list row records it as the dialog's single choice before the positive
        // button reads it.
        dialog.getListView().performItemClick(dialog.getListView(), item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void selectAllAddsEverySpellToTheChosenSpellbookClass() {
        // The book has two classes, so the add flow asks for both a spellbook and a class.
        int book = newSpellbook("Mira", new int[]{8, 0}, new int[]{2, 9});
        select("Spark Bolt");
        action("Select all");
        // Select all takes all eight spells, and the action mode's title shows that count.
        assertEquals(8, list.SpellSeleccionado.size());
        assertEquals("8", list.mMode.getTitle().toString());
        click(R.id.btnAddSpellSeleccionado);
        // Two single-choice dialogs come in turn: row 0 is picked in the first, then row 1 in the
        // second.
        choose(0);
        choose(1);
        assertEquals("Spells added", ShadowToast.getTextOfLatestToast());
        List<String> prepared = new ArrayList<>();
        for (spell s : new DBHelper(activity).traerSpells_spellBook(book, "name"))
            if (s.getPrepared() == 1) prepared.add(s.getName());
        assertEquals(8, new DBHelper(activity).traerSpells_spellBook(book, "name").size());
        // All eight spells are added, but only three come back prepared.
        assertEquals(Arrays.asList("Mending Touch", "Spark Bolt", "Ward Glyph"), prepared);
        // After adding, the selection is emptied and the add-button bar is hidden.
        assertTrue(list.SpellSeleccionado.isEmpty() && !shown(list.getView(), R.id.layoutButtonsAddSpell));
    }

    @Test
    public void okWithoutChoosingAgainAddsToNoSpellbook() {
        int book = newSpellbook("Mira", new int[]{8, 0});
        select("Spark Bolt");
        click(R.id.btnAddSpellSeleccionado);
        // The first add picks row 0 and stores one spell. The second dialog's OK, pressed without
        // a pick, is refused with a toast, so the count stays at 1.
        choose(0);
        select("Ward Glyph");
        click(R.id.btnAddSpellSeleccionado);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Choose a spellbook", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DBHelper(activity).traerSpells_spellBook(book, "name").size());
    }

    /** Taps the named spell's row and returns the intent that opens its detail. */
    public Intent tapRow(String name) {
        int position = rows().indexOf(name);
        // The item click listener receives the row's position; getNextStartedActivity returns null
        // if the tap started nothing.
        list.listView.performItemClick(list.spellAdapter.getView(position, null, list.listView), position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }
}
