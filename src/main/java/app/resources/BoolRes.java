/*
 * Two non-final int fields, both with the upper half 0x7f0a.
 */
package app.resources;

public abstract class BoolRes {
    public static int BOOL_1           = 0x7f0a002a;
    public static int BOOL_2           = 0x7f0a0036;
}
