/*
 * Eight styles, Style0 through Style7, in ordinal order.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum StyleType {
    Style0,
    Style1,
    Style2,
    Style3,
    Style4,
    Style5,
    Style6,
    Style7
}
