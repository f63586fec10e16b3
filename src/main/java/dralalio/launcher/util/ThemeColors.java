/*
 * Reads one color attribute from the context's current theme, falling back to 0 when the attribute
 * is undefined.
 */
package dralalio.launcher.util;

import android.content.Context;

public class ThemeColors {
    public static int resolveThemeColor(Context ctx, int attr) {
        final var values = ctx.obtainStyledAttributes(new int[]{attr});
        final var color = values.getColor(0, 0);

        values.recycle();
        return color;
    }
}
