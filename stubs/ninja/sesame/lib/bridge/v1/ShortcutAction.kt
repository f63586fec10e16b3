// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1): one action of a shortcut
// ("open", "call", "sms", "email"), run by starting its intent.
package ninja.sesame.lib.bridge.v1

import android.content.Intent

class ShortcutAction(
    @JvmField val category: String,
    @JvmField val label: String?,
    @JvmField val intent: Intent,
)
