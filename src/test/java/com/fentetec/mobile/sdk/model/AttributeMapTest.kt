/*
 * Checks AttributeMap's typed put and get pairs, the copies handed out by array getters, the merge
 * rule and its refusal of unknown values, the map-like inspection methods, and filling from a
 * JSONObject. Helper builders give each test a fresh map, so no state is shared between tests.
 * Getters asked for the wrong type are expected to give null, the caller's default or an empty
 * list, never the stored value. The last checks cover the value and type tag pairs from
 * getAttributes and how odd JSON entries are treated.
 */
package com.fentetec.mobile.sdk.model

import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

class AttributeMapTest {

    /**
     * One key per single-value type; handsOnValuesWithTypeTags depends on these exact keys and
     * values.
     */
    private fun singleValues() = AttributeMap().apply {
        putString("s", "text")
        putBoolean("b", true)
        putFloat("f", 1.5f)
        putInt("i", 7)
        putDate("d", Date(42))
    }

    @Test
    fun typedSingleValuesReadBack() {
        val map = singleValues()
        assertEquals("text", map.getString("s"))
        assertTrue(map.getBoolean("b", false))
        assertEquals(1.5f, map.getFloat("f", 0f))
        assertEquals(7, map.getInt("i", 0))
        assertEquals(Date(42), map.getDate("d"))
    }

    private fun arrays() = AttributeMap().apply {
        putStringArray("sa", arrayListOf("a", "b"))
        putDateArray("da", arrayListOf(Date(1)))
        putIntArray("ia", arrayListOf(1, 2))
        putFloatArray("fa", arrayListOf(0.5f))
        putBooleanArray("ba", arrayListOf(true, false))
    }

    @Test
    fun typedArraysReadBackAsCopies() {
        val map = arrays()
        assertEquals(arrayListOf("a", "b"), map.getStringArray("sa"))
        assertEquals(arrayListOf(Date(1)), map.getDateArray("da"))
        assertEquals(arrayListOf(1, 2), map.getIntArray("ia"))
        assertEquals(arrayListOf(0.5f), map.getFloatArray("fa"))
        assertEquals(arrayListOf(true, false), map.getBooleanArray("ba"))
        // Changing the returned list and reading the key again checks that getStringArray hands
        // out a copy, so a caller cannot alter the stored list.
        map.getStringArray("sa")!!.add("c")
        assertEquals(arrayListOf("a", "b"), map.getStringArray("sa"))
    }

    @Test
    fun mergeRuleDefaultsToUpdateAndCanBeReplaced() {
        val map = AttributeMap()
        // A new map starts with RULE_UPDATE before any setMergeRules call.
        assertEquals(AttributeMap.RULE_UPDATE, map.getMergeRules())
        map.setMergeRules(AttributeMap.RULE_REPLACE)
        assertEquals(AttributeMap.RULE_REPLACE, map.getMergeRules())
    }

    @Test
    fun inspectAndEdit() {
        val map = AttributeMap()
        assertTrue(map.isEmpty())
        map.putString("a", "x")
        map.putInt("b", 2)
        assertTrue(map.containsKey("a"))
        // Indexing returns the raw stored value, here the string "x".
        assertEquals("x", map["a"])
        assertEquals(setOf("a", "b"), map.keySet())
        assertEquals(2, map.size())
        map.remove("a")
        assertFalse(map.containsKey("a"))
        assertEquals(1, map.size())
        map.clear()
        assertTrue(map.isEmpty())
    }

    @Test
    fun fillsFromJson() {
        // JSON integers are expected to read back through getInt and decimals through getFloat, so
        // 2.5 becomes 2.5f.
        val map = AttributeMap(
            JSONObject(
                """{"s": "text", "i": 3, "f": 2.5, "b": true,
                   "sa": ["x", "y"], "ia": [1, 2], "fa": [0.5, 1.5], "ba": [false, true]}"""
            )
        )
        assertEquals("text", map.getString("s"))
        assertEquals(3, map.getInt("i", 0))
        assertEquals(2.5f, map.getFloat("f", 0f))
        assertTrue(map.getBoolean("b", false))
        assertEquals(arrayListOf("x", "y"), map.getStringArray("sa"))
        assertEquals(arrayListOf(1, 2), map.getIntArray("ia"))
        assertEquals(arrayListOf(0.5f, 1.5f), map.getFloatArray("fa"))
        assertEquals(arrayListOf(false, true), map.getBooleanArray("ba"))
    }

