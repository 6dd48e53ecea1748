package com.belrador.spellbooks.Slots;

import com.belrador.db.spell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Slot es cada uno de los slots disponibles para el usuario.
 * Siempre esta asocidado a una lista de spells y esta ligado a un nivel
 */
public class slot implements Serializable {

    /**
     * id_spells_usados is comma separated, each entry "spellId:classId" or just "spellId".
     * Example: "12:3,40," gives spells (12, 3) and (40, -1).
     */
    private int id;
    private int id_spell_list;
    private int level_slot;
    private int cantidad_slot;
    private String id_spells_usados;
    private int slots_usados;
    private int idSpellbookClass;

    private int posicionLista; //posicion en la que esta en la lista de slots

    private ArrayList<spell> ListaSpellUsado = new ArrayList<>();

    private String name;

    public slot(int id, int id_spell_list, int level_slot, int cantidad_slot, int slots_usados, String id_spells_usados,int idSpellbookClass) {
        this.id = id;
        this.id_spell_list = id_spell_list;
        this.level_slot = level_slot;
        this.cantidad_slot = cantidad_slot;
        this.slots_usados = slots_usados;
        this.id_spells_usados = id_spells_usados;
        this.idSpellbookClass = idSpellbookClass;
    }

    public int getCantidad_slot() {
        return cantidad_slot;
    }

    public void setCantidad_slot(int cantidad_slot) {
        this.cantidad_slot = cantidad_slot;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_spell_list() {
        return id_spell_list;
    }

    public void setId_spell_list(int id_spell_list) {
        this.id_spell_list = id_spell_list;
    }

    public String getId_spells_usados() {
        return id_spells_usados;
    }

    public void setId_spells_usados(String id_spells_usados) {
        this.id_spells_usados = id_spells_usados;
    }

    public int getLevel_slot() {
        return level_slot;
    }

    public void setLevel_slot(int level_slot) {
        this.level_slot = level_slot;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<spell> getListaIdSpellUsado()
    {
        return ListaSpellUsado;
    }

    /**
     * Obtenemos una lista con todos los id de los spells
     * que estan asociados a este slot
     */
    public void obtenerListaIdUsados()
    {
        // Cleared first so repeated calls do not duplicate entries. id_spells_usados must not be
        // null.
        ListaSpellUsado.clear();
        String listaIds[] =  id_spells_usados.split(",");

        if(listaIds.length>0) {
            for (int i = 0; i < listaIds.length; i++) {
                // Empty entries, such as the one after a trailing comma, are skipped.
                if (!Objects.equals(listaIds[i], "")) {
                    if (!listaIds[i].contains(":"))
                        listaIds[i] = listaIds[i] + ":" + (-1);

                    String listaId_IdClase[] =listaIds[i].split(":");
                    spell sp = new spell();

                        // A non-numeric part throws NumberFormatException. Parts after a second
                        // ":" are ignored.
                        sp.setId(Integer.parseInt(listaId_IdClase[0]));
                        sp.setIdClaseSpellbook(Integer.parseInt(listaId_IdClase[1]));

                    ListaSpellUsado.add(sp);
                }
            }
        }
        // The stored count is replaced by the number of entries parsed.
        slots_usados = ListaSpellUsado.size();

    }
    /**
     * obtenemos todos los id de los spells
     */
    public void obtenerIdSpellUsados(){
        // Rebuilds the value from the list, and every entry ends with a
        // comma.
        id_spells_usados = "";
        for(int i=0;i<ListaSpellUsado.size();i++){
            if(id_spells_usados.length()==0){
                id_spells_usados = ListaSpellUsado.get(i).getId() + ":" + ListaSpellUsado.get(i).getIdClaseSpellbook() + ",";
            }else
            {
                id_spells_usados = id_spells_usados + ListaSpellUsado.get(i).getId() + ":" + ListaSpellUsado.get(i).getIdClaseSpellbook() + ",";
            }
        }
    }

    /**
     * Actualizamos el array con todos los spell que esta usando este slot
     */
    public void setListaIdSpellUsado(ArrayList<spell> ListaSpellUsado)
    {
         // Stores the given list itself. slots_usados is not updated here.
         this.ListaSpellUsado =  ListaSpellUsado;
    }

    public int getSlots_usados() {
        return slots_usados;
    }

    public void setSlots_usados(int slots_usados) {
        this.slots_usados = slots_usados;
    }

    public int getPosicionLista() {
        return posicionLista;
    }

    public void setPosicionLista(int posicionLista) {
        this.posicionLista = posicionLista;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIdSpellbookClass() {
        return idSpellbookClass;
    }

    public void setIdSpellbookClass(int idSpellbookClass) {
        this.idSpellbookClass = idSpellbookClass;
    }
}
