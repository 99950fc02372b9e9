package com.fentetec.mobile.sdk

import java.util.Date

/**
 * One profile attribute: its value, which may be null, and the type tag that travels with it.
 */
abstract class Attribute<T>(val value: T?, val type: String)

class SingleAttribute<T>(value: T, type: String) : Attribute<T>(value, type)

class DateAttribute(value: Date?) : Attribute<Date>(value, "date")

class ArrayAttribute<T>(array: ArrayList<T>?, type: String) : Attribute<ArrayList<T>>(array, type)
