package com.galvivo.socialv4

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderHive
import com.prilerex.hivecore.startActivityCatching

/**
 * What the SocialV4 providers share: the log tag and the share sheet; and the Hive community page.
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

    /** The Hive community page (url, or the game's community) for the signed-in player. */
    fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: SocialV4ProviderAdapter.ShowCommunityListener) =
        SocialV4ProviderHive.showCommunity(viewType, url, listener)
}
