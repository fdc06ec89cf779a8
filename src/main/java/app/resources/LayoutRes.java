/*
 * Fifty-three public static int fields sharing the upper half 0x7f04, with values climbing
 * strictly from LAYOUT_1 to LAYOUT_53, so none repeats. That upper half appears in no other class
 * here, which keeps these values apart from those of the sibling classes. As the fields are not
 * final, each use reads the live value at run time, and none of them can label a switch case.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it is never instantiated through new and acts only as a
 * namespace for the fields.
 */
public abstract class LayoutRes {
    public static int LAYOUT_1         = 0x7f04008a;
    public static int LAYOUT_2         = 0x7f04008c;
    public static int LAYOUT_3         = 0x7f0400e3;
    public static int LAYOUT_4         = 0x7f0400e7;
    public static int LAYOUT_5         = 0x7f04011d;
    public static int LAYOUT_6         = 0x7f040126;
    public static int LAYOUT_7         = 0x7f040136;
    public static int LAYOUT_8         = 0x7f04013d;
    public static int LAYOUT_9         = 0x7f040181;
    /**
     * LAYOUT_10 to LAYOUT_12 are consecutive, 0x7f0401dc to 0x7f0401de.
     */
    public static int LAYOUT_10        = 0x7f0401dc;
    public static int LAYOUT_11        = 0x7f0401dd;
    public static int LAYOUT_12        = 0x7f0401de;
    public static int LAYOUT_13        = 0x7f0401e1;
    public static int LAYOUT_14        = 0x7f04023f;
    public static int LAYOUT_15        = 0x7f0402b9;
    public static int LAYOUT_16        = 0x7f0402ba;
    public static int LAYOUT_17        = 0x7f040344;
    public static int LAYOUT_18        = 0x7f040367;
    public static int LAYOUT_19        = 0x7f040368;
    public static int LAYOUT_20        = 0x7f040376;
    public static int LAYOUT_21        = 0x7f04037c;
    public static int LAYOUT_22        = 0x7f04037e;
    public static int LAYOUT_23        = 0x7f040381;
    public static int LAYOUT_24        = 0x7f04038b;
    public static int LAYOUT_25        = 0x7f040392;
    public static int LAYOUT_26        = 0x7f0403ab;
    public static int LAYOUT_27        = 0x7f0403b8;
    public static int LAYOUT_28        = 0x7f0403b9;
    public static int LAYOUT_29        = 0x7f0403bc;
    public static int LAYOUT_30        = 0x7f0403bd;
    /**
     * LAYOUT_31 to LAYOUT_35 are five consecutive values, 0x7f0403bf to 0x7f0403c3, crossing from
     * ...bf to ...c0 in a single step.
     */
    public static int LAYOUT_31        = 0x7f0403bf;
    public static int LAYOUT_32        = 0x7f0403c0;
    public static int LAYOUT_33        = 0x7f0403c1;
    public static int LAYOUT_34        = 0x7f0403c2;
    public static int LAYOUT_35        = 0x7f0403c3;
    public static int LAYOUT_36        = 0x7f0403c7;
    public static int LAYOUT_37        = 0x7f0403c8;
    public static int LAYOUT_38        = 0x7f0403c9;
    public static int LAYOUT_39        = 0x7f0403cb;
    public static int LAYOUT_40        = 0x7f0403cf;
    public static int LAYOUT_41        = 0x7f0403df;
    public static int LAYOUT_42        = 0x7f0403f1;
    public static int LAYOUT_43        = 0x7f040469;
    public static int LAYOUT_44        = 0x7f040474;
    /**
     * LAYOUT_45 to LAYOUT_47 and LAYOUT_48 to LAYOUT_50 form two runs of three consecutive values
     * each.
     */
    public static int LAYOUT_45        = 0x7f0404b0;
    public static int LAYOUT_46        = 0x7f0404b1;
    public static int LAYOUT_47        = 0x7f0404b2;
    public static int LAYOUT_48        = 0x7f0404d3;
    public static int LAYOUT_49        = 0x7f0404d4;
    public static int LAYOUT_50        = 0x7f0404d5;
    public static int LAYOUT_51        = 0x7f040542;
    public static int LAYOUT_52        = 0x7f040564;
    /**
     * LAYOUT_53 holds the highest value in the class, 0x7f0405e9.
     */
    public static int LAYOUT_53        = 0x7f0405e9;
}
