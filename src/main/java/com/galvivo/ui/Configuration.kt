package com.galvivo.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration as AndroidConfiguration

object Configuration {
    object hiveOrientation {
        /** The orientation the activity asks for, or the one it shows in when it asks for none. */
        fun getSystemScreenOrientation(activity: Activity): Int =
            activity.requestedOrientation.takeIf { it != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
                ?: if (activity.resources.configuration.orientation == AndroidConfiguration.ORIENTATION_LANDSCAPE)
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
