/*
 * Reads loosely typed JSON fields as Kotlin values and exposes them to Java as JsonEx.
 */
@file:JvmName("JsonEx")

package com.lenovo.base.lib.ex

import org.json.JSONObject

/**
 * Matches "true", "yes", "1", "success" or "ok" in any case; other values give false.
 */
fun jsonBool(json: JSONObject, field: String): Boolean {
    val value = json.optString(field)
    return value.equals("true", true)
            || value.equals("yes", true)
            || value.equals("1", true)
            || value.equals("success", true)
            || value.equals("ok", true)
}

fun jsonOptStr(json: JSONObject?, field: String): String {
    // 大小写
    var value: String = json?.optString(field) ?: ""
    // Retries with the lowercased key, e.g. "Name", then "name".
    if (StringEx.isEmptyOrNull(value)) {
        value = json?.optString(field.lowercase()) ?: ""
    }
    return if (StringEx.isEmptyOrNull(value)) "" else value
}
