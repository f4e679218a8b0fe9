/*
 * Routes achievement and leaderboard operations to the Google Play Games clients held by an
 * AuthV4ProviderGoogle, and reports outcomes to optional listeners as ResultAPI values. Each write
 * operation first rejects a blank id, then checks sign-in. With a listener it uses the Immediate
 * Task variant and maps completion to SUCCESS or RESPONSE_FAIL; without one it makes the plain
 * call and does not observe the outcome. The two show methods store their listener and a fresh
 * request code, then launch the Games UI intent on the recent activity, and onActivityResult later
 * matches that code to deliver the final result.
 */
package com.galvivo.provider

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.adapter.IGameV4Provider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import java.security.SecureRandom

class GameV4ProviderGoogle(val provider: AuthV4ProviderGoogle) : IGameV4Provider {

    private val TAG = GameV4ProviderGoogle::class.java.simpleName
    /**
     * Starts negative, outside the 0 to 65499 range that generatorRequestCode returns, and is
     * replaced on each showAchievements call; onActivityResult compares incoming request codes
     * against it.
     */
    private var mRequestCodeAchievement = -2
    private var mRequestCodeLeaderboards = -3

    /**
     * Read from the auth provider on every access, so the current client is always used; when it
     * is null, the null-checked calls below do nothing and no listener is notified.
     */
    private val achievementsClient: AchievementsClient?
        get() {
            return provider.achievementsClient
        }

    private val leaderboardsClient: LeaderboardsClient?
        get() {
            return provider.leaderboardsClient
        }

