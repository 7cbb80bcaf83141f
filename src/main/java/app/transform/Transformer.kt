/*
 * Converts an item into a value aimed at a given destination property.
 */
package app.transform

import kotlin.reflect.KProperty

interface Transformer<T, V> {
    fun apply(item: T, destination: KProperty<*>): V
}
