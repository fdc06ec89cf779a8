/*
 * Holds 25 public static int fields whose values all share the upper half 0x7f11 and rise strictly
 * with the field number, so no two fields here are equal. No field is final, so every read happens
 * at run time and sees any reassignment made elsewhere.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it cannot be created with new; callers reach its fields
 * through the class name.
 */
public abstract class ArrayRes {
    public static int ARRAY_1          = 0x7f110021;
    public static int ARRAY_2          = 0x7f11002a;
    public static int ARRAY_3          = 0x7f11002b;
    public static int ARRAY_4          = 0x7f11002c;
    public static int ARRAY_5          = 0x7f11002d;
    public static int ARRAY_6          = 0x7f110138;
    public static int ARRAY_7          = 0x7f110143;
    public static int ARRAY_8          = 0x7f110184;
    public static int ARRAY_9          = 0x7f110185;
    public static int ARRAY_10         = 0x7f110186;
    public static int ARRAY_11         = 0x7f110187;
    public static int ARRAY_12         = 0x7f110194;
    public static int ARRAY_13         = 0x7f110195;
    public static int ARRAY_14         = 0x7f11019a;
    public static int ARRAY_15         = 0x7f11019b;
    public static int ARRAY_16         = 0x7f1101a2;
    /**
     * ARRAY_17 to ARRAY_23 form a run of seven consecutive values, 0x7f1101aa through 0x7f1101b0.
     */
    public static int ARRAY_17         = 0x7f1101aa;
    public static int ARRAY_18         = 0x7f1101ab;
    public static int ARRAY_19         = 0x7f1101ac;
    public static int ARRAY_20         = 0x7f1101ad;
    public static int ARRAY_21         = 0x7f1101ae;
    public static int ARRAY_22         = 0x7f1101af;
    public static int ARRAY_23         = 0x7f1101b0;
    public static int ARRAY_24         = 0x7f1101cc;
    public static int ARRAY_25         = 0x7f1101de;
}
