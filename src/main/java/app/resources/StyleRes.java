/*
 * Twenty-three non-final int fields with the upper half 0x7f0c, strictly ascending with the field
 * number. Most of them come in short consecutive runs separated by gaps.
 */
package app.resources;

public abstract class StyleRes {
    /**
     * STYLE_1 to STYLE_3 run from 0x7f0c0055 to 0x7f0c0057.
     */
    public static int STYLE_1          = 0x7f0c0055;
    public static int STYLE_2          = 0x7f0c0056;
    public static int STYLE_3          = 0x7f0c0057;
    /**
     * STYLE_4 to STYLE_6 run from 0x7f0c0060 to 0x7f0c0062.
     */
    public static int STYLE_4          = 0x7f0c0060;
    public static int STYLE_5          = 0x7f0c0061;
    public static int STYLE_6          = 0x7f0c0062;
    /**
     * STYLE_7 to STYLE_9 and STYLE_10 to STYLE_12 are two runs of three, separated by the gap at
     * 0x7f0c0078.
     */
    public static int STYLE_7          = 0x7f0c0075;
    public static int STYLE_8          = 0x7f0c0076;
    public static int STYLE_9          = 0x7f0c0077;
    public static int STYLE_10         = 0x7f0c0079;
    public static int STYLE_11         = 0x7f0c007a;
    public static int STYLE_12         = 0x7f0c007b;
    public static int STYLE_13         = 0x7f0c0085;
    public static int STYLE_14         = 0x7f0c0086;
    public static int STYLE_15         = 0x7f0c0087;
    public static int STYLE_16         = 0x7f0c0089;
    public static int STYLE_17         = 0x7f0c008b;
    /**
     * STYLE_18 to STYLE_21 are four consecutive values, 0x7f0c008e to 0x7f0c0091.
     */
    public static int STYLE_18         = 0x7f0c008e;
    public static int STYLE_19         = 0x7f0c008f;
    public static int STYLE_20         = 0x7f0c0090;
    public static int STYLE_21         = 0x7f0c0091;
    public static int STYLE_22         = 0x7f0c0094;
    /**
     * STYLE_23, 0x7f0c0095, is the highest value in the class.
     */
    public static int STYLE_23         = 0x7f0c0095;
}
