package com.galvivo.base

import org.json.JSONObject

/**
 * Base of the SDK's data classes: their public properties as JSON.
 */
open class DataModel {
    open fun toJSON(): JSONObject = Android.fieldToJSON(this)
}
