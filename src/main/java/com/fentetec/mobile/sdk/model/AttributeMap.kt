package com.fentetec.mobile.sdk.model

import com.fentetec.mobile.sdk.ArrayAttribute
import com.fentetec.mobile.sdk.Attribute
import com.fentetec.mobile.sdk.DateAttribute
import com.fentetec.mobile.sdk.SingleAttribute

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Class that collates together user attributes.
 *
 * There are two merge rules:
 *  [RULE_UPDATE] - a set value will update/preserve pre-existing values in the user's Profile.
 *  [RULE_REPLACE] - a set value will completely replace the current value.
 *    Use [RULE_UPDATE] unless you need to completely replace a value.
 *    One example is if the user has made a selection in an array of checkboxes.
 */
class AttributeMap {

    companion object {
        /**
         * A value to a set request will update/preserve pre-existing values in the user's Profile.
         */
        const val RULE_UPDATE = 0x1

        /**
         * A value to a set request will replace the current value in the user's Profile.
         */
        const val RULE_REPLACE = 0x2
    }

    /**
     * There is one entry per key, so any put replaces an earlier value under the same key,
     * whatever its type.
     */
    private val attributes: HashMap<String, Attribute<*>> = HashMap()
    private var mergeRule = RULE_UPDATE

    /**
     * A new map starts empty with RULE_UPDATE.
     */
    constructor()

    internal constructor(jsonAttributes: JSONObject?) : this() {
        // A null JSON object leaves the map empty with the default merge rule.
        jsonAttributes ?: return
        jsonAttributes.keys().forEach { key ->
            try {
                // Only string, number, boolean and array values are copied; nested objects and
                // JSON nulls fall through and no key is stored. A JSONException drops only that
                // key, and the loop continues with the rest.
                when (val value = jsonAttributes.get(key)) {
                    is String -> putString(key, value)
                    is Int, is Long -> putInt(key, (value as Number).toInt())
                    is Float, is Double -> putFloat(key, (value as Number).toFloat())
                    is Boolean -> putBoolean(key, value)
                    is JSONArray -> {
                        // putJsonArray reads element 0, so an empty array is skipped here and
                        // never becomes a key.
                        if (value.length() > 0) {
                            putJsonArray(key, value)
                        }
                    }
                }
            } catch (ignored: JSONException) {
            }
        }
    }

    // The type of the first element decides the array type; other types are skipped.
    private fun putJsonArray(key: String, array: JSONArray) {
        // A later element that cannot be read as the first element's type throws JSONException.
        // The constructor catches it, so the whole key is dropped rather than stored partially.
        // For example, [1, "a"] is read as an integer array, and "a" fails getInt.
        when (array.get(0)) {
            is String -> putStringArray(
                key,
                (0 until array.length()).map { array.getString(it) } as ArrayList<String>
            )
            is Int, is Long -> putIntArray(
                key,
                (0 until array.length()).map { array.getInt(it) } as ArrayList<Int>
            )
            is Float, is Double -> putFloatArray(
                key,
                (0 until array.length()).map { array.getDouble(it).toFloat() } as ArrayList<Float>
            )
            is Boolean -> putBooleanArray(
                key,
                (0 until array.length()).map { array.getBoolean(it) } as ArrayList<Boolean>
            )
        }
    }

    /**
     * Pass in a set of keys with String values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the String value and a field in the
     * Fentetec user's profile
     * @param value The String value to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putString(key: String, value: String) {
        attributes[key] = SingleAttribute(value, "string")
    }

    fun getString(key: String): String? {
        return attributes[key]?.run {
            // A value of another type under this key yields null instead of throwing.
            if (value is String) value else null
        }
    }

    /**
     * Pass in a set of keys with Boolean values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Boolean value and a field in the
     * Fentetec user's profile
     * @param value The Boolean value to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putBoolean(key: String, value: Boolean) {
        attributes[key] = SingleAttribute(value, "boolean")
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return attributes[key]?.run {
            // A value of another type under this key yields defaultValue, the same as a missing
            // key.
            if (value is Boolean) value else defaultValue
        } ?: defaultValue
    }

    /**
     * Pass in a set of keys with Float values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Float value and a field in the
     * Fentetec user's profile
     * @param value The Float value to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putFloat(key: String, value: Float) {
        attributes[key] = SingleAttribute(value, "float")
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return attributes[key]?.run {
            if (value is Float) value else defaultValue
        } ?: defaultValue
    }

    /**
     * Pass in a set of keys with Int values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Int value and a field in the
     * Fentetec user's profile
     * @param value The Int value to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putInt(key: String, value: Int) {
        // The type tag sent with each value is "integer", and JSON longs share it after being cut
        // to Int.
        attributes[key] = SingleAttribute(value, "integer")
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return attributes[key]?.run {
            // Only values stored as Int match. A float stored under the key returns defaultValue,
            // not a converted number.
            if (value is Int) value else defaultValue
        } ?: defaultValue
    }

    /**
     * Pass in a set of keys with Date values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Date value and a field in the
     * Fentetec user's profile
     * @param value The Date value to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putDate(key: String, value: Date?) {
        attributes[key] = DateAttribute(value)
    }

    fun getDate(key: String): Date? {
        return attributes[key]?.run {
            // A date stored as null and a missing key both return null.
            if (value is Date) value else null
        }
    }

    /**
     * Pass in a set of keys with String Array values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the String value and a field in the
     * Fentetec user's profile
     * @param array The String Array values to be associated with the given key in the user's
     * Fentetec profile
     */
    fun putStringArray(key: String, array: ArrayList<String>?) {
        attributes[key] = ArrayAttribute(array, "string")
    }