    @Test
    fun handsOnValuesWithTypeTags() {
        // Joining both maps' attributes and pairing each value with its tag shows the tags string,
        // boolean, float, integer and date; array attributes carry their element's tag, with no
        // separate array tag.
        val handedOn = (singleValues().getAttributes() + arrays().getAttributes())
            .mapValues { (_, attribute) -> attribute.value to attribute.type }
        assertEquals(
            mapOf(
                "s" to ("text" to "string"), "b" to (true to "boolean"), "f" to (1.5f to "float"),
                "i" to (7 to "integer"), "d" to (Date(42) to "date"),
                "sa" to (listOf("a", "b") to "string"), "da" to (listOf(Date(1)) to "date"),
                "ia" to (listOf(1, 2) to "integer"), "fa" to (listOf(0.5f) to "float"),
                "ba" to (listOf(true, false) to "boolean")
            ),
            handedOn
        )
    }

    @Test
    fun gettersOfAnotherTypeGiveNullDefaultOrEmptyList() {
        val map = AttributeMap()
        map.putInt("i", 1)
        map.putFloat("f", 1f)
        map.putStringArray("sa", arrayListOf("a"))
        // Reading the int under "i" as a string or date gives null, while getBoolean and getFloat
        // fall back to the supplied defaults true and 9f.
        assertNull(map.getString("i"))
        assertNull(map.getDate("i"))
        assertTrue(map.getBoolean("i", true))
        assertEquals(9f, map.getFloat("i", 9f))
        assertEquals(9, map.getInt("f", 9))
        // A string array read as an int array gives an empty list, but a single int read as a
        // string array gives null.
        assertEquals(arrayListOf<Int>(), map.getIntArray("sa"))
        assertNull(map.getStringArray("i"))
    }

    @Test
    fun putReplacesValueOfAnotherTypeUnderSameKey() {
        val map = AttributeMap()
        map.putString("k", "text")
        // A put of another type under the same key replaces the entry, so size stays 1 and the
        // string is gone.
        map.putInt("k", 4)
        assertEquals(1, map.size())
        assertNull(map.getString("k"))
        assertEquals(4, map.getInt("k", 0))
    }

    @Test
    fun unknownMergeRuleIsRefusedAndRuleKept() {
        val map = AttributeMap()
        map.setMergeRules(AttributeMap.RULE_REPLACE)
        // 3 is no known rule, so setMergeRules throws and the earlier RULE_REPLACE stays in force.
        assertFailsWith<IllegalArgumentException> { map.setMergeRules(3) }
        assertEquals(AttributeMap.RULE_REPLACE, map.getMergeRules())
    }

    @Test
    fun nullDateOrArrayKeepsKeyWithNullValue() {
        val map = AttributeMap()
        // A null date or array still creates the key, with null as its stored value.
        map.putDate("d", null)
        map.putStringArray("a", null)
        assertTrue(map.containsKey("d") && map.containsKey("a"))
        assertNull(map["d"])
        assertNull(map.getStringArray("a"))
    }

    @Test
    fun jsonEdgeCases() {
        // A null JSON object gives an empty map with the default RULE_UPDATE.
        val empty = AttributeMap(null)
        assertTrue(empty.isEmpty())
        assertEquals(AttributeMap.RULE_UPDATE, empty.getMergeRules())

        val map = AttributeMap(
            JSONObject(
                """{"long": 4294967297, "empty": [], "nested": {"a": 1}, "none": null,
                   "mixed": [1, "a"], "kept": "yes"}"""
            )
        )
        // 4294967297 is 2^32 + 1, so reading it as an Int keeps only the low 32 bits and gives 1.
        assertEquals(1, map.getInt("long", 0))
        // Only "long" and "kept" survive: the empty array, nested object, JSON null and mixed-type
        // array are all dropped.
        assertEquals(setOf("long", "kept"), map.keySet())
    }
}