    override fun achievementsReveal(achievementId: String, listener: IGameV4Provider.AchievementsListener?) {
        // A blank id returns before any listener is called, so a caller waiting on the listener
        // gets no callback.
        if (achievementId.isBlank()) {
            LoggerImpl.e(TAG, "[ProviderGoogle] achievementsReveal - achievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call reveal()")
                    achievementsClient?.reveal(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call revealImmediate()")
                    // The completion callback reports only success or a single reveal failure
                    // code; the underlying status is logged by logTaskError and not passed to the
                    // listener.
                    achievementsClient?.revealImmediate(achievementId)?.addOnCompleteListener { result ->
                        if (result.isSuccessful) {
                            listener.onAchievementsResult(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                        } else {
                            logTaskError(result)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal))
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception thrown while starting the call is only printed, and the listener
                // receives no result.
                e.printStackTrace()
            }
        } else {
            // When not signed in, a listener gets CANCELED with AuthV4GoogleNeedSignIn, posted to
            // the main thread; without a listener the state is only logged.
            listener?.let {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }

    /**
     * Follows the same flow as achievementsReveal, using unlock or unlockImmediate and its own
     * failure code.
     */
    override fun achievementsUnlock(achievementId: String, listener: IGameV4Provider.AchievementsListener?) {
        if (achievementId.isBlank()) {
            LoggerImpl.e(TAG, "[ProviderGoogle] achievementsUnlock - achievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlock()")
                    achievementsClient?.unlock(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlockImmediate()")
                    achievementsClient?.unlockImmediate(achievementId)?.addOnCompleteListener { result ->
                        if (result.isSuccessful) {
                            listener.onAchievementsResult(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                        } else {
                            logTaskError(result)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            listener?.let {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }

    /**
     * The step count in value is passed unchanged to increment or incrementImmediate; it is not
     * checked here.
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: IGameV4Provider.AchievementsListener?) {
        if (incrementalAchievementId.isBlank()) {
            LoggerImpl.e(TAG, "[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call increment()")
                    achievementsClient?.increment(incrementalAchievementId, value)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call incrementImmediate()")
                    achievementsClient?.incrementImmediate(incrementalAchievementId, value)?.addOnCompleteListener { result ->
                        if (result.isSuccessful) {
                            listener.onAchievementsResult(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                        } else {
                            logTaskError(result)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            listener?.let {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }

    /**
     * Kept until onActivityResult sees the achievements request code; each showAchievements call
     * overwrites it, so only the latest caller receives the UI result.
     */
    private var googleAchievementsListener: IGameV4Provider.AchievementsListener? = null
    override fun showAchievements(listener: IGameV4Provider.AchievementsListener?) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showAchievements()")
        googleAchievementsListener = listener
        if (isConnected()) {
            try {
                // Assigned before the intent Task is requested, so the code is in place before the
                // UI can return and onActivityResult compares against it.
                mRequestCodeAchievement = generatorRequestCode()
                achievementsClient?.achievementsIntent?.addOnCompleteListener { result ->
                    if (result.isSuccessful) {
                        val intent = result.result
                        // If there is no recent activity, the UI is not launched and no listener
                        // result follows.
                        HiveActivity.getRecentActivity()?.startActivityForResult(intent, mRequestCodeAchievement)
                    } else {
                        logTaskError(result)
                        // This failure is reported directly from the Task callback, not through
                        // toMainThread.
                        listener?.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.let {
                    toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()), it)
                }
            }
        } else {
            // Unlike the write methods, a null listener still reaches toMainThread, where the
            // posted block then calls nothing.
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    /**
     * Uses the same pattern as the achievement writes: submitScore without a listener, and
     * submitScoreImmediate with one.
     */
    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: IGameV4Provider.LeaderboardsListener?) {
        if (leaderboardId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScore()")
                    leaderboardsClient?.submitScore(leaderboardId, score)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScoreImmediate()")
                    leaderboardsClient?.submitScoreImmediate(leaderboardId, score)?.addOnCompleteListener { result ->
                        if (result.isSuccessful) {
                            listener.onLeaderboardsResult(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                        } else {
                            logTaskError(result)
                            listener.onLeaderboardsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            listener?.let {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }

    /**
     * Holds the caller for the leaderboards UI, in the same way as googleAchievementsListener does
     * for achievements.
     */
    private var googleLeaderboardsListener: IGameV4Provider.LeaderboardsListener? = null
    override fun showLeaderboards(listener: IGameV4Provider.LeaderboardsListener?) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showLeaderboards()")
        googleLeaderboardsListener = listener
        if (isConnected()) {
            try {
                // A new code for each call, so a result can be told apart from one for the
                // achievements UI.
                mRequestCodeLeaderboards = generatorRequestCode()
                leaderboardsClient?.allLeaderboardsIntent?.addOnCompleteListener { result ->
                    if (result.isSuccessful) {
                        val intent = result.result
                        HiveActivity.getRecentActivity()?.startActivityForResult(intent, mRequestCodeLeaderboards)
                    } else {
                        logTaskError(result)
                        listener?.onLeaderboardsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.let {
                    toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()), it)
                }
            }
        } else {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    /**
     * Every operation in this class gates on this value, which is taken from the auth provider.
     */
    override fun isConnected(): Boolean {
        return provider.isConnected()
    }

    /**
     * Dispatches by request code. For example, after showLeaderboards sets the code to 12345, a
     * return with resultCode 10001 gives googleLeaderboardsListener an AuthV4GoogleLogout result.
     * Any other result code, including a cancel, gives a default ResultAPI(). Codes that match
     * neither field are ignored. Stored listeners are not cleared, so a repeated code reaches the
     * same listener again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        LoggerImpl.d(TAG, "GoogleSignIn : onActivityResult(requestCode: $requestCode, resultCode: $resultCode, intent: $intent)")
        // result code 10001 from the Games UI is reported as a logout
        when (requestCode) {
            mRequestCodeAchievement -> googleAchievementsListener?.onAchievementsResult(
                    when (resultCode) {
                        10001 ->
                            ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "")
                        else -> ResultAPI()
                    })
            mRequestCodeLeaderboards -> googleLeaderboardsListener?.onLeaderboardsResult(
                    when (resultCode) {
                        10001 ->
                            ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "")
                        else -> ResultAPI()
                    })
        }
    }

    private fun getTaskErrorCode(task: Task<*>): Int {
        // When the task carries no API exception, the code becomes -99 and is logged through
        // getStatusCodeString.
        val apiException = task.exception as? ApiException
        return apiException?.statusCode ?: -99
    }

    /**
     * CommonStatusCodes turns the status code into a readable name, logged at debug level only;
     * for example, -99 from getTaskErrorCode is logged through the same lookup.
     */
    private fun logTaskError(task: Task<*>) {
        val error = CommonStatusCodes.getStatusCodeString(getTaskErrorCode(task))
        LoggerImpl.d(TAG, "TaskError: $error")
    }

    /**
     * Fills the achievements slot of the three-argument overload and leaves the leaderboards slot
     * null.
     */
    private fun toMainThread(result: ResultAPI, listener: IGameV4Provider.AchievementsListener?) {
        toMainThread(result, listener, null)
    }

    /**
     * Fills the leaderboards slot and leaves the achievements slot null, so one posting path
     * serves both listener types.
     */
    private fun toMainThread(result: ResultAPI, listener: IGameV4Provider.LeaderboardsListener?) {
        toMainThread(result, null, listener)
    }

    private fun toMainThread(result: ResultAPI, achievementsListener: IGameV4Provider.AchievementsListener?,
                             leaderboardsListener: IGameV4Provider.LeaderboardsListener?) {
        // A Handler on the main Looper makes the listener run on the UI thread, whatever thread
        // called in.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // The elvis chain calls the leaderboards listener when the achievements listener is
            // null; if both are null, the posted block does nothing.
            achievementsListener?.onAchievementsResult(result) ?:
            leaderboardsListener?.onLeaderboardsResult(result)
        }
    }

    private fun generatorRequestCode(): Int {
        // SecureRandom.nextInt(65500) yields a value from 0 to 65499, so a draw of 4021 returns
        // 4021. A code that is not negative is what Activity.startActivityForResult needs to
        // deliver a result to onActivityResult.
        val r = SecureRandom()
        val nextRequestCode = r.nextInt(65500)
        return if (nextRequestCode < 0) {
            -nextRequestCode
        } else nextRequestCode
    }

}
