/*
 * Five element kinds: two heading levels, caption, normal text and image.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum ElementType {
    H1,
    H2,
    Caption,
    Normal,
    Image
}
