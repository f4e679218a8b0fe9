/*
 * Declares what a provider's games service offers the SDK: achievement and leaderboard calls and
 * their screens, each answering with a ResultAPI on a listener of its kind, plus a connection
 * check and a hook for activity results.
 */
package com.galvivo.adapter

import android.content.Intent
import com.galvivo.ResultAPI

/**
 * A games service of a sign-in provider: achievements, leaderboards and their screens, whose
 * results come back through onActivityResult.
 */
interface IGameV4Provider {
    interface AchievementsListener {
        fun onAchievementsResult(result: ResultAPI)
    }

    interface LeaderboardsListener {
        fun onLeaderboardsResult(result: ResultAPI)
    }

    /**
     * The listener may be null when the caller needs no result.
     */
    fun achievementsReveal(achievementId: String, listener: AchievementsListener?)
    fun achievementsUnlock(achievementId: String, listener: AchievementsListener?)
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AchievementsListener?)
    fun showAchievements(listener: AchievementsListener?)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: LeaderboardsListener?)
    fun showLeaderboards(listener: LeaderboardsListener?)
    fun isConnected(): Boolean
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
}
