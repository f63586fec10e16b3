package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object ByteArraySerializer :
    PrimitiveArraySerializer<Byte, ByteArray, ByteArrayBuilder>(BuiltinSerializers.serializer(Byte.Companion)),
    KSerializer
        <ByteArray> {
    override fun emptyValue(): ByteArray = ByteArray(0)

    override fun toBuilder(bs: ByteArray): ByteArrayBuilder = ByteArrayBuilder(bs)

    override fun encodeBytes(encoder: CompositeEncoder, content: ByteArray, size: Int) {
        // Only the first size bytes are written, since content may be longer than its used length.
        for (i in 0 until size) {
            encoder.encodeByteElement(descriptor, i, content[i])
        }
    }

    override fun serializeElement(
        decoder: CompositeDecoder,
        index: Int,
        builder: ByteArrayBuilder,
        checkIndex: Boolean,
    ) {
        // Bytes are appended in decode order, and index only addresses the descriptor element.
        builder.append(decoder.decodeByteElement(descriptor, index))
    }

    override fun sizeOf(bs: ByteArray): Int {
        return bs.size
    }
}
