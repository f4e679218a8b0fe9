package com.galvivo.socialv4

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.startActivityCatching

/**
 * What the SocialV4 providers share: the log tag and the share sheet.
 */
object SocialV4Impl {
    const val TAG = "SocialV4"

    /** The system share sheet for a link, from the game's activity. */
    fun showShare(title: String, url: String) {
        val activity = HiveActivity.getRecentActivity() ?: return LoggerImpl.w(TAG, "showShare: no activity")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, url)
        activity.startActivityCatching(Intent.createChooser(send, title))
    }
}
