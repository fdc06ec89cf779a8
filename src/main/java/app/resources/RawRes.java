/*
 * Twenty-three public static int fields with the upper half 0x7f12, strictly ascending in field
 * order and distinct from one another. None is final, so the values are read at run time and
 * cannot be switch case labels.
 */
package app.resources;

public abstract class RawRes {
    public static int RAW_1            = 0x7f12013e;
    public static int RAW_2            = 0x7f1202d6;
    public static int RAW_3            = 0x7f120454;
    public static int RAW_4            = 0x7f120456;
    /**
     * RAW_5 and RAW_6 are adjacent values, 0x7f12045b and 0x7f12045c.
     */
    public static int RAW_5            = 0x7f12045b;
    public static int RAW_6            = 0x7f12045c;
    public static int RAW_7            = 0x7f1204ce;
    public static int RAW_8            = 0x7f120503;
    public static int RAW_9            = 0x7f120532;
    public static int RAW_10           = 0x7f12053a;
    public static int RAW_11           = 0x7f120546;
    public static int RAW_12           = 0x7f120548;
    public static int RAW_13           = 0x7f12054d;
    public static int RAW_14           = 0x7f120552;
    public static int RAW_15           = 0x7f120553;
    /**
     * RAW_16 to RAW_18 run consecutively from 0x7f120559 to 0x7f12055b.
     */
    public static int RAW_16           = 0x7f120559;
    public static int RAW_17           = 0x7f12055a;
    public static int RAW_18           = 0x7f12055b;
    public static int RAW_19           = 0x7f120573;
    public static int RAW_20           = 0x7f12057e;
    public static int RAW_21           = 0x7f12057f;
    public static int RAW_22           = 0x7f120596;
    /**
     * RAW_23 holds the highest value in the class.
     */
    public static int RAW_23           = 0x7f12059e;
}
