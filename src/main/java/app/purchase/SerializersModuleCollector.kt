package app.purchase

import kotlin.reflect.KClass
import kotlinx.serialization.OtvXc5iz6ploTUvD5VzYjlerntJm
import kotlinx.serialization.nJEDExKg7UAoG7IbtRZ7

/**
 * Sealed, so every implementation is in this module. The lookups may return null.
 */
public sealed class SerializersModuleCollector {

  public abstract fun <T : Any> findPolymorphicSerializer(
    baseClass: KClass<in T>,
    value: T
  ): OtvXc5iz6ploTUvD5VzYjlerntJm<T>?

  public abstract fun <T : Any> findPolymorphicDecoder(
    baseClass: KClass<in T>,
    serializedClassName: String?
  ): nJEDExKg7UAoG7IbtRZ7<out T>?

  public abstract fun registerCollector(collector: SerializerCollector)
}
