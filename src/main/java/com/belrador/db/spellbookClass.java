/*
 * Holds one class entry of a character sheet: the clase id, subclass id, level, ability modifier,
 * proficiency bonus, owning spellbook id, colour and name. It can also keep the full clase object.
 * The no-argument constructor sets defaults, and the full constructor reuses them by calling
 * this() first.
 */
package com.belrador.db;

import java.io.Serializable;

/**
 * Para tener la lista de clases y subclase dentro de la ficha del personaje (spellbook),
 * con el level, ability mod y proficiency bonus de cada una.
 * <p>
 * tambien se usa para almacenar la clase object (que almacena toda la info de una clase)
 */

public class spellbookClass implements Serializable {
    private int id;

    private int clase;
    //para tener almacenado el clase object
    private clase ClaseObjeto;

    private int subClase;
    private int level;
    private int abilityMod;
    private int proficiencyBonus;
    private int idSpellbook;
    private String estado;
    private String color;
    private String name;

    /**
     * Defaults are -1 for id and idSpellbook, 1 for level, 0 for the other numbers and "" for the
     * strings. Getters for estado, color and name therefore return "" rather than null until set,
     * while ClaseObjeto stays null.
     */
    public spellbookClass() {
        id = -1;
        clase = 0;
        subClase = 0;
        level = 1;
        abilityMod = 0;
        proficiencyBonus = 0;
        idSpellbook = -1;
        estado = "";
        color = "";
        name = "";
    }

    public spellbookClass(int id, int clase, int subClase, int level, int abilityMod,
                          int proficiencyBonus, int idSpellbook, String color) {
        // Runs the defaults first, so estado and name, which this constructor does not take, stay
        // "" instead of null.
        this();
        this.id = id;
        this.clase = clase;
        this.subClase = subClase;
        this.level = level;
        this.abilityMod = abilityMod;
        this.proficiencyBonus = proficiencyBonus;
        this.idSpellbook = idSpellbook;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    //el id de un objeto clase
    public int getClase() {
        return clase;
    }

    public void setClase(int clase) {
        this.clase = clase;
    }

    public clase getClaseObjeto() {
        return ClaseObjeto;
    }

    public void setClaseObjeto(clase claseObjeto) {
        ClaseObjeto = claseObjeto;
    }

    public int getSubClase() {
        return subClase;
    }

    public void setSubClase(int subClase) {
        this.subClase = subClase;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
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

    public int getIdSpellbook() {
        return idSpellbook;
    }

    public void setIdSpellbook(int idSpellbook) {
        this.idSpellbook = idSpellbook;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
