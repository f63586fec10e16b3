// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served: a
// shortcut of the Sesame app (an app shortcut, a suggestion, a quick search or an app component).
package ninja.sesame.lib.bridge.v1

import android.net.Uri

class SesameShortcut(
    @JvmField val id: String?,
    @JvmField val type: String,
    @JvmField val packageName: String?,
    @JvmField val componentName: String?,
    @JvmField val plainLabel: String,
    @JvmField val iconUri: Uri?,
    @JvmField val actions: List<ShortcutAction>,
)
