package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * getTag always returns the fixed tag given here.
 */
class TaggedStringDecoder(private val tag: String,
                          descriptor: SerialDescriptor) : TaggedDecoder(descriptor) {
    override fun getTag(): String = tag
}
