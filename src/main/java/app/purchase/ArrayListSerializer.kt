package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

class ArrayListSerializer(
        descriptor: SerialDescriptor
) : ListDescriptorBase(descriptor) {
    /**
     * Fixed serial name, the same whatever the element descriptor.
     */
    override fun serialName(): String = "kotlin.collections.ArrayList"
}
