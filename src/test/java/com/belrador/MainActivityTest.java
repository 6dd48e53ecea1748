/*
 * Robolectric tests of MainActivity's start-up section and its navigation drawer. start and
 * openDrawerEntry are public static helpers that other tests reuse. start runs the activity
 * through its lifecycle and drains the main looper. openDrawerEntry taps a drawer row and advances
 * the looper past the app's selection delay. The tests check that the default-section preference
 * picks the first fragment and title, that drawer rows 0 to 3 swap fragments, and that rows 4 to 6
 * start activities.
 */
package com.belrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.belrador.Import.Import;
import com.belrador.main.FragmentAllSpells;
import com.belrador.main.FragmentManage;
import com.belrador.main.FragmentRemoveAds;
import com.belrador.main.SettingsActivity;
import com.belrador.spellbooks.FragmentMySpellbooks;
import com.belrador.utils.driveApi.driveApi;
import com.spellsdd5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static MainActivity start(ActivityController<MainActivity> controller) {
        controller.setup();
        // setup() can leave posted work queued on the main looper. Idling runs it, so the first
        // fragment is in place before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps a drawer row as a user does; the app selects it 250 ms later. */
    public static void openDrawerEntry(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // getView builds the row view that the click receives, and the row id is passed as the
        // position.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // 300 ms covers the 250 ms selection delay. The extra idle then runs anything the
        // selection itself posts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsInTheDefaultSectionWithTheDrawer() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            // With no stored preference, the app opens on Spellbooks.
            assertEquals("Spellbooks", activity.getSupportActionBar().getTitle().toString());
            assertTrue(activity.fragment instanceof FragmentMySpellbooks);
            ListView drawer = activity.findViewById(R.id.left_drawer);
            // Seven rows: four sections shown in place and three screens opened as activities.
            assertEquals(7, drawer.getAdapter().getCount());
        }
        // commit() writes synchronously, so the second launch reads "all".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("list_preference_default_section", "all").commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            assertEquals("All spells", activity.getSupportActionBar().getTitle().toString());
            assertTrue(activity.fragment instanceof FragmentAllSpells);
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = start(controller);
            Class<?>[] sections = {FragmentMySpellbooks.class, FragmentAllSpells.class, FragmentManage.class, FragmentRemoveAds.class};
            // Walks from the last section back to the first, so every click changes the fragment
            // shown and the walk ends on the starting one.
            for (int i = sections.length - 1; i >= 0; i--) {
                openDrawerEntry(activity, i);
                assertTrue(sections[i].isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
            }
            Class<?>[] activities = {SettingsActivity.class, driveApi.class, Import.class};
            for (int i = 0; i < activities.length; i++) {
                // Each check consumes the next started intent, so rows are tapped in the same
                // order as the expected classes.
                openDrawerEntry(activity, 4 + i);
                assertEquals(activities[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
