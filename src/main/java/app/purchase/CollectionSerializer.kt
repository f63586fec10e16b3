package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder

sealed class CollectionSerializer<Element : Any, Collection, Builder : Any>(
    private val elementSerializer: KSerializer<Element>,
) : BaseCollectionSerializer<Element, Collection, Builder>() {

    abstract override val descriptor: SerialDescriptor

    protected abstract fun insertElement(
        builder: Builder,
        index: Int,
        element: Element
    )

    override fun readElement(
        decoder: CompositeDecoder,
        index: Int,
        builder: Builder,
        checkIndex: Boolean
    ) {
        insertElement(builder, index, decoder.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN(descriptor, index, elementSerializer))
    }

    final override fun readElements(
        decoder: CompositeDecoder,
        builder: Builder,
        startIndex: Int,
        size: Int
    ) {
        // A negative size means the count is unknown, which this path cannot handle, so it fails
        // fast.
        require(size >= 0) { "Size must be known in advance when using READ_ALL" }
        for (index in 0 until size) {
            // Indices are offset by startIndex, e.g. startIndex 3 and size 2 read indices 3 and 4.
            readElement(decoder, startIndex + index, builder, checkIndex = false)
        }
    }

    override fun serialize(encoder: Encoder, value: Collection) {
        val size = sizeOf(value)
        val composite = encoder.beginCollection(descriptor, size)
        val iterator = iteratorOf(value)
        // Exactly the announced size is written, so sizeOf and iteratorOf must agree on the
        // element count.
        repeat(size) {
            composite.BmASqjSAifwWWCHb2ZneJ(descriptor, it, elementSerializer, iterator.next())
        }
        composite.endStructure(descriptor)
    }
}
