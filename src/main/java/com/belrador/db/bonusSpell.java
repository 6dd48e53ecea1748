/*
 * Holds one record that links a spell to a subclase with a bonus level and carries its own _id,
 * all as plain ints.
 */
package com.belrador.db;

public class bonusSpell {

    int _id;
    int id_spell;
    int id_subclase;
    int bonusLevel;

    /**
     * _id is not set here and stays 0 until set_id is called.
     */
    public bonusSpell(int id_spell, int id_subclase, int bonusLevel) {
        this.id_spell = id_spell;
        this.id_subclase = id_subclase;
        this.bonusLevel = bonusLevel;
    }


    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getId_spell() {
        return id_spell;
    }

    public void setId_spell(int id_spell) {
        this.id_spell = id_spell;
    }

    public int getId_subclase() {
        return id_subclase;
    }

    public void setId_subclase(int id_subclase) {
        this.id_subclase = id_subclase;
    }

    public int getBonusLevel() {
        return bonusLevel;
    }

    public void setBonusLevel(int bonusLevel) {
        this.bonusLevel = bonusLevel;
    }
}
