package common

import android.location.Address

/** The most specific name of an address: its locality, else its area, else its feature name. */
fun Address.getPlaceName(): String? = locality ?: subAdminArea ?: adminArea ?: featureName
