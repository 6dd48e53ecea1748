/*
 * Holds a named counter with a description and a parent id, whose totals vary by level. The
 * per-level totals arrive as one text string and are parsed into totalXLevel objects the first
 * time the list is requested, then cached in ListaTotalLevel for later calls.
 */
package com.belrador.db;

import java.io.Serializable;
import java.util.ArrayList;

public class counter implements Serializable {

    private int id;
    private String name;
    private String description;
    private int id_parent;


    //en el formato level,total;level,total (ej: 1,5;2,6;20,5;...)
    private String totalXLevel;
    //guarda conteo por nivel
    private ArrayList<totalXLevel> ListaTotalLevel = null;

    private String estado;


    public counter() {

    }

    public counter(int id, String name, String description, int id_parent, String totalXLevel) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.id_parent = id_parent;
        this.totalXLevel = totalXLevel;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId_parent() {
        return id_parent;
    }

    public void setId_parent(int id_parent) {
        this.id_parent = id_parent;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getTotalXLevel() {
        return totalXLevel;
    }

    /**
     * Changing the string does not refresh a list that was already built; call SepararTotalXLevel
     * again to rebuild it.
     */
    public void setTotalXLevel(String totalXLevel) {
        this.totalXLevel = totalXLevel;
    }

    public ArrayList<totalXLevel> getListaTotalLevel() {
        // A null list means not yet parsed; an empty or null string gives an empty list, which is
        // cached and not parsed again.
        if (ListaTotalLevel == null) {
            SepararTotalXLevel();
        }

        return ListaTotalLevel;
    }

    /**
     * Rebuilds the list from scratch: "1,5;2,6" gives two entries, level 1 with total 5 and level
     * 2 with total 6.
     */
    public void SepararTotalXLevel() {
        ListaTotalLevel = new ArrayList<totalXLevel>();
        if (totalXLevel != null && totalXLevel.length() > 0) {
            String[] ListaLevel = totalXLevel.split(";");
            for (int i = 0; i < ListaLevel.length; i++) {
                // Each entry must be an integer pair split by a comma, otherwise parseInt throws
                // NumberFormatException or index 1 throws ArrayIndexOutOfBoundsException.
                totalXLevel obj = new totalXLevel(Integer.parseInt(ListaLevel[i].split(",")[0]),
                        Integer.parseInt(ListaLevel[i].split(",")[1]));
                ListaTotalLevel.add(obj);
            }
        }
    }
}
