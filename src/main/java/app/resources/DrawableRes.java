/*
 * Four non-final int fields with consecutive values from 0x7f020024 to 0x7f020027.
 */
package app.resources;

public abstract class DrawableRes {
    public static int DRAWABLE_1       = 0x7f020024;
    public static int DRAWABLE_2       = 0x7f020025;
    public static int DRAWABLE_3       = 0x7f020026;
    public static int DRAWABLE_4       = 0x7f020027;
}
