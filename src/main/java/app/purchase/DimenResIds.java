/*
 * Holds one int constant; static final literal, so compiled into its callers.
 */
package app.purchase;

public final class DimenResIds
{

    public static final int dimenResId = 2130968616;
}
