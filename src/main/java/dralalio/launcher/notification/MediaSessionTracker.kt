/*
 * Pairs an active media session controller with a media notification from that controller's
 * package, and reports the pair to at most one listener. Controllers arrive through
 * setControllers, either from the session manager's active sessions after start or from other
 * callers. Notification posts and removals arrive through updateNotification. In every case the
 * code looks in the listener's notification groups for the first media entry and bumps a sequence
 * counter whenever a new pair is chosen. A change reported while no listener is attached is kept
 * and replayed by setSessionListener.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Process
import app.purchase.ControllerKey

/**
 * Keeps track of media sessions and their corresponding notifications
 */
class MediaSessionTracker(private val notificationListener: NotificationListener) {
    private val listenerComponent = ComponentName(notificationListener.packageName, notificationListener.javaClass.name)
    /**
     * The cast is nullable, so if the service is unavailable every session-manager call below is
     * skipped through the safe calls.
     */
    private val sessionManager = notificationListener.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?

    private var sessionListener: SessionListener? = null
    /**
     * Starts true because nothing has been reported yet. It turns false once a selection is
     * reported while no listener is set.
     */
    private var listenerSynced: Boolean = true

    // Active media controllers, replaced whenever the active sessions change
    private var controllers: List<MediaController> = emptyList()
    private val userHandle = Process.myUserHandle()

    // Last selection that was reported -- can be null
    var currentSelection: SessionSelection? = null
        private set

    // Currently active media notification -- can be null
    private var currentNotification: NotificationEntry? = null

    // Incremented each time a new controller/notification pair is selected
    private var controllerSequence: Int = 0

    /**
     * Controllers are tried in list order, and the first one whose package group holds a media
     * entry wins. For example, with controllers [A, B] where only B has a media notification, B is
     * chosen and the sequence goes from 3 to 4. If none match, null is reported.
     */
    private fun pickNotification() {
        if (controllers.isNotEmpty()) {
            for (mediaController in controllers) {
                val controllerNotification = notificationListener
                    .notificationGroups
                    .get(ControllerKey(mediaController.packageName, userHandle))
                    ?.entries
                    ?.firstOrNull { it.isMedia }
                if (controllerNotification != null) {
                    currentNotification = controllerNotification

                    notifySessionListener(SessionSelection(mediaController, ++controllerSequence, controllerNotification))
                    return
                }
            }
        }

        currentNotification = null
        notifySessionListener(null)
    }

    interface SessionListener {
        fun onSessionChanged(selection: SessionSelection?)
    }

    class SessionSelection(val controller: MediaController,
                           val sequence: Int,
                           val notification: NotificationEntry)

    /**
     * The comparison depends on order, so the same sessions in a different order count as a change
     * and cause a new pick.
     */
    private fun sameControllers(a: List<MediaController>, b: List<MediaController>): Boolean {
        if (a.isEmpty() && b.isEmpty()) {
            return true
        }

        if (a.size != b.size) {
            return false
        }

        for ((index, aController) in a.withIndex()) {
            val bController = b[index]

            if (aController.packageName != bController.packageName) {
                return false
            }

            if (aController.sessionToken != bController.sessionToken) {
                return false
            }
        }

        return true
    }

    /**
     * Any exception from registering or querying is printed and swallowed. That includes the
     * SecurityException raised when the component lacks notification access, and in that case the
     * controllers stay as they were.
     */
    private fun registerSessionListener() {
        try {
            sessionManager?.apply {
                addOnActiveSessionsChangedListener(
                        notificationListener,
                        listenerComponent,
                        notificationListener.handler
                )

                val newControllers = getActiveSessions(listenerComponent)
                setControllers(newControllers)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * currentSelection is updated even with no listener, so setSessionListener can replay it
     * later.
     */
    private fun notifySessionListener(session: SessionSelection?) {
        currentSelection = session
        val sessionListener = sessionListener
        if (sessionListener != null) {
            sessionListener.onSessionChanged(session)
        } else {
            listenerSynced = false
        }
    }

    /**
     * A posted update to the current entry keeps the same sequence, so a listener can tell that
     * the same pair was refreshed. A new media notification from a controller's package takes over
     * with a new sequence. Posts from packages with no controller are ignored. A removal only
     * matters when it is the current notification.
     */
    fun updateNotification(notification: NotificationEntry, fromPosted: Boolean) {
        val currentNotification = currentNotification
        if (fromPosted) {
            if (controllers.isEmpty()) {
                // Can't find the controller if we don't have any controllers to find
                return
            }

            if (currentNotification != null && notification.isSameEntry(currentNotification)) {
                this.currentNotification = notification

                // With no earlier selection, the refreshed entry is stored but not reported.
                val currentSelection = currentSelection ?: return

                notifySessionListener(
                        SessionSelection(currentSelection.controller, controllerSequence, notification)
                )
            } else if (notification.isMedia) {
                for (mediaController in controllers) {
                    if (notification.appInfo.packageName == mediaController.packageName) {
                        this.currentNotification = notification

                        notifySessionListener(
                                SessionSelection(
                                        mediaController,
                                        ++controllerSequence,
                                        notification
                                )
                        )
                        return
                    }
                }
            }
        } else if (currentNotification?.isSameNotification(notification) == true) {
            // The current notification was removed: fall back to another media notification, if any
            this.currentNotification = null

            // This repeats the search in pickNotification, so a removed media notification is
            // replaced by the first media entry among the controllers, if there is one.
            if (controllers.isNotEmpty()) {
                for (mediaController in controllers) {
                    val mediaNotification = notificationListener
                            .notificationGroups
                            .get(ControllerKey(mediaController.packageName, userHandle))
                            ?.entries
                            ?.firstOrNull {
                                it.isMedia
                            }
                    if (mediaNotification != null) {
                        this.currentNotification = mediaNotification

                        notifySessionListener(
                                SessionSelection(mediaController, ++controllerSequence, mediaNotification)
                        )
                        return
                    }
                }
            }

            notifySessionListener(null)
        }
    }

    fun setControllers(newControllers: List<MediaController>) {
        // An unchanged list returns early, which leaves the sequence and the listener untouched.
        if (sameControllers(controllers, newControllers)) {
            return
        }

        controllers = newControllers
        pickNotification()
    }

    fun start() {
        // Fetch the current controllers and listen for any changes
        registerSessionListener()
    }

    fun stop() {
        sessionManager?.removeOnActiveSessionsChangedListener(notificationListener)

        currentNotification = null
        // The null selection is reported before the controllers are cleared. Because the list is
        // then empty, the next non-empty setControllers always triggers a new pick.
        notifySessionListener(null)
        controllers = emptyList()
    }

    fun setSessionListener(listener: SessionListener?) {
        sessionListener = listener

        // Only a missed report is replayed. Setting the listener to null leaves listenerSynced as
        // it was, and later reports then mark it false.
        if (listener != null && !listenerSynced) {
            listener.onSessionChanged(currentSelection)
            listenerSynced = true
        }
    }
}
