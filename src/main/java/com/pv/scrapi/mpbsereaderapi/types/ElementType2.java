/*
 * Twelve element kinds whose ordinals PageWriter writes as type codes, plus four public static
 * boolean flags that any code can set.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum ElementType2 {
    SCIdentifier,
    SCTextCaption,
    SCTextH1,
    SCTextH2,
    SCTextNormal,
    SCTable,
    SCBlob,
    SCPlaceHolder,
    SCAlign,
    SCBackground,
    SCNewLine,
    SCHyperLink;

    public static boolean flag;
    public static boolean toggle;
    public static boolean flowFlag;
    public static boolean debugEnabled;
}
