/*
 * Holds one spell assigned to a spellbook's spell list, with ints that link it to the spell, the
 * list and the spellbook class. It also carries a prepared value and a cantidad count.
 */
package com.belrador.db;

/**
 * Spell asignado a una lista de un spellbook
 */
public class detalle_spellbook {
    int id;
    int id_spell;
    int id_spell_list;
    int id_spellbook_class;
    int prepared;
    int cantidad;


    /**
     * id_spellbook_class, prepared and cantidad are not set here and stay 0 until their setters
     * are called.
     */
    public detalle_spellbook(int id, int id_spell, int id_spell_list) {
        this.id = id;
        this.id_spell = id_spell;
        this.id_spell_list = id_spell_list;
    }

    /**
     * Leaves every field at 0, to be filled through setters.
     */
    public detalle_spellbook() {

    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_spell() {
        return id_spell;
    }

    public void setId_spell(int id_spell) {
        this.id_spell = id_spell;
    }

    public int getId_spell_list() {
        return id_spell_list;
    }

    public void setId_spell_list(int id_spell_list) {
        this.id_spell_list = id_spell_list;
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

    public int getId_spellbook_class() {
        return id_spellbook_class;
    }

    public void setId_spellbook_class(int id_spellbook_class) {
        this.id_spellbook_class = id_spellbook_class;
    }
}
