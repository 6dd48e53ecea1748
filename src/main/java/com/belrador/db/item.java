/*
 * Holds only a private tittle field, with no constructor or accessors.
 */
package com.belrador.db;

public class item {

    private String tittle;


}
