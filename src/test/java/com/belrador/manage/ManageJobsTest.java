/*
 * Robolectric tests for the Manage screens: classes, races, features, books, schools, sounds and
 * data fixes. Each is entered from MainActivity's drawer and checked against both the UI and
 * DBHelper. Robolectric only records the activities a screen starts, so next builds each target
 * from the recorded intent and keeps its controller in the static controllers map, and back hands
 * a finished child's result to its parent by hand. startApp clears that map, makes AsyncTask work
 * run inline and starts MainActivity. idle follows most steps so posted main-looper work lands
 * before a check, and the audio tests pair real files in the public audio folder with media info
 * registered through playable.
 */
package com.belrador.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrador.MainActivity;
import com.belrador.MainActivityTest;
import com.belrador.SpellDetail.SpellDetail;
import com.belrador.Spells.NewSpell;
import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.clase;
import com.belrador.db.feature;
import com.belrador.db.race;
import com.belrador.db.school;
import com.belrador.db.spell_subclass;
import com.belrador.main.AllSpellsJobsTest;
import com.belrador.manage.books.manageBooks;
import com.belrador.manage.clases.ActivityClass;
import com.belrador.manage.clases.SeleccionarSpell;
import com.belrador.manage.clases.manageClases;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.manage.fixData.ActivityFix;
import com.belrador.manage.races.ActivityRace;
import com.belrador.manage.races.manageRaces;
import com.belrador.manage.schools.manageSchools;
import com.belrador.manage.sound.AddSound;
import com.belrador.manage.sound.ManageSounds;
import com.belrador.spellbooks.NewSpellbook;
import com.spellsdd5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Manage section's jobs, each started from MainActivity → drawer "Manage" → its button. */
@RunWith(RobolectricTestRunner.class)
public class ManageJobsTest {

    /**
     * The app's main screen; manage and filterChoices open its drawer, so every job begins here.
     */
    MainActivity main;
    /**
     * Reads the database directly, to check what the screens saved.
     */
    DBHelper db;

