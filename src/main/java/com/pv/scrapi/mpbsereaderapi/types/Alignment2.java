/*
 * Nine alignments, each pairing a horizontal position with a vertical one.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum Alignment2 {
    LeftTop,
    LeftCenter,
    LeftBottom,
    CenterTop,
    CenterCenter,
    CenterBottom,
    RightTop,
    RightCenter,
    RightBottom
}
