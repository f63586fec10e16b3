package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Key-value descriptor built from one serial name plus a key descriptor and a value descriptor.
 */
internal class SerialDescriptorPair(serialName: String, keyDescriptor: SerialDescriptor, valueDescriptor: SerialDescriptor)
    : KeyValueDescriptor(
    serialName,
    keyDescriptor,
    valueDescriptor
)
