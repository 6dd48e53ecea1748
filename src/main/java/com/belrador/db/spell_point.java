/*
 * Pairs a class level with a maximum spell level and a spell point count, all plain ints read and
 * written through accessors.
 */
package com.belrador.db;

public class spell_point {
    /**
     * No constructor is declared, so all three values start at 0 until set.
     */
    private int classLevel;
    private int maxSpellLevel;
    private int spellPoint;

    public int getClassLevel() {
        return classLevel;
    }

    public void setClassLevel(int classLevel) {
        this.classLevel = classLevel;
    }

    public int getSpellPoint() {
        return spellPoint;
    }

    public void setSpellPoint(int spellPoint) {
        this.spellPoint = spellPoint;
    }

    public int getMaxSpellLevel() {
        return maxSpellLevel;
    }

    public void setMaxSpellLevel(int maxSpellLevel) {
        this.maxSpellLevel = maxSpellLevel;
    }
}
