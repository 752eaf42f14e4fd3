/*
 * Converts objects to JSON with default Gson settings and parses JSON back, logging and returning
 * null instead of throwing on failure.
 */
package ru.jalnezo.simed.edoc.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object JsonUtils {

    fun <T> toJson(data: T): String {
        return Gson().toJson(data)
    }

    fun <T> fromJson(data: String, type: Type): T? {
        return try {
            // A String target skips parsing, so the raw input comes back unchanged rather than
            // being read as a quoted JSON string.
            if (type == String::class.java) {
                data as T
            } else {
                // Dates in the input must match this pattern, with no zone or milliseconds.
                val gson: Gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()

                gson.fromJson(data, type)
            }
        } catch (e: Exception) {
            Log.e("JSON", "Failed to decode json: ${e.message}")
            null
        }
    }

    inline fun <reified T> fromJsonArray(data: String): List<T>? {
        // Reified T lets this anonymous TypeToken keep the element type of List<T> for Gson.
        val listType = object : TypeToken<List<T>>() {}.type
        return fromJson(data, listType)
    }
}
