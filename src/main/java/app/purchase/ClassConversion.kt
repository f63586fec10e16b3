package app.purchase

fun <T : Any> Class<T>.toClassReference(): ClassReference<T> {
    return ReflectionSupport.getOrCreateClassReference(this)
}

/**
 * Primitive classes come back as their boxed Java types, e.g. int gives java.lang.Integer. Other
 * classes are returned unchanged.
 */
fun <T : Any> ClassReference<T>.toJavaObjectType(): Class<T> {
    val type = (this as ClassBasedReference).jClass()
    if (!type.isPrimitive) {
        return type as Class<T>
    }
    // Primitive classes are replaced by their boxed counterparts
    return when (type.name) {
        "double" -> java.lang.Double::class.java
        "int" -> java.lang.Integer::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "long" -> java.lang.Long::class.java
        "void" -> java.lang.Void::class.java
        "boolean" -> java.lang.Boolean::class.java
        "float" -> java.lang.Float::class.java
        "short" -> java.lang.Short::class.java
        else -> type
    } as Class<T>
}

/**
 * Unlike toJavaObjectType, this returns primitive classes as they are.
 */
fun <T : Any> ClassReference<T>.toJavaClass(): Class<T> = (this as ClassBasedReference).jClass() as Class<T>
