/*
 * Serializable value object for one spell, also reused as a header row and as a spellbook entry.
 * The full constructor sets the general columns. The spellbook constructor chains to it with
 * clases null and ritual and concentration false, then adds prepared and cantidad. The subclass
 * constructor chains with isSeparator false and adds desc_subclase. The comma-separated clases
 * text and the cached ListaClases list are kept in step by getListaClases, setClases and
 * LlenarListaClases. Clone copies every field into a new object, and getJSONObject writes the
 * exported subset with null strings turned into empty ones.
 */
package com.belrador.db;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Un spell de la lista general. Tambien sirve de fila cabecera (isSeparator) en las listas, y de fila de
 * feature en las listas de features.
 */
public class spell implements Serializable {

    private int id;
    private String name;
    private String school;
    private int level;
    private String casting_time;
    private String range;
    private String components;
    private String duration;
    private String description;
    private String description_high;
    private String book;
    /**
     * Stored as an int and written as a number by getJSONObject; no range is enforced here.
     */
    private int favorite;

    //1 si la clase tiene el spell en su lista (columnas de la tabla spell)
    private int bard;
    private int cleric;
    private int druid;
    private int paladin;
    private int ranger;
    private int sorcerer;
    private int warlock;
    private int wizard;

    /**
     * Filled from the constructor parameter named notes and written under the key note in
     * getJSONObject.
     */
    private String note;

    //true para las filas cabecera (level o letra) de las listas
    public boolean isSeparator;

    //clases del spell separadas por coma, ej: "Bard,Wizard"
    private String clases;
    private boolean ritual;
    private boolean concentration;

    //datos del spell dentro de un spellbook (detalle_spell_list)
    private int prepared;
    /**
     * Only the spellbook constructor, Clone and setCantidad set it; the other constructors leave
     * it at zero.
     */
    private int cantidad;

    //icono de seleccion: null (no seleccionado), GENERAL, CHECKED, UNCHECKED, SPELLBOOK, PREPARED
    private String icon;
    /**
     * Written to JSON under the key sound, as an empty string when null.
     */
    private String sound;
    //id de la fila spellbook_class; -1 si no tiene
    private int idClaseSpellbook;
    //color de la card; null en las cabeceras sin color
    private String color;
    //true si es un spell bonus de la subclase
    private boolean bonus;
    /**
     * Set only by the subclass constructor or by Clone; there is no setter.
     */
    private String desc_subclase;

    //lista de las clases, sacada de clases
    private ArrayList<String> ListaClases;

    public spell() {

    }

    /**
     * Every other constructor and Clone chain into this one, so a new field added here must also
     * be copied in Clone and, if exported, written in getJSONObject.
     */
    public spell(int id, String name, String school, int level, String casting_time, String range, String components,
                 String duration, String description, String description_high, String book, int favorite,
                 int bard, int cleric, int druid, int paladin, int ranger, int sorcerer, int warlock, int wizard,
                 String notes, boolean isSeparator, String clases, boolean ritual, boolean concentration) {
        this.id = id;
        this.name = name;
        this.school = school;
        this.level = level;
        this.casting_time = casting_time;
        this.range = range;
        this.components = components;
        this.duration = duration;
        this.description = description;
        this.description_high = description_high;
        this.book = book;
        this.favorite = favorite;
        this.bard = bard;
        this.cleric = cleric;
        this.druid = druid;
        this.paladin = paladin;
        this.ranger = ranger;
        this.sorcerer = sorcerer;
        this.warlock = warlock;
        this.wizard = wizard;
        this.note = notes;
        this.isSeparator = isSeparator;
        this.clases = clases;
        this.ritual = ritual;
        this.concentration = concentration;
    }

    /**
     * Fila de un spellbook (detalle_spell_list).
     */
    public spell(int id, String name, String school, int level, String casting_time, String range, String components,
                 String duration, String description, String description_high, String book, int favorite,
                 int bard, int cleric, int druid, int paladin, int ranger, int sorcerer, int warlock, int wizard,
                 String notes, boolean isSeparator, int prepared, int cantidad) {
        // Passes null for clases, so getListaClases returns null for a spellbook row until
        // setClases gives it text.
        this(id, name, school, level, casting_time, range, components, duration, description, description_high, book,
                favorite, bard, cleric, druid, paladin, ranger, sorcerer, warlock, wizard,
                notes, isSeparator, null, false, false);
        this.prepared = prepared;
        this.cantidad = cantidad;
    }

