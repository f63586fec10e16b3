package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Delegates to an ObjectSerializer named "kotlin.Unit"; the decoded value is dropped because Unit
 * has one instance.
 */
object UnitSerializer : KSerializer<Unit> {
    private val unitSerializer = ObjectSerializer<Unit>("kotlin.Unit", Unit)
    override val descriptor: SerialDescriptor get() = unitSerializer.descriptor
    override fun serialize(encoder: Encoder, value: Unit) {
        unitSerializer.serialize(encoder, value)
    }
    override fun deserialize(decoder: Decoder) {
        unitSerializer.deserialize(decoder)
    }
}
