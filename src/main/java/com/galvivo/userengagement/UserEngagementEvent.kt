package com.galvivo.userengagement

import org.json.JSONObject

/**
 * User-engagement parameters that go with the SDK's web requests. Nothing in the SDK hands it
 * engagement events, so a body is left as it is.
 */
object UserEngagementEvent {
    fun appendQueryParameters(json: JSONObject): JSONObject = json
}
