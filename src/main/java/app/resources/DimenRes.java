/*
 * Sixty public static int fields, each with the upper half 0x7f07, rising strictly from DIMEN_1 to
 * DIMEN_60 so that no value repeats. No other class here uses 0x7f07, so a value from this class
 * never equals one from a sibling class. Since no field is final, callers read the current value
 * at run time instead of a copy compiled into their own class, and none can be a switch case
 * label.
 */
package app.resources;

/**
 * Abstract without abstract members, so it serves only as a holder reached through the class name.
 */
public abstract class DimenRes {
    public static int DIMEN_1          = 0x7f070080;
    public static int DIMEN_2          = 0x7f070084;
    public static int DIMEN_3          = 0x7f070085;
    public static int DIMEN_4          = 0x7f07008a;
    public static int DIMEN_5          = 0x7f070099;
    public static int DIMEN_6          = 0x7f07009a;
    public static int DIMEN_7          = 0x7f0700a0;
    public static int DIMEN_8          = 0x7f0700d3;
    public static int DIMEN_9          = 0x7f0700d4;
    public static int DIMEN_10         = 0x7f0700d7;
    public static int DIMEN_11         = 0x7f0700d8;
    public static int DIMEN_12         = 0x7f0700d9;
    public static int DIMEN_13         = 0x7f070115;
    public static int DIMEN_14         = 0x7f070117;
    public static int DIMEN_15         = 0x7f070119;
    public static int DIMEN_16         = 0x7f07011a;
    public static int DIMEN_17         = 0x7f0701e8;
    public static int DIMEN_18         = 0x7f07029e;
    /**
     * DIMEN_19 through DIMEN_21 step by one, crossing from 0x7f07032f to 0x7f070330.
     */
    public static int DIMEN_19         = 0x7f07032e;
    public static int DIMEN_20         = 0x7f07032f;
    public static int DIMEN_21         = 0x7f070330;
    public static int DIMEN_22         = 0x7f070336;
    public static int DIMEN_23         = 0x7f070339;
    public static int DIMEN_24         = 0x7f07033e;
    /**
     * DIMEN_24 to DIMEN_33 form the longest unbroken run in this class: ten values from 0x7f07033e
     * to 0x7f070347.
     */
    public static int DIMEN_25         = 0x7f07033f;
    public static int DIMEN_26         = 0x7f070340;
    public static int DIMEN_27         = 0x7f070341;
    public static int DIMEN_28         = 0x7f070342;
    public static int DIMEN_29         = 0x7f070343;
    public static int DIMEN_30         = 0x7f070344;
    public static int DIMEN_31         = 0x7f070345;
    public static int DIMEN_32         = 0x7f070346;
    public static int DIMEN_33         = 0x7f070347;
    public static int DIMEN_34         = 0x7f07034c;
    public static int DIMEN_35         = 0x7f07034d;
    public static int DIMEN_36         = 0x7f07037c;
    public static int DIMEN_37         = 0x7f07037d;
    public static int DIMEN_38         = 0x7f07037f;
    public static int DIMEN_39         = 0x7f070383;
    public static int DIMEN_40         = 0x7f070384;
    public static int DIMEN_41         = 0x7f070385;
    /**
     * DIMEN_42 to DIMEN_46 are five consecutive values, 0x7f070391 to 0x7f070395.
     */
    public static int DIMEN_42         = 0x7f070391;
    public static int DIMEN_43         = 0x7f070392;
    public static int DIMEN_44         = 0x7f070393;
    public static int DIMEN_45         = 0x7f070394;
    public static int DIMEN_46         = 0x7f070395;
    public static int DIMEN_47         = 0x7f0703aa;
    public static int DIMEN_48         = 0x7f0703ac;
    public static int DIMEN_49         = 0x7f0703be;
    public static int DIMEN_50         = 0x7f0703c9;
    public static int DIMEN_51         = 0x7f0703dd;
    public static int DIMEN_52         = 0x7f0703e2;
    public static int DIMEN_53         = 0x7f0703e8;
    public static int DIMEN_54         = 0x7f0703eb;
    public static int DIMEN_55         = 0x7f0703f8;
    /**
     * DIMEN_56 to DIMEN_59 run from 0x7f070405 to 0x7f070408. DIMEN_60 holds the highest value in
     * the class.
     */
    public static int DIMEN_56         = 0x7f070405;
    public static int DIMEN_57         = 0x7f070406;
    public static int DIMEN_58         = 0x7f070407;
    public static int DIMEN_59         = 0x7f070408;
    public static int DIMEN_60         = 0x7f070412;
}
