package com.belrador.utils.Other;

import java.util.ArrayList;

/**
 * Pasa los levels a texto y el texto de los spinners a level. Los cantrips son level -1.
 */
public class LevelManager {

    public LevelManager() {

    }

    /**
     * Items de los spinners de level: "spell" da Cantrip y luego los levels hasta completar cantidad,
     * "filtro_level" agrega "All levels" al principio, y cualquier otro tipo da de 1st a 9th level.
     */
    public ArrayList<String> getArrayLevel(int cantidad, String tipo) {
        ArrayList<String> lista = new ArrayList<String>();
        if (tipo.equals("spell") || tipo.equals("filtro_level")) {
            if (tipo.equals("filtro_level")) {
                lista.add("All levels");
            }
            lista.add(obtenerDescripcionLevel(-1, false));
            for (int level = 1; lista.size() < cantidad; level++) {
                lista.add(obtenerDescripcionLevel(level, false));
            }
        } else {
            for (int level = 1; level <= 9; level++) {
                lista.add(obtenerDescripcionLevel(level, false));
            }
        }
        return lista;
    }

    /**
     * Level de un item de los spinners: -1 para Cantrip, el numero del principio ("3rd level" da 3),
     * y 0 para lo demas ("All levels").
     */
    public int obtenerLevel(String descripcion) {
        if (descripcion.toLowerCase().contains("cantrip")) {
            return -1;
        }
        int fin = 0;
        while (fin < descripcion.length() && Character.isDigit(descripcion.charAt(fin))) {
            fin++;
        }
        return fin == 0 ? 0 : Integer.parseInt(descripcion.substring(0, fin));
    }

    /**
     * "Cantrip" para -1 ("Level 0" si tipoLevelCero), "Level 0" para 0 y "1st level", "2nd level"... para los demas.
     */
    public String obtenerDescripcionLevel(int level, boolean tipoLevelCero) {
        if (level == -1 && !tipoLevelCero) {
            return "Cantrip";
        }
        if (level <= 0) {
            return "Level 0";
        }
        return ordinal(level) + " level";
    }

    /**
     * Forma corta, como en el school de los spells: "Cantrip", "1st-level", "2nd-level"...
     */
    public String obtenerDescripcionLevelCorto(int level) {
        if (level == -1) {
            return "Cantrip";
        }
        return ordinal(level) + "-level";
    }

    private String ordinal(int level) {
        String sufijo = "th";
        if (level % 100 < 11 || level % 100 > 13) {
            switch (level % 10) {
                case 1:
                    sufijo = "st";
                    break;
                case 2:
                    sufijo = "nd";
                    break;
                case 3:
                    sufijo = "rd";
                    break;
            }
        }
        return level + sufijo;
    }
}
