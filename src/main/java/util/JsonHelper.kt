package util

import com.squareup.moshi.Moshi

/**
 * The app's one Moshi instance.
 */
object JsonHelper {
    private val instance: Moshi by lazy { Moshi.Builder().build() }

    @JvmStatic
    fun getMoshi(): Moshi = instance

    /**
     * Subclass anonymously, as object : TypeReference<X>() {}, so X stays readable from the
     * generic superclass.
     */
    abstract class TypeReference<T>
}
