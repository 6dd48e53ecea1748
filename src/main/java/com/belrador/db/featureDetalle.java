/*
 * Records one feature attached to a spellbook and a spellbook class. It carries both the feature's
 * id in idFeature and the feature object itself, and the constructor sets them independently, so
 * nothing keeps idFeature equal to that object's id. Java serialization of this class requires the
 * referenced feature object to be Serializable as well.
 */
package com.belrador.db;

import java.io.Serializable;

/**
 * Usar para guardar uno de los feature.
 */

public class featureDetalle implements Serializable {
    private int id;
    private int idFeature;
    private int idSpellbook;
    private int idSpellbookClass;
    /**
     * activo is an int rather than a boolean, and nothing here limits its values.
     */
    private int activo;
    private feature objetoFeature;


    public featureDetalle(int id, int idFeature, int idSpellbook, int idSpellbookClass, int activo, feature objetoFeature) {
        this.id = id;
        this.idFeature = idFeature;
        this.idSpellbook = idSpellbook;
        this.idSpellbookClass = idSpellbookClass;
        this.activo = activo;
        this.objetoFeature = objetoFeature;
    }

    /**
     * Leaves the ids and activo at 0 and objetoFeature null.
     */
    public featureDetalle() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdFeature() {
        return idFeature;
    }

    public void setIdFeature(int idFeature) {
        this.idFeature = idFeature;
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

    public int getActivo() {
        return activo;
    }

    public void setActivo(int activo) {
        this.activo = activo;
    }

    public feature getObjetoFeature() {
        return objetoFeature;
    }

    public void setObjetoFeature(feature objetoFeature) {
        this.objetoFeature = objetoFeature;
    }
}
