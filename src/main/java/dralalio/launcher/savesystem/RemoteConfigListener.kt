/*
 * Callback run after a remote config fetch activates new values.
 */
package dralalio.launcher.savesystem

interface RemoteConfigListener {

    fun onConfigChanged()
}
