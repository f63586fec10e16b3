package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * A request to the backend's WebSocket, written with its serial name as the "type" discriminator
 * (see [encode]).
 */
@Serializable
sealed class WebSocketRequest
