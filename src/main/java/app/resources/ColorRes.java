/*
 * Ten public static int fields with the upper half 0x7f08, strictly ascending in field order.
 * Because they are not final, they are not compile-time constants and cannot serve as switch case
 * labels.
 */
package app.resources;

public abstract class ColorRes {
    public static int COLOR_1          = 0x7f08013d;
    public static int COLOR_2          = 0x7f080153;
    public static int COLOR_3          = 0x7f080168;
    public static int COLOR_4          = 0x7f08016a;
    public static int COLOR_5          = 0x7f080172;
    public static int COLOR_6          = 0x7f080173;
    public static int COLOR_7          = 0x7f080174;
    public static int COLOR_8          = 0x7f08017d;
    public static int COLOR_9          = 0x7f080180;
    public static int COLOR_10         = 0x7f080196;
}
