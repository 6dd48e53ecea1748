package com.belrador.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * raza q puede ser un human, elf, orc, dark elf. O subrace, como drow, high elf, etc
 */

public class race implements Serializable {

    private int id;
    private String name;
    //si no es subrace este dato se setea a -1. Si es subrace guarda el id de la raza a la que pertenece
    private int subRace;
    //lista de subrace de esta raza
    private ArrayList<race> listaSubRaces;

    //para guardar todos los features de raza
    private ArrayList<feature> ListaFeature;

    private String estado;

    /**
     * subRace -1 marks a top-level race. id stays 0 here, where clase starts at -1. listaSubRaces,
     * ListaFeature and estado stay null.
     */
    public race() {
        name = "";
        subRace = -1;
    }

    /**
     * The lists and estado are not set here and stay null.
     */
    public race(int id, String name, int subRace) {
        this.id = id;
        this.name = name;
        this.subRace = subRace;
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

    public int getSubRace() {
        return subRace;
    }

    public void setSubRace(int subRace) {
        this.subRace = subRace;
    }

    public ArrayList<race> getListaSubRaces() {
        return listaSubRaces;
    }

    public void setListaSubRaces(ArrayList<race> listaSubRaces) {
        this.listaSubRaces = listaSubRaces;
    }

    public ArrayList<feature> getListaFeature() {
        return ListaFeature;
    }

    public void setListaFeature(ArrayList<feature> listaFeature) {
        ListaFeature = listaFeature;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
