/*
 * Versioned group of PlaceHolder entries; the version is an integer and no setters exist.
 */
package com.pv.scrapi.mpbsereaderapi.html.xsd;

import java.util.List;

public class PlaceHolders {
    private int version;
    private List<PlaceHolder> placeHolder;

    public int getVersion() {
        return version;
    }

    public List<PlaceHolder> getPlaceHolder() {
        return placeHolder;
    }
}
