/*
 * Kotlinx-serialization serializer that writes and reads a Double as a primitive value, passing it
 * straight to the encoder and decoder with no conversion.
 */
package app.purchase

import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor as PrimitiveDescriptor

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A transformer for doubles.
 */
internal object DoubleSerializer : KSerializer<Double> {
    /**
     * PrimitiveKind.DOUBLE tells formats to encode the value as a primitive double.
     */
    override val descriptor: SerialDescriptor = PrimitiveDescriptor("kotlin.Double", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double = decoder.decodeDouble()
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}
