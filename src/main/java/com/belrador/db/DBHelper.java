/*
 * Stores a spell catalogue and the user's spellbooks in one SQLite database. On a fresh install it
 * builds the schema and seeds it from bundled SQL asset scripts; onUpgrade migrates older schemas,
 * and the remaining methods insert, update, delete and query rows for its tables. The column-name
 * constants are shared by the CREATE TABLE statements and all queries, and rows refer to each
 * other only by integer ids: a spell_list row is the parent of spellbook_class,
 * detalle_spell_list, slots, feature_detalle and counter_detalle rows through its _id. Methods
 * that take an SQLiteDatabase argument reuse a non-null handle and leave it open, so onCreate and
 * onUpgrade can call them on the handle the framework passes in; given null, and in the data
 * methods with no such argument, a handle is opened and closed inside the call. Several spell
 * listings combine their own conditions with a WHERE fragment that ObtenerFiltro builds from the
 * public mFiltro field, so a caller sets or clears mFiltro before listing.
 */
package com.belrador.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrador.spellbooks.Slots.slot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    //DATABASE
    public static final String DB_NAME     = "spells.db";
    /**
     * Handed to SQLiteOpenHelper. When the stored file carries a lower number, the framework calls
     * onUpgrade with that number as version_old and this one as current_version, and the switch
     * there branches on version_old alone.
     */
    public static final int DB_VERSION     = 15;

    //TABLE
    public static final String TABLE       = "spell";
    /**
     * Table names. Rows in spell are the catalogue that the spellbook tables join against, while
     * spell_list rows are spellbooks and the spellbook_class, detalle_spell_list, slots,
     * feature_detalle and counter_detalle rows refer back to a spell_list _id.
     */
    public static final String TABLE_CLASS = "class";
    public static final String TABLE_SPELLBOOK = "spell_list";
    public static final String TABLE_DETALLE_SPELLBOOK = "detalle_spell_list";
    public static final String TABLE_SPELLBOOK_CLASS = "spellbook_class";
    public static final String TABLE_SPELL_SUBCLASS = "spell_subclase";
    public static final String TABLE_FEATURE = "feature";
    public static final String TABLE_FEATURE_DETALLE = "feature_detalle";
    public static final String TABLE_SLOTS = "slots";
    public static final String TABLE_BOOK  = "book";
    public static final String TABLE_SCHOOL  = "school";
    public static final String TABLE_RACE  = "race";
    public static final String TABLE_COUNTER  = "counter";
    public static final String TABLE_COUNTER_DETALLE  = "counter_detalle";

    //TABLE COLUMN
    public static final String C_ID            = "_id";
    public static final String C_NAME          = "name";
    public static final String C_SUBCLASS      = "subclass";
    /**
     * Several constants carry the same column text ("_id", "name", "level", "class", "subclass"),
     * so the table a statement targets decides which column is meant; modificarFeature, for one,
     * writes C_NAME, C_DESCRIPTION and C_LEVEL into the feature table.
     */
    public static final String C_ID_SPELLBOOK      = "_id";
    public static final String C_NAME_SPELLBOOK      = "name";
    public static final String C_SUBCLASS_SPELLBOOK      = "subclass";
    public static final String C_SUBRACE_SPELLBOOK      = "subrace";
    public static final String C_RACE_SPELLBOOK        = "race";
    /**
     * abilityMod and proficiency exist both in spell_list and in spellbook_class; the version-11
     * migration copies a spellbook's values into a new spellbook_class row.
     */
    public static final String C_ABILITYMOD_SPELLBOOK      = "abilityMod";
    public static final String C_PROFICIENCY_SPELLBOOK     = "proficiency";
    public static final String C_LEVEL_SPELLBOOK      = "level";
    public static final String C_SPELL_SUBCLASE      = "id_spell";
    public static final String C_COLOR_SPELLBOOK      = "color";
    /**
     * add_spells and choose_slot are VARCHAR columns holding the strings "true" or "false".
     * Writers convert booleans with a ternary and readers test equals("true"), so any other text
     * reads as false.
     */
    public static final String C_ADD_SPELLS_CLASS_SPELLBOOK     = "add_spells";
    public static final String C_CHOOSE_SLOT_SPELLBOOK     = "choose_slot";
    public static final String C_ID_SLOTS = "_id";
    /**
     * A slots row belongs to a spell_list (id_spell_list) and to a spellbook_class entry;
     * insertarSlot starts slots_usados at 0 and id_spells_usados at an empty string.
     */
    public static final String C_ID_SPELL_LIST_SLOTS = "id_spell_list";
    public static final String C_SPELLBOOKCLASS_SLOTS = "id_spellbook_class";
    public static final String C_LEVEL_SLOTS = "level_slots";
    public static final String C_CANTIDAD_SLOTS     = "cantidad_slots";
    public static final String C_SLOTS_USADOS      = "slots_usados";
    public static final String C_ID_SPELLS_USADOS     = "id_spells_usados";
    public static final String C_CLASS_SPELLBOOK      = "class";
    public static final String C_LEVEL      = "level";
    /**
     * Column of spellbook_class holding the owning spell_list _id; TraerClasesSpellbook and
     * eliminarSpellbookClass_PorSpellbook select on it.
     */
    public static final String C_SPELLBOOK_CLASS      = "id_spellbook";
    public static final String C_ID_SPELLBOOK_CLASS      = "_id";
    public static final String C_CLASS_SPELLBOOK_CLASS      = "class";
    public static final String C_SUBCLASS_SPELLBOOK_CLASS      = "subclass";
    public static final String C_LEVEL_SPELLBOOK_CLASS      = "level";
    public static final String C_ABILITYMOD_SPELLBOOK_CLASS      = "abilityMod";
    public static final String C_PROFICIENCY_SPELLBOOK_CLASS      = "proficiency";
    public static final String C_COLOR_SPELLBOOK_CLASS      = "color";
    public static final String C_SCHOOL        = "school";
    public static final String C_CASTING_TIME  = "casting_time";
    public static final String C_RANGE         = "range";
    public static final String C_COMPONENTS    = "components";
    public static final String C_DURATION      = "duration";
    public static final String C_DESCRIPTION   = "description";
    public static final String C_DESCRIPTION_HIGH   = "description_high";
    public static final String C_ID_SCHOOL            = "_id";
    public static final String C_NAME_SCHOOL            = "name";

    public static final String C_ABREVIATURA_BOOK   = "abreviatura";
    public static final String C_TYPE_FEATURE      = "type";
    public static final String C_TYPE_CLASS      = "type";
    public static final String C_IMAGE_SPELLBOOK      = "imagen";

    public static final String C_PREPARED_SPELLBOOK = "prepared";
    public static final String C_CANTIDAD_SPELLBOOK = "cantidad";
    public static final String C_ID_DETALLE_SPELLBOOK = "_id";

    /**
     * A detalle_spell_list row links a spell (id_spell) to a spellbook (id_spell_list) and to one
     * of that book's spellbook_class entries; prepared and cantidad hold the per-entry values that
     * prepararSpell updates.
     */
    public static final String C_SPELL_DETALLE_SPELLBOOK = "id_spell";
    public static final String C_SPELLBOOK_DETALLE_SPELLBOOK = "id_spell_list";
    public static final String C_SPELLBOOKCLASS_SPELLBOOK = "id_spellbook_class";

    public static final String C_ID_SPELL_SUBCLASE      = "_id";
    /**
     * id_subclase holds a class _id, as the join in traerSpells_SubClase shows; level is the
     * threshold the subclass queries compare with <=.
     */
    public static final String C_SUBCLASE_SPELL_SUBCLASE      = "id_subclase";
    public static final String C_LEVEL_SUBCLASE      = "level";

    public static final String C_FAVORITE      = "favorite";
    /**
     * Per-class flags stored as int; onCreate and the version-11 upgrade treat exactly 1 as
     * membership when building the clases text.
     */
    public static final String C_BARD          = "bard";
    public static final String C_CLERIC        = "cleric";
    public static final String C_DRUID         = "druid";
    public static final String C_PALADIN       = "paladin";
    public static final String C_RANGER        = "ranger";
    public static final String C_SORCERER      = "sorcerer";
    public static final String C_WARLOCK       = "warlock";
    public static final String C_WIZARD        = "wizard";
    public static final String C_NOTES         = "notes";
    /**
     * Comma-separated class names without spaces, such as "Bard,Wizard"; traerSpells_Clase finds a
     * class's spells with a LIKE substring test on this column.
     */
    public static final String C_CLASES        = "clases";
    public static final String C_ID_CLASS        = "_id";
    public static final String C_NAME_CLASS        = "name";
    /**
     * prepare is stored as "true" or "false" text; type_bonus_spell may be NULL, which TraerClases
     * turns into "".
     */
    public static final String C_PREPARE_CLASS     = "prepare";
    public static final String C_TYPE_BONUS_SPELL_CLASS     = "type_bonus_spell";

    /**
     * Written from Java booleans through ContentValues and read back as integers compared with 0,
     * or with 1 in traerSpells_SubClase.
     */
    public static final String C_RITUAL        = "ritual";
    public static final String C_CONCENTRATION = "concentration";
    public static final String C_SOUND = "sound";


    public static final String C_BOOK = "book";
    public static final String C_ID_BOOK = "_id";
    public static final String C_NAME_BOOK = "name";

    public static final String C_ID_RACE = "_id";
    public static final String C_NAME_RACE = "name";
    public static final String C_SUBRACE_RACE = "subrace";

    /**
     * A feature row's owner is identified by the pair (id_parent, type); traerFeatures_Parent and
     * eliminarFeaturePorParent both filter on that pair.
     */
    public static final String C_ID_PARENT_FEATURE ="id_parent";
    public static final String C_OPTIONAL_FEATURE ="optional";
    public static final String C_ACTIVO_FEATURE_DETALLE ="activo";
    public static final String C_LEVEL_FEATURE ="level";
    public static final String C_DESCRIPTION_FEATURE ="description";
    public static final String C_NAME_FEATURE ="name";
    public static final String C_ID_FEATURE ="_id";
    public static final String C_ID_FEATURE_DETALLE ="_id";
    /**
     * A feature_detalle row binds a feature to a spellbook and one of its spellbook_class entries,
     * with activo as an int value.
     */
    public static final String C_ID_SPELLBOOKCLASS_FEATURE_DETALLE ="id_spellbookclass";
    public static final String C_ID_SPELLBOOK_FEATURE_DETALLE ="id_spellbook";

    public static final String C_ID_FEATURE_FEATURE_DETALLE ="id_feature";

    public static final String C_ID_SPELL_FEATURE="id_spell";

    public static final String C_ID_PARENT_COUNTER ="id_parent";
    public static final String C_DESCRIPTION_COUNTER ="description";
    public static final String C_NAME_COUNTER ="name";
    public static final String C_ID_COUNTER ="_id";
    /**
     * totalxlevel is created as VARCHAR, so it is stored and read back as text, not as a number.
     */
    public static final String C_TOTAXLEVEL_COUNTER ="totalxlevel";
    public static final String C_USED_COUNTER_DETALLE ="used";
    public static final String C_TOTAL_COUNTER_DETALLE ="total";
    public static final String C_ID_COUNTER_DETALLE ="_id";
    public static final String C_DESCRIPTION_COUNTER_DETALLE ="description";
    public static final String C_NAME_COUNTER_DETALLE ="name";
    /**
     * A counter_detalle row carries its own name and description and tracks used against total for
     * one spellbook and one class entry.
     */
    public static final String C_ID_COUNTER_COUNTER_DETALLE ="id_counter";
    public static final String C_ID_SPELLBOOK_COUNTER_DETALLE ="id_spellbook";
    public static final String C_ID_SPELLBOOKCLASS_COUNTER_DETALLE ="id_spellbookclass";

    //LOG
    private static final String TAG = "DBHelper";
    //Filtro
    public filtro mFiltro;
    /**
     * Used only to open asset scripts and to show Toast messages during onCreate and onUpgrade.
     */
    Context mContext;

    /**
     * Constructing the helper does not open the file; onCreate or onUpgrade runs on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
        mContext=c;

    }

    /**
     * The framework calls this for a database with no version yet, and onUpgrade calls it again
     * after dropping every table. It creates all tables, runs the import scripts, then rewrites
     * every spell row with derived columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // _id here is declared "int primary key", which in SQLite is not an alias for the rowid,
        // so no id is generated. insertarSpell therefore supplies the id from the spell object,
        // unlike the other tables, whose INTEGER PRIMARY KEY is filled by insert.
        String sql="create table " +TABLE+" ("+C_ID+" int primary key, "
                + C_NAME +" VARCHAR(1000), "
                + C_SCHOOL +" VARCHAR(1000), "
                + C_LEVEL +" int, "
                + C_CASTING_TIME +" VARCHAR(1000), "
                + C_RANGE +" VARCHAR(1000), "
                + C_COMPONENTS +" VARCHAR(1000), "
                + C_DURATION +" VARCHAR(1000), "
                + C_DESCRIPTION +" VARCHAR(5000), "
                + C_DESCRIPTION_HIGH +" VARCHAR(1000), "
                + C_BOOK +" VARCHAR(50), "
                + C_FAVORITE +" int, "
                + C_BARD +" int, "
                + C_CLERIC +" int, "
                + C_DRUID +" int, "
                + C_PALADIN +" int, "
                + C_RANGER +" int, "
                + C_SORCERER +" int, "
                + C_WARLOCK +" int, "
                + C_WIZARD +" int, "
                + C_NOTES +" VARCHAR(500), "
                + C_CLASES +" VARCHAR(300), "
                + C_RITUAL +" int, "
                + C_CONCENTRATION +" int, "
                + C_SOUND +" VARCHAR(100)"+")" ;

        //Query table SPELLS
        db.execSQL(sql);

        //Query table CLASS
        sql="create table "+TABLE_CLASS+"("
                + C_ID_CLASS + " INTEGER PRIMARY KEY, "
                + C_NAME_CLASS + " VARCHAR(100), "
                + C_SUBCLASS + " INT, "
                + C_TYPE_CLASS + " VARCHAR(50), "
                + C_PREPARE_CLASS + " VARCHAR(5), "
                + C_TYPE_BONUS_SPELL_CLASS + " VARCHAR(10))";

        // class.subclass is an int. traerSpells_SubClase matches its codigo against this column
        // when estado is -1, and against class._id otherwise.
        db.execSQL(sql);

        //Query table SPELLBOOK
        sql="CREATE TABLE "+ TABLE_SPELLBOOK + " ("
                + C_ID_SPELLBOOK + " INTEGER PRIMARY KEY, "
                + C_NAME_SPELLBOOK + " VARCHAR(100), "
                + C_CLASS_SPELLBOOK + " int, "
                + C_SUBCLASS_SPELLBOOK_CLASS + " int, "
                + C_LEVEL_SPELLBOOK + " int, "
                + C_RACE_SPELLBOOK + " VARCHAR(15), "
                + C_SUBRACE_SPELLBOOK + " int, "
                + C_ABILITYMOD_SPELLBOOK + " int, "
                + C_PROFICIENCY_SPELLBOOK + " int, "
                + C_COLOR_SPELLBOOK + " VARCHAR(20), "
                + C_ADD_SPELLS_CLASS_SPELLBOOK + " VARCHAR(5), "
                + C_IMAGE_SPELLBOOK + " VARCHAR(50), "
                + C_CHOOSE_SLOT_SPELLBOOK + " VARCHAR(5))";

        // spell_list still carries class, subclass, level, abilityMod and proficiency;
        // ListarSpellList reads them and the version-11 migration copies them into
        // spellbook_class.
        db.execSQL(sql);

        //Query table DETALLE SPELLBOOK
        sql="CREATE TABLE "+ TABLE_DETALLE_SPELLBOOK + " ("
                + C_ID_DETALLE_SPELLBOOK + " INTEGER PRIMARY KEY, "
                + C_SPELL_DETALLE_SPELLBOOK + " int, "
                + C_SPELLBOOK_DETALLE_SPELLBOOK + " int, "
                + C_PREPARED_SPELLBOOK + " int, "
                + C_CANTIDAD_SPELLBOOK + " int,"
                + C_SPELLBOOKCLASS_SPELLBOOK + " int)";


        // One row per spell placed in a spellbook under one class entry. The same spell can appear
        // once per spellbook_class, so prepararSpell and the detail deletes key on all three ids.
        db.execSQL(sql);

        //Query table SPELL SUBCLASS
        sql="CREATE TABLE "+ TABLE_SPELL_SUBCLASS + " ("
                + C_ID_SPELL_SUBCLASE + " INTEGER PRIMARY KEY, "
                + C_SPELL_SUBCLASE + " int,"
                + C_SUBCLASE_SPELL_SUBCLASE + " int, "
                + C_LEVEL_SUBCLASE + " int) ";


        // Links a spell to a class row with a level; the subclass queries keep only links whose
        // level is at most the level asked for.
        db.execSQL(sql);

        // One row per spellbook, class entry and slot level, holding the amount available, the
        // count used and the id_spells_usados text.
        sql="CREATE TABLE "+ TABLE_SLOTS + " ("
                + C_ID_SLOTS + " INTEGER PRIMARY KEY, "
                + C_ID_SPELL_LIST_SLOTS + " int, "
                + C_SPELLBOOKCLASS_SLOTS + " int, "
                + C_LEVEL_SLOTS + " int, "
                + C_CANTIDAD_SLOTS + " int, "
                + C_SLOTS_USADOS + " int, "
                + C_ID_SPELLS_USADOS + " VARCHAR(100)) ";

        db.execSQL(sql);

        // onUpgrade also calls these helpers to add the same tables to older files, so a column
        // change made in one of them applies to both fresh installs and upgrades.
        CreateTableRace(db);
        CreateTableFeature(db);
        CreateTableFeatureDetalle(db);
        CreateTableCounter(db);
        CreateTableCounterDetalle(db);
        CreateTableBook(db);
        CreateTableSpellbookClass(db);
        CreateTableSchool(db);

        // multiple records: executed from create on a fresh install
        // -----------------------------------------------------------------------------------------------------------
        InputStream is = null;
        // reader is reassigned for each script. Only the first stream, is, is closed in the
        // finally block; the later streams are closed inside their own if blocks.
        BufferedReader reader=null;
        try {
            // Every script is read line by line and each line runs as a single SQL statement.
            // TextUtils.isEmpty is true both for the null returned at end of file and for an empty
            // line, so a blank line inside a script ends that script there.
            is=mContext.getAssets().open("import3.sql");
            if (is != null) {
                // One transaction spans all five scripts and is marked successful only after
                // update3.2.sql finishes. An exception in any script therefore skips to the catch,
                // and endTransaction rolls back every import, leaving the tables created but
                // empty.
                db.beginTransaction();
                reader=new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                while (!TextUtils.isEmpty(line)) {
                    db.execSQL(line) ;
                    line = reader.readLine();
                }
            }

            // AssetManager.open throws when the file is missing rather than returning null, so a
            // missing asset is handled by the catch below, the same way as a failing statement.
            InputStream isClass=mContext.getAssets().open("import_class.sql");
            if (isClass != null) {
                reader=new BufferedReader(new InputStreamReader(isClass));
                String line = reader.readLine();

                while (!TextUtils.isEmpty(line)) {
                    db.execSQL(line);
                    line = reader.readLine();
                }
                isClass.close();
            }

            InputStream isSubclass=mContext.getAssets().open("import_spell_subclass.sql");
            if (isSubclass != null) {
                reader=new BufferedReader(new InputStreamReader(isSubclass));
                String line = reader.readLine();

                while (!TextUtils.isEmpty(line)) {
                    db.execSQL(line);
                    line = reader.readLine();
                }
                isSubclass.close();
            }


            // import_race_book.sql is also run by the version-11 upgrade, where it runs directly
            // inside that case's outer transaction.
            InputStream isRace=mContext.getAssets().open("import_race_book.sql");
            if (isRace != null) {
                reader=new BufferedReader(new InputStreamReader(isRace));
                String line = reader.readLine();

                while (!TextUtils.isEmpty(line)) {
                    db.execSQL(line);
                    line = reader.readLine();
                }
                isRace.close();
            }

            // Upgrade cases 11 and 12 to 15 run update3.2.sql again, so its lines have to work on
            // upgraded files as well as on this fresh one.
            InputStream isUpdate=mContext.getAssets().open("update3.2.sql");
            if (isUpdate!=null){
                reader=new BufferedReader(new InputStreamReader(isUpdate));
                String line = reader.readLine();

                while (!TextUtils.isEmpty(line)) {
                    db.execSQL(line) ;
                    line = reader.readLine();
                }
                // The only setTransactionSuccessful in onCreate; reaching it means all five
                // scripts ran without an exception.
                db.setTransactionSuccessful();
                isUpdate.close();
            }



        }catch (Exception e){
            // import errors are ignored
        } finally {
            try {
                // Commits when setTransactionSuccessful ran and rolls back otherwise.
                db.endTransaction();
            } catch (Exception e) {
                // no transaction was started
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }


        // Reads every spell through ListarSpells on the same handle, which therefore stays open.
        // ObtenerFiltro adds a WHERE clause only when mFiltro is set and active; otherwise all
        // rows come back sorted by name.
        ArrayList<spell> listSpells=ListarSpells("name",db);
        for (int i=0;i<listSpells.size();i++){
            // Rebuilds the clases text from the eight per-class flags in a fixed order, so the
            // column lists classes as Bard, Cleric, Druid, Paladin, Ranger, Sorcerer, Warlock,
            // Wizard whatever the scripts stored there.
            StringBuilder clases=new StringBuilder();

            if (listSpells.get(i).getBard()==1){
                clases.append("Bard,");
            }

            if (listSpells.get(i).getCleric()==1){
                clases.append("Cleric,");
            }

            if (listSpells.get(i).getDruid()==1){
                clases.append("Druid,");
            }

            if (listSpells.get(i).getPaladin()==1){
                clases.append("Paladin,");
            }

            if (listSpells.get(i).getRanger()==1){
                clases.append("Ranger,");
            }

            if (listSpells.get(i).getSorcerer()==1){
                clases.append("Sorcerer,");
            }

            if (listSpells.get(i).getWarlock()==1){
                clases.append("Warlock,");
            }

            if (listSpells.get(i).getWizard() == 1){
                clases.append("Wizard,");
            }

            // Drops the trailing comma: flags bard=1 and wizard=1 give "Bard,Wizard," and then
            // "Bard,Wizard"; no flags give "".
            if (clases.length()==0){
                listSpells.get(i).setClases(clases.toString());
            }else{
                listSpells.get(i).setClases(clases.toString().substring(0, clases.toString().length() - 1));
            }

            // Strips the concentration prefix and sets the flag. "Concentration, up to 1 minute"
            // is lowercased to "concentration, up to 1 minute" and becomes "1 minute"; durations
            // without the word keep their original case.
            if (listSpells.get(i).getDuration().toLowerCase().contains("concentration")){
                // The second replacement covers the form without a comma: "concentration up to 10
                // minutes" becomes "10 minutes".
                listSpells.get(i).setDuration(listSpells.get(i).getDuration().toLowerCase().replace("concentration, up to ",""));
                listSpells.get(i).setDuration(listSpells.get(i).getDuration().toLowerCase().replace("concentration up to ",""));
                listSpells.get(i).setConcentration(true);
            }else{
                listSpells.get(i).setConcentration(false);
            }

            // The test ignores case, but the replacements only remove " (Ritual)" or " (ritual)"
            // with a leading space. "Alarm (Ritual)" becomes "Alarm" with ritual set; any other
            // spelling sets ritual and leaves the name as it is.
            if (listSpells.get(i).getName().toLowerCase().contains("(ritual)")){
                listSpells.get(i).setName(listSpells.get(i).getName().replace(" (Ritual)",""));
                listSpells.get(i).setName(listSpells.get(i).getName().replace(" (ritual)",""));
                listSpells.get(i).setRitual(true);
            }else{
                listSpells.get(i).setRitual(false);
            }

            // The sound column is cleared for every spell on a fresh install.
            listSpells.get(i).setSound("");
            // Passing db makes modificarSpell update through the framework's handle without
            // closing it, since onCreate still needs that handle for the next spell and after
            // returning.
            modificarSpell(listSpells.get(i),db);
        }

    }

    /**
     * race holds a name and an int subrace value; the version-11 migration maps spellbook race
     * names to these ids.
     */
    private void CreateTableRace(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_RACE + " ("
                    + C_ID_RACE + " INTEGER PRIMARY KEY, "
                    + C_NAME_RACE + " VARCHAR(100), "
                    + C_SUBRACE_RACE + " int) ";

        db.execSQL(sql);
    }

    /**
     * Each feature row names its owner through id_parent and type and may point at a spell through
     * id_spell; optional is stored as an int.
     */
    private void CreateTableFeature(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_FEATURE + " ("
                + C_ID_FEATURE + " INTEGER PRIMARY KEY, "
                + C_NAME_FEATURE + " VARCHAR(100), "
                + C_LEVEL_FEATURE + " int, "
                + C_DESCRIPTION_FEATURE + " VARCHAR (1000), "
                + C_TYPE_FEATURE + " VARCHAR(10), "
                + C_OPTIONAL_FEATURE + " int, "
                + C_ID_PARENT_FEATURE + " int, "
                + C_ID_SPELL_FEATURE + " int) ";

        db.execSQL(sql);
    }

    /**
     * feature_detalle records which features a spellbook's class entry has, with an activo value;
     * the traerFeature queries join it to feature by id_feature.
     */
    private void CreateTableFeatureDetalle(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_FEATURE_DETALLE + "("
                + C_ID_FEATURE_DETALLE + " INTEGER PRIMARY KEY, "
                + C_ID_FEATURE_FEATURE_DETALLE +" int,"
                + C_ID_SPELLBOOK_FEATURE_DETALLE +" int, "
                + C_ID_SPELLBOOKCLASS_FEATURE_DETALLE +" int, "
                + C_ACTIVO_FEATURE_DETALLE +" int)";

        db.execSQL(sql);
    }

    /**
     * A counter row belongs to an owner through id_parent and keeps totalxlevel as text.
     */
    private void CreateTableCounter(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_COUNTER + " ("
                + C_ID_COUNTER + " INTEGER PRIMARY KEY, "
                + C_NAME_COUNTER + " VARCHAR(100), "
                + C_DESCRIPTION_COUNTER + " VARCHAR(1000), "
                + C_ID_PARENT_COUNTER + " int, "
                + C_TOTAXLEVEL_COUNTER + " VARCHAR(100)) ";

        db.execSQL(sql);
    }

    /**
     * counter_detalle holds the per-spellbook, per-class-entry copy of a counter with its used and
     * total numbers.
     */
    private void CreateTableCounterDetalle(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_COUNTER_DETALLE + " ("
                + C_ID_COUNTER_DETALLE + " INTEGER PRIMARY KEY, "
                + C_ID_COUNTER_COUNTER_DETALLE + " int, "
                + C_NAME_COUNTER_DETALLE + " VARCHAR(100), "
                + C_DESCRIPTION_COUNTER_DETALLE + " VARCHAR(200), "
                + C_USED_COUNTER_DETALLE +" int, "
                + C_TOTAL_COUNTER_DETALLE +" int, "
                + C_ID_SPELLBOOK_COUNTER_DETALLE + " int, "
                + C_ID_SPELLBOOKCLASS_COUNTER_DETALLE +" int)";

        db.execSQL(sql);
    }

    /**
     * A book row has a name and an abreviatura; ObtenerFiltro tests the spell book column against
     * both forms of each book in the filter.
     */
    private void CreateTableBook(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_BOOK + " ("
                + C_ID_BOOK + " INTEGER PRIMARY KEY, "
                + C_NAME_BOOK + " VARCHAR(100), "
                + C_ABREVIATURA_BOOK + " VARCHAR(10)) ";

        db.execSQL(sql);
    }

    /**
     * One row per class a spellbook has, with its own level, ability modifier, proficiency and
     * color; id_spellbook holds the spell_list _id.
     */
    private void CreateTableSpellbookClass(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_SPELLBOOK_CLASS + "("
                + C_ID_SPELLBOOK_CLASS + " INTEGER PRIMARY KEY, "
                + C_LEVEL_SPELLBOOK + " int, "
                + C_CLASS_SPELLBOOK + " int, "
                + C_SUBCLASS_SPELLBOOK + " int, "
                + C_ABILITYMOD_SPELLBOOK + " int, "
                + C_PROFICIENCY_SPELLBOOK + " int, "
                + C_SPELLBOOK_CLASS + " int,"
                + C_COLOR_SPELLBOOK + " VARCHAR(10))";

        db.execSQL(sql);
    }

    /**
     * school holds names only; ExisteTabla looks for this table to decide whether upgrade cases 14
     * and 15 must create it.
     */
    private void CreateTableSchool(SQLiteDatabase db){
        String sql="CREATE TABLE "+ TABLE_SCHOOL + " ("
                + C_ID_SCHOOL + " INTEGER PRIMARY KEY, "
                + C_NAME_SCHOOL + " VARCHAR(100)) ";

        db.execSQL(sql);
    }

    /**
     * Branches on version_old only. Version 11 runs a full data migration. Versions 12 and 13 run
     * fix_table_class.sql and then continue into the school step. Versions 14 and 15 add the
     * school table only when it is missing. Versions 7 to 10, and any other, drop everything and
     * rebuild, which discards user spellbooks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {

        InputStream is = null;
        InputStream isRace = null;
        InputStream isUpdate2 = null;
        BufferedReader reader=null;

        // The framework calls onUpgrade only when the new version is higher, so this guard holds
        // for every framework call.
        if (version_old<current_version) {
            switch (version_old){
                case 11:
                    try{
                        // a missing or broken update script is skipped
                        try {
                            is = mContext.getAssets().open("update_spell.sql");
                            if (is != null) {
                                // The transaction begun here is closed only in the finally of case
                                // 11, so the rest of the case, including the nested transaction
                                // for update3.2.sql, runs inside it. If the script cannot be
                                // opened, no transaction is begun.
                                db.beginTransaction();
                                reader = new BufferedReader(new InputStreamReader(is));
                                String line = reader.readLine();
                                while (!TextUtils.isEmpty(line)) {
                                    db.execSQL(line);
                                    line = reader.readLine();
                                }
                            }
                        } catch (Exception e) {
                        }

                        // ListarSpellsV2 reads neither clases, ritual nor concentration and fills
                        // them with "" and false. The loop below derives all three from the class
                        // flags, the duration and the name before writing each spell back.
                        ArrayList<spell> listSpells=ListarSpellsV2("name",db);
                        for (int i=0;i<listSpells.size();i++){
                            StringBuilder clases=new StringBuilder();

                            if (listSpells.get(i).getBard()==1){
                                clases.append("Bard,");
                            }

                            if (listSpells.get(i).getCleric()==1){
                                clases.append("Cleric,");
                            }

                            if (listSpells.get(i).getDruid()==1){
                                clases.append("Druid,");
                            }

                            if (listSpells.get(i).getPaladin()==1){
                                clases.append("Paladin,");
                            }

                            if (listSpells.get(i).getRanger()==1){
                                clases.append("Ranger,");
                            }

                            if (listSpells.get(i).getSorcerer()==1){
                                clases.append("Sorcerer,");
                            }

                            if (listSpells.get(i).getWarlock()==1){
                                clases.append("Warlock,");
                            }

                            if (listSpells.get(i).getWizard() == 1){
                                clases.append("Wizard,");
                            }

                            if (clases.length()==0){
                                listSpells.get(i).setClases(clases.toString());
                            }else{
                                listSpells.get(i).setClases(clases.toString().substring(0, clases.toString().length() - 1));
                            }

                            String prueba="Classes = OK , total = "+listSpells.size();

                            // Unlike onCreate, this also removes a bare "concentration, " prefix:
                            // "Concentration, 1 hour" matches neither of the first two
                            // replacements and becomes "1 hour".
                            if (listSpells.get(i).getDuration().toLowerCase().contains("concentration")){
                                listSpells.get(i).setDuration(listSpells.get(i).getDuration().toLowerCase().replace("concentration, up to ",""));
                                listSpells.get(i).setDuration(listSpells.get(i).getDuration().toLowerCase().replace("concentration up to ",""));
                                listSpells.get(i).setDuration(listSpells.get(i).getDuration().toLowerCase().replace("concentration, ",""));
                                listSpells.get(i).setConcentration(true);
                            }else{
                                listSpells.get(i).setConcentration(false);
                            }

                            prueba="Concentration = OK , total = "+listSpells.size();

                            if (listSpells.get(i).getName().toLowerCase().contains("(ritual)")){
                                listSpells.get(i).setName(listSpells.get(i).getName().replace(" (Ritual)",""));
                                listSpells.get(i).setName(listSpells.get(i).getName().replace(" (ritual)",""));
                                listSpells.get(i).setRitual(true);
                            }else{
                                listSpells.get(i).setRitual(false);
                            }

                            prueba="Ritual = OK , total = "+listSpells.size();

                            // Writes back the sound value read from the table, whereas onCreate
                            // clears it.
                            modificarSpell(listSpells.get(i),db);

                            prueba="Modificando = OK , total = "+i;
                        }

                        // These run plain CREATE TABLE, so if any of the tables already exists,
                        // execSQL throws and control jumps to the outer catch, which skips every
                        // later step of the migration.
                        CreateTableFeatureDetalle(db);
                        CreateTableRace(db);
                        CreateTableFeature(db);
                        CreateTableCounter(db);
                        CreateTableCounterDetalle(db);
                        CreateTableBook(db);
                        CreateTableSpellbookClass(db);
                        CreateTableSchool(db);

                        InputStream isUpdate3=null;
                        try {
                            isUpdate3=mContext.getAssets().open("update3.2.sql");
                            if (isUpdate3!=null){
                                // Nested inside the transaction begun for update_spell.sql. On
                                // Android the inner endTransaction only closes this nesting level,
                                // and if this level is not marked successful, the outer
                                // transaction will roll back as well.
                                db.beginTransaction();
                                reader=new BufferedReader(new InputStreamReader(isUpdate3));
                                String line = reader.readLine();

                                while (!TextUtils.isEmpty(line)) {
                                    db.execSQL(line) ;
                                    line = reader.readLine();
                                }
                            }
                            // Reached only when opening and running the script threw nothing; an
                            // exception skips it, and the finally then ends this level
                            // unsuccessfully.
                            db.setTransactionSuccessful();
                        }catch (IOException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            // import errors are ignored
                        } finally {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                                // no transaction was started
                            }
                            if (isUpdate3 != null) {
                                try {
                                    isUpdate3.close();
                                } catch (IOException e) {
                                    Toast.makeText(mContext,"Error upgrade 5: "+e.toString(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // Runs directly inside the outer transaction with its errors swallowed;
                        // the stream is closed through isRace in the finally of case 11.
                        try {
                            isRace = mContext.getAssets().open("import_race_book.sql");
                            if (isRace != null) {
                                reader = new BufferedReader(new InputStreamReader(isRace));
                                String line = reader.readLine();
                                while (!TextUtils.isEmpty(line)) {
                                    db.execSQL(line);
                                    line = reader.readLine();
                                }
                            }
                        } catch (Exception e) {
                            // import errors are ignored
                        }


                        // update2.sql is handled the same way and closed through isUpdate2 in the
                        // finally of case 11.
                        try {
                            isUpdate2 = mContext.getAssets().open("update2.sql");
                            if (isUpdate2 != null) {
                                reader = new BufferedReader(new InputStreamReader(isUpdate2));
                                String line = reader.readLine();
                                while (!TextUtils.isEmpty(line)) {
                                    db.execSQL(line);
                                    line = reader.readLine();
                                }
                            }
                        } catch (Exception e) {
                            // import errors are ignored
                        }

                        // Converts every spellbook to the spellbook_class layout. Each book gets
                        // one spellbook_class row copying its class fields, its race name becomes
                        // a race id, it gets a default image, and its detail rows are pointed at
                        // the new class row. All reads use the same handle, so rows imported above
                        // are visible here.
                        ArrayList<spellbook> listSpellbook=ListarSpellList(db,"name");
                        ArrayList<race> listRaces=TraerRaces(db);


                        for (spellbook spBook: listSpellbook){
                            spellbookClass spellbookclass=new spellbookClass();
                            // The new class entry copies clase, subclass, level, ability modifier
                            // and proficiency from the spellbook and gets the color "#FF800000".
                            spellbookclass.setIdSpellbook(spBook.getId());
                            spellbookclass.setClase(spBook.getClase());
                            spellbookclass.setSubClase(spBook.getSubClass());
                            spellbookclass.setLevel(spBook.getLevel());
                            spellbookclass.setAbilityMod(spBook.getAbilityMod());
                            spellbookclass.setProficiencyBonus(spBook.getProficiencyBonus());
                            spellbookclass.setColor("#FF800000");

                            // insert returns the new rowid, or -1 on failure; the value is cast to
                            // int and stored on the object so the detail loop below can copy it.
                            spellbookclass.setId((int)insertarSpellbookClass(spellbookclass,db));


                            // A race name is replaced by the id of the race with that name,
                            // compared ignoring case: "elf" matches a race named "Elf" with id 3
                            // and is saved as "3". A null race is saved as "-1", and a name with
                            // no match is left unchanged.
                            if (spBook.getRace()!=null){
                                for (race raceBook: listRaces){
                                    if (spBook.getRace().toLowerCase().equals(raceBook.getName().toLowerCase())){
                                        spBook.setRace(""+raceBook.getId());
                                        break;
                                    }
                                }
                            }else{
                                spBook.setRace("-1");
                            }

                            // Every migrated book gets the image name "IMG-default.jpg" and
                            // chooseSlot false before modificarSpellList rewrites the whole row.
                            spBook.setRutaImagen("IMG-default.jpg");
                            spBook.setChooseSlot(false);
                            modificarSpellList(spBook,db);

                            // Each detail object is built from only the _id, id_spell and
                            // id_spell_list columns, and modificarDetalleSpellbook then writes the
                            // _id and the new id_spellbook_class for each one.
                            ArrayList<detalle_spellbook> detallesSpell=listar_detalleSpellList(spBook.getId(),db);

                            for (detalle_spellbook dsp:detallesSpell){
                                dsp.setId_spellbook_class(spellbookclass.getId());
                                // Passing db keeps these updates on the upgrade handle, inside the
                                // transaction that is still open.
                                modificarDetalleSpellbook(dsp,db);
                            }

                        }

                        // Marks the transaction begun with update_spell.sql as successful, once the
                        // spellbook migration above has finished.
                        db.setTransactionSuccessful();

                        Toast.makeText(mContext,"All database is updated",Toast.LENGTH_SHORT).show();

                    }catch (Exception e){
                        // Any exception not swallowed by the inner try blocks ends up here; the
                        // two toasts show a fixed message and then the exception text.
                        Toast.makeText(mContext,"Your database is corrupted, please contact us by email to fix it.",Toast.LENGTH_LONG).show();
                        Toast.makeText(mContext,""+e.toString(),Toast.LENGTH_LONG).show();
                    }finally {
                        try {
                            // Ends the transaction begun with update_spell.sql, when one was
                            // begun. It commits only if setTransactionSuccessful above ran;
                            // otherwise the case-11 work done inside it, spellbook conversion
                            // included, is rolled back.
                            db.endTransaction();
                        } catch (Exception e) {
                            // no transaction was started
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                Toast.makeText(mContext,"Error upgrade 1: "+e.toString(),Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (isRace != null) {
                            try {
                                isRace.close();
                            } catch (IOException e) {
                                Toast.makeText(mContext,"Error upgrade 2: "+e.toString(),Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (isUpdate2 != null) {
                            try {
                                isUpdate2.close();
                            } catch (IOException e) {
                                Toast.makeText(mContext,"Error upgrade 3: "+e.toString(),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    break;
                // fix_table_class.sql runs in its own transaction, which commits only if every
                // line succeeded.
                case 12:
                case 13:
                    try{
                        is = mContext.getAssets().open("fix_table_class.sql");

                        if (is != null) {
                            db.beginTransaction();
                            reader = new BufferedReader(new InputStreamReader(is));
                            String line = reader.readLine();
                            while (!TextUtils.isEmpty(line)) {
                                db.execSQL(line);
                                line = reader.readLine();
                            }
                        }
                        // Sits after the loop, so it runs only when opening and executing the
                        // script threw nothing.
                        db.setTransactionSuccessful();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        // import errors are ignored
                    } finally {

                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                            // no transaction was started
                        }

                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                Toast.makeText(mContext,"Error upgrade 4: "+e.toString(),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // falls through: versions 12 and 13 always get the school table
                case 14:
                case 15:
                    // For versions 12 and 13 the school table is always created. For 14 and 15 it
                    // is created only when ExisteTabla finds no table named school, so upgrading a
                    // file that already has it changes nothing.
                    if (version_old==12 || version_old==13 || !ExisteTabla(db)){
                        // The table is created before update3.2.sql runs; onCreate and case 11 run
                        // the same script.
                        CreateTableSchool(db);

                        // is and reader are reset because cases 12 and 13 leave their earlier,
                        // already closed stream in is.
                        is=null;
                        reader=null;
                        try {
                            is=mContext.getAssets().open("update3.2.sql");
                            if (is!=null){
                                db.beginTransaction();
                                reader=new BufferedReader(new InputStreamReader(is));
                                String line = reader.readLine();

                                while (!TextUtils.isEmpty(line)) {
                                    db.execSQL(line) ;
                                    line = reader.readLine();
                                }
                            }
                            db.setTransactionSuccessful();
                        }catch (IOException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            // import errors are ignored
                        } finally {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                                // no transaction was started
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Toast.makeText(mContext,"Error upgrade 5: "+e.toString(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    break;
                // Versions 7 to 10, and any version without its own case, lose all data:
                // DeleteAllTables drops every table, and onCreate rebuilds and reseeds them from
                // the assets.
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    DeleteAllTables(db);
                    onCreate(db);
                    break;
            }
        }
    }

    /**
     * Collects all table names and closes the cursor before dropping, so sqlite_master is not
     * changed while a cursor over it is still open.
     */
    private void DeleteAllTables(SQLiteDatabase db){
        String sql="SELECT name FROM sqlite_master WHERE type='table'";
        Cursor c = db.rawQuery(sql,null);
        List<String> tables = new ArrayList<>();

        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();

        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    /**
     * Reports only whether a table named school exists, returning as soon as it is found.
     */
    private boolean ExisteTabla(SQLiteDatabase db){
        String sql="SELECT name FROM sqlite_master WHERE type='table'";
        Cursor c = db.rawQuery(sql,null);
        List<String> tables = new ArrayList<>();

        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();

        for (String table : tables) {
            if (table.equals(TABLE_SCHOOL)){
                return true;
            }
        }

        return false;
    }

    // spell data ----------------------------------------------------------------------------------------------------
    public void insertarSpell(spell data, CharSequence descripcion) {
        // The spell must carry its own id, because the spell table does not generate one. The
        // description comes from the descripcion argument rather than from the spell object. The
        // per-class flags and notes are not written, so clases is the only class information on a
        // new row.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID, data.getId());
            values.put(C_NAME, data.getName());
            values.put(C_SCHOOL, data.getSchool());
            values.put(C_LEVEL, data.getLevel());
            values.put(C_CASTING_TIME, data.getCasting_time());
            values.put(C_RANGE, data.getRange());
            values.put(C_COMPONENTS, data.getComponents());
            values.put(C_DURATION, data.getDuration());
            values.put(C_DESCRIPTION, descripcion.toString());
            values.put(C_DESCRIPTION_HIGH, data.getDescription_high());
            values.put(C_BOOK, data.getBook());
            values.put(C_FAVORITE, data.getFavorite());
            values.put(C_CLASES,data.getClases());
            // ContentValues stores a boolean as 1 or 0, which the readers turn back into booleans
            // by comparing with 0.
            values.put(C_RITUAL,data.isRitual());
            values.put(C_CONCENTRATION,data.isConcentration());
            values.put(C_SOUND,data.getSound());

            // insert returns -1 on failure, for example when the id already exists, and the result
            // is not returned to the caller.
            db.insert(TABLE, null, values);
        }
        db.close();
    }

    /**
     * With db null it opens and closes its own writable handle, which estado records; with a
     * handle passed in, as onCreate and onUpgrade do, it leaves that handle open. Notes and the
     * per-class flags are not written, so a note saved by editarNota survives this call.
     */
    public void modificarSpell(spell data, SQLiteDatabase db){
        ContentValues values;
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getWritableDatabase();
        }

        values =new ContentValues();

        values.put(C_NAME, data.getName());
        values.put(C_SCHOOL, data.getSchool());
        values.put(C_LEVEL, data.getLevel());
        values.put(C_CASTING_TIME, data.getCasting_time());
        values.put(C_RANGE, data.getRange());
        values.put(C_COMPONENTS, data.getComponents());
        values.put(C_DURATION, data.getDuration());
        values.put(C_DESCRIPTION, data.getDescription());
        values.put(C_DESCRIPTION_HIGH, data.getDescription_high());
        values.put(C_BOOK, data.getBook());
        values.put(C_FAVORITE, data.getFavorite());
        values.put(C_CLASES,data.getClases());
        values.put(C_RITUAL,data.isRitual());
        values.put(C_CONCENTRATION,data.isConcentration());
        values.put(C_SOUND,data.getSound());

        // The row is chosen by the spell's id; when no row matches, update changes nothing.
        db.update(TABLE, values, C_ID + "=" +data.getId(), null);

        if (estado) {
            db.close();
        }
    }

    /**
     * Deletes the spell with this _id; detalle_spell_list and spell_subclase rows that point at it
     * are not touched.
     */
    public void eliminarSpell(long idAlumno) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE, C_ID + "=?", new String[]{Long.toString(idAlumno)});

        db.close();
    }

    /**
     * Reads the row with the given _id, with column indexes following the projection order, and
     * maps ritual and concentration to true for any nonzero value. The clases text goes in at
     * position 21, and sound is set after construction.
     */
    public spell TraerSpell(int id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        spell cliente=null;

        c =db.query(TABLE, new String[]{C_ID, C_NAME ,C_SCHOOL,C_LEVEL,C_CASTING_TIME,C_RANGE,C_COMPONENTS,C_DURATION,C_DESCRIPTION,
                C_DESCRIPTION_HIGH,C_BOOK,C_FAVORITE, C_BARD, C_CLERIC, C_DRUID, C_PALADIN, C_RANGER, C_SORCERER, C_WARLOCK, C_WIZARD, C_NOTES,
                C_CLASES, C_RITUAL, C_CONCENTRATION,C_SOUND}, C_ID + " = " + id, null, null, null, null);

        c.moveToFirst();

        if (c!= null) {
            do{
                cliente = new spell(c.getInt(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getString(7),
                        c.getString(8),
                        c.getString(9),
                        c.getString(10),
                        c.getInt(11),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getInt(15),
                        c.getInt(16),
                        c.getInt(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getString(20),
                        false,
                        c.getString(21),
                        c.getInt(22)!=0,
                        c.getInt(23)!=0
                );
                cliente.setSound(c.getString(24));
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return cliente;
    }

    /**
     * Returns the largest spell _id; on an empty table MAX yields NULL, which getInt reads as 0.
     */
    public int obtenerMaxID(String valorConsult){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        int result=0;

        String query="SELECT MAX(_id) FROM "+TABLE;
        c = db.rawQuery(query,null);
        c.moveToFirst();

        if (c!= null) {
            do{
                result=c.getInt(0);
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return result;
    }

    /**
     * Replaces only the notes column of the spell with the given _id.
     */
    public void editarNota(int id, CharSequence nota) {
        SQLiteDatabase db=getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(C_NOTES, nota.toString());
        db.update(TABLE, values, C_ID + "=" + id, null);

        db.close();
    }

    /**
     * Builds the WHERE fragment that spell listings append to their own conditions, returning ""
     * when mFiltro is null or inactive. tabla is a prefix such as "sp." for joined queries, or ""
     * for single-table ones. Every condition is added with a trailing " and ", which the last step
     * strips, except after the school group, which closes with ")" instead.
     */
    private String ObtenerFiltro(String tabla){
        if (mFiltro==null || !mFiltro.isActivo()){
            return "";
        }

        String results="";

        // Books are OR-ed inside one group, each book adding two LIKE tests with single quotes
        // doubled. For a book with abreviatura "AB" and name "It's" and tabla "sp.", the group
        // starts "(sp.book LIKE '%AB%' or book LIKE '%It''s%' or "; only the first test of each
        // book carries the prefix.
        if (!mFiltro.isAllBooks()) {
            results = "(";
            for (int i = 0; i < mFiltro.getBooks().size(); i++) {
                results = results + tabla + C_BOOK + " LIKE '%" + mFiltro.getBooks().get(i).getAbreviatura().replace("'", "''") + "%' or " +
                        C_BOOK + " LIKE '%" + mFiltro.getBooks().get(i).getName().replace("'", "''") + "%' or ";
            }
        }

        // Cuts the trailing " or " (four characters) and closes the group, so "...'%It''s%' or "
        // becomes "...'%It''s%') and ".
        if (!results.equals("")){
            results=results.substring(0,results.length()-4)+") and ";
        }

        // Only "NO" and "YES" add a condition; any other value leaves ritual unfiltered, and the
        // concentration switch below works the same way.
        switch (mFiltro.getRitual()){
            case "NO":
                results=results+tabla+C_RITUAL+" = 0  and ";
                break;
            case "YES":
                results=results+tabla+C_RITUAL+" = 1 and ";
                break;
        }

        switch (mFiltro.getConcentration()){
            case "NO":
                results=results+tabla+C_CONCENTRATION+"  = 0  and ";
                break;
            case "YES":
                results=results+tabla+C_CONCENTRATION+"  = 1  and ";
                break;
        }

        switch (mFiltro.getComponent()){
            case "NO":
                // "NO" keeps spells whose components text is empty, since LIKE '' without
                // wildcards matches only an empty string.
                results=results+" ("+C_COMPONENTS + " LIKE '') and ";
                break;
            case "YES":
                // The selected material letters are joined, and the largest combination present
                // picks one pattern. Components are lowercased with spaces removed and compared
                // with LIKE, which ignores ASCII case, so "V, S, M (a feather)" becomes
                // "v,s,m(afeather)" and matches '%V,S,M%'. V with S has no wildcard and matches
                // only "V, S"; M alone needs the text to start with "M(".
                String resultMaterials="";
                for (int i=0;i<mFiltro.getMaterial().size();i++){
                    resultMaterials=resultMaterials+ mFiltro.getMaterial().get(i);

                }

                if (resultMaterials.contains("V") && resultMaterials.contains("S") && resultMaterials.contains("M")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE '%V,S,M%') and ";
                }else if (resultMaterials.contains("V") && resultMaterials.contains("S")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE 'V,S') and ";
                }else if (resultMaterials.contains("V") && resultMaterials.contains("M")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE 'V,M%') and ";
                }else if (resultMaterials.contains("S") && resultMaterials.contains("M")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE 'S,M%') and ";
                }else if (resultMaterials.contains("V")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE 'V') and ";
                }else if (resultMaterials.contains("S")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE 'S') and ";
                }else if (resultMaterials.contains("M")){
                    results=results+" (lower(replace("+C_COMPONENTS+",' ','')) LIKE 'M(%') and ";
                }

                // Only reached under component "YES". A cost is detected by "GP" followed by a
                // space, a comma or a closing parenthesis: "M (a gem worth 50 gp)" matches
                // '%GP)%', so "YES" keeps that spell and "NO" drops it.
                switch (mFiltro.getGp()){
                    case "NO":
                        results=results+" NOT ("+C_COMPONENTS+" LIKE '%GP %'  OR "+C_COMPONENTS+" LIKE '%GP, %'  OR "+C_COMPONENTS+" LIKE '%GP)%') and ";
                        break;
                    case "YES":
                        results=results+" ("+C_COMPONENTS+" LIKE '%GP %'  OR "+C_COMPONENTS+" LIKE '%GP, %'  OR "+C_COMPONENTS+" LIKE '%GP)%') and ";
                        break;
                }
                break;
        }

        // Casting time, range and duration are substring matches with quotes doubled; the value
        // "any", in any letter case, skips the condition.
        if (!mFiltro.getCastingTime().toLowerCase().equals("any")){
            results=results+" ("+C_CASTING_TIME+" LIKE '%"+mFiltro.getCastingTime().replace("'", "''")+"%') and ";
        }

        if (!mFiltro.getRange().toLowerCase().equals("any")){
            // "target" does not match the literal word; it keeps any range whose text mentions
            // feet, foot or mile.
            if (mFiltro.getRange().toLowerCase().equals("target")){
                results=results+" ("+C_RANGE+" LIKE '%feet%' or "+C_RANGE+" LIKE '%foot%' or  "+C_RANGE+" LIKE '%mile%') and ";
            }else{
                results=results+" ("+C_RANGE+" LIKE '%"+mFiltro.getRange().replace("'", "''")+"%') and ";
            }
        }

        if (!mFiltro.getDuration().toLowerCase().equals("any")){
            results=results+" ("+C_DURATION+" LIKE '%"+mFiltro.getDuration().replace("'", "''")+"%') and ";
        }

        // The school group ends with ")" and no trailing " and ", so it has to stay the last
        // condition; school names that are empty strings are skipped inside it.
        if (!mFiltro.isAllSchools()){
            if (mFiltro.getSchools().size()>0) {
                results = results + "(";
                for (int i = 0; i < mFiltro.getSchools().size(); i++) {
                    if (!mFiltro.getSchools().get(i).getName().equals("")) {
                        results = results + C_SCHOOL + " LIKE '%" + mFiltro.getSchools().get(i).getName().replace("'", "''") + "%' or ";
                    }
                }
                if (!results.equals("")) {
                    results = results.substring(0, results.length() - 4) + ")";
                }
            }
        }

        // When no school group was added, strips the last four characters, the "and " of the
        // trailing " and ": "ritual = 1 and " becomes "ritual = 1 ". Whether the group is present
        // is decided by looking for the column name school anywhere in the text.
        if (!results.equals("") && !results.contains(C_SCHOOL)){
            results=results.substring(0,results.length()-4);
        }

        return results;
    }

    /**
     * Same as ListarSpells but without the clases, ritual and concentration columns, which come
     * back as "", false and false; the version-11 upgrade rebuilds those values afterwards. Rows
     * pass through ObtenerFiltro("") and are sorted by name.
     */
    public ArrayList<spell> ListarSpellsV2(String order,SQLiteDatabase db){
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getReadableDatabase();
        }
        ArrayList<spell> users = new ArrayList<spell>();
        spell p =null;
        Cursor c;

        c = db.query(TABLE,new String[]{C_ID, C_NAME ,C_SCHOOL,C_LEVEL,C_CASTING_TIME,C_RANGE, C_COMPONENTS, C_DURATION,  C_DESCRIPTION,  C_DESCRIPTION_HIGH,
                C_BOOK, C_FAVORITE, C_BARD, C_CLERIC, C_DRUID, C_PALADIN, C_RANGER, C_SORCERER, C_WARLOCK, C_WIZARD, C_NOTES,C_SOUND},
                ObtenerFiltro(""), null, null, null, C_NAME);

        c.moveToFirst();

        // moveToFirst returns false on an empty cursor, so a query with no rows yields an empty
        // list.
        if (c!= null && c.moveToFirst()) {
            do {

                p =new spell(c.getInt(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getString(7),
                        c.getString(8),
                        c.getString(9),
                        c.getString(10),
                        c.getInt(11),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getInt(15),
                        c.getInt(16),
                        c.getInt(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getString(20),
                        false,
                        "",
                        false,
                        false
                );
                // Every spell from these listings gets the icon "GENERAL".
                p.setIcon("GENERAL");
                p.setSound(c.getString(21));

                users.add(p);
            } while (c.moveToNext());
        }

        if (estado) {
            db.close();
        }
        c.close();

        return users;
    }

    //SPELLS DATA -----------------------------------------------------------------------------------------------------------------
    public ArrayList<spell> ListarSpells(String order,SQLiteDatabase db){
        // Returns all spells, or those passing ObtenerFiltro(""), sorted by name. The db parameter
        // works as in modificarSpell; onCreate passes its handle so the framework's connection is
        // not closed mid-creation.
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getReadableDatabase();
        }
        ArrayList<spell> users = new ArrayList<spell>();
        spell p =null;
        Cursor c;

        c = db.query(TABLE,new String[]{C_ID, C_NAME ,C_SCHOOL,C_LEVEL,C_CASTING_TIME,C_RANGE, C_COMPONENTS, C_DURATION,  C_DESCRIPTION,  C_DESCRIPTION_HIGH,
                C_BOOK, C_FAVORITE, C_BARD, C_CLERIC, C_DRUID, C_PALADIN, C_RANGER, C_SORCERER, C_WARLOCK, C_WIZARD, C_NOTES, C_CLASES, C_RITUAL, C_CONCENTRATION,C_SOUND},
                ObtenerFiltro(""), null, null, null, C_NAME);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do {

                p =new spell(c.getInt(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getString(7),
                        c.getString(8),
                        c.getString(9),
                        c.getString(10),
                        c.getInt(11),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getInt(15),
                        c.getInt(16),
                        c.getInt(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getString(20),
                        false,
                        c.getString(21),
                        c.getInt(22)!=0,
                        c.getInt(23)!=0
                );
                p.setIcon("GENERAL");
                p.setSound(c.getString(24));

                users.add(p);
            } while (c.moveToNext());
        }

        if (estado) {
            db.close();
        }
        c.close();

        return users;
    }

    /**
     * LIKE without wildcards compares the whole name ignoring ASCII case, so "light" finds
     * "Light", while a % or _ inside the name acts as a wildcard; quotes are doubled. With several
     * matches, the id of the last in name order is returned; with none, the id held by a newly
     * constructed spell.
     */
    public int SpellExist(String name){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        int resultado=0;

        c = db.query(TABLE, new String[]{C_ID, C_NAME}, C_NAME + " LIKE '" + name.replace("'","''")+"'", null, null, null, C_NAME);

        spell spell=new spell();
        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do {
                spell.setId(c.getInt(0));
                spell.setName(c.getString(1));
            } while (c.moveToNext());
        }

        resultado=spell.getId();

        c.close();
        db.close();

        return resultado;

    }

    /**
     * Lists the spells placed in spellbook codigo, passing each detail row's prepared and cantidad
     * to the spell constructor and adding the spellbook_class id, clases, ritual, concentration
     * and sound. order "level" sorts by level and anything else by name. Unprefixed columns such
     * as book, notes and ritual resolve to the spell table only because detalle_spell_list has no
     * columns of those names.
     */
    public ArrayList<spell> traerSpells_spellBook(long codigo,String order){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<spell> spells = new ArrayList<spell>();
        spell p =null;

        String filtro=ObtenerFiltro("sp.");

        String query="SELECT sp."+C_ID+", sp."+C_NAME+", sp."+C_SCHOOL+", sp."+C_LEVEL+", sp."+C_CASTING_TIME+", sp."+C_RANGE+", sp."+C_COMPONENTS+", sp."+
                C_DURATION+", sp."+C_DESCRIPTION+", sp."+C_DESCRIPTION_HIGH+", "+C_BOOK+", sp."+C_FAVORITE+", "+
                C_BARD+", "+C_CLERIC+", "+C_DRUID+", "+C_PALADIN+", "+C_RANGER+", "+C_SORCERER+", "+C_WARLOCK+", "+C_WIZARD+", "+C_NOTES+", det."+C_PREPARED_SPELLBOOK+", det."+C_CANTIDAD_SPELLBOOK+", det."+C_SPELLBOOKCLASS_SPELLBOOK+", sp."+C_CLASES+", "+C_RITUAL+", "+C_CONCENTRATION+", "+C_SOUND+" "+
                "FROM "+ TABLE_DETALLE_SPELLBOOK + " det " +
                "INNER JOIN " +TABLE+" sp "+
                "ON det."+C_SPELL_DETALLE_SPELLBOOK+"=sp."+C_ID+" "+
                "WHERE det."+C_SPELLBOOK_DETALLE_SPELLBOOK+"=? " +
                (!filtro.equals("") ? "and "+filtro : "")+" "+
                (!order.equals("level") ? " ORDER BY name ASC" : " ORDER BY level ASC");

        c = db.rawQuery(query,new String[]{Long.toString(codigo)});
        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new spell(c.getInt(0),
                            c.getString(1),
                            c.getString(2),
                            c.getInt(3),
                            c.getString(4),
                            c.getString(5),
                            c.getString(6),
                            c.getString(7),
                            c.getString(8),
                            c.getString(9),
                            c.getString(10),
                            c.getInt(11),
                            c.getInt(12),
                            c.getInt(13),
                            c.getInt(14),
                            c.getInt(15),
                            c.getInt(16),
                            c.getInt(17),
                            c.getInt(18),
                            c.getInt(19),
                            c.getString(20),
                            false,
                            c.getInt(21),
                            c.getInt(22)
                );
                p.setIcon("GENERAL");
                p.setIdClaseSpellbook(c.getInt(23));
                p.setClases(c.getString(24));
                p.setRitual(c.getInt(25)!=0);
                p.setConcentration(c.getInt(26)!=0);
                p.setSound(c.getString(27));

                spells.add(p);
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return spells;
    }

    /**
     * Returns one entry per detail row of the spellbook, keyed by row position from 0, with the
     * value "spellId,classEntryId": two rows give {0:"12,3", 1:"40,3"}.
     */
    public HashMap<Integer,String> traerCodigosSpells_spellList(long codigoSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;

        HashMap<Integer,String> spells = new HashMap<>();

        String query="SELECT sp."+C_ID+", det."+C_SPELLBOOKCLASS_SPELLBOOK+" "+
                        "FROM "+ TABLE_DETALLE_SPELLBOOK + " det " +
                        "INNER JOIN " +TABLE+" sp "+
                        "ON det."+C_SPELL_DETALLE_SPELLBOOK+"=sp."+C_ID+" "+
                        "WHERE det."+C_SPELLBOOK_DETALLE_SPELLBOOK+"=?";

        c = db.rawQuery(query,new String[]{Long.toString(codigoSpellbook)});
        c.moveToFirst();

        int fila=0;

        if (c!= null && c.moveToFirst()) {
            do{
                spells.put(fila,c.getInt(0)+","+c.getInt(1));
                fila++;
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return spells;
    }

    /**
     * Reads only the _id, id_spell and id_spell_list of each detail row, not its class entry,
     * prepared or cantidad. The db parameter lets the version-11 upgrade call it on its own
     * handle.
     */
    public ArrayList<detalle_spellbook> listar_detalleSpellList(long codigo, SQLiteDatabase db){
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getReadableDatabase();
        }

        Cursor c;

        ArrayList<detalle_spellbook> spells = new ArrayList<detalle_spellbook>();

        String query="SELECT "+C_ID_DETALLE_SPELLBOOK+", "+C_SPELL_DETALLE_SPELLBOOK+", "+C_SPELLBOOK_DETALLE_SPELLBOOK+" "+
                "FROM "+ TABLE_DETALLE_SPELLBOOK + " " +
                "WHERE "+C_SPELLBOOK_DETALLE_SPELLBOOK+"=?";

        c = db.rawQuery(query,new String[]{Long.toString(codigo)});
        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                spells.add(new detalle_spellbook(c.getInt(0),c.getInt(1),c.getInt(2)));
            } while(c.moveToNext());
        }

        if (estado) {
            db.close();
        }
        c.close();

        return spells;
    }

    /**
     * Writes only the _id, unchanged, and the spellbook_class id of the detail row chosen by its
     * _id; prepared, cantidad and the spell link keep their stored values.
     */
    public void modificarDetalleSpellbook(detalle_spellbook data, SQLiteDatabase db){
        ContentValues values;
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getWritableDatabase();
        }
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID_DETALLE_SPELLBOOK, data.getId());
            values.put(C_SPELLBOOKCLASS_SPELLBOOK, data.getId_spellbook_class());

            db.update(TABLE_DETALLE_SPELLBOOK, values, C_ID + "=" +data.getId(), null);

            if (estado) {
                db.close();
            }
        }
    }

    /**
     * Selects spells whose clases text contains clase, ignoring case, and whose level is at most
     * level, sorted by name; ObtenerFiltro is not applied. Because the match is a substring test,
     * a short clase value can also match inside a longer class name. Rows with level -1 come back
     * with prepared set to 1.
     */
    public ArrayList<spell> traerSpells_Clase(String clase,String order,int level){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<spell> spells = new ArrayList<spell>();
        spell p =null;

        c =db.query(TABLE,new String[]{C_ID, C_NAME ,C_SCHOOL,C_LEVEL,C_CASTING_TIME,C_RANGE,C_COMPONENTS,C_DURATION,C_DESCRIPTION,C_DESCRIPTION_HIGH,C_BOOK,C_FAVORITE,
                C_BARD, C_CLERIC, C_DRUID, C_PALADIN, C_RANGER, C_SORCERER, C_WARLOCK, C_WIZARD, C_NOTES, C_CLASES, C_RITUAL, C_CONCENTRATION, C_SOUND},
                "lower("+ C_CLASES+") LIKE '%"+clase.replace("'", "''")+"%'" +
                "AND level<="+level,null,null,null,C_NAME);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new spell(c.getInt(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getString(7),
                        c.getString(8),
                        c.getString(9),
                        c.getString(10),
                        c.getInt(11),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getInt(15),
                        c.getInt(16),
                        c.getInt(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getString(20),
                        false,
                        c.getString(21),
                        c.getInt(22)!=0,
                        c.getInt(23)!=0
                );
                p.setIcon("GENERAL");
                p.setSound(c.getString(24));

                if (p.getLevel()==-1){
                    p.setPrepared(1);
                }

                spells.add(p);
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return spells;
    }

    /**
     * Removes every match of palabrasFiltrar, which replaceAll treats as a regular expression,
     * then every "of" and "the" in any case, even inside words, and trims. With palabrasFiltrar
     * "Path", "Path of the Storm" becomes " of the Storm", then "  the Storm", then "   Storm",
     * and finally "Storm".
     */
    private String filtrarTexto(String txtIndicaciones,String palabrasFiltrar){
        String resultado=txtIndicaciones.replaceAll(palabrasFiltrar,"");

        if (resultado.toLowerCase().contains("of")){
            resultado=resultado.replaceAll("(?i)of","");
        }

        if (resultado.toLowerCase().contains("the")){
            resultado=resultado.replaceAll("(?i)the","");
        }

        resultado=ltrim(resultado);
        resultado=rtrim(resultado);

        return resultado;
    }

    // Trim leading spaces
    public static String ltrim(String s)
    {
        // Counts the leading characters for which Character.isWhitespace is true and returns the
        // rest; a string of only whitespace gives "".
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        {
            i++;
        }
        return s.substring(i);
    }

    // Trim trailing spaces
    public static String rtrim(String s)
    {
        // Walks back from the last character; for an empty or all-whitespace string, i ends at -1
        // and the result is "".
        int i = s.length()-1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i)))
        {
            i--;
        }
        return s.substring(0,i+1);
    }

    //SPELLSUBCLASS DATA -----------------------------------------------------------------------------------------------------------------
    public long insertarSpellSubclase(spell_subclass data) {
        // Returns the new row id, or -1 if the insert fails.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=-1;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_SPELL_SUBCLASE, data.getIdSpell());
            values.put(C_SUBCLASE_SPELL_SUBCLASE, data.getIdSubclase());
            values.put(C_LEVEL_SUBCLASE, data.getLevel());

            id=db.insert(TABLE_SPELL_SUBCLASS, null, values);
        }

        db.close();

        return id;
    }

    /**
     * Lists spells linked through spell_subclase to a class row whose subclass column (estado -1)
     * or _id (any other estado) equals codigo, keeping links with level at most nivelSubclase.
     * Each row's class name, wrapped in parentheses, becomes its clases text, after filtrarTexto
     * when filtrar is not empty: "Path of the Storm" with filtrar "Path" gives "(Storm)".
     */
    public ArrayList<spell> traerSpells_SubClase(long codigo,String order,String filtrar,int estado,int nivelSubclase){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<spell> spells = new ArrayList<spell>();
        spell p =null;

        String filtro=ObtenerFiltro("sp.");

        String query="SELECT sp."+C_ID+", sp."+C_NAME+", sp."+C_SCHOOL+", " +
                "sp."+C_LEVEL+", sp."+C_CASTING_TIME+", sp."+C_RANGE+", sp."+C_COMPONENTS+", " +
                "sp."+C_DURATION+", sp."+C_DESCRIPTION+", sp."+C_DESCRIPTION_HIGH+", " +
                C_BOOK+", sp."+C_FAVORITE+", " +
                C_BARD+", "+C_CLERIC+", "+C_DRUID+", "+C_PALADIN+", "+C_RANGER+", " +
                C_SORCERER+", "+C_WARLOCK+", "+C_WIZARD+", c."+C_NAME+", "+C_NOTES+", "+C_CLASES+", "+C_RITUAL+", "+C_CONCENTRATION+", "+C_SOUND+" " +
                "FROM "+ TABLE+ " sp " +
                "INNER JOIN "+TABLE_SPELL_SUBCLASS+" spc " +
                "ON spc."+C_SPELL_SUBCLASE+" = sp."+C_ID+" " +
                "INNER JOIN "+TABLE_CLASS+" c " +
                "ON spc."+C_SUBCLASE_SPELL_SUBCLASE+" = c."+C_ID_CLASS+" " +
                "WHERE c."+(estado==-1 ? C_SUBCLASS : C_ID_CLASS)+"=? and spc."+C_LEVEL_SUBCLASE+"<=?"+
                (!filtro.equals("") ? "and "+filtro : "")+" "+
                (!order.equals("level") ? " ORDER BY sp.name ASC" : " ORDER BY sp.level ASC");

        // Bind values follow the placeholders: codigo first, then nivelSubclase, both as strings.
        Cursor c =db.rawQuery(query,new String[]{Long.toString(codigo),""+nivelSubclase});
        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                int idSpell=c.getInt(0);
                String name=c.getString(1);
                String school=c.getString(2);
                int level=c.getInt(3);
                String castingTime=c.getString(4);
                String range=c.getString(5);
                String components=c.getString(6);
                String duration=c.getString(7);
                String description=c.getString(8);
                String descriptionHigh=c.getString(9);
                String book=c.getString(10);
                int favorite=c.getInt(11);
                int bard=c.getInt(12);
                int cleric=c.getInt(13);
                int druid=c.getInt(14);
                int paladin=c.getInt(15);
                int ranger=c.getInt(16);
                int sorcerer=c.getInt(17);
                int warlock=c.getInt(18);
                int wizard=c.getInt(19);
                String notas=c.getString(21);
                // Column 20 is the joined class name and column 21 the notes; the spell's own
                // clases column, selected at 22, is not used for this text.
                String clases="("+(filtrar.equals("") ? c.getString(20) : filtrarTexto(c.getString(20),filtrar))+")";

                p =new spell(idSpell,name,school,level,castingTime,range,components,duration,description,
                        descriptionHigh,book,favorite,bard,cleric,druid,paladin,ranger,sorcerer,warlock,
                        wizard,"",notas,clases);

                // Here ritual and concentration are true only for a stored value of exactly 1.
                p.setRitual(c.getInt(23)==1);
                p.setConcentration(c.getInt(24)==1);
                p.setSound(c.getString(25));

                spells.add(p);
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return spells;
    }

    /**
     * Returns every link row, sorted by class and then level.
     */
    public ArrayList<spell_subclass> traerAllSpells_SubClase(){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<spell_subclass> spells = new ArrayList<spell_subclass>();


        String query="SELECT s."+C_ID_SPELL_SUBCLASE+", s."+C_SPELL_SUBCLASE+",  s."+C_SUBCLASE_SPELL_SUBCLASE+", s."+C_LEVEL_SUBCLASE+" " +
                "FROM "+ TABLE_SPELL_SUBCLASS+ " s " +
                " order by s."+C_SUBCLASE_SPELL_SUBCLASE+", s."+C_LEVEL_SUBCLASE;

        Cursor c =db.rawQuery(query,null);

        c.moveToFirst();


        if (c!= null && c.moveToFirst()) {
            do {
                spells.add(new spell_subclass(
                            c.getInt(0),
                            c.getInt(1),
                            c.getInt(2),
                            c.getInt(3)
                        )
                );
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return spells;
    }

    /**
     * Deletes one link row by its _id.
     */
    public void eliminarSpellSubclasePorCodigo(long codigo) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SPELL_SUBCLASS, C_ID + "=?", new String[]{Long.toString(codigo)});

        db.close();
    }

    /**
     * Deletes every link row of one class row.
     */
    public void eliminarSpellSubclasePorSubclase(long codigoSubclase) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SPELL_SUBCLASS, C_SUBCLASE_SPELL_SUBCLASE + "=?", new String[]{Long.toString(codigoSubclase)});

        db.close();
    }

    /**
     * Returns a class's link rows up to level nivel, sorted by spell name or by level; the inner
     * join leaves out links whose spell row no longer exists. Each row is marked "EDIT". Bind
     * values follow the placeholders: nivel first, then codigoSubclase.
     */
    public ArrayList<spell_subclass> traerCodigoSpells_Subclase(long codigoSubclase,long nivel,String order){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<spell_subclass> spells = new ArrayList<>();
        spell_subclass p;

        String query="SELECT sc."+C_ID+", sc."+C_SPELL_SUBCLASE+", sc."+C_SUBCLASE_SPELL_SUBCLASE+", sc."+C_LEVEL_SUBCLASE+" " +
                "FROM "+ TABLE_SPELL_SUBCLASS+ " sc " +
                "INNER JOIN "+TABLE+" sp "+
                "ON sc."+C_SPELL_SUBCLASE+"=sp."+C_ID+" "+
                "WHERE sc."+C_LEVEL_SUBCLASE+"<=? AND sc."+C_SUBCLASE_SPELL_SUBCLASE+"=? " +
                (!order.equals("level") ? " ORDER BY sp.name ASC" : " ORDER BY sp.level ASC");

        c =db.rawQuery(query,new String[]{Long.toString(nivel),Long.toString(codigoSubclase)});
        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new spell_subclass(c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3));
                p.setEstado("EDIT");

                spells.add(p);
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return spells;
    }

    /**
     * Returns the level of every link row of the class, sorted by spell name, with duplicates
     * kept.
     */
    public ArrayList<Integer> traerNiveles_Subclase(long codigoSubclase){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<Integer> spells = new ArrayList<>();

        String query="SELECT sc."+C_LEVEL_SUBCLASE+" "+
                "FROM "+ TABLE_SPELL_SUBCLASS+ " sc " +
                "INNER JOIN "+TABLE+" sp "+
                "ON sc."+C_SPELL_SUBCLASE+"=sp."+C_ID+" "+
                "WHERE "+C_SUBCLASE_SPELL_SUBCLASE+" =? " +
                "ORDER BY sp."+C_NAME+" ASC";

        c =db.rawQuery(query,new String[]{Long.toString(codigoSubclase)});
        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                spells.add(c.getInt(0));
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return spells;
    }

    //CLASS DATA -----------------------------------------------------------------------------------------------------------------
    public ArrayList<clase> TraerClases(){
        // Returns all class rows sorted by name, each marked "EDIT". A stored _id of 0, or a NULL
        // one read as 0, becomes -1, and a NULL type_bonus_spell becomes "".
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<clase> clases = new ArrayList<clase>();
        clase p =null;

        c =db.query(TABLE_CLASS,new String[]{C_ID,C_NAME,C_SUBCLASS,C_TYPE_CLASS,C_PREPARE_CLASS,C_TYPE_BONUS_SPELL_CLASS},
                null,null,null,null,C_NAME,null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{

                String bonusType=(c.getString(5)!=null) ? c.getString(5) : "";

                p =new clase(
                        c.getInt(0)==0 ? -1 : c.getInt(0),
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        bonusType
                );
                p.setEstado("EDIT");

                clases.add(p);
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return clases;
    }

    /**
     * Returns a default clase when no row has the id. Unlike TraerClases, it keeps 0 ids and
     * passes type_bonus_spell through as read.
     */
    public clase TraerClasePorCodigo(int id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        clase p =new clase();

        c =db.query(TABLE_CLASS, new String[]{C_ID,C_NAME,C_SUBCLASS,C_TYPE_CLASS, C_PREPARE_CLASS, C_TYPE_BONUS_SPELL_CLASS},
                C_ID + " = " + id, null, null, null, null, null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new clase(
                    c.getInt(0),
                    c.getString(1),
                    c.getInt(2),
                    c.getString(3),
                    c.getString(4),
                    c.getString(5)
                );
            } while(c.moveToNext());
        }


        db.close();
        c.close();

        return p;
    }

    //SPELLBOOK DATA -----------------------------------------------------------------------------------------------------------------
    public ArrayList<spellbook> ListarSpellList(SQLiteDatabase db, String order){
        // Lists all spellbooks, sorted by level when order is "level" and by name otherwise.
        // Column 9, subrace, is set after construction, and columns 11 and 12 become booleans by
        // comparison with "true". The db parameter lets the version-11 upgrade read through its
        // own handle.
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getReadableDatabase();
        }

        ArrayList<spellbook> users = new ArrayList<spellbook>();
        spellbook p =null;
        Cursor c;

        c =db.query(TABLE_SPELLBOOK,new String[]{C_ID_SPELLBOOK, C_NAME_SPELLBOOK, C_CLASS_SPELLBOOK, C_SUBCLASS_SPELLBOOK, C_LEVEL_SPELLBOOK, C_RACE_SPELLBOOK,
                    C_ABILITYMOD_SPELLBOOK, C_PROFICIENCY_SPELLBOOK, C_COLOR_SPELLBOOK, C_SUBRACE_SPELLBOOK, C_IMAGE_SPELLBOOK, C_ADD_SPELLS_CLASS_SPELLBOOK,C_CHOOSE_SLOT_SPELLBOOK},
                null, null, null, null, !order.equals("level") ? "name" : "level", null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do {
                p =new spellbook(
                        c.getInt(0),
                        c.getString(1),
                        c.getInt(2),
                        c.getInt(3),
                        c.getInt(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getInt(7),
                        c.getString(8),
                        c.getString(10),
                        c.getString(11).equals("true"),
                        c.getString(12).equals("true")
                );
                p.setSubrace(c.getInt(9));

                users.add(p);
            } while (c.moveToNext());
        }

        if (estado) {
            db.close();
        }
        c.close();

        return users;
    }

    /**
     * Returns null when no spellbook has the id.
     */
    public spellbook TraerSpellListPorCodigo(int id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        spellbook p =null;

        c =db.query(TABLE_SPELLBOOK, new String[]{C_ID_SPELLBOOK,C_NAME_SPELLBOOK,C_CLASS_SPELLBOOK,C_SUBCLASS_SPELLBOOK, C_LEVEL_SPELLBOOK, C_RACE_SPELLBOOK,C_ABILITYMOD_SPELLBOOK,C_PROFICIENCY_SPELLBOOK, C_COLOR_SPELLBOOK, C_SUBRACE_SPELLBOOK, C_IMAGE_SPELLBOOK, C_ADD_SPELLS_CLASS_SPELLBOOK,C_CHOOSE_SLOT_SPELLBOOK},
                C_ID_SPELLBOOK + " = " + id, null, null, null, null, null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new spellbook(
                        c.getInt(0),
                        c.getString(1),
                        c.getInt(2),
                        c.getInt(3),
                        c.getInt(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getInt(7),
                        c.getString(8),
                        c.getString(10),
                        c.getString(11).equals("true"),
                        c.getString(12).equals("true")
                );
                p.setSubrace(c.getInt(9));

            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return p;
    }

    /**
     * Writes the spellbook's own fields but leaves out class, subclass, abilityMod and
     * proficiency, which insertarSpellbookClass writes for each class entry. Returns the new row
     * id, or -1 when the insert fails.
     */
    public long insertarSpellList(spellbook caster) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=0;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_NAME_SPELLBOOK, caster.getName());
            values.put(C_LEVEL_SPELLBOOK, caster.getLevel());
            values.put(C_RACE_SPELLBOOK, caster.getRace());
            values.put(C_SUBRACE_SPELLBOOK, caster.getSubrace());
            values.put(C_COLOR_SPELLBOOK, caster.getColor());
            values.put(C_ADD_SPELLS_CLASS_SPELLBOOK, caster.isAddSpells() ? "true" : "false");
            values.put(C_IMAGE_SPELLBOOK, caster.getImagen());
            values.put(C_CHOOSE_SLOT_SPELLBOOK, caster.isChooseSlot() ? "true" : "false");

            id=db.insert(TABLE_SPELLBOOK, null, values);
        }

        db.close();

        return id;
    }

    /**
     * Rewrites every column of the spellbook row chosen by its _id, class fields included; the db
     * parameter works as in modificarSpell.
     */
    public void modificarSpellList(spellbook data, SQLiteDatabase db){
        ContentValues values;
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getWritableDatabase();
        }

        values =
                new ContentValues();

        values.put(C_ID_SPELLBOOK, data.getId());
        values.put(C_NAME_SPELLBOOK, data.getName());
        values.put(C_CLASS_SPELLBOOK, data.getClase());
        values.put(C_SUBCLASS_SPELLBOOK, data.getSubClass());
        values.put(C_LEVEL_SPELLBOOK, data.getLevel());
        values.put(C_ABILITYMOD_SPELLBOOK, data.getAbilityMod());
        values.put(C_PROFICIENCY_SPELLBOOK, data.getProficiencyBonus());
        values.put(C_COLOR_SPELLBOOK, data.getColor());
        values.put(C_RACE_SPELLBOOK, data.getRace());
        values.put(C_SUBRACE_SPELLBOOK, data.getSubrace());
        values.put(C_ADD_SPELLS_CLASS_SPELLBOOK, data.isAddSpells() ? "true" : "false");
        values.put(C_IMAGE_SPELLBOOK, data.getImagen());
        values.put(C_CHOOSE_SLOT_SPELLBOOK, data.isChooseSlot() ? "true" : "false");

        db.update(TABLE_SPELLBOOK, values, C_ID_SPELLBOOK + "=" + data.getId(), null);

        if (estado) {
            db.close();
        }
    }

    /**
     * Deletes only the spell_list row; its class entries, detail rows, slots, feature links and
     * counters are removed by their own delete methods keyed by the spellbook id.
     */
    public void eliminarSpellList(long id) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_SPELLBOOK, C_ID_SPELLBOOK + "=?", new String[]{Long.toString(id)});

        db.close();
    }

    //DETALLE SPELLLIST DATA -----------------------------------------------------------------------------------------------------------------
    public long insertarDetalleSpellList(int id_spell, int id_spellbook,int idClaseSpellbook, int prepared) {
        // Adds a detail row for one spell, spellbook and class entry with the given prepared
        // value; cantidad is not set here and stays NULL until prepararSpell writes it.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values;
        long id=0;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_SPELL_DETALLE_SPELLBOOK, id_spell);
            values.put(C_SPELLBOOK_DETALLE_SPELLBOOK, id_spellbook);
            values.put(C_SPELLBOOKCLASS_SPELLBOOK, idClaseSpellbook);
            values.put(C_PREPARED_SPELLBOOK, prepared);

            id=db.insert(TABLE_DETALLE_SPELLBOOK, null, values);
        }

        db.close();

        return id;
    }

    /**
     * Updates prepared and cantidad on the detail rows matching spellbook, spell and class entry
     * together, so a spell held under two class entries changes only for the one given.
     */
    public void prepararSpell(int id_spellbook, int idClaseSpellbook,int id_spell,int prepared,int cantidad){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_PREPARED_SPELLBOOK,prepared);
        values.put(C_CANTIDAD_SPELLBOOK,cantidad);

        db.update(TABLE_DETALLE_SPELLBOOK, values, C_SPELLBOOK_DETALLE_SPELLBOOK +"=? and "+C_SPELL_DETALLE_SPELLBOOK+ "=? and "+C_SPELLBOOKCLASS_SPELLBOOK+"=? ",
                new String[]{Long.toString(id_spellbook),Long.toString(id_spell),Long.toString(idClaseSpellbook)});

        db.close();
    }

    /**
     * Removes one spell from one class entry of a spellbook; the next two methods remove every
     * spell of a class entry and every detail row of a spellbook.
     */
    public void eliminarSpellsDetalle_PorSpell(long codigoSpellbook,long codigoSpell,long idClaseSpellbook) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_DETALLE_SPELLBOOK, C_SPELLBOOK_DETALLE_SPELLBOOK + "=? and "+C_SPELL_DETALLE_SPELLBOOK+ " = ? and "+C_SPELLBOOKCLASS_SPELLBOOK+" = ? ",
                new String[]{Long.toString(codigoSpellbook),Long.toString(codigoSpell),Long.toString(idClaseSpellbook)});

        db.close();
    }

    public void eliminarSpellsDetalle_PorClaseSpellbook(long codigoSpellbook,long idClaseSpellbook) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_DETALLE_SPELLBOOK, C_SPELLBOOK_DETALLE_SPELLBOOK + "=? and "+C_SPELLBOOKCLASS_SPELLBOOK+" = ? ",
                new String[]{Long.toString(codigoSpellbook),Long.toString(idClaseSpellbook)});

        db.close();
    }

    public void eliminarSpellsDetalle_PorIdSpellbook(long codigoSpellbook) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_DETALLE_SPELLBOOK, C_SPELLBOOK_DETALLE_SPELLBOOK + "=?",
                new String[]{Long.toString(codigoSpellbook)});

        db.close();
    }

    //SLOTS -----------------------------------------------------------------------------------------------------------------
    public void insertarSlot(slot slots) {
        // New slots start with slots_usados 0 and an empty id_spells_usados; the new row id is not
        // returned.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values;

        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID_SPELL_LIST_SLOTS, slots.getId_spell_list());
            values.put(C_LEVEL_SLOTS, slots.getLevel_slot());
            values.put(C_CANTIDAD_SLOTS, slots.getCantidad_slot());
            values.put(C_SLOTS_USADOS, 0);
            values.put(C_ID_SPELLS_USADOS, "");
            values.put(C_SPELLBOOKCLASS_SLOTS, slots.getIdSpellbookClass());
            db.insert(TABLE_SLOTS, null, values);

        }

        db.close();
    }

    /**
     * Rewrites level, amount, class entry and id_spells_usados of the slot chosen by its _id;
     * slots_usados and id_spell_list keep their stored values.
     */
    public void modificarSlot(slot data, SQLiteDatabase db){
        ContentValues values;
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getWritableDatabase();
        }

        values =
                new ContentValues();

        values.put(C_ID_SLOTS, data.getId());
        values.put(C_ID_SPELLS_USADOS, data.getId_spells_usados());
        values.put(C_LEVEL_SLOTS, data.getLevel_slot());
        values.put(C_CANTIDAD_SLOTS, data.getCantidad_slot());
        values.put(C_SPELLBOOKCLASS_SLOTS, data.getIdSpellbookClass());

        db.update(TABLE_SLOTS, values, C_ID_SLOTS + "=" +data.getId(), null);

        if (estado) {
            db.close();
        }
    }

    /**
     * Deletes every slot of a spellbook; the next method deletes those of one class entry, and
     * eliminarSlot deletes a single slot by _id.
     */
    public void eliminarSlot_PorSpellbook(long codigoSpellbook) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SLOTS, C_ID_SPELL_LIST_SLOTS + "=?", new String[]{Long.toString(codigoSpellbook)});

        db.close();
    }

    public void eliminarSlot_PorSpellbookClass(long codigoSpellbookClass) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SLOTS, C_SPELLBOOKCLASS_SLOTS + "=?", new String[]{Long.toString(codigoSpellbookClass)});

        db.close();
    }

    public void eliminarSlot(long codigo) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SLOTS, C_ID_SLOTS + "=?", new String[]{Long.toString(codigo)});

        db.close();
    }

    /**
     * Returns a spellbook's slots sorted by class entry and then level, calling
     * obtenerListaIdUsados on each after construction; the db parameter works as in
     * modificarSpell.
     */
    public ArrayList<slot> traerSlotsPorSpellbook(long codigoSpellbook, SQLiteDatabase db){
        Boolean estado=false;
        Cursor c;
        if (db==null) {
            estado=true;
            db = getReadableDatabase();
        }
        ArrayList<slot> slots = new ArrayList<>();
        slot p;

        String query="SELECT "+C_ID_SLOTS+", "+C_ID_SPELL_LIST_SLOTS+", "+C_LEVEL_SLOTS+", "+C_CANTIDAD_SLOTS+", " +
                C_SLOTS_USADOS+", "+C_ID_SPELLS_USADOS+", "+C_SPELLBOOKCLASS_SLOTS+" " +
                "FROM "+ TABLE_SLOTS + " " +
                "WHERE "+C_ID_SPELL_LIST_SLOTS+"=? " +
                "ORDER BY "+C_SPELLBOOKCLASS_SLOTS+","+C_LEVEL_SLOTS;

        c =db.rawQuery(query,new String[]{Long.toString(codigoSpellbook)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new slot(
                    c.getInt(0),
                    c.getInt(1),
                    c.getInt(2),
                    c.getInt(3),
                    c.getInt(4),
                    c.getString(5),
                    c.getInt(6)
                );
                p.obtenerListaIdUsados();
                slots.add(p);
            } while(c.moveToNext());
        }

        if (estado) {
            db.close();
        }
        c.close();

        return slots;

    }

    /**
     * Lists the spells whose detail row has id_spell_list equal to codigoDetalle, passing each
     * row's prepared and cantidad to the spell constructor, sorted by level; ObtenerFiltro is not
     * applied.
     */
    public ArrayList<spell> traerSpells_slots(long codigoDetalle,int nivel){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<spell> spells = new ArrayList<spell>();
        spell p;

        String query="SELECT sp."+C_ID+", sp."+C_NAME+", sp."+C_SCHOOL+", sp."+C_LEVEL+", sp."+C_CASTING_TIME+", sp."+C_RANGE+", sp."+C_COMPONENTS+", " +
                "sp."+C_DURATION+", sp."+C_DESCRIPTION+", sp."+C_DESCRIPTION_HIGH+", "+C_BOOK+", sp."+C_FAVORITE+", "+C_BARD+", "+C_CLERIC+", "+C_DRUID+", "+C_PALADIN+", "+C_RANGER+", "+C_SORCERER+", "+C_WARLOCK+", "+C_WIZARD+", "+C_NOTES+", det."+C_PREPARED_SPELLBOOK+", det."+C_CANTIDAD_SPELLBOOK+"  " +
                "FROM "+ TABLE_DETALLE_SPELLBOOK + " det " +
                "INNER JOIN " + TABLE + " sp ON det."+C_SPELL_DETALLE_SPELLBOOK+"=sp."+C_ID+" " +
                "WHERE det."+C_SPELLBOOK_DETALLE_SPELLBOOK+"=?  " +
                "ORDER BY LEVEL";

        c =db.rawQuery(query,new String[]{Long.toString(codigoDetalle)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new spell(c.getInt(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getString(7),
                        c.getString(8),
                        c.getString(9),
                        c.getString(10),
                        c.getInt(11),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getInt(15),
                        c.getInt(16),
                        c.getInt(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getString(20),
                        false,
                        c.getInt(21),
                        c.getInt(22)
                );
                p.setIcon("GENERAL");
                spells.add(p);
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return spells;
    }

    //CLASS DATA -----------------------------------------------------------------------------------------------------------------
    public long insertarClase(clase objClase) {
        // Returns the new class id, or -1 when the insert fails; prepare is stored as "true" or
        // "false".
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=-1;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_NAME, objClase.getName());
            values.put(C_SUBCLASS, objClase.getSubClass());
            values.put(C_TYPE_CLASS, objClase.getType());
            values.put(C_PREPARE_CLASS, objClase.isPrepareSpell() ? "true" : "false");
            values.put(C_TYPE_BONUS_SPELL_CLASS, objClase.getBonusType());

            id=db.insert(TABLE_CLASS, null, values);

        }

        db.close();
        return id;
    }

    /**
     * Rewrites name, type, subclass, prepare and bonus type of the class row chosen by its _id.
     */
    public void modificarClase(clase data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_ID_CLASS,data.getId());
        values.put(C_NAME_CLASS,data.getName());
        values.put(C_TYPE_CLASS,data.getType());
        values.put(C_SUBCLASS,data.getSubClass());
        values.put(C_PREPARE_CLASS,data.isPrepareSpell()? "true" : "false");
        values.put(C_TYPE_BONUS_SPELL_CLASS, data.getBonusType());

        db.update(TABLE_CLASS, values, C_ID_CLASS+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes every id in codigos and then CodClase itself; a null list deletes only CodClase.
     * Rows in spell_subclase that point at the deleted ids are left in place.
     */
    public void eliminarClase(long CodClase,ArrayList<Integer> codigos) {
        SQLiteDatabase db=getWritableDatabase();

        if (codigos!=null) {
            for (int i = 0; i < codigos.size(); i++) {
                db.delete(TABLE_CLASS, C_ID_CLASS + "=?", new String[]{ codigos.get(i).toString()});
            }
        }

        db.delete(TABLE_CLASS, C_ID_CLASS+"=?",new String[]{Long.toString(CodClase)});

        db.close();
    }

    //RACE DATA -----------------------------------------------------------------------------------------------------------------
    public ArrayList<race> TraerRaces(SQLiteDatabase db){
        // Returns all races sorted by name; the version-11 upgrade passes its handle to map race
        // names to ids.
        Boolean estado=false;
        if (db==null) {
            estado=true;
            db = getReadableDatabase();
        }
        ArrayList<race> races = new ArrayList<race>();
        Cursor c;

        c =db.query(TABLE_RACE,new String[]{C_ID_RACE,C_NAME_RACE,C_SUBRACE_RACE},
                null,null,null,null,C_NAME_RACE,null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                races.add(new race(
                        c.getInt(0),
                        c.getString(1),
                        c.getInt(2)
                ));
            } while(c.moveToNext());
        }

        if (estado) {
            db.close();
        }
        c.close();

        return races;
    }

    /**
     * Returns the new race id, or -1 when the insert fails.
     */
    public long insertarRace(race data) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=-1;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_NAME_RACE, data.getName());
            values.put(C_SUBRACE_RACE, data.getSubRace());

            id=db.insert(TABLE_RACE, null, values);

        }

        db.close();
        return id;
    }

    /**
     * Rewrites name and subrace of the race chosen by its _id.
     */
    public void modificarRace(race data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_NAME_RACE,data.getName());
        values.put(C_SUBRACE_RACE,data.getSubRace());

        db.update(TABLE_RACE, values, C_ID_RACE+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes the race with that _id; spellbooks that hold its id as race text are not changed.
     */
    public void eliminarRace(long CodClase) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_RACE, C_ID_RACE+"=?",new String[]{Long.toString(CodClase)});

        db.close();
    }

    //FEATURE DATA -----------------------------------------------------------------------------------------------------------------
    public long insertarFeature(feature data) {
        // Stores optional as 1 or 0 and returns the new row id, or -1 when the insert fails.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();
        long id=0;

        values.put(C_NAME_FEATURE, data.getName());
        values.put(C_LEVEL_FEATURE, data.getLevel());
        values.put(C_DESCRIPTION_FEATURE, data.getDescription());
        values.put(C_ID_PARENT_FEATURE, data.getId_parent());
        values.put(C_ID_SPELL_FEATURE, data.getId_spell());
        values.put(C_TYPE_FEATURE, data.getType());
        values.put(C_OPTIONAL_FEATURE, data.isOptional());

        id=db.insert(TABLE_FEATURE, null, values);

        db.close();
        return id;
    }

    /**
     * Deletes every feature owned by the (idParent, tipo) pair; feature_detalle rows pointing at
     * them are not removed here.
     */
    public void eliminarFeaturePorParent(long idParent,String tipo) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_FEATURE, C_TYPE_FEATURE+"=? and "+C_ID_PARENT_FEATURE+"=? ",new String[]{tipo,Long.toString(idParent)});

        db.close();
    }

    /**
     * Deletes one feature by _id; eliminarFeature below issues the same delete.
     */
    public void eliminarFeaturePorCodigo(long codigo) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_FEATURE, C_ID_FEATURE+"=? ",new String[]{Long.toString(codigo)});

        db.close();
    }

    /**
     * Returns one owner's features sorted by name, each marked "EDIT", with optional true for any
     * nonzero value.
     */
    public ArrayList<feature> traerFeatures_Parent(long codigoParent,String tipo){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<feature> featured = new ArrayList<>();
        feature p;

        String query="SELECT "+C_ID_FEATURE+", "+C_NAME_FEATURE+", "+C_LEVEL_FEATURE+", "+C_DESCRIPTION_FEATURE+", "+C_TYPE_FEATURE+", "+C_OPTIONAL_FEATURE+", "+C_ID_PARENT_FEATURE+", "+C_ID_SPELL_FEATURE+" " +
                "FROM "+ TABLE_FEATURE + " " +
                "WHERE "+C_ID_PARENT_FEATURE+"=? AND "+C_TYPE_FEATURE+"=? "+" " +
                "ORDER BY "+C_NAME_FEATURE+" ASC";

        c =db.rawQuery(query,new String[]{Long.toString(codigoParent),tipo});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new feature(
                        c.getInt(0), //CODIGO
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5) != 0,
                        c.getInt(6),
                        c.getInt(7)
                );
                p.setEstado("EDIT");
                featured.add(p);

            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return featured;
    }

    /**
     * Lists every feature attached to a spellbook together with its detail row; the unprefixed
     * name in ORDER BY resolves to the feature name because feature_detalle has no name column.
     * Each featureDetalle receives the detail _id, feature id, spellbook, class entry, activo and
     * the feature.
     */
    public ArrayList<featureDetalle> traerFeatures_Spellbook(long codigoSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<featureDetalle> detalle = new ArrayList<>();
        feature p;

        String query="SELECT f."+C_ID_FEATURE+", f."+C_NAME_FEATURE+", f."+C_LEVEL_FEATURE+", f."+C_DESCRIPTION_FEATURE+", f."+C_TYPE_FEATURE+", f."+C_OPTIONAL_FEATURE+", f."+C_ID_PARENT_FEATURE+", f."+C_ID_SPELL_FEATURE+", "+
                "det."+C_ID_FEATURE_DETALLE+", det."+C_ID_FEATURE_FEATURE_DETALLE+", det."+C_ID_SPELLBOOK_FEATURE_DETALLE+", det."+C_ID_SPELLBOOKCLASS_FEATURE_DETALLE+", det."+C_ACTIVO_FEATURE_DETALLE+" " +
                "FROM "+ TABLE_FEATURE_DETALLE + " det  " +
                "INNER JOIN "+TABLE_FEATURE+" f on f."+C_ID_FEATURE+" = det."+C_ID_FEATURE_FEATURE_DETALLE+" "+
                "WHERE det."+C_ID_SPELLBOOK_FEATURE_DETALLE+"=?  " +
                "ORDER BY "+C_NAME+" ASC";

        c =db.rawQuery(query,new String[]{Long.toString(codigoSpellbook)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new feature(
                        c.getInt(0), //CODIGO
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5)!=0,
                        c.getInt(6),
                        c.getInt(7)
                );

                detalle.add(new featureDetalle(c.getInt(8),c.getInt(9),c.getInt(10), c.getInt(11), c.getInt(12), p));
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return detalle;
    }

    /**
     * Returns the last detail row for that feature and spellbook, or a default featureDetalle when
     * none exists; the WHERE clause writes id_feature and id_spellbook directly, the same texts as
     * the constants.
     */
    public featureDetalle traerFeature_PorFeatureSpellbook(long featureCodigo,long spellbookCodigo){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        featureDetalle detalle = new featureDetalle();
        feature p;

        String query="SELECT f."+C_ID_FEATURE+", f."+C_NAME_FEATURE+", f."+C_LEVEL_FEATURE+", f."+C_DESCRIPTION_FEATURE+", f."+C_TYPE_FEATURE+", f."+C_OPTIONAL_FEATURE+", f."+C_ID_PARENT_FEATURE+", f."+C_ID_SPELL_FEATURE+", "+
                "det."+C_ID_FEATURE_DETALLE+", det."+C_ID_FEATURE_FEATURE_DETALLE+", det."+C_ID_SPELLBOOK_FEATURE_DETALLE+", det."+C_ID_SPELLBOOKCLASS_FEATURE_DETALLE+", det."+C_ACTIVO_FEATURE_DETALLE+" " +
                "FROM "+ TABLE_FEATURE_DETALLE + " det  " +
                "INNER JOIN "+TABLE_FEATURE+" f on f."+C_ID_FEATURE+" = det."+C_ID_FEATURE_FEATURE_DETALLE+" "+
                "WHERE det.id_feature = ? and det.id_spellbook=?  " +
                "ORDER BY "+C_NAME+" ASC";

        c =db.rawQuery(query,new String[]{Long.toString(featureCodigo), Long.toString(spellbookCodigo)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new feature(
                        c.getInt(0), //CODIGO
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5)!=0,
                        c.getInt(6),
                        c.getInt(7)
                );

                detalle = new featureDetalle(c.getInt(8),c.getInt(9),c.getInt(10), c.getInt(11), c.getInt(12), p);
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return detalle;
    }

    /**
     * Same join, filtered by spellbook and class entry; id_spellbookclass is unprefixed, but only
     * feature_detalle has that column.
     */
    public ArrayList<featureDetalle> traerFeatures_Spellbook_Class(long spellbookCodigo, long ClaseSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<featureDetalle> detalles=new ArrayList<>();
        feature p;

        String query="SELECT f."+C_ID_FEATURE+", f."+C_NAME_FEATURE+", f."+C_LEVEL_FEATURE+", f."+C_DESCRIPTION_FEATURE+", f."+C_TYPE_FEATURE+", f."+C_OPTIONAL_FEATURE+", f."+C_ID_PARENT_FEATURE+", f."+C_ID_SPELL_FEATURE+", "+
                "det."+C_ID_FEATURE_DETALLE+", det."+C_ID_FEATURE_FEATURE_DETALLE+", det."+C_ID_SPELLBOOK_FEATURE_DETALLE+", det."+C_ID_SPELLBOOKCLASS_FEATURE_DETALLE+", det."+C_ACTIVO_FEATURE_DETALLE+" " +
                "FROM "+ TABLE_FEATURE_DETALLE + " det  " +
                "INNER JOIN "+TABLE_FEATURE+" f on f."+C_ID_FEATURE+" = det."+C_ID_FEATURE_FEATURE_DETALLE+" "+
                "WHERE det."+C_ID_SPELLBOOK_FEATURE_DETALLE+"=? AND "+C_ID_SPELLBOOKCLASS_FEATURE_DETALLE+"=?  " +
                "ORDER BY "+C_NAME+" ASC";

        c =db.rawQuery(query,new String[]{Long.toString(spellbookCodigo), Long.toString(ClaseSpellbook)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new feature(
                        c.getInt(0), //CODIGO
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5)!=0,
                        c.getInt(6),
                        c.getInt(7)
                );

                detalles.add(new featureDetalle(c.getInt(8),c.getInt(9),c.getInt(10), c.getInt(11), c.getInt(12), p));
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return detalles;
    }

    /**
     * List form of traerFeature_PorFeatureSpellbook, returning every matching detail row instead
     * of only the last.
     */
    public ArrayList<featureDetalle> traerFeatures_PorFeatureSpellbook(long codigoFeature, long codigoSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<featureDetalle> detalle = new ArrayList<>();
        feature p;

        String query="SELECT f."+C_ID_FEATURE+", f."+C_NAME_FEATURE+", f."+C_LEVEL_FEATURE+", f."+C_DESCRIPTION_FEATURE+", f."+C_TYPE_FEATURE+", f."+C_OPTIONAL_FEATURE+", f."+C_ID_PARENT_FEATURE+", f."+C_ID_SPELL_FEATURE+", "+
                "det."+C_ID_FEATURE_DETALLE+", det."+C_ID_FEATURE_FEATURE_DETALLE+", det."+C_ID_SPELLBOOK_FEATURE_DETALLE+", det."+C_ID_SPELLBOOKCLASS_FEATURE_DETALLE+", det."+C_ACTIVO_FEATURE_DETALLE+" " +
                "FROM "+ TABLE_FEATURE_DETALLE + " det  " +
                "INNER JOIN "+TABLE_FEATURE+" f on f."+C_ID_FEATURE+" = det."+C_ID_FEATURE_FEATURE_DETALLE+" "+
                "WHERE det."+C_ID_FEATURE_FEATURE_DETALLE+"=? AND det."+C_ID_SPELLBOOK_FEATURE_DETALLE+"=?  " +
                "ORDER BY "+C_NAME+" ASC";

        c =db.rawQuery(query,new String[]{Long.toString(codigoFeature),Long.toString(codigoSpellbook)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new feature(
                        c.getInt(0), //CODIGO
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5)!=0,
                        c.getInt(6),
                        c.getInt(7)
                );

                detalle.add(new featureDetalle(c.getInt(8),c.getInt(9),c.getInt(10), c.getInt(11), c.getInt(12), p));
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return detalle;
    }

    /**
     * Removes all feature links of a spellbook; the following two methods remove one link by _id,
     * or the links of one class entry.
     */
    public void eliminarDetalleFeature_PorSpellbook(long codigoSpellbook) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_FEATURE_DETALLE, C_ID_SPELLBOOK_FEATURE_DETALLE+"=? ",new String[]{Long.toString(codigoSpellbook)});

        db.close();
    }

    public void eliminarDetalleFeature(long codigo) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_FEATURE_DETALLE, C_ID_FEATURE_DETALLE+"=? ",new String[]{Long.toString(codigo)});

        db.close();
    }

    public void eliminarDetalleFeature_PorClaseSpellbook(long codigoSpellbook,long codigoClaseSpellbook) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_FEATURE_DETALLE, C_ID_SPELLBOOK_FEATURE_DETALLE+"=? and "+C_ID_SPELLBOOKCLASS_FEATURE_DETALLE+" = ? ",
                                        new String[]{Long.toString(codigoSpellbook),Long.toString(codigoClaseSpellbook)});

        db.close();
    }

    /**
     * Returns null when no feature has the id.
     */
    public feature TraerFeature_PorCodigo(int id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        feature p =null;

        c =db.query(TABLE_FEATURE, new String[]{C_ID_FEATURE,C_NAME_FEATURE,C_LEVEL_FEATURE,C_DESCRIPTION_FEATURE,C_TYPE_FEATURE,C_OPTIONAL_FEATURE,C_ID_PARENT_FEATURE, C_ID_SPELL_FEATURE},
                C_ID_FEATURE + " = " + id, null, null, null, null, null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new feature(
                        c.getInt(0),
                        c.getString(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5) != 0,
                        c.getInt(6),
                        c.getInt(7)
                );
            } while(c.moveToNext());
        }


        db.close();
        c.close();

        return p;
    }

    /**
     * Writes through C_NAME, C_DESCRIPTION and C_LEVEL, whose texts equal the feature columns
     * name, description and level, updating the row chosen by the feature's _id.
     */
    public void modificarFeature(feature data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_NAME, data.getName());
        values.put(C_DESCRIPTION, data.getDescription());
        values.put(C_LEVEL, data.getLevel());
        values.put(C_TYPE_FEATURE, data.getType());
        values.put(C_OPTIONAL_FEATURE, data.isOptional());
        values.put(C_ID_PARENT_FEATURE, data.getId_parent());
        values.put(C_ID_SPELL_FEATURE, data.getId_spell());

        db.update(TABLE_FEATURE, values, C_ID_FEATURE+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes one feature by _id; its feature_detalle rows are not touched.
     */
    public void eliminarFeature(long id) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_FEATURE, C_ID_FEATURE+"=?",new String[]{Long.toString(id)});

        db.close();
    }

    //DETALLE FEATURE DATA --------------------------------------------------------
    public long insertarDetalleFeature(featureDetalle detail) {
        // Returns the new detail id, or -1 when the insert fails; the handle is closed inside the
        // null check.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values;
        long id=-1;

        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID_FEATURE_FEATURE_DETALLE, detail.getIdFeature());
            values.put(C_ID_SPELLBOOK_FEATURE_DETALLE, detail.getIdSpellbook());
            values.put(C_ID_SPELLBOOKCLASS_FEATURE_DETALLE, detail.getIdSpellbookClass());
            values.put(C_ACTIVO_FEATURE_DETALLE, detail.getActivo());
            id=db.insert(TABLE_FEATURE_DETALLE, null, values);

            db.close();
        }

        return id;
    }

    /**
     * Rewrites every column of the detail row chosen by its _id, writing the _id itself back
     * unchanged.
     */
    public void modificarDetalleFeature(featureDetalle data) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values;

        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID_FEATURE_DETALLE, data.getId());
            values.put(C_ID_FEATURE_FEATURE_DETALLE, data.getIdFeature());
            values.put(C_ID_SPELLBOOK_FEATURE_DETALLE, data.getIdSpellbook());
            values.put(C_ID_SPELLBOOKCLASS_FEATURE_DETALLE, data.getIdSpellbookClass());
            values.put(C_ACTIVO_FEATURE_DETALLE, data.getActivo());
            db.update(TABLE_FEATURE_DETALLE, values, C_ID_FEATURE_DETALLE+"="+data.getId(), null);

            db.close();
        }
    }

    //COUNTER DATA -----------------------------------------------------------------------------------------------------------------
    public long insertarCounter(counter data) {
        // Returns the new counter id, or -1 when the insert fails.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=-1;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_NAME_COUNTER, data.getName());
            values.put(C_DESCRIPTION_COUNTER, data.getDescription());
            values.put(C_ID_PARENT_COUNTER, data.getId_parent());
            values.put(C_TOTAXLEVEL_COUNTER, data.getTotalXLevel());

            id=db.insert(TABLE_COUNTER, null, values);

        }

        db.close();
        return id;
    }

    /**
     * Rewrites every column except _id of the counter chosen by its _id.
     */
    public void modificarCounter(counter data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_NAME_COUNTER, data.getName());
        values.put(C_DESCRIPTION_COUNTER, data.getDescription());
        values.put(C_ID_PARENT_COUNTER, data.getId_parent());
        values.put(C_TOTAXLEVEL_COUNTER, data.getTotalXLevel());

        db.update(TABLE_COUNTER, values, C_ID_COUNTER+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes the counter row only; eliminarDetalleCounter_PorCounter removes the counter_detalle
     * rows that point at it.
     */
    public void eliminarCounter(long id) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_COUNTER, C_ID_COUNTER+"=?",new String[]{Long.toString(id)});

        db.close();
    }

    /**
     * Returns one owner's counter, marked "EDIT": the last in name order when there are several,
     * or null when there is none.
     */
    public counter traercounter_parent(long codigoParent){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        counter p =null;

        String query="SELECT "+C_ID_COUNTER+", "+C_NAME_COUNTER+", "+C_DESCRIPTION_COUNTER+", "+C_ID_PARENT_COUNTER+", "+C_TOTAXLEVEL_COUNTER+" " +
                "FROM "+ TABLE_COUNTER + " " +
                "WHERE "+C_ID_PARENT_COUNTER+"=? " +
                "ORDER BY "+C_NAME_COUNTER;

        c =db.rawQuery(query,new String[]{Long.toString(codigoParent)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new counter(
                        c.getInt(0), //CODIGO
                        c.getString(1), //NOMBRE
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4)
                );
                p.setEstado("EDIT");
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return p;
    }

    //DETALLE COUNTER DATA -----------------------------------------------------------------------------------------------------------------
    public long insertarDetalleCounter(counter_detalle data) {
        // Returns the new row id, or -1 when the insert fails.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values;
        long id=-1;

        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID_COUNTER_COUNTER_DETALLE, data.getIdCounter());
            values.put(C_NAME_COUNTER_DETALLE, data.getName());
            values.put(C_DESCRIPTION_COUNTER_DETALLE, data.getDescription());
            values.put(C_USED_COUNTER_DETALLE, data.getUsed());
            values.put(C_TOTAL_COUNTER_DETALLE, data.getTotal());
            values.put(C_ID_SPELLBOOK_COUNTER_DETALLE, data.getIdSpellbook());
            values.put(C_ID_SPELLBOOKCLASS_COUNTER_DETALLE, data.getIdSpellbookClass());

            id=db.insert(TABLE_COUNTER_DETALLE, null, values);

        }

        db.close();
        return id;
    }

    /**
     * Rewrites every column except _id of the row chosen by its _id.
     */
    public void modificarDetalleCounter(counter_detalle data) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values;

        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_ID_COUNTER_COUNTER_DETALLE, data.getIdCounter());
            values.put(C_NAME_COUNTER_DETALLE, data.getName());
            values.put(C_DESCRIPTION_COUNTER_DETALLE, data.getDescription());
            values.put(C_USED_COUNTER_DETALLE, data.getUsed());
            values.put(C_TOTAL_COUNTER_DETALLE, data.getTotal());
            values.put(C_ID_SPELLBOOK_COUNTER_DETALLE, data.getIdSpellbook());
            values.put(C_ID_SPELLBOOKCLASS_COUNTER_DETALLE, data.getIdSpellbookClass());

            db.update(TABLE_COUNTER_DETALLE, values, C_ID_COUNTER_DETALLE+"="+data.getId(), null);

        }

        db.close();
    }

    /**
     * Deletes one row by _id; the next three methods delete by class entry, by counter and by
     * spellbook.
     */
    public void eliminarDetalleCounter(long id) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_COUNTER_DETALLE, C_ID_COUNTER_DETALLE+"=?",new String[]{Long.toString(id)});

        db.close();
    }

    public void eliminarDetalleCounter_PorClaseSpellbook(long spellbookClass) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_COUNTER_DETALLE, C_ID_SPELLBOOKCLASS_COUNTER_DETALLE+"=?",new String[]{Long.toString(spellbookClass)});

        db.close();
    }

    public void eliminarDetalleCounter_PorCounter(long id_counter) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_COUNTER_DETALLE, C_ID_COUNTER_COUNTER_DETALLE+"=?",new String[]{Long.toString(id_counter)});

        db.close();
    }

    public void eliminarDetalleCounter_PorSpellbook(long id_Spellbook) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_COUNTER_DETALLE, C_ID_SPELLBOOK_COUNTER_DETALLE+"=?",new String[]{Long.toString(id_Spellbook)});

        db.close();
    }

    /**
     * Lists a spellbook's counters sorted by name and then by class entry.
     */
    public ArrayList<counter_detalle> traerCounterPorSpellbook(long codigoSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<counter_detalle> detalles=new ArrayList<>();

        String query="SELECT "+C_ID_COUNTER_DETALLE+", "+C_ID_COUNTER_COUNTER_DETALLE+", "+C_NAME_COUNTER_DETALLE+", "+C_DESCRIPTION_COUNTER_DETALLE+", "+
                C_USED_COUNTER_DETALLE+", "+C_TOTAL_COUNTER_DETALLE+", "+C_ID_SPELLBOOK_COUNTER_DETALLE+", "+C_ID_SPELLBOOKCLASS_COUNTER_DETALLE+" " +
                "FROM "+ TABLE_COUNTER_DETALLE + " " +
                "WHERE "+C_ID_SPELLBOOK_COUNTER_DETALLE+"=? " +
                "ORDER BY "+C_NAME_COUNTER_DETALLE+", "+C_ID_SPELLBOOKCLASS_COUNTER_DETALLE;

        c =db.rawQuery(query,new String[]{Long.toString(codigoSpellbook)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                detalles.add(new counter_detalle(
                        c.getInt(0), //CODIGO
                        c.getInt(1),
                        c.getString(2),
                        c.getString(3),
                        c.getInt(4),
                        c.getInt(5),
                        c.getInt(6),
                        c.getInt(7)
                ));
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return detalles;
    }

    /**
     * Returns the last row for that spellbook and counter, or null; the bind array follows the
     * placeholders, spellbook first.
     */
    public counter_detalle traerCounterPorCodigo(long codigoCounter,long codigoSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        counter_detalle p =null;

        String query="SELECT "+C_ID_COUNTER_DETALLE+", "+C_ID_COUNTER_COUNTER_DETALLE+", "+C_NAME_COUNTER_DETALLE+", "+C_DESCRIPTION_COUNTER_DETALLE+", "+
                C_USED_COUNTER_DETALLE+", "+C_TOTAL_COUNTER_DETALLE+", "+C_ID_SPELLBOOK_COUNTER_DETALLE+", "+C_ID_SPELLBOOKCLASS_COUNTER_DETALLE+" " +
                "FROM "+ TABLE_COUNTER_DETALLE + " " +
                "WHERE "+C_ID_SPELLBOOK_COUNTER_DETALLE+"=? AND "+C_ID_COUNTER_COUNTER_DETALLE+"=? "+
                "ORDER BY "+C_NAME_COUNTER_DETALLE+", "+C_ID_SPELLBOOKCLASS_COUNTER_DETALLE;

        c =db.rawQuery(query,new String[]{Long.toString(codigoSpellbook),Long.toString(codigoCounter)});

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                p =new counter_detalle(
                        c.getInt(0), //CODIGO
                        c.getInt(1),
                        c.getString(2),
                        c.getString(3),
                        c.getInt(4),
                        c.getInt(5),
                        c.getInt(6),
                        c.getInt(7)
                );
            } while(c.moveToNext());
        }
        db.close();
        c.close();

        return p;
    }

    //BOOK DATA -----------------------------------------------------------------------------------------------------------------
    public ArrayList<book> traerBooks(){
        // Returns all books sorted by name.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<book> listBooks=new ArrayList<>();

        c =db.query(TABLE_BOOK,new String[]{C_ID_BOOK,C_NAME_BOOK,C_ABREVIATURA_BOOK},
                null,null,null,null,C_NAME_BOOK,null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                listBooks.add(new book(
                        c.getInt(0),
                        c.getString(1),
                        c.getString(2)
                ));
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return listBooks;
    }

    /**
     * Returns the new book id, or -1 when the insert fails.
     */
    public long insertarBook(book objBook) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=-1;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_NAME_BOOK, objBook.getName());
            values.put(C_ABREVIATURA_BOOK, objBook.getAbreviatura());

            id=db.insert(TABLE_BOOK, null, values);

        }

        db.close();
        return id;
    }

    /**
     * Rewrites name and abreviatura of the book chosen by its _id.
     */
    public void modificarBook(book data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_NAME_BOOK,data.getName());
        values.put(C_ABREVIATURA_BOOK,data.getAbreviatura());

        db.update(TABLE_BOOK, values, C_ID_BOOK+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes the book row only; spell rows keep their book text.
     */
    public void eliminarBook(long CodClase) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_BOOK, C_ID_BOOK+"=?",new String[]{Long.toString(CodClase)});

        db.close();
    }

    //SPELLBOOK CLASS--------------------------------------------------------------------------------------------------
    public long insertarSpellbookClass(spellbookClass data, SQLiteDatabase db) {
        // The db parameter works as in modificarSpell. The version-11 upgrade passes its handle
        // and stores the returned id, which is -1 on failure, in the detail rows.
        Boolean estado=false;
        long id=-1;
        if (db==null) {
            estado=true;
            db = getWritableDatabase();
        }
        ContentValues values=null;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_CLASS_SPELLBOOK, data.getClase());
            values.put(C_SUBCLASS_SPELLBOOK, data.getSubClase());
            values.put(C_LEVEL_SPELLBOOK, data.getLevel());
            values.put(C_ABILITYMOD_SPELLBOOK, data.getAbilityMod());
            values.put(C_PROFICIENCY_SPELLBOOK, data.getProficiencyBonus());
            values.put(C_SPELLBOOK_CLASS, data.getIdSpellbook());
            values.put(C_COLOR_SPELLBOOK, data.getColor());

            id=db.insert(TABLE_SPELLBOOK_CLASS, null, values);

        }

        if (estado) {
            db.close();
        }
        return id;
    }

    /**
     * Rewrites the class entry chosen by its _id, including the spellbook it belongs to.
     */
    public void modificarSpellbookClass(spellbookClass data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_CLASS_SPELLBOOK,data.getClase());
        values.put(C_SUBCLASS_SPELLBOOK,data.getSubClase());
        values.put(C_LEVEL_SPELLBOOK,data.getLevel());
        values.put(C_ABILITYMOD_SPELLBOOK,data.getAbilityMod());
        values.put(C_PROFICIENCY_SPELLBOOK,data.getProficiencyBonus());
        values.put(C_SPELLBOOK_CLASS,data.getIdSpellbook());
        values.put(C_COLOR_SPELLBOOK,data.getColor());

        db.update(TABLE_SPELLBOOK_CLASS, values, C_ID_SPELLBOOK_CLASS+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes the class entry's detail rows and slots, then the entry itself; feature_detalle and
     * counter_detalle rows for it are removed by their own methods.
     */
    public void eliminarSpellbookClass(long CodClase) {
        SQLiteDatabase db=getWritableDatabase();

        db.delete(TABLE_DETALLE_SPELLBOOK, C_SPELLBOOKCLASS_SPELLBOOK+"=?",new String[]{Long.toString(CodClase)});
        db.delete(TABLE_SLOTS, C_SPELLBOOKCLASS_SLOTS+"=?",new String[]{Long.toString(CodClase)});
        db.delete(TABLE_SPELLBOOK_CLASS, C_ID_SPELLBOOK_CLASS+"=?",new String[]{Long.toString(CodClase)});

        db.close();
    }

    /**
     * Deletes every class entry of a spellbook, leaving their detail rows and slots in place.
     */
    public void eliminarSpellbookClass_PorSpellbook(long CodSpellBook) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SPELLBOOK_CLASS, C_SPELLBOOK_CLASS+"=?",new String[]{Long.toString(CodSpellBook)});

        db.close();
    }

    /**
     * Returns a spellbook's class entries in _id order, each marked "EDIT".
     */
    public ArrayList<spellbookClass> TraerClasesSpellbook(int idSpellbook){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<spellbookClass> listSpellbookClass=new ArrayList<>();
        spellbookClass objSBC;

        c =db.query(TABLE_SPELLBOOK_CLASS,new String[]{C_ID_SPELLBOOK_CLASS,C_CLASS_SPELLBOOK,C_SUBCLASS_SPELLBOOK,C_LEVEL_SPELLBOOK,C_ABILITYMOD_SPELLBOOK,C_PROFICIENCY_SPELLBOOK, C_SPELLBOOK_CLASS, C_COLOR_SPELLBOOK},
                C_SPELLBOOK_CLASS+"="+idSpellbook,null,null,null,C_ID_SPELLBOOK_CLASS+ ", level",null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                objSBC=new spellbookClass(
                        c.getInt(0),
                        c.getInt(1),
                        c.getInt(2),
                        c.getInt(3),
                        c.getInt(4),
                        c.getInt(5),
                        c.getInt(6),
                        c.getString(7)
                        );

                objSBC.setEstado("EDIT");

                listSpellbookClass.add(objSBC);
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return listSpellbookClass;
    }

    //SCHOOL DATA -----------------------------------------------------------------------------------------------------------------
    public ArrayList<school> traerSchools(){
        // Returns all schools sorted by name.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        ArrayList<school> listSchools=new ArrayList<>();

        c =db.query(TABLE_SCHOOL,new String[]{C_ID_SCHOOL,C_NAME_SCHOOL},
                null,null,null,null,C_NAME_SCHOOL,null);

        c.moveToFirst();

        if (c!= null && c.moveToFirst()) {
            do{
                listSchools.add(new school(
                        c.getInt(0),
                        c.getString(1)
                ));
            } while(c.moveToNext());
        }

        db.close();
        c.close();

        return listSchools;
    }

    /**
     * Returns the new school id, or -1 when the insert fails.
     */
    public long insertarSchool(school objBook) {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=null;
        long id=-1;
        if (db != null) {
            values =
                    new ContentValues();

            values.put(C_NAME_SCHOOL, objBook.getName());

            id=db.insert(TABLE_SCHOOL, null, values);

        }

        db.close();
        return id;
    }

    /**
     * Rewrites the name of the school chosen by its _id.
     */
    public void modificarSchool(school data){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put(C_NAME_SCHOOL,data.getName());

        db.update(TABLE_SCHOOL, values, C_ID_SCHOOL+"="+data.getId(),null);

        db.close();
    }

    /**
     * Deletes one school by _id; spell rows keep their school text.
     */
    public void eliminarSchool(long CodClase) {
        SQLiteDatabase db=getWritableDatabase();


        db.delete(TABLE_SCHOOL, C_ID_SCHOOL+"=?",new String[]{Long.toString(CodClase)});

        db.close();
    }
}
