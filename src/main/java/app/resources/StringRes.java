/*
 * Forty-eight public static int fields, all with the upper half 0x7f09 and rising strictly from
 * STRING_1 to STRING_48, so no two are equal. No sibling class shares that upper half. Because the
 * fields are not final, each reference loads the current value at run time and none can be used as
 * a switch case label.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it is not instantiated with new and is reached only
 * through its class name.
 */
public abstract class StringRes {
    public static int STRING_1         = 0x7f09007e;
    public static int STRING_2         = 0x7f090089;
    public static int STRING_3         = 0x7f09008b;
    public static int STRING_4         = 0x7f090095;
    public static int STRING_5         = 0x7f09009c;
    public static int STRING_6         = 0x7f090181;
    public static int STRING_7         = 0x7f090183;
    public static int STRING_8         = 0x7f090184;
    public static int STRING_9         = 0x7f0901bc;
    public static int STRING_10        = 0x7f0901da;
    public static int STRING_11        = 0x7f0901fa;
    /**
     * STRING_11 to STRING_13 are consecutive, 0x7f0901fa to 0x7f0901fc.
     */
    public static int STRING_12        = 0x7f0901fb;
    public static int STRING_13        = 0x7f0901fc;
    public static int STRING_14        = 0x7f0901ff;
    public static int STRING_15        = 0x7f090201;
    public static int STRING_16        = 0x7f090202;
    public static int STRING_17        = 0x7f090204;
    public static int STRING_18        = 0x7f09020b;
    public static int STRING_19        = 0x7f090212;
    /**
     * STRING_20 to STRING_23 run from 0x7f090214 to 0x7f090217.
     */
    public static int STRING_20        = 0x7f090214;
    public static int STRING_21        = 0x7f090215;
    public static int STRING_22        = 0x7f090216;
    public static int STRING_23        = 0x7f090217;
    /**
     * STRING_24 to STRING_28 are five consecutive values, 0x7f090228 to 0x7f09022c. STRING_29 to
     * STRING_32 then form another run that starts at 0x7f09022f.
     */
    public static int STRING_24        = 0x7f090228;
    public static int STRING_25        = 0x7f090229;
    public static int STRING_26        = 0x7f09022a;
    public static int STRING_27        = 0x7f09022b;
    public static int STRING_28        = 0x7f09022c;
    public static int STRING_29        = 0x7f09022f;
    public static int STRING_30        = 0x7f090230;
    public static int STRING_31        = 0x7f090231;
    public static int STRING_32        = 0x7f090232;
    public static int STRING_33        = 0x7f090236;
    public static int STRING_34        = 0x7f090238;
    public static int STRING_35        = 0x7f09023c;
    public static int STRING_36        = 0x7f0902b4;
    public static int STRING_37        = 0x7f0902bf;
    public static int STRING_38        = 0x7f0902c0;
    public static int STRING_39        = 0x7f0902fb;
    public static int STRING_40        = 0x7f0902fc;
    /**
     * STRING_41 to STRING_46 form the longest run in the class: six values from 0x7f0902fe to
     * 0x7f090303.
     */
    public static int STRING_41        = 0x7f0902fe;
    public static int STRING_42        = 0x7f0902ff;
    public static int STRING_43        = 0x7f090300;
    public static int STRING_44        = 0x7f090301;
    public static int STRING_45        = 0x7f090302;
    public static int STRING_46        = 0x7f090303;
    public static int STRING_47        = 0x7f09030e;
    /**
     * STRING_48 holds the highest value in the class.
     */
    public static int STRING_48        = 0x7f09031a;
}
