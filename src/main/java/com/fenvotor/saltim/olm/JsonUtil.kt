package com.fenvotor.saltim.olm

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.IOException

/** JSON with Jackson for the OLM key bundles, and a content comparison of two JSON values. */
object JsonUtil {

    private val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /** Reads json as a type; throws IOException when it is not JSON or lacks what the type needs. */
    @JvmStatic
    @Throws(IOException::class)
    fun <T> fromJson(json: String?, type: Class<T>): T {
        if (json == null) throw IOException("No JSON to read")
        return mapper.readValue(json, type)
    }

    @JvmStatic
    fun toJson(value: Any?): String = mapper.writeValueAsString(value)

    /**
     * Whether two JSON values (org.json objects or arrays, JSON text, or objects Jackson can write) hold the
     * same content; the order of object members does not count, that of array items does. Two nulls are equal.
     */
    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean {
        if (first == null || second == null) return first == null && second == null
        return try {
            tree(first) == tree(second)
        } catch (e: IOException) {
            false
        }
    }

    private fun tree(value: Any) = when (value) {
        is org.json.JSONObject, is org.json.JSONArray, is String -> mapper.readTree(value.toString())
        else -> mapper.valueToTree(value)
    }
}
