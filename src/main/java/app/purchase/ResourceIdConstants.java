/*
 * Groups twenty int constants, declared in no numeric order. Each is a static final primitive set
 * from a literal, so it is a compile-time constant. The compiler copies the value into every class
 * that uses it. Changing a number here therefore takes effect only after those classes are
 * recompiled too.
 */
package app.purchase;

public final class ResourceIdConstants
{
    public static final int resourceId0c = 2131558412;
    public static final int resourceId18 = 2131558424;
    public static final int resourceId11 = 2131558417;
    public static final int resourceId19 = 2131558425;
    public static final int resourceId0d = 2131558413;
    public static final int resourceId03 = 2131558403;
    public static final int resourceIdC3 = 2131558595;
    public static final int resourceId00 = 2131558400;
    public static final int resourceId0e = 2131558414;
    public static final int resourceId10 = 2131558416;
    public static final int resourceId05 = 2131558405;
    public static final int resourceId13 = 2131558419;
    public static final int resourceId12 = 2131558418;
    public static final int resourceId17 = 2131558423;
    public static final int resourceId15 = 2131558421;
    public static final int resourceId1b = 2131558427;
    public static final int resourceId16 = 2131558422;
    public static final int resourceId02 = 2131558402;
    public static final int resourceId0b = 2131558411;
    public static final int resourceId0f = 2131558415;
}