    @Before
    public void startApp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // controllers is static, so entries left by an earlier test are dropped before this one
        // builds any screens.
        controllers.clear();
        main = MainActivityTest.start(Robolectric.buildActivity(MainActivity.class));
        db = new DBHelper(main);
    }

    @Test
    public void newClassWithSubclassBonusSpellAndFeatureIsListedAndOffered() throws Exception {
        manageClases list = manage(R.id.btnManageClases, manageClases.class);
        // The same menu id serves as "new" on both the class list and the race list.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        ActivityClass edit = next(list, ActivityClass.class);
        type(edit, R.id.txtNameNewClass, "Artificer");
        // Ticks prepare-spells and has-subclass, then picks a new type so the type field accepts
        // text.
        edit.findViewById(R.id.chkNeedPrepareSpells).performClick();
        edit.findViewById(R.id.chkHaveSubclass).performClick();
        edit.findViewById(R.id.rbtNewType).performClick();
        type(edit, R.id.txtNewType, "Specialist");
        ((EditText) addRow(edit, R.id.layout_add_subclass, R.id.btnAddNewItem).findViewById(R.id.editText)).setText("Alchemist");

        tab(edit, 1);
        // Position 0 of each subclass spinner is the class itself, as the Druid test shows, so
        // position 1 is the first subclass.
        select(edit.findViewById(R.id.spnListaSubclases), 1); // Alchemist
        // On the spells tab, the add button opens SeleccionarSpell.
        edit.findViewById(R.id.tabclass_fabAdd).performClick();
        // Picked at level 3, the spell is listed under a "BONUS 3RD LEVEL" header.
        pickSpell(edit, "Soothing Light", 3);
        assertEquals(Arrays.asList("BONUS 3RD LEVEL", "Soothing Light"), titles(edit.findViewById(R.id.viewerfrg)));

        // Tab 2 holds the features.
        tab(edit, 2);
        addFeature(edit, "Tinker", "Builds things.");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        assertEquals("Class saved", ShadowToast.getTextOfLatestToast());

        clase artificer = classNamed("Artificer");
        assertTrue(artificer.isPrepareSpell());
        assertEquals("Specialist", artificer.getType());
        // A subclass is stored as a class whose subclass field holds its parent class's id.
        assertEquals(artificer.getId(), classNamed("Alchemist").getSubClass());
        // The link stores the spell id (4, for the Soothing Light picked above) and the level 3
        // chosen in the dialog.
        spell_subclass link = db.traerCodigoSpells_Subclase(classNamed("Alchemist").getId(), 20, "level").get(0);
        assertEquals(4, link.getIdSpell());
        assertEquals(3, link.getLevel());
        assertEquals("Tinker", db.traerFeatures_Parent(artificer.getId(), "class").get(0).getName());
        // A freshly built list reads the saved class back from the database.
        list = Robolectric.buildActivity(manageClases.class).setup().get();
        // The "(1)" suffix counts subclasses; Monk, saved with none, is listed bare in a later
        // test.
        assertTrue(texts(list.findViewById(R.id.listViewExpandableClasesRaces)).contains("Artificer (1)"));
        // Drawer entry 1 is All spells, and its class filter offers the new class.
        MainActivityTest.openDrawerEntry(main, 1);
        Spinner classes = main.findViewById(R.id.spnClass);
        assertTrue(items(classes).contains("Artificer"));
        NewSpellbook book = Robolectric.buildActivity(NewSpellbook.class).setup().get();
        // The add-class dialog of a new spellbook lists Alchemist once Artificer is the chosen
        // class.
        book.findViewById(R.id.newSpellbook_btnAddClass).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        Spinner bookClass = choice.findViewById(R.id.newSpellbookClass_spnClase);
        select(bookClass, items(bookClass).indexOf("Artificer"));
        assertTrue(items(choice.findViewById(R.id.newSpellbookClass_spnSubclase)).contains("Alchemist"));
    }

    @Test
    public void editClassFromItsRowKeepsChangesAcrossTabsThenDeleteRemovesOnlyItsData() throws Exception {
        ActivityClass edit = editClass("Druid (1)");
        assertEquals("Druid", ((EditText) edit.findViewById(R.id.txtNameNewClass)).getText().toString());
        tab(edit, 1);
        select(edit.findViewById(R.id.spnListaSubclases), 1); // Circle of Stones
        ListView spells = edit.findViewById(R.id.viewerfrg).findViewById(R.id.listViewSlots);
        // Tapping the round icon of Quick Shield removes it from Circle of Stones.
        row(spells, "Quick Shield").findViewById(R.id.imgView).performClick();
        idle();
        tab(edit, 2);
        // The feature goes to Circle of Stones, at position 1 of the features tab's spinner.
        select(edit.findViewById(R.id.spnListaSubclases_feature), 1);
        addFeature(edit, "Stone Skin", "Hard as rock.");
        tab(edit, 1); // the removed spell stays removed after a tab round-trip
        assertEquals(new ArrayList<String>(), titles(edit.findViewById(R.id.viewerfrg)));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        // Saving an existing class asks for confirmation first.
        yes();
        // Id 10 is the subclass both edits went to: its spell links are gone, and its only feature
        // is the new one.
        assertTrue(db.traerCodigoSpells_Subclase(10, 20, "level").isEmpty());
        assertEquals("Stone Skin", db.traerFeatures_Parent(10, "class").get(0).getName());

        manageClases list = Robolectric.buildActivity(manageClases.class).setup().get();
        editGroup(list, "Druid (1)");
        edit = next(list, ActivityClass.class);
        // The class screen's delete item also asks for confirmation.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_spell_class));
        idle();
        yes();
        assertEquals("Class deleted", ShadowToast.getTextOfLatestToast());
        assertNull(classNamed("Druid"));
        assertNull(classNamed("Circle of Stones"));
        assertTrue(db.traerFeatures_Parent(10, "class").isEmpty());
        // Only Druid's data goes; the Cleric, id 2, keeps its feature.
        assertEquals("Channel Power", db.traerFeatures_Parent(2, "class").get(0).getName()); // Cleric's
    }

    @Test
    public void subclassChosenOnBothTabsThenDeletedOnGeneralLeavesTheTabsWorking() throws Exception {
        ActivityClass edit = editClass("Druid (1)");
        tab(edit, 1);
        select(edit.findViewById(R.id.spnListaSubclases), 1); // Circle of Stones
        tab(edit, 2);
        select(edit.findViewById(R.id.spnListaSubclases_feature), 1);
        tab(edit, 0);
        ((ViewGroup) edit.findViewById(R.id.layout_add_subclass)).getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        // Removing the subclass row on the general tab shrinks both tab spinners to the class
        // alone, even though each had the subclass selected.
        tab(edit, 2);
        assertEquals(Arrays.asList("Druid"), items(edit.findViewById(R.id.spnListaSubclases_feature)));
        tab(edit, 1);
        assertEquals(Arrays.asList("Druid"), items(edit.findViewById(R.id.spnListaSubclases)));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        yes();
        // After saving, the removed subclass is gone from the database.
        assertNull(classNamed("Circle of Stones"));
    }

    @Test
    public void classDeletedAfterRotationTakesItsOwnRowToo() throws Exception {
        manageClases list = manage(R.id.btnManageClases, manageClases.class);
        editGroup(list, "Druid (1)");
        // controllers gives back the controller next built, which recreate needs.
        ActivityController<?> screen = controllers.get(next(list, ActivityClass.class));
        screen.recreate();
        idle();
        // recreate makes a new instance, so the screen must be fetched again after it.
        ActivityClass edit = (ActivityClass) screen.get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_spell_class));
        idle();
        yes();
        // Deleting from the recreated screen still removes the class and its subclass.
        assertNull(classNamed("Druid"));
        assertNull(classNamed("Circle of Stones"));
    }

    @Test
    public void classSavedWithoutSubclassesOpensInEditAndSavesAgain() throws Exception {
        manageClases list = manage(R.id.btnManageClases, manageClases.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        ActivityClass edit = next(list, ActivityClass.class);
        // No subclass box is ticked, so the class is saved with none.
        type(edit, R.id.txtNameNewClass, "Monk");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        assertEquals("Class saved", ShadowToast.getTextOfLatestToast());

        list = Robolectric.buildActivity(manageClases.class).setup().get();
        // Without subclasses, the group header reads just "Monk".
        editGroup(list, "Monk");
        edit = next(list, ActivityClass.class);
        type(edit, R.id.txtNameNewClass, "Mystic");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        yes();
        assertNull(classNamed("Monk"));
        // The renamed class is stored under a positive id, and the old name is gone.
        assertTrue(classNamed("Mystic").getId() > 0);
    }

    @Test
    public void newRaceWithSubraceAndFeatureSurvivesRotationThenEditAndDelete() throws Exception {
        manageRaces list = manage(R.id.btnManageRaces, manageRaces.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        // Built by hand rather than through next, so this controller is at hand for recreate.
        ActivityController<ActivityRace> controller = Robolectric.buildActivity(ActivityRace.class, shadowOf(list).getNextStartedActivity()).setup();
        type(controller.get(), R.id.txtNameNewClass, "Dwarf");
        // Rotation comes right after typing the name, and the name must come back in the new
        // instance.
        controller.recreate();
        idle();
        ActivityRace edit = controller.get();
        // A round trip through the features tab happens before any subrace exists.
        tab(edit, 1);
        tab(edit, 0);
        edit.findViewById(R.id.chkHaveSubclass).performClick();
        ((EditText) addRow(edit, R.id.layout_add_subclass, R.id.btnAddNewItem).findViewById(R.id.editText)).setText("Hill");
        tab(edit, 1);
        // Position 1 is Hill, the new subrace.
        select(edit.findViewById(R.id.spnListaSubclases_feature), 1); // Hill
        addFeature(edit, "Stout", "Resists poison.");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        race hill = raceNamed("Hill");
        // A subrace stores its parent race's id, just as a subclass does.
        assertEquals(raceNamed("Dwarf").getId(), hill.getSubRace());
        assertEquals("Stout", db.traerFeatures_Parent(hill.getId(), "race").get(0).getName());

        list = Robolectric.buildActivity(manageRaces.class).setup().get();
        editGroup(list, "Dwarf (1)");
        edit = next(list, ActivityRace.class);
        // Opened from its row, the screen is titled for editing.
        assertEquals("Edit race", edit.getSupportActionBar().getTitle().toString());
        assertTrue(texts(edit.findViewById(R.id.layout_add_subclass)).contains("Hill"));
        tab(edit, 1);
        select(edit.findViewById(R.id.spnListaSubclases_feature), 1);
        // Tapping the round icon of Stout removes that feature.
        row(edit.findViewById(R.id.viewerfrg_feature).findViewById(R.id.listViewSlots), "Stout").findViewById(R.id.imgView).performClick();
        tab(edit, 0);
        tab(edit, 1); // the removed feature stays removed after a tab round-trip
        assertEquals(new ArrayList<String>(), titles(edit.findViewById(R.id.viewerfrg_feature)));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_spell_class));
        idle();
        yes();
        assertNull(raceNamed("Dwarf"));
        assertNull(raceNamed("Hill"));
        assertTrue(db.traerFeatures_Parent(hill.getId(), "race").isEmpty());
        assertEquals(10, db.TraerClases().size()); // the class sharing Hill's id is still there
        list = Robolectric.buildActivity(manageRaces.class).setup().get();
        // Dwarf is gone from the list; Elf keeps its one subrace and Human has none.
        assertEquals(Arrays.asList("Elf (1)", "Human"), texts(list.findViewById(R.id.listViewExpandableClasesRaces)));
    }

    @Test
    public void blankSubraceRowLeftWhileAnotherIsRenamedSavesTheNameAndNoNamelessSubrace() throws Exception {
        manageRaces list = manage(R.id.btnManageRaces, manageRaces.class);
        editGroup(list, "Elf (1)");
        ActivityRace edit = next(list, ActivityRace.class);
        // The new row sits last, so the existing subrace stays at child 0.
        addRow(edit, R.id.layout_add_subclass, R.id.btnAddNewItem); // left blank
        EditText wood = ((ViewGroup) edit.findViewById(R.id.layout_add_subclass)).getChildAt(0).findViewById(R.id.editText);
        // The field passes through empty before taking the new name, as when a user clears and
        // retypes it.
        wood.setText("");
        wood.setText("High Elf");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        yes();
        List<String> stored = new ArrayList<>();
        for (race r : db.TraerRaces(null)) stored.add(r.getName());
        // The renamed subrace is saved, and the blank row adds no race.
        assertEquals(Arrays.asList("Elf", "High Elf", "Human"), stored);
    }

    @Test
    public void featureEditorChangesCountersAttachesViewsDetachesSpellAndRefusesNoDescription() throws Exception {
        ActivityClass edit = editClass("Cleric (1)");
        tab(edit, 2);
        ListView features = edit.findViewById(R.id.viewerfrg_feature).findViewById(R.id.listViewSlots);
        // row scrolls until Channel Power's row is on screen; its position for the click then
        // comes from the list itself.
        View channel = row(features, "Channel Power");
        features.performItemClick(channel, features.getPositionForView(channel), 0);
        idle();
        ActivityFeature feat = next(edit, ActivityFeature.class);
        ViewGroup counters = feat.findViewById(R.id.layout_add_counter_feature);
        // The first counter row reads level 2 with 1 use, as the spinners' displayed text.
        assertEquals(Arrays.asList("2", "1"), selected(counters.getChildAt(0)));
        select(counters.getChildAt(0).findViewById(R.id.spnTotalCounter_feature), 1); // level 2 → 2 uses
        View added = addRow(feat, R.id.layout_add_counter_feature, R.id.btnAddNewCounter);
        // On both spinners the value is the position plus one: level position 9 is level 10 and
        // total position 3 is 4 uses, as position 1 gave 2 uses above.
        select(added.findViewById(R.id.spnLevelCounter_feature), 9);
        select(added.findViewById(R.id.spnTotalCounter_feature), 3); // level 10 → 4 uses

        feat.findViewById(R.id.btnAttachSpell_feature).performClick();
        // Level 0 skips the level dialog, which is shown only when picking class spells.
        pickSpell(feat, "Soothing Light", 0);
        assertEquals("Soothing Light", ((TextView) feat.findViewById(R.id.layoutIncludeSpellAttached).findViewById(R.id.text)).getText().toString());
        // Viewing the attached spell starts SpellDetail with that spell's id, 4, as the only entry
        // of its id list.
        feat.findViewById(R.id.btnVerSpell_feature).performClick();
        Intent detail = shadowOf(feat).getNextStartedActivity();
        assertEquals(SpellDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(Arrays.asList(4), detail.getIntegerArrayListExtra("LISTA_CODIGOS_SPELLS"));
        // Removing the attached spell brings the attach button back.
        feat.findViewById(R.id.layoutIncludeSpellAttached).findViewById(R.id.imgView).performClick();
        assertEquals(View.VISIBLE, feat.findViewById(R.id.btnAttachSpell_feature).getVisibility());
        feat.findViewById(R.id.btnAttachSpell_feature).performClick();
        // Quick Shield is saved as spell id 5, checked below.
        pickSpell(feat, "Quick Shield", 0);
        feat.findViewById(R.id.rbtOptional_feature).performClick();
        // Position 2 is level 3 on this spinner.
        select(feat.findViewById(R.id.spnLevel_feature), 2);

        // A description of a single space counts as empty: the editor stays open and marks the
        // field.
        type(feat, R.id.txtDescription_feature, " ");
        feat.onOptionsItemSelected(new RoboMenuItem(R.id.action_done_feature));
        assertFalse(feat.isFinishing());
        assertEquals("Description is required!", ((EditText) feat.findViewById(R.id.txtDescription_feature)).getError().toString());
        type(feat, R.id.txtDescription_feature, "Turns things.");
        feat.onOptionsItemSelected(new RoboMenuItem(R.id.action_done_feature));
        // The feature's result goes back to the class screen, which then saves the class.
        back(edit, feat);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_class));
        idle();
        yes();

        feature saved = db.traerFeatures_Parent(2, "class").get(0);
        assertEquals("Turns things.", saved.getDescription());
        assertTrue(saved.isOptional());
        assertEquals(3, saved.getLevel());
        assertEquals(5, saved.getId_spell());
        // Level,uses pairs joined by ";": the edited first row 2,2, then the two rows already
        // stored, then the new 10,4 appended last.
        assertEquals("2,2;6,2;18,3;10,4", db.traercounter_parent(saved.getId()).getTotalXLevel());
    }

    @Test
    public void aFeatureTakesOneSpellAndASecondTapIsRefusedAfterAClassFilter() throws Exception {
        manageClases list = manage(R.id.btnManageClases, manageClases.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        ActivityClass edit = next(list, ActivityClass.class);
        // A new, empty class on its features tab; the add button opens the feature editor.
        tab(edit, 2);
        edit.findViewById(R.id.tabclass_fabAdd).performClick();
        ActivityFeature feat = next(edit, ActivityFeature.class);
        feat.findViewById(R.id.btnAttachSpell_feature).performClick();
        SeleccionarSpell pick = next(feat, SeleccionarSpell.class);
        row(pick.findViewById(R.id.listView), "Soothing Light").findViewById(R.id.imgView).performClick();
        // Half a second lets the delayed work after the tick run, as in pickSpell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pick.findViewById(R.id.fabFilter_allSpell).performClick();
        select(pick.findViewById(R.id.spnClass), items(pick.findViewById(R.id.spnClass)).indexOf("Cleric"));
        // The picker's class filter also works on loopers other than the main one, so the fuller
        // settle is used.
        AllSpellsJobsTest.settle();
        row(pick.findViewById(R.id.listView), "Ward Glyph").findViewById(R.id.imgView).performClick(); // the Dawn Domain's bonus spell
        // With one spell already ticked, a second tick is refused with this toast.
        assertEquals("Only can attach one spell", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void booksAddEditDeleteAndTheBookIsOfferedToNewSpellAndTheFilter() throws Exception {
        manageBooks books = manage(R.id.btnManageBooks, manageBooks.class);
        ListView rows = books.findViewById(R.id.listView_books);
        books.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_book));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtName_book)).setText("Tome of Changes");
        d.findViewById(R.id.btnSave_DialogBook).performClick(); // no abbreviation: refused
        // The refused dialog stays open.
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.txtAbrev_book)).setText("TC");
        d.findViewById(R.id.btnSave_DialogBook).performClick();
        idle();
        // The rows are FSB, SSB and the new book, so child 2 is the new one.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        d = ShadowDialog.getLatestDialog();
        assertEquals("TC", ((EditText) d.findViewById(R.id.txtAbrev_book)).getText().toString());
        ((EditText) d.findViewById(R.id.txtAbrev_book)).setText("TCE");
        d.findViewById(R.id.btnSave_DialogBook).performClick();
        idle();
        rows.getChildAt(0).findViewById(R.id.imgView).performClick(); // delete FSB
        idle();
        yes();
        // Each row gives three texts: the abbreviation, the name, and an empty third.
        assertEquals(Arrays.asList("SSB", "Second Sample Book", "", "TCE", "Tome of Changes", ""), texts(rows));
        List<String> stored = new ArrayList<>();
        for (book b : db.traerBooks()) stored.add(b.getAbreviatura() + " " + b.getName());
        assertEquals(Arrays.asList("SSB Second Sample Book", "TCE Tome of Changes"), stored);

        NewSpell newSpell = Robolectric.buildActivity(NewSpell.class).setup().get();
        // The new book reaches the new-spell spinner by its abbreviation and the filter choice by
        // its name.
        assertTrue(items(newSpell.findViewById(R.id.spnBook_new_spell)).contains("TCE"));
        assertTrue(filterChoices(R.id.LayoutFiltros_LinLayBook).contains("Tome of Changes"));
    }

    @Test
    public void schoolsAddEditDeleteAndTheSchoolIsOfferedToNewSpellAndTheFilter() throws Exception {
        manageSchools schools = manage(R.id.btnManageSchool, manageSchools.class);
        ListView rows = schools.findViewById(R.id.listView_books);
        schools.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_book));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnSave_DialogSchool).performClick(); // no name: refused
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.txtName_School)).setText("Chronurgy");
        d.findViewById(R.id.btnSave_DialogSchool).performClick();
        idle();
        // row scrolls until the new school's row is on screen.
        View last = row(rows, "Chronurgy");
        rows.performItemClick(last, rows.getPositionForView(last), 0);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtName_School)).setText("Chronomancy");
        d.findViewById(R.id.btnSave_DialogSchool).performClick();
        idle();
        // The list goes back to the top so Abjuration's row is laid out.
        rows.setSelection(0);
        idle();
        row(rows, "Abjuration").findViewById(R.id.imgView).performClick();
        idle();
        yes();
        List<String> stored = new ArrayList<>();
        for (school s : db.traerSchools()) stored.add(s.getName());
        assertFalse(stored.contains("Abjuration"));
        assertTrue(stored.contains("Chronomancy"));
        // One school was added and one deleted, leaving eight.
        assertEquals(8, stored.size());

        NewSpell newSpell = Robolectric.buildActivity(NewSpell.class).setup().get();
        assertTrue(items(newSpell.findViewById(R.id.spnSchool_new_spell)).contains("Chronomancy"));
        assertTrue(filterChoices(R.id.LayoutFiltros_LinLaySchool).contains("Chronomancy"));
    }

    @Test
    public void soundsArePlayedStoppedDeletedAndAddedFromTheDevice() throws Exception {
        // Both permissions are granted up front, so the screens go straight to the files and the
        // recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The audio folder is made and one file written, so the list starts with one sound.
        audio("").mkdirs();
        Files.write(audio("Bell.mp3").toPath(), new byte[]{1, 2, 3});
        playable(audio("Bell.mp3"));
        ManageSounds sounds = manage(R.id.btnManageSounds, ManageSounds.class);
        ListView rows = sounds.findViewById(R.id.sounds_listView);
        // The listed name drops the ".mp3" extension.
        assertEquals("Bell", ((TextView) rows.getChildAt(0).findViewById(R.id.txtNameSound)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.imgViewPlayPause).performClick();
        // 1.5 seconds of clock time let playback start and the count view appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The screen's private player, read by reflection.
        ShadowMediaPlayer player = shadowOf(field(sounds, "mediaPlayer", android.media.MediaPlayer.class));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.sound_txtCount).getVisibility());
        rows.getChildAt(0).findViewById(R.id.imgViewPlayPause).performClick();
        idle();
        // A second tap on the same row stops the player and releases it, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        sounds.findViewById(R.id.sound_fabAddLibrary).performClick();
        // The add-from-library button asks the system for content through ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult picker = shadowOf(sounds).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri horn = Uri.parse("content://com.android.providers.downloads.documents/document/Horn.mp3");
        // The picked uri must be readable through the content resolver, so a stream is registered
        // for it.
        shadowOf(sounds.getContentResolver()).registerInputStream(horn, new ByteArrayInputStream(new byte[]{4, 5}));
        shadowOf(sounds).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(horn));
        // The folder is read back only after the screen pauses and resumes.
        resume(sounds);
        // The picked bytes are copied under the last segment of the uri's path.
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(audio("Horn.mp3").toPath()));
        assertEquals(Arrays.asList("Bell", "Horn"), soundNames(rows));

        // The delete button of Bell's row, found through its name view.
        row(rows, "Bell", R.id.txtNameSound).findViewById(R.id.btnDeleteSound).performClick();
        yes();
        assertEquals("The sound was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(audio("Bell.mp3").exists());
        assertEquals(Arrays.asList("Horn"), soundNames(rows));
    }

    @Test
    public void recordASoundThenChooseItForANewSpell() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ManageSounds sounds = manage(R.id.btnManageSounds, ManageSounds.class);
        // The record button opens AddSound.
        sounds.findViewById(R.id.sound_fabAddRecord).performClick();
        AddSound rec = next(sounds, AddSound.class);
        rec.findViewById(R.id.btnRecordSound).performClick();
        idle();
        // The take lives in the screen's external cache as mysound.mp3.
        File take = new File(rec.getExternalCacheDir(), "mysound.mp3");
        Files.write(take.toPath(), new byte[]{9}); // what the microphone gave MediaRecorder
        // Two seconds of recording pass before the second tap stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rec.findViewById(R.id.btnRecordSound).performClick();
        idle();
        assertEquals("Play", ((TextView) rec.findViewById(R.id.txtMessageButton)).getText().toString());
        playable(take);
        // With media info registered, play starts and the label turns to Stop.
        rec.findViewById(R.id.btnPlay).performClick();
        idle();
        assertEquals("Stop", ((TextView) rec.findViewById(R.id.txtMessageButton)).getText().toString());
        // Stop, then discard: the record button is offered again.
        rec.findViewById(R.id.btnPlay).performClick();
        rec.findViewById(R.id.btnDiscard).performClick();
        assertEquals(View.VISIBLE, rec.findViewById(R.id.btnRecordSound).getVisibility());
        // A second take whose bytes replace the first take's.
        rec.findViewById(R.id.btnRecordSound).performClick();
        Files.write(take.toPath(), new byte[]{7, 7});
        rec.findViewById(R.id.btnRecordSound).performClick();
        idle();
        // Save asks for a name in a dialog.
        rec.findViewById(R.id.btnSave).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txtName_sound)).setText("Zap");
        name.findViewById(R.id.btnSave_DialogSound).performClick();
        idle();
        assertTrue(rec.isFinishing());
        // The take is copied into the audio folder under the given name plus ".mp3", holding the
        // second take's bytes.
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(audio("Zap.mp3").toPath()));
        // After a pause and resume, the list shows only the new sound.
        resume(sounds);
        assertEquals(Arrays.asList("Zap"), soundNames(sounds.findViewById(R.id.sounds_listView)));

        NewSpell newSpell = Robolectric.buildActivity(NewSpell.class).setup().get();
        // Tapping NewSpell's sound row starts ManageSounds in select mode, marked by the TYPE
        // extra "select".
        newSpell.findViewById(R.id.LayoutNewSpell_LinLaySound).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(newSpell).getNextStartedActivityForResult();
        assertEquals("select", choose.intent.getStringExtra("TYPE"));
        ManageSounds select = Robolectric.buildActivity(ManageSounds.class, choose.intent).setup().get();
        idle();
        ListView rows = select.findViewById(R.id.sounds_listView);
        // Picking row 0 and pressing OK returns that sound's name in NAME_SOUND.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        select.findViewById(R.id.sound_btnOk).performClick();
        assertEquals("Zap", shadowOf(select).getResultIntent().getStringExtra("NAME_SOUND"));
        // The result is fed back to NewSpell, which then shows the name.
        shadowOf(newSpell).receiveResult(choose.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Zap", ((TextView) newSpell.findViewById(R.id.LayoutNewSpell_txtSound)).getText().toString());
    }

    @Test
    public void aFailedPlayOrSaveKeepsTheRecordingAndLeavingFreesTheRecorder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AddSound rec = Robolectric.buildActivity(AddSound.class).setup().get();
        TextView message = rec.findViewById(R.id.txtMessageButton);
        rec.findViewById(R.id.btnRecordSound).performClick();
        File take = new File(rec.getExternalCacheDir(), "mysound.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rec.findViewById(R.id.btnRecordSound).performClick();
        idle();
        // Stopping the recording releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(field(rec, "mediaRecorder", MediaRecorder.class)).getState());

        // The take cannot be read: play stays ready and a later tap does not crash.
        ShadowMediaPlayer.addException(DataSource.toDataSource(take.getAbsolutePath()), new IOException("unreadable"));
        rec.findViewById(R.id.btnPlay).performClick();
        idle();
        assertEquals("Play", message.getText().toString());
        rec.findViewById(R.id.btnPlay).performClick();
        idle();

        // The copy fails (no take in the cache): the screen stays open and says so.
        rec.findViewById(R.id.btnSave).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtName_sound)).setText("Lost");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave_DialogSound).performClick();
        idle();
        assertFalse(rec.isFinishing());
        // The copy fails because the cache holds no file, so the screen stays open and says so in
        // a toast.
        assertEquals("The sound could not be saved", ShadowToast.getTextOfLatestToast());

        // A take played to its end, then back: the confirmation is asked and the screen stays.
        Files.write(take.toPath(), new byte[]{5});
        // Clears the exception registered above, so the new take can play.
        ShadowMediaPlayer.resetStaticState();
        playable(take);
        rec.findViewById(R.id.btnPlay).performClick();
        shadowOf(field(rec, "mediaPlayer", MediaPlayer.class)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // a released player refuses calls, as on a device
        // Four seconds is past the 3000 ms duration that playable sets, so playback completes and
        // the label returns to Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Play", message.getText().toString());
        // Back with an unsaved take asks for confirmation, and the screen stays open.
        rec.onBackPressed();
        idle();
        assertFalse(rec.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Leaving while recording frees the microphone.
        ActivityController<AddSound> leave = Robolectric.buildActivity(AddSound.class).setup();
        leave.get().findViewById(R.id.btnRecordSound).performClick();
        // Read while recording, so the released check below looks at the very instance that was in
        // use.
        MediaRecorder recorder = field(leave.get(), "mediaRecorder", MediaRecorder.class);
        leave.get().onBackPressed();
        // pause, stop and destroy run the lifecycle a device gives a screen that is left.
        leave.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void aSoundFileWithoutExtensionIsListedAndChosenForANewSpell() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        audio("").mkdirs();
        // A file named without any extension.
        Files.write(audio("Gong").toPath(), new byte[]{1});
        NewSpell newSpell = Robolectric.buildActivity(NewSpell.class).setup().get();
        newSpell.findViewById(R.id.LayoutNewSpell_LinLaySound).performClick();
        ManageSounds select = next(newSpell, ManageSounds.class);
        ListView rows = select.findViewById(R.id.sounds_listView);
        // It is listed under its plain name.
        assertEquals(Arrays.asList("Gong"), soundNames(rows));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        select.findViewById(R.id.sound_btnOk).performClick();
        assertEquals("Gong", shadowOf(select).getResultIntent().getStringExtra("NAME_SOUND"));
    }

    @Test
    public void fixDataListsLinksByClassDeletesOneAndOpensAfterALinkedSpellIsDeleted() throws Exception {
        ActivityFix fix = manage(R.id.btnFixData, ActivityFix.class);
        ListView rows = fix.findViewById(R.id.listViewFixSpells);
        // Each link gives four rows: the subclass header, the spell, the level it is gained at,
        // then the header again.
        assertEquals(Arrays.asList("DAWN DOMAIN", "Ward Glyph", "Gain at 1st level", "DAWN DOMAIN",
                "CIRCLE OF STONES", "Quick Shield", "Gain at 3rd level", "CIRCLE OF STONES"), texts(rows));
        // The round icon of Quick Shield's row removes that link after confirmation.
        row(rows, "Quick Shield", R.id.row_txtTitle).findViewById(R.id.imgView).performClick();
        yes();
        // One link remains, Dawn Domain's.
        assertEquals(1, db.traerAllSpells_SubClase().size());
        assertFalse(texts(rows).contains("Quick Shield"));

        db.eliminarSpell(3); // Ward Glyph, still linked to Dawn Domain
        fix = Robolectric.buildActivity(ActivityFix.class).setup().get();
        idle();
        // A link whose spell is gone shows "Deleted spell" in place of a name.
        assertEquals(Arrays.asList("DAWN DOMAIN", "Deleted spell", "Gain at 1st level", "DAWN DOMAIN"), texts(fix.findViewById(R.id.listViewFixSpells)));

        // The second tab, Features, shows the features page, whose help still answers after a rotation.
        ActivityController<ActivityFix> fixScreen = Robolectric.buildActivity(ActivityFix.class).setup();
        // Tab 1 is the features page.
        tab(fixScreen.get(), 1);
        fixScreen.get().findViewById(R.id.btnHelp_class_feature).performClick();
        // The help button must still respond after recreate rebuilds the page.
        fixScreen.recreate();
        idle();
        fixScreen.get().findViewById(R.id.btnHelp_class_feature).performClick();
        idle();
    }

    // ---- helpers -------------------------------------------------------------------------------

    static void idle() {
        // Only the main looper is idled, unlike AllSpellsJobsTest.settle, which also idles the
        // others.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer "Manage", "Manage classes", then the class group's edit; returns the class screen. */
    ActivityClass editClass(String group) throws Exception {
        manageClases list = manage(R.id.btnManageClases, manageClases.class);
        editGroup(list, group);
        return next(list, ActivityClass.class);
    }

    /** Drawer "Manage", then one of its buttons; returns the screen it opens. */
    <T extends Activity> T manage(int button, Class<T> screen) throws Exception {
        // Drawer entry 2 is Manage.
        MainActivityTest.openDrawerEntry(main, 2);
        main.findViewById(button).performClick();
        return next(main, screen);
    }

    /**
     * Keyed by each activity next built, so resume and the rotation test can reach its controller;
     * it is static, hence cleared in startApp.
     */
    static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes and removes the next recorded start; if nothing was started it is null, and the
        // next line fails with NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // setup runs create through resume and visible before the screen is returned.
        ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
        controllers.put(c.get(), c);
        idle();
        return c.get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void back(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        // The child was built from the very intent its parent recorded, so passing
        // child.getIntent() lets receiveResult match the pending request.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The user returns to the screen: it pauses and resumes. */
    static void resume(Activity a) {
        // Works only for screens built through next, since others have no entry in controllers.
        controllers.get(a).pause().resume();
        idle();
    }

    /** In SeleccionarSpell: ticks the spell, taps "done" and, for class spells (level > 0), picks the level. */
    static void pickSpell(Activity host, String name, int level) throws Exception {
        SeleccionarSpell pick = next(host, SeleccionarSpell.class);
        row(pick.findViewById(R.id.listView), name).findViewById(R.id.imgView).performClick();
        // Half a second lets the tick's delayed work start the action mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Object list = pick.getSupportFragmentManager().findFragmentById(R.id.frmAllSpells);
        // The list fragment's action mode, read by reflection; item 0 of its menu is the done
        // action.
        Menu actions = field(list, "mMode", android.view.ActionMode.class).getMenu();
        actions.performIdentifierAction(actions.getItem(0).getItemId(), 0);
        idle();
        if (level > 0) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The level dialog holds a NumberPicker somewhere in its view tree.
            find(d.getWindow().getDecorView(), NumberPicker.class).setValue(level);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        back(host, pick);
    }

    /** On the open Features tab: taps "Add", fills in the new feature and hands it back to host. */
    static void addFeature(Activity host, String name, String description) {
        host.findViewById(R.id.tabclass_fabAdd).performClick();
        ActivityFeature feat = next(host, ActivityFeature.class);
        type(feat, R.id.txtName_feature, name);
        type(feat, R.id.txtDescription_feature, description);
        feat.onOptionsItemSelected(new RoboMenuItem(R.id.action_done_feature));
        back(host, feat);
    }

    /** Taps an "Add" button that sits last in its container; returns the new row above it. */
    static View addRow(Activity a, int container, int button) {
        a.findViewById(button).performClick();
        idle();
        ViewGroup rows = a.findViewById(container);
        // The button sits last, so the new row is the child just before it.
        return rows.getChildAt(rows.getChildCount() - 2);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // idle runs what the text listeners posted before the next step.
        idle();
    }

    static void select(View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        idle();
    }

    static void tab(Activity a, int index) {
        // The tab layout's first child holds one view per tab, in tab order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs_class)).getChildAt(0);
        strip.getChildAt(index).performClick();
        idle();
    }

    /**
     * Confirms the latest dialog through its positive button.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the edit button of the class or race row titled header. */
    static void editGroup(Activity list, String header) {
        ExpandableListView groups = list.findViewById(R.id.listViewExpandableClasesRaces);
        // Only group rows currently laid out are searched; the list is not scrolled.
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView t = groups.getChildAt(i).findViewById(R.id.lblListHeader);
            if (t != null && t.getText().toString().equals(header)) {
                groups.getChildAt(i).findViewById(R.id.btnEditListHeader).performClick();
                return;
            }
        }
        throw new AssertionError(header + " not in " + texts(groups));
    }

    static View row(ListView list, String name) {
        // Rows are matched on their R.id.text view unless another title id is given.
        return row(list, name, R.id.text);
    }

    /** Scrolls the list until the row whose titleId reads name is on screen. */
    static View row(ListView list, String name, int titleId) {
        for (int p = 0; p < list.getCount(); p++) {
            // Each position is scrolled to in turn and the laid-out children are scanned, so a row
            // far down is still reached; the first match wins.
            list.setSelection(p);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(titleId);
                if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + texts(list));
    }

    /** The titles (headers and names) shown by a class tab's list. */
    static List<String> titles(View tab) {
        ListView list = tab.findViewById(R.id.listViewSlots);
        List<String> out = new ArrayList<>();
        // Only rows currently laid out are read; a header row gives its header text and any other
        // row gives its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_group_name);
            TextView name = list.getChildAt(i).findViewById(R.id.text);
            out.add((header != null ? header : name).getText().toString());
        }
        return out;
    }

    /** The sound names shown, sorted (the app lists the folder in the file system's order). */
    static List<String> soundNames(ListView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtNameSound)).getText().toString());
        java.util.Collections.sort(out);
        return out;
    }

    static List<String> selected(View counterRow) {
        // Level first, then total, as the spinners' displayed text.
        return Arrays.asList(((Spinner) counterRow.findViewById(R.id.spnLevelCounter_feature)).getSelectedItem().toString(),
                ((Spinner) counterRow.findViewById(R.id.spnTotalCounter_feature)).getSelectedItem().toString());
    }

    static List<String> items(View spinner) {
        List<String> out = new ArrayList<>();
        // Every item is read, not only the ones on screen, as toString text.
        for (int i = 0; i < ((Spinner) spinner).getCount(); i++) out.add(((Spinner) spinner).getItemAtPosition(i).toString());
        return out;
    }

    /** All spells → its filter page → the Books or Schools choice: the names it offers. */
    List<String> filterChoices(int row) throws Exception {
        // Drawer entry 1 is All spells, whose filter page rows lie in main's view tree, so the row
        // can be clicked from main.
        MainActivityTest.openDrawerEntry(main, 1);
        main.findViewById(row).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        // Reads every item of the dialog list's adapter, whether shown or not.
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) out.add(d.getListView().getAdapter().getItem(i).toString());
        return out;
    }

    /** Visible texts below v, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree; Buttons and EditTexts count as TextViews here.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * The same depth-first search as AllSpellsJobsTest.find, with no bound on the type.
     */
    static <V> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static <F> F field(Object owner, String name, Class<F> type) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(owner));
    }

    /**
     * Files in the public audio folder that the sound screens list and copy into.
     */
    static File audio(String name) {
        return new File(Environment.getExternalStoragePublicDirectory("5th_Edition_Spellbook/Audio"), name);
    }

    static void playable(File file) {
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    clase classNamed(String name) {
        // Returns the first class with exactly that name, or null.
        for (clase c : db.TraerClases()) if (c.getName().equals(name)) return c;
        return null;
    }

    race raceNamed(String name) {
        // Returns the first race with exactly that name, or null, reading every stored race.
        for (race r : db.TraerRaces(null)) if (r.getName().equals(name)) return r;
        return null;
    }
}
