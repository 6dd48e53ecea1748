/*
 * Links a spell to a subclase at a given level by id, with an estado string kept alongside. It is
 * Serializable, so it can be stored together with the clase objects that hold lists of it.
 */
package com.belrador.db;

import java.io.Serializable;

public class spell_subclass implements Serializable {

    private int id;
    private int idSpell;
    private int idSubclase;
    private int level;

    /**
     * Neither constructor sets estado, so it stays null until setEstado is called.
     */
    private String estado;

    public spell_subclass(int id, int idSpell, int idSubclase, int level) {
        this.id = id;
        this.idSpell = idSpell;
        this.idSubclase = idSubclase;
        this.level = level;
    }

    /**
     * Leaves every int at 0 and estado null, to be filled through setters.
     */
    public spell_subclass() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdSpell() {
        return idSpell;
    }

    public void setIdSpell(int idSpell) {
        this.idSpell = idSpell;
    }

    public int getIdSubclase() {
        return idSubclase;
    }

    public void setIdSubclase(int idSubclase) {
        this.idSubclase = idSubclase;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
