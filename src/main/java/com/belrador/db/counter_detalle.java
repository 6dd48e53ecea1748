/*
 * Serializable holder for one counter row attached to a spellbook. The all-args constructor fills
 * every field at once, while the no-arg constructor leaves the ints at zero and the strings at
 * null. The plain getters and setters read and write each field with no checks.
 */
package com.belrador.db;

import java.io.Serializable;

/**
 * Counter de un spellbook: usos gastados (used) de total. idSpellbookClass es -1 si es para todas las clases.
 */
public class counter_detalle implements Serializable {

    private int id;
    //counter del feature; -1 si el counter es propio del spellbook
    private int idCounter;
    private String name;
    private String description;
    /**
     * Nothing here keeps used within 0..total, because setUsed and setTotal accept any int, so
     * callers must hold that range themselves.
     */
    private int used;
    private int total;
    private int idSpellbook;
    private int idSpellbookClass;

    public counter_detalle() {

    }

    /**
     * Arguments go straight into the fields in declaration order, and idCounter comes second,
     * right after id, so passing the two ints swapped still compiles.
     */
    public counter_detalle(int id, int idCounter, String name, String description, int used, int total, int idSpellbook, int idSpellbookClass) {
        this.id = id;
        this.idCounter = idCounter;
        this.name = name;
        this.description = description;
        this.used = used;
        this.total = total;
        this.idSpellbook = idSpellbook;
        this.idSpellbookClass = idSpellbookClass;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCounter() {
        return idCounter;
    }

    public void setIdCounter(int idCounter) {
        this.idCounter = idCounter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getIdSpellbook() {
        return idSpellbook;
    }

    public void setIdSpellbook(int idSpellbook) {
        this.idSpellbook = idSpellbook;
    }

    public int getIdSpellbookClass() {
        return idSpellbookClass;
    }

    public void setIdSpellbookClass(int idSpellbookClass) {
        this.idSpellbookClass = idSpellbookClass;
    }
}