    fun getStringArray(key: String): ArrayList<String>? {
        return attributes[key]?.run {
            // A key holding an array of another element type yields an empty list rather than
            // null. The result is a new list, so changing it does not change the stored array.
            if (value is ArrayList<*>) {
                ArrayList(
                    value
                        .filterIsInstance<String>()
                )
            } else null
        }
    }

    /**
     *  Pass in a set of keys with Date Array values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Date value and a field in the
     * Fentetec user's profile
     * @param array The Date Array values to be associated with the given key in the user's
     * Fentetec profile
     */
    fun putDateArray(key: String, array: ArrayList<Date>?) {
        attributes[key] = ArrayAttribute(array, "date")
    }

    fun getDateArray(key: String): ArrayList<Date>? {
        return attributes[key]?.run {
            if (value is ArrayList<*>) {
                ArrayList(
                    value
                        .filterIsInstance<Date>()
                )
            } else null
        }
    }

    /**
     * Pass in a set of keys with Int Array values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Int value and a field in the
     * Fentetec user's profile
     * @param array The Int Array values to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putIntArray(key: String, array: ArrayList<Int>?) {
        attributes[key] = ArrayAttribute(array, "integer")
    }

    fun getIntArray(key: String): ArrayList<Int>? {
        return attributes[key]?.run {
            if (value is ArrayList<*>) {
                ArrayList(
                    value
                        .filterIsInstance<Int>()
                )
            } else null
        }
    }

    /**
     * Pass in a set of keys with Float Array values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Float value and a field in the
     * Fentetec user's profile
     * @param array The Float Array values to be associated with the given key in the user's Fentetec
     * profile
     */
    fun putFloatArray(key: String, array: ArrayList<Float>?) {
        attributes[key] = ArrayAttribute(array, "float")
    }

    fun getFloatArray(key: String): ArrayList<Float>? {
        return attributes[key]?.run {
            if (value is ArrayList<*>) {
                ArrayList(
                    value
                        .filterIsInstance<Float>()
                )
            } else null
        }
    }

    /**
     * Pass in a set of keys with Boolean Array values to be assigned to a user's Profile.
     *
     * @param key The String key to be used as a reference to the Boolean value and a field in the
     * Fentetec user's profile
     * @param array The Boolean Array values to be associated with the given key in the user's
     * Fentetec profile
     */
    fun putBooleanArray(key: String, array: ArrayList<Boolean>?) {
        attributes[key] = ArrayAttribute(array, "boolean")
    }

    fun getBooleanArray(key: String): ArrayList<Boolean>? {
        return attributes[key]?.run {
            if (value is ArrayList<*>) {
                ArrayList(
                    value
                        .filterIsInstance<Boolean>()
                )
            } else null
        }
    }

    /**
     * Whether to [RULE_UPDATE] or [RULE_REPLACE] the value according to mergeRules.
     *
     * @param mergeRules the merge rule to apply to the keys set within this map
     *
     * @see RULE_UPDATE
     * @see RULE_REPLACE
     */
    fun setMergeRules(mergeRules: Int) {
        // Any other value throws IllegalArgumentException and leaves the current rule unchanged.
        require(mergeRules == RULE_REPLACE || mergeRules == RULE_UPDATE) {
            "Merge Rule must be RULE_UPDATE or RULE_REPLACE"
        }
        // One rule covers every key in this map; there is no per-key rule.
        mergeRule = mergeRules
    }

    fun getMergeRules() = mergeRule

    fun clear() = attributes.clear()

    fun remove(key: String) {
        attributes.remove(key)
    }

    fun containsKey(key: String?): Boolean = attributes.containsKey(key)

    /**
     * This returns the raw value of any type. It is null both for a missing key and for a stored
     * null date or array, so use containsKey to tell them apart.
     */
    operator fun get(key: String): Any? = attributes[key]?.value

    fun isEmpty(): Boolean = attributes.isEmpty()

    /**
     * This is the live key set of the backing map, so later puts and removes show up in it.
     */
    fun keySet(): Set<String> = attributes.keys

    fun size(): Int = attributes.size

    /**
     * This returns the backing map itself, not a copy, so callers see later changes.
     */
    internal fun getAttributes(): Map<String, Attribute<*>> = attributes
}
