package com.belrador.db;

import java.io.Serializable;

/**
 * Total de usos de un counter desde un level de personaje.
 */
public class totalXLevel implements Serializable {

    private int level;
    private int total;

    public totalXLevel() {

    }

    public totalXLevel(int level, int total) {
        this.level = level;
        this.total = total;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
