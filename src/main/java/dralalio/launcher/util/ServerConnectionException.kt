package dralalio.launcher.util

import java.io.IOException

/**
 * A failed backend call: isConnectionError when the server could not be reached (worth a retry),
 * false when it answered with an error.
 */
class ServerConnectionException(val isConnectionError: Boolean, message: String? = null, cause: Throwable? = null) :
    IOException(message, cause)
