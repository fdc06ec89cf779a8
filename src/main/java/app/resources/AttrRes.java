/*
 * Four non-final int fields with consecutive values, 0x7f01001d to 0x7f010020.
 */
package app.resources;

public abstract class AttrRes {
    public static int ATTR_1           = 0x7f01001d;
    public static int ATTR_2           = 0x7f01001e;
    public static int ATTR_3           = 0x7f01001f;
    public static int ATTR_4           = 0x7f010020;
}
