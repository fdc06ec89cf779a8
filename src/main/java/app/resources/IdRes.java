/*
 * Ten non-final int fields with the upper half 0x7f06, ascending with the field number.
 */
package app.resources;

public abstract class IdRes {
    public static int ID_1             = 0x7f0603a7;
    /**
     * ID_2 to ID_5 are consecutive, 0x7f0603ab to 0x7f0603ae. After them the values jump to
     * 0x7f0606c5.
     */
    public static int ID_2             = 0x7f0603ab;
    public static int ID_3             = 0x7f0603ac;
    public static int ID_4             = 0x7f0603ad;
    public static int ID_5             = 0x7f0603ae;
    public static int ID_6             = 0x7f0606c5;
    public static int ID_7             = 0x7f0606de;
    public static int ID_8             = 0x7f0606f9;
    public static int ID_9             = 0x7f0606fa;
    public static int ID_10            = 0x7f0606fd;
}
