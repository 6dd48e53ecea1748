/*
 * Serializable pair of an id and a name for one school of magic; the no-arg constructor leaves id
 * at zero and name at null.
 */
package com.belrador.db;

import java.io.Serializable;

/**
 * Escuela de magia (ej: Evocation).
 */
public class school implements Serializable {

    private int id;
    private String name;

    public school() {

    }

    public school(int id, String name) {
        this.id = id;
        this.name = name;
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
}
