/*
 * One placeholder entry: an integer id, its string value and an image type string, exposed through
 * getters.
 */
package com.pv.scrapi.mpbsereaderapi.html.xsd;

public class PlaceHolder {
    private int id;
    private String value;
    private String imageType;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getImageType() {
        return imageType;
    }
}
