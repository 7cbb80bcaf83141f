package app.values

import math.IntInterval
import wt.ValueContainer

/**
 * Represents a bundle of values
 */
@Suppress("TooManyFunctions")
interface ValueBundle : Iterable<ValueBundle.ValueEntry>, ValueContainer {

    /**
     * Keys run from 0 to 65535, which are the bounds of an unsigned 16-bit value. Every bundle
     * reads this one shared interval.
     */
    object ValueDefaults {
        /**
         * The range of allowable keys
         */
        val keyRange = IntInterval(0, 65535)
    }

    /**
     * Gets the number of entries in this bundle
     */
    fun getCount(): Int

    /**
     * Returns `true` if this has key
     */
    fun containsKey(key: Int): Boolean

    /**
     * Gets a boolean stored at key
     */
    fun getBoolean(key: Int): Boolean

    /**
     * Gets an Int at key
     */
    fun getInt(key: Int): Int

    /**
     * Gets a double at key
     */
    fun getDouble(key: Int): Double

    /**
     * Gets a string at key
     */
    fun getString(key: Int): String

    /**
     * Gets a bundle at key
     */
    fun getChild(key: Int): ValueBundle

    /**
     * Represents the types of values
     */
    enum class ValueType {
        /**
         * Each constant pairs with one typed getter on ValueEntry, and MAP pairs with getBundle.
         * Reordering the constants changes their ordinal values.
         */
        BOOL,
        INT,
        DOUBLE,
        STRING,
        MAP,
    }

    /**
     * Stores information about an entry
     */
    interface ValueEntry {
        /**
         * Gets the type of this entry
         */
        fun getType(): ValueType

        /**
         * Gets the key of this entry
         */
        fun getKey(): Int

        /**
         * Gets a string value
         */
        fun getStringValue(): String

        /**
         * Gets a boolean value
         */
        fun getBooleanValue(): Boolean

        /**
         * Gets an int value
         */
        fun getIntValue(): Int

        /**
         * Gets a double value
         */
        fun getDoubleValue(): Double

        /**
         * Gets a child bundle
         */
        fun getBundle(): ValueBundle
    }

    /**
     * DEFAULTS is the ValueDefaults object itself, so ValueBundle.DEFAULTS.keyRange is the same
     * interval as ValueDefaults.keyRange.
     */
    companion object {
        /**
         * Shared [ValueDefaults] instance
         */
        val DEFAULTS: ValueDefaults = ValueDefaults
    }
}
