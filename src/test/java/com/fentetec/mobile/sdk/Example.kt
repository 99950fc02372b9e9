/*
 * Builds an AttributeMap with one value of each single type plus a string list, switches its merge
 * rule to replace, then prints every value read back through its typed getter.
 */
package com.fentetec.mobile.sdk

import com.fentetec.mobile.sdk.model.AttributeMap
import java.util.Date

/**
 * Example: fills an AttributeMap with a few profile attributes and prints what it reads back.
 */
fun main() {
    val attributes = AttributeMap()
    attributes.putString("name", "Ada")
    attributes.putInt("age", 36)
    attributes.putFloat("height", 1.68f)
    attributes.putBoolean("subscribed", true)
    attributes.putDate("joined", Date(0))
    attributes.putStringArray("interests", arrayListOf("maths", "engines"))
    attributes.setMergeRules(AttributeMap.RULE_REPLACE)

    println("name = ${attributes.getString("name")}")
    // getInt, getFloat and getBoolean take a fallback as their second argument, while getString,
    // getDate and getStringArray return nullable results instead.
    println("age = ${attributes.getInt("age", 0)}")
    println("height = ${attributes.getFloat("height", 0f)}")
    println("subscribed = ${attributes.getBoolean("subscribed", false)}")
    // The safe call prints null when no date is stored; Date(0) here prints 0.
    println("joined = ${attributes.getDate("joined")?.time}")
    println("interests = ${attributes.getStringArray("interests")}")
    println("merge rule is RULE_REPLACE: ${attributes.getMergeRules() == AttributeMap.RULE_REPLACE}")
}
