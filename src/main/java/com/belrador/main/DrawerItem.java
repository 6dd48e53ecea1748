package com.belrador.main;

/**
 * Fila del menu lateral: nombre e icono, o un titulo de seccion (title != null).
 */
public class DrawerItem {

    private String itemName;
    private int imgResID;
    //titulo de la seccion; null en las filas normales
    private String title;

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    /**
     * Fila de titulo de seccion (no se selecciona).
     */
    public DrawerItem(String title) {
        this.title = title;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public String getTitle() {
        return title;
    }
}
