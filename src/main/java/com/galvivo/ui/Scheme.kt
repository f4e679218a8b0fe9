package com.galvivo.ui

import android.net.Uri

/**
 * A URL that a web page asks the SDK to act on, with its query parameters.
 */
class Scheme(uri: Uri) {
    val url: String = uri.toString()
    val scheme: String? = uri.scheme
    val host: String? = uri.host
    val parameter: Map<String, String> = runCatching {
        uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
    }.getOrDefault(emptyMap())
}
