/*
 * Holds an integer id and a display designation, both set once by the constructor and read through
 * two getters, with no setters.
 */
package com.daldalin.dagcheckpoint.ihmpos;

/** Entree de navigation: l'identifiant 0 est l'accueil. */
public class navigation_item {
    private int id;
    private String designation;

    public navigation_item(int id, String designation) {
        this.id = id;
        this.designation = designation;
    }

    public int getId() {
        return id;
    }

    public String getDesignation() {
        return designation;
    }
}
