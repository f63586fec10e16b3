package dralalio.launcher.sesame

/**
 * Tells edge integrations (apps that add gestures to the home screen, like Sesame) when the home
 * screen starts and resumes; [EdgeListener.isSupported] says whether the integration's app is
 * installed.
 */
interface EdgeHost {
    fun register(listener: EdgeListener)

    abstract class EdgeListener(val packageName: String) {
        /** Set by the host before each onStart/onResume: the integration's app is installed. */
        var isSupported: Boolean = false

        open fun onStart() {}

        open fun onResume() {}
    }
}
