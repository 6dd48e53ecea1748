package com.belrador.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Filtro de la lista de spells. DBHelper.ObtenerFiltro lo pasa a SQL.
 */
public class filtro implements Serializable {

    //false: la lista no se filtra
    private boolean activo;
    //true: todos los libros; si no, solo los de books
    private boolean allBooks;
    private ArrayList<book> books;
    //true: todas las escuelas; si no, solo las de schools
    private boolean allSchools;
    private ArrayList<school> schools;
    //YES, NO o ALL
    private String ritual;
    //YES, NO o ALL
    private String concentration;
    //YES, NO o ALL; con YES cuentan material y gp
    private String component;
    //componentes pedidos: V, S, M
    private ArrayList<String> material;
    //YES, NO o ALL: componentes con costo en gp
    private String gp;
    //texto de los spinners; Any no filtra
    private String castingTime;
    private String range;
    private String duration;

    public filtro() {

    }

    /**
     * Deja el filtro sin restricciones: todas las escuelas y libros, ALL en ritual, concentration,
     * component y gp, y "Any" (el primer item de los spinners) en casting time, range y duration.
     * activo no cambia.
     */
    public void RestoreDefaultValues(ArrayList<school> schools, ArrayList<book> books) {
        this.schools = schools;
        this.books = books;
        allSchools = true;
        allBooks = true;
        ritual = "ALL";
        concentration = "ALL";
        component = "ALL";
        gp = "ALL";
        material = new ArrayList<String>();
        castingTime = "Any";
        range = "Any";
        duration = "Any";
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public boolean isAllBooks() {
        return allBooks;
    }

    public void setAllBooks(boolean allBooks) {
        this.allBooks = allBooks;
    }

    public ArrayList<book> getBooks() {
        return books;
    }

    public void setBooks(ArrayList<book> books) {
        this.books = books;
    }

    public boolean isAllSchools() {
        return allSchools;
    }

    public void setAllSchools(boolean allSchools) {
        this.allSchools = allSchools;
    }

    public ArrayList<school> getSchools() {
        return schools;
    }

    public void setSchools(ArrayList<school> schools) {
        this.schools = schools;
    }

    public String getRitual() {
        return ritual;
    }

    public void setRitual(String ritual) {
        this.ritual = ritual;
    }

    public String getConcentration() {
        return concentration;
    }

    public void setConcentration(String concentration) {
        this.concentration = concentration;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public ArrayList<String> getMaterial() {
        return material;
    }

    public void setMaterial(ArrayList<String> material) {
        this.material = material;
    }

    public String getGp() {
        return gp;
    }

    public void setGp(String gp) {
        this.gp = gp;
    }

    public String getCastingTime() {
        return castingTime;
    }

    public void setCastingTime(String castingTime) {
        this.castingTime = castingTime;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
