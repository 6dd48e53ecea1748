package com.belrador.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Clase pra guardar class del personaje
 */

public class clase implements Serializable {

    private int id;
    //ej: mage, rogue, thief, cleric
    private String name;
    //si no es subclase este dato se setea a -1. Si es subclase guarda el id de la clase a la que pertenece
    private int subClass;
    private String type;
    //true si es una clase que prepara spells
    private boolean prepareSpell;
    //como se calcula el bonus a los hit dice & class attack
    private String bonusType;

    //lista de subclases de esta clase
    private ArrayList<clase> listaSubClases;
    //spells de cada una de las subclases
    private ArrayList<spell_subclass> ListaSpellsSubclass;

    //para guardar todos los features de clases, tanto la clase misma y como las subclases (path)
    private ArrayList<feature> ListaFeature;

    private String estado;

    /**
     * id and subClass start at -1, so a new object reads as a top-level class. bonusType, estado
     * and the three lists stay null until set.
     */
    public clase() {
        id = -1;
        name = "";
        subClass = -1;
        type = "";
        prepareSpell = false;
    }

    /**
     * Only "true", in any letter case, makes prepareSpell true. Any other text, null included,
     * gives false. The lists and estado are not set here and stay null.
     */
    public clase(int id, String name, int subClass, String type, String strPrepareSpell, String bonusType) {
        this.id = id;
        this.name = name;
        this.subClass = subClass;
        this.type = type;
        this.prepareSpell = Boolean.parseBoolean(strPrepareSpell);
        this.bonusType = bonusType;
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

    public int getSubClass() {
        return subClass;
    }

    public void setSubClass(int subClass) {
        this.subClass = subClass;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPrepareSpell() {
        return prepareSpell;
    }

    public void setPrepareSpell(boolean prepareSpell) {
        this.prepareSpell = prepareSpell;
    }

    public ArrayList<clase> getListaSubClases() {
        return listaSubClases;
    }

    public void setListaSubClases(ArrayList<clase> listaSubClases) {
        this.listaSubClases = listaSubClases;
    }

    public ArrayList<spell_subclass> getListaSpellsSubclass() {
        return ListaSpellsSubclass;
    }

    public void setListaSpellsSubclass(ArrayList<spell_subclass> listaSpellsSubclass) {
        ListaSpellsSubclass = listaSpellsSubclass;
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

    public String getBonusType() {
        return bonusType;
    }

    public void setBonusType(String bonusType) {
        this.bonusType = bonusType;
    }

    /**
     * Shallow copy. The three lists are shared, not copied, so adding to or removing from a list
     * through the copy also changes the original. The int, boolean and String fields are
     * independent.
     */
    public clase Clone() {
        clase cls = new clase();

        cls.setId(id);
        cls.setName(name);
        cls.setSubClass(subClass);
        cls.setType(type);
        cls.setPrepareSpell(prepareSpell);
        cls.setBonusType(bonusType);
        cls.setListaSubClases(listaSubClases);
        cls.setListaSpellsSubclass(ListaSpellsSubclass);
        cls.setListaFeature(ListaFeature);
        cls.setEstado(estado);

        return cls;
    }
}
