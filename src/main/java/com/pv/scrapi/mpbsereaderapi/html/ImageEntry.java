/*
 * Pairs a name with image bytes. ApplicationRegistry.getImage sets the name to the placeholder's
 * image type. It also holds the static debugMode flag that ApplicationRegistry reads to change how
 * signatures are checked.
 */
package com.pv.scrapi.mpbsereaderapi.html;

public class ImageEntry {

    public static boolean debugMode = false;
    private String name;
    private byte[] data;

    public ImageEntry(String name, byte[] data) {
        this.name = name;
        // The array reference is stored as given, without a copy.
        this.data = data;
    }

    public String getName() {
        return this.name;
    }

    public byte[] getData() {
        return this.data;
    }
}