    /**
     * Spell de una subclase: desc_subclase describe la subclase.
     */
    public spell(int id, String name, String school, int level, String casting_time, String range, String components,
                 String duration, String description, String description_high, String book, int favorite,
                 int bard, int cleric, int druid, int paladin, int ranger, int sorcerer, int warlock, int wizard,
                 String desc_subclase, String notes, String clases) {
        // The argument order differs from the full constructor: desc_subclase comes before notes,
        // then clases, and isSeparator is forced to false.
        this(id, name, school, level, casting_time, range, components, duration, description, description_high, book,
                favorite, bard, cleric, druid, paladin, ranger, sorcerer, warlock, wizard,
                notes, false, clases, false, false);
        this.desc_subclase = desc_subclase;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getCasting_time() {
        return casting_time;
    }

    public void setCasting_time(String casting_time) {
        this.casting_time = casting_time;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getComponents() {
        return components;
    }

    public void setComponents(String components) {
        this.components = components;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription_high() {
        return description_high;
    }

    public void setDescription_high(String description_high) {
        this.description_high = description_high;
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getBard() {
        return bard;
    }

    public int getCleric() {
        return cleric;
    }

    public int getDruid() {
        return druid;
    }

    public int getPaladin() {
        return paladin;
    }

    public int getRanger() {
        return ranger;
    }

    public int getSorcerer() {
        return sorcerer;
    }

    public int getWarlock() {
        return warlock;
    }

    public int getWizard() {
        return wizard;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPrepared() {
        return prepared;
    }

    public void setPrepared(int prepared) {
        this.prepared = prepared;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getIdClaseSpellbook() {
        return idClaseSpellbook;
    }

    public void setIdClaseSpellbook(int idClaseSpellbook) {
        this.idClaseSpellbook = idClaseSpellbook;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isRitual() {
        return ritual;
    }

    public void setRitual(boolean ritual) {
        this.ritual = ritual;
    }

    public boolean isConcentration() {
        return concentration;
    }

    public void setConcentration(boolean concentration) {
        this.concentration = concentration;
    }

    public boolean isBonus() {
        return bonus;
    }

    public void setBonus(boolean bonus) {
        this.bonus = bonus;
    }

    /**
     * isSeparator is also a public field, so it can be changed directly; this getter has no
     * matching setter.
     */
    public boolean isSeparator() {
        return isSeparator;
    }

    public String getDesc_subclase() {
        return desc_subclase;
    }

    public String getClases() {
        return clases;
    }

    public void setClases(String clases) {
        this.clases = clases;
        //la lista se vuelve a sacar del nuevo texto
        this.ListaClases = null;
    }

    /**
     * La lista se saca de clases la primera vez ("Bard,Wizard" da [Bard, Wizard]) y se guarda, asi los
     * cambios sobre la lista devuelta quedan en el spell. Devuelve null si el spell no tiene clases.
     */
    public ArrayList<String> getListaClases() {
        // The cache is built only while it is null and clases has text, so an empty or null clases
        // leaves it null. For example " Bard, ,Wizard" splits into three pieces, the blank middle
        // one is dropped after trimming, and the result is [Bard, Wizard].
        if (ListaClases == null && clases != null && !clases.equals("")) {
            ListaClases = new ArrayList<String>();
            for (String clase : clases.split(",")) {
                if (!clase.trim().equals("")) {
                    ListaClases.add(clase.trim());
                }
            }
        }
        // Returns the cached object itself, not a copy, and a list set with setListaClases is
        // returned as is even if clases disagrees.
        return ListaClases;
    }

    /**
     * Replaces the cache without touching clases; call LlenarListaClases afterwards to write the
     * list back into the text.
     */
    public void setListaClases(ArrayList<String> listaClases) {
        ListaClases = listaClases;
    }

    /**
     * Vuelve a armar clases desde la lista ("Bard,Wizard"). Sin lista, clases no cambia.
     */
    public void LlenarListaClases() {
        // Items are joined in list order with a comma and no spaces, so [Bard, Wizard] becomes
        // "Bard,Wizard", and an empty list sets clases to the empty string.
        if (ListaClases != null) {
            StringBuilder texto = new StringBuilder();
            for (String clase : ListaClases) {
                // The separator is added only once text already exists, which avoids a leading
                // comma.
                if (texto.length() > 0) {
                    texto.append(",");
                }
                texto.append(clase);
            }
            clases = texto.toString();
        }
    }

    /**
     * Copia independiente del spell con todos sus datos. La lista de clases se comparte.
     */
    public spell Clone() {
        // Goes through the full constructor, so the fields that constructor does not take, from
        // prepared to desc_subclase, are copied one by one below.
        spell copia = new spell(id, name, school, level, casting_time, range, components, duration, description,
                description_high, book, favorite, bard, cleric, druid, paladin, ranger, sorcerer, warlock, wizard,
                note, isSeparator, clases, ritual, concentration);
        copia.prepared = prepared;
        copia.cantidad = cantidad;
        copia.icon = icon;
        copia.sound = sound;
        copia.idClaseSpellbook = idClaseSpellbook;
        copia.color = color;
        copia.bonus = bonus;
        copia.desc_subclase = desc_subclase;
        // Adding to the list through either object's getListaClases changes both, but
        // setListaClases on one replaces only that object's reference.
        copia.ListaClases = ListaClases;
        return copia;
    }

    /**
     * El spell en el formato del archivo que se comparte y se importa.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        // JSONException is checked, so all puts share one try; if one fails, the keys already put
        // stay and the partly filled object is still returned.
        try {
            obj.put("id", id);
            obj.put("name", texto(name));
            obj.put("school", texto(school));
            obj.put("level", level);
            obj.put("casting_time", texto(casting_time));
            obj.put("range", texto(range));
            obj.put("components", texto(components));
            obj.put("duration", texto(duration));
            obj.put("description", texto(description));
            obj.put("description_high", texto(description_high));
            obj.put("book", texto(book));
            obj.put("favorite", favorite);
            obj.put("note", texto(note));
            // The key is classes, not clases, and the value is the comma text rather than
            // ListaClases, so call LlenarListaClases first if the list was edited.
            obj.put("classes", texto(clases));
            // Booleans are written as JSON true or false, while favorite stays a number.
            obj.put("concentration", concentration);
            obj.put("ritual", ritual);
            obj.put("sound", texto(sound));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    //JSONObject no guarda las claves con null
    private static String texto(String valor) {
        // Maps null to the empty string so every string key appears in the output; non-null values
        // pass through unchanged.
        return valor == null ? "" : valor;
    }
}
