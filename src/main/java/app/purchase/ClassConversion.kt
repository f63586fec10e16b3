/*
 * Converts between Java Class objects and Kotlin KClass references, with a variant that gives
 * boxed wrapper classes for primitives. Both KClass-to-Java conversions read the class through
 * ClassBasedDeclarationContainer, so they depend on the KClass being backed by a Java class.
 */
package app.purchase

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

fun <T : Any> Class<T>.toClassReference(): KClass<T> {
    return Reflection.getOrCreateKotlinClass(this) as KClass<T>
}

fun <T : Any> KClass<T>.toJavaObjectType(): Class<T> {
    val type = (this as ClassBasedDeclarationContainer).jClass
    // A non-primitive class is already its own object type, e.g. String stays String, so it is
    // returned unchanged.
    if (!type.isPrimitive) {
        return type as Class<T>
    }
    // Primitive classes are replaced by their boxed counterparts
    return when (type.name) {
        "double" -> Double::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "void" -> Void::class.java
        "boolean" -> Boolean::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "short" -> Short::class.javaObjectType
        else -> type
    } as Class<T>
}

fun <T : Any> KClass<T>.toJavaClass(): Class<T> = (this as ClassBasedDeclarationContainer).jClass as Class<T>
