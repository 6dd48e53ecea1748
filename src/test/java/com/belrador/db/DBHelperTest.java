/*
 * Tests DBHelper against the database it builds from the app's assets: counts of spells, classes,
 * schools and books; the filtro criteria that ListarSpells applies; insert, edit and delete of a
 * spell; a spellbook with one prepared spell; and subclass bonus spells. setUp makes a new
 * DBHelper before each test, and the expected counts assume the asset data holds 8 spells and 2
 * books.
 */
package com.belrador.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private DBHelper db;

    @Before
    public void setUp() {
        db = new DBHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear search by exact name that returns null when the name is absent, so a missing spell
     * fails later at its first use.
     */
    private spell find(ArrayList<spell> spells, String name) {
        for (spell s : spells) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    private ArrayList<String> names(ArrayList<spell> spells) {
        ArrayList<String> names = new ArrayList<>();
        for (spell s : spells) {
            names.add(s.getName());
        }
        return names;
    }

    @Test
    public void freshDatabaseComesFromTheAssets() {
        ArrayList<spell> spells = db.ListarSpells("name", null);
        // These asset counts (8 spells, 10 classes, 8 schools, 2 books) are the baseline the other
        // tests compare against.
        assertEquals(8, spells.size());
        spell ward = find(spells, "Ward Glyph");
        assertTrue(ward.isRitual());
        assertEquals("Ranger,Wizard", ward.getClases());
        assertEquals(Arrays.asList("Ranger", "Wizard"), ward.getListaClases());
        spell veil = find(spells, "Veil of Mist");
        assertTrue(veil.isConcentration());
        assertEquals("1 minute", veil.getDuration());
        assertFalse(find(spells, "Spark Bolt").isConcentration());
        assertEquals(10, db.TraerClases().size());
        assertEquals(8, db.traerSchools().size());
        assertEquals(2, db.traerBooks().size());
    }

    @Test
    public void filtroNarrowsTheList() {
        filtro f = new filtro();
        f.RestoreDefaultValues(db.traerSchools(), db.traerBooks());
        f.setActivo(true);
        // The filter reaches ListarSpells through the mFiltro field; with defaults restored and
        // active it still returns all 8 spells.
        db.mFiltro = f;
        assertEquals(8, db.ListarSpells("name", null).size());

        f.setRitual("YES");
        assertEquals(Arrays.asList("Ward Glyph"), names(db.ListarSpells("name", null)));
        // Each criterion is reset after its check, so the next one is measured alone.
        f.setRitual("ALL");

        ArrayList<school> illusion = new ArrayList<>();
        for (school s : db.traerSchools()) {
            if (s.getName().equals("Illusion")) illusion.add(s);
        }
        f.setAllSchools(false);
        f.setSchools(illusion);
        assertEquals(Arrays.asList("Veil of Mist"), names(db.ListarSpells("name", null)));
        f.setAllSchools(true);

        f.setAllBooks(false);
        // subList(1, 2) keeps only the second book, which holds 3 of the 8 spells.
        f.setBooks(new ArrayList<>(db.traerBooks().subList(1, 2)));
        assertEquals(3, db.ListarSpells("name", null).size());
        f.setAllBooks(true);

        f.setComponent("YES");
        f.setMaterial(new ArrayList<>(Arrays.asList("V")));
        // A component filter of YES with material list [V] leaves only one spell.
        assertEquals(Arrays.asList("Soothing Light"), names(db.ListarSpells("name", null)));
    }

    @Test
    public void spellIsInsertedEditedAndDeleted() {
        spell s = new spell();
        // One past the current highest id in the spell table, so the new row cannot take an
        // existing id.
        s.setId(db.obtenerMaxID("spell") + 1);
        s.setName("Test Bolt");
        s.setSchool("3rd-level evocation");
        s.setLevel(3);
        s.setClases("Wizard");
        db.insertarSpell(s, "Text");
        spell read = db.TraerSpell(s.getId());
        assertEquals("Test Bolt", read.getName());
        assertEquals("Text", read.getDescription());

        read.setLevel(4);
        read.getListaClases().add("Sorcerer");
        // The class string is rebuilt from the list after "Sorcerer" is added, which keeps the
        // order and gives "Wizard,Sorcerer".
        read.LlenarListaClases();
        db.modificarSpell(read, null);
        assertEquals(4, db.TraerSpell(s.getId()).getLevel());
        assertEquals("Wizard,Sorcerer", db.TraerSpell(s.getId()).getClases());

        db.eliminarSpell(s.getId());
        // Back to 8 spells, so the delete removed exactly the inserted one.
        assertEquals(8, db.ListarSpells("name", null).size());
    }

    @Test
    public void spellbookHoldsAPreparedSpell() {
        spellbook sb = new spellbook(0, "Mira", 8, 0, 3, "1", 3, 2, "#FF3F51B5", "IMG-default.jpg", true, false);
        int id = (int) db.insertarSpellList(sb);
        spellbookClass wizard = new spellbookClass(0, 8, 0, 3, 3, 2, id, "#FF3F51B5");
        int row = (int) db.insertarSpellbookClass(wizard, null);
        // Spell id 6 is Veil of Mist in the assets, as the read-back below confirms.
        db.insertarDetalleSpellList(6, id, row, 0);
        db.prepararSpell(id, row, 6, 1, 1);

        ArrayList<spell> spells = db.traerSpells_spellBook(id, "name");
        assertEquals(1, spells.size());
        assertEquals("Veil of Mist", spells.get(0).getName());
        assertEquals(1, spells.get(0).getPrepared());
        assertEquals(row, spells.get(0).getIdClaseSpellbook());
        assertEquals("Mira", db.TraerSpellListPorCodigo(id).getName());
        // Reading slots at the spell's own level returns the same single spell.
        assertEquals(Arrays.asList("Veil of Mist"), names(db.traerSpells_slots(id, spells.get(0).getLevel())));
    }

    @Test
    public void subclassBonusSpellsReadBack() {
        // Cleric (id 2) has the Dawn Domain subclass, whose bonus spell is gained at level 1
        ArrayList<spell> bonus = db.traerSpells_SubClase(2, "name", "Domain", -1, 20);
        assertEquals(Arrays.asList("Ward Glyph"), names(bonus));
        assertEquals("(Dawn)", bonus.get(0).getClases());
        assertTrue(bonus.get(0).isRitual());
        // Class 3 with "Circle" and a level range up to 2 yields no bonus spells.
        assertEquals(0, db.traerSpells_SubClase(3, "name", "Circle", -1, 2).size());
    }
}
