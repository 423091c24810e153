/*
 * Holds one cached placeholder. ApplicationRegistry sets either the text value, or the image type
 * and decoded bytes, and leaves the other side null.
 */
package com.pv.scrapi.mpbsereaderapi.html;

public class PlaceHolderValue {

    private String value;
    private String imageType;
    private byte[] imageData;

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public byte[] getImageData() {
        return this.imageData;
    }
}
