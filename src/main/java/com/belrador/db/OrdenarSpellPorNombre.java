/*
 * Orders spell objects by name using String's case-sensitive natural ordering.
 */
package com.belrador.db;

import java.util.Comparator;

public class OrdenarSpellPorNombre implements Comparator<spell> {

    @Override
    public int compare(spell o1, spell o2)
    {
        return o1.getName().compareTo(o2.getName());
    }
}
