/*
 * Holds one int constant, inlined into callers as a compile-time constant.
 */
package app.purchase;

public final class LayoutResIds
{

    public static final int layoutResId = 2131230847;
}
