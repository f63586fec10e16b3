package app.purchase

import kotlin.jvm.internal.ClassBasedDeclarationContainer as ClassBasedReference
import kotlin.jvm.internal.Reflection as ReflectionSupport
import kotlin.reflect.KClass as ClassReference

fun <T : Any> Class<T>.toClassReference(): ClassReference<T> {
    return ReflectionSupport.getOrCreateKotlinClass(this) as ClassReference<T>
}

/**
 * Primitive classes come back as their boxed Java types, e.g. int gives java.lang.Integer. Other
 * classes are returned unchanged.
 */
fun <T : Any> ClassReference<T>.toJavaObjectType(): Class<T> {
    val type = (this as ClassBasedReference).jClass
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

/**
 * Unlike toJavaObjectType, this returns primitive classes as they are.
 */
fun <T : Any> ClassReference<T>.toJavaClass(): Class<T> = (this as ClassBasedReference).jClass as Class<T>
