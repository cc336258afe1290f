package com.syteza.net.model

import okhttp3.MediaType
import java.io.Serializable

/**
 * Request parameters: url/form parameters (a name may hold several values) and object values
 * that travel with the request without being sent.
 */
class HttpParams : Serializable {
    @JvmField
    val urlParamsMap = LinkedHashMap<String, MutableList<String>>()

    @JvmField
    val objectParamsMap = LinkedHashMap<String, Serializable>()

    /** Replaces the values of the name unless append is true. */
    @JvmOverloads
    fun put(key: String?, value: String?, append: Boolean = false): HttpParams {
        if (key == null || value == null) {
            return this
        }
        val list = urlParamsMap.getOrPut(key) { ArrayList() }
        if (!append) {
            list.clear()
        }
        list.add(value)
        return this
    }

    fun put(key: String?, value: Int): HttpParams = put(key, value.toString())

    fun put(key: String?, value: Long): HttpParams = put(key, value.toString())

    fun put(key: String?, value: Boolean): HttpParams = put(key, value.toString())

    fun put(key: String?, value: Serializable?): HttpParams {
        if (key != null && value != null) {
            objectParamsMap[key] = value
        }
        return this
    }

    fun put(params: HttpParams?): HttpParams {
        if (params != null) {
            for ((k, v) in params.urlParamsMap) {
                urlParamsMap[k] = ArrayList(v)
            }
            objectParamsMap.putAll(params.objectParamsMap)
        }
        return this
    }

    fun isEmpty(): Boolean = urlParamsMap.isEmpty() && objectParamsMap.isEmpty()

    override fun toString(): String = "HttpParams{$urlParamsMap}"

    companion object {
        val MEDIA_TYPE_PLAIN: MediaType = MediaType.get("text/plain;charset=utf-8")
        val MEDIA_TYPE_JSON: MediaType = MediaType.get("application/json;charset=utf-8")
        val MEDIA_TYPE_STREAM: MediaType = MediaType.get("application/octet-stream")
        val MEDIA_TYPE_MULTIPART: MediaType = MediaType.get("multipart/form-data")
    }
}
