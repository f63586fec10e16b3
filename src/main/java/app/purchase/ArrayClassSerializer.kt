package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

internal class ArrayClassSerializer(descriptor: SerialDescriptor) : CollectionDescriptor(descriptor) {
  /**
   * Built once; a serialName of "Foo" gives "FooArray".
   */
  private val arrayName = descriptor.serialName + "Array"

  override val serialName: String
    get() = arrayName
}
