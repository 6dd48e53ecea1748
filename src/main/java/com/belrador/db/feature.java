/*
 * Serializable data holder for a feature owned by a class, race or spellbook. The full constructor
 * sets the stored columns from id through id_spell, and estado, color and counter are reachable
 * only through their setters. So a feature built either way starts with those three at null, and
 * no setter validates its input.
 */
package com.belrador.db;

import java.io.Serializable;

/**
 * Feature de una clase, raza o spellbook (type "class", "race" o "spellbook"); id_parent es el id de ese dueño.
 */
public class feature implements Serializable {

    private int id;
    private String name;
    private int level;
    private String description;
    private String type;
    private boolean optional;
    private int id_parent;
    /**
     * Set only by the full constructor or setId_spell, so it is zero after the no-arg constructor.
     */
    private int id_spell;
    //ADD, EDIT, DELETE o DISCARD
    private String estado;
    //solo para mostrar, no se guarda
    private String color;
    //null si el feature no tiene counter
    private counter counter;

    /**
     * type, estado, color y counter quedan en null.
     */
    public feature() {

    }

    /**
     * Takes the eight stored columns in field order. Level and the ids are not range-checked, and
     * type is kept as given, so a value other than class, race or spellbook is not rejected.
     */
    public feature(int id, String name, int level, String description, String type, boolean optional, int id_parent, int id_spell) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.description = description;
        this.type = type;
        this.optional = optional;
        this.id_parent = id_parent;
        this.id_spell = id_spell;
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

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public int getId_parent() {
        return id_parent;
    }

    public void setId_parent(int id_parent) {
        this.id_parent = id_parent;
    }

    public int getId_spell() {
        return id_spell;
    }

    public void setId_spell(int id_spell) {
        this.id_spell = id_spell;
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

    public counter getCounter() {
        return counter;
    }

    /**
     * Stores the reference as given, without copying, so later changes to that counter object show
     * through this feature; passing null marks the feature as having no counter.
     */
    public void setCounter(counter counter) {
        this.counter = counter;
    }
}
