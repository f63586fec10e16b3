package dralalio.launcher.backend.model.common

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json

// Encodes polymorphically so the concrete request type is written along with its fields.
fun WebSocketRequest.encode(json: Json): String {
    // Passing WebSocketRequest as the base type makes the output carry the subclass's serial name
    // as a type discriminator, which a decoder needs to choose the concrete class.
    return json.encodeToString(PolymorphicSerializer(WebSocketRequest::class), this)
}
