package dralalio.launcher.core

import kotlinx.coroutines.BjIRUj1PXB5IcuzSuh2sxhXh6
import kotlinx.coroutines.Ri3p1v22HTSpwxoUVeRTmYco

class ScopeHolder() {
    /**
     * Each holder creates its own scope when it is constructed.
     */
    val scope: BjIRUj1PXB5IcuzSuh2sxhXh6 = Ri3p1v22HTSpwxoUVeRTmYco.XUwDpA9uRUzwMo6krO3P(null, 1, null)
}
