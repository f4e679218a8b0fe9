/*
 * Plain-function forms of the JSONObject extensions, usable without receiver syntax.
 */
package com.prilerex.hivecore

import org.json.JSONObject

fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)

fun putCI(json: JSONObject): JSONObject = json.putCI()
