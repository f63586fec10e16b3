package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * A serializer for a LinkedHashMap
 */
internal class LinkedHashMapSerializer<K, V>(
    keySerializer: KSerializer<K>,
    valueSerializer: KSerializer<V>
) : MapSerializerBase<K, V, LinkedHashMap<K, V>>(keySerializer, valueSerializer) {
    override val descriptor: SerialDescriptor = MapDescriptor(
        keySerializer.descriptor,
        valueSerializer.descriptor
    )

    /**
     * LinkedHashMap keeps insertion order, so decoded entries stay in encoded order.
     */
    override fun createBuilder(): LinkedHashMap<K, V> = linkedMapOf()
    /**
     * The size hint is ignored and the builder is not presized.
     */
    override fun LinkedHashMap<K, V>.writeEntries(size: Int) = Unit
    override fun entryIterator(obj: Map<K, V>): Iterator<Map.Entry<K, V>> = obj.iterator()
    /**
     * Reuses the map when it is already a LinkedHashMap; otherwise it copies it.
     */
    override fun Map<K, V>.toLinkedHashMap(): LinkedHashMap<K, V> = this as? LinkedHashMap<K, V> ?: LinkedHashMap(this)
    override val Map<K, V>.size: Int get() = size
    override fun LinkedHashMap<K, V>.builderSize(): Int = size
    /**
     * The builder itself is returned, not copied.
     */
    override fun LinkedHashMap<K, V>.finalizeMap(): Map<K, V> = this
}
