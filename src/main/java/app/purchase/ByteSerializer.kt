/*
 * Serializes a Byte for kotlinx.serialization as a primitive, handing the value straight to the
 * format's encodeByte and decodeByte with no conversion.
 */
package app.purchase

import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ByteSerializer : KSerializer<Byte> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "kotlin.Byte", PrimitiveKind.BYTE
    )
    /**
     * The encoder's format decides how the byte is written, for example as a number in JSON.
     */
    override fun serialize(encoder: Encoder, value: Byte) = encoder.encodeByte(value)
    override fun deserialize(decoder: Decoder): Byte = decoder.decodeByte()
}
