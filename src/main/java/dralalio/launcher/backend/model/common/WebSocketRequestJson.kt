package dralalio.launcher.backend.model.common

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * The backend's JSON: requests and responses carry their serial name under "type".
 */
val backendJson = Json {
    ignoreUnknownKeys = true
    serializersModule = SerializersModule {
        polymorphic(WebSocketRequest::class) {
            subclass(GetAllPostIdsRequest::class)
            subclass(GetPostByIdRequest::class)
            subclass(VoteRequest::class)
        }
    }
}

// Encodes polymorphically so the concrete request type is written along with its fields.
fun WebSocketRequest.encode(json: Json): String {
    // Passing WebSocketRequest as the base type makes the output carry the subclass's serial name
    // as a type discriminator, which a decoder needs to choose the concrete class.
    return json.encodeToString(PolymorphicSerializer(WebSocketRequest::class), this)
}
