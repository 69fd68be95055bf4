/*
 * Routes a delegated property's reads and writes through supplied decode and encode functions
 * keyed by a string.
 */
package ad.report

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceDelegate<V>(
    private val key: String?,
    private val decode: (String) -> V,
    private val encode: (String, V) -> Boolean
) : ReadWriteProperty<Any, V> {
    override fun getValue(thisRef: Any, property: KProperty<*>): V {
        // A null key falls back to the property name; the Boolean from encode is discarded.
        return decode(key ?: property.name)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: V) {
        encode(key ?: property.name, value)
    }
}
