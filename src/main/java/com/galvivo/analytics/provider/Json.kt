package com.galvivo.analytics.provider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Reads JSON text into objects: a JSON array into a list of clazz. Empty or bad text gives an
 * empty list.
 */
object Json {
    fun <T> parse(json: String, clazz: Class<T>): List<T> = runCatching {
        Gson().fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, clazz).type)
    }.getOrNull() ?: emptyList()
}

/** One entry of a provider's events, as in [{"Event":[{"Name":"purchase","Value":"token"}]}]. */
class HiveEvent(val Event: List<Item>) {
    class Item(val Name: String?, val Value: String?)
}

/** One entry of a provider's id or key, as in [{"Info":{"Value":"id"}}]. */
class Caller(val Info: CallerInfo?) {
    class CallerInfo(val Value: String?)
}
