/*
 * Orders spell objects by ascending level by subtracting the second level from the first.
 */
package com.belrador.db;

import java.util.Comparator;

public class OrdenarSpellPorLevel implements Comparator<spell> {

    @Override
    public int compare(spell o1, spell o2)
    {
        return o1.getLevel() - o2.getLevel();
    }
}
