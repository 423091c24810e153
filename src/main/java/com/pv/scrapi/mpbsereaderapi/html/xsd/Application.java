/*
 * Holds an integer id and the PlaceHolders groups that belong to it, readable only through
 * getters.
 */
package com.pv.scrapi.mpbsereaderapi.html.xsd;

import java.util.List;

public class Application {
    private int id;
    private List<PlaceHolders> placeHolders;

    public int getId() {
        return id;
    }

    public List<PlaceHolders> getPlaceHolders() {
        return placeHolders;
    }
}
