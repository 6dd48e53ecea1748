/*
 * Holds a character sheet: name, class and subclass ids, level, race, ability modifier,
 * proficiency bonus, colour, image, two option flags and the list of spellbookClass entries.
 * getLevel is the only method with logic, summing the class levels when the stored level is 0.
 * Race is kept as a String while subrace is an int, and subrace can be set only through
 * setSubrace.
 */
package com.belrador.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * spellbook es la ficha del personaje/pj con sus datos personales y sus clases o subclases.
 */
public class spellbook implements Serializable {
    private int id;
    private String name;

    private int clase;
    private int subClass;
    private int level;
    private String race;
    private int subrace;
    private int abilityMod;
    private int proficiencyBonus;
    private String color;
    private String imagen;
    private boolean addSpells;
    private boolean chooseSlot;

    //lista de clases del personaje
    private ArrayList<spellbookClass> ListaClases;

    /**
     * Leaves every field at its default of 0, false or null, so getLevel returns 0 until a level
     * or a class list is set.
     */
    public spellbook() {
    }

    /**
     * subrace is not a parameter, so it stays 0, and ListaClases stays null.
     */
    public spellbook(int id, String name, int clase, int subClass, int level, String race, int abilityMod, int proficiencyBonus,
                     String color, String imagen, boolean addSpells, boolean chooseSlot) {
        super();
        this.id = id;
        this.name = name;
        this.clase = clase;
        this.subClass = subClass;
        this.level = level;
        this.race = race;
        this.abilityMod = abilityMod;
        this.proficiencyBonus = proficiencyBonus;
        this.color = color;
        this.imagen = imagen;
        this.addSpells = addSpells;
        this.chooseSlot = chooseSlot;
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

    public int getClase() {
        return clase;
    }

    public void setClase(int clase) {
        this.clase = clase;
    }

    public int getSubClass() {
        return subClass;
    }

    public void setSubClass(int subClass) {
        this.subClass = subClass;
    }

    //si no hay level guardado, es la suma de los levels de cada clase
    public int getLevel() {
        int nivel = level;

        // The sum runs only when the stored level is 0; with classes at levels 3 and 2 the result
        // is 5. A nonzero stored level is returned as is, ignoring the list, and a null list with
        // level 0 returns 0.
        if (nivel == 0 && ListaClases != null) {
            for (spellbookClass objectClase : ListaClases) {
                nivel += objectClase.getLevel();
            }
        }

        return nivel;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public int getSubrace() {
        return subrace;
    }

    public void setSubrace(int subrace) {
        this.subrace = subrace;
    }

    public int getAbilityMod() {
        return abilityMod;
    }

    public void setAbilityMod(int abilityMod) {
        this.abilityMod = abilityMod;
    }

    public int getProficiencyBonus() {
        return proficiencyBonus;
    }

    public void setProficiencyBonus(int proficiencyBonus) {
        this.proficiencyBonus = proficiencyBonus;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<spellbookClass> getListaClases() {
        return ListaClases;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change the level getLevel
     * computes.
     */
    public void setListaClases(ArrayList<spellbookClass> listaClases) {
        ListaClases = listaClases;
    }

    public boolean isAddSpells() {
        return addSpells;
    }

    public void setAddSpells(boolean addSpells) {
        this.addSpells = addSpells;
    }

    public String getImagen() {
        return imagen;
    }

    /**
     * Sets the field read by getImagen, although the setter name differs from the getter name.
     */
    public void setRutaImagen(String imagen) {
        this.imagen = imagen;
    }

    public boolean isChooseSlot() {
        return chooseSlot;
    }

    public void setChooseSlot(boolean chooseSlot) {
        this.chooseSlot = chooseSlot;
    }
}
