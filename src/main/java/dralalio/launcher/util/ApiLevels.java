/*
 * Holds flags telling whether the running device's Android API level reaches each of several
 * releases, computed once in the static initializer so callers read plain constants.
 */
package dralalio.launcher.util;

import android.os.Build;

public class ApiLevels {
    public static final boolean isAtLeastLollipopMr1;
    public static final boolean isAtLeastMarshmallow;
    public static final boolean isAtLeastNougat;
    public static final boolean isAtLeastNougatMr1;
    public static final boolean isAtLeastOreo;
    public static final boolean isAtLeastOreoMr1;
    public static final boolean isAtLeastPie;
    public static final boolean isAtLeastAndroid10;
    public static final boolean isAtLeastAndroid11;

    static {
        // Each flag is true on its release and on all later ones: a P device sets isAtLeastPie and
        // every earlier flag, but not isAtLeastAndroid10.
        final var sdk = Build.VERSION.SDK_INT;
        isAtLeastLollipopMr1 = sdk >= Build.VERSION_CODES.LOLLIPOP_MR1;
        isAtLeastMarshmallow = sdk >= Build.VERSION_CODES.M;
        isAtLeastNougat = sdk >= Build.VERSION_CODES.N;
        isAtLeastNougatMr1 = sdk >= Build.VERSION_CODES.N_MR1;
        isAtLeastOreo = sdk >= Build.VERSION_CODES.O;
        isAtLeastOreoMr1 = sdk >= Build.VERSION_CODES.O_MR1;
        isAtLeastPie = sdk >= Build.VERSION_CODES.P;
        isAtLeastAndroid10 = sdk >= Build.VERSION_CODES.Q;
        isAtLeastAndroid11 = sdk >= Build.VERSION_CODES.R;
    }
}
