package com.belrador.db;

import java.io.Serializable;

/**
 * Libro de donde salen los spells; abreviatura es el codigo que llevan los spells en su campo book (ej: "FSB 10").
 */
public class book implements Serializable {

    private int id;
    private String name;
    private String abreviatura;

    public book() {

    }

    public book(int id, String name, String abreviatura) {
        this.id = id;
        this.name = name;
        this.abreviatura = abreviatura;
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

    public String getAbreviatura() {
        return abreviatura;
    }

    public void setAbreviatura(String abreviatura) {
        this.abreviatura = abreviatura;
    }
}
