/*
 * Tests the promotion share dialog under Robolectric. The open helper starts the SDK and asks
 * Promotion.showUAShare to share a message and a link. It then builds HiveUiActivity from the
 * intent the game activity started and takes the latest dialog. The first test registers a
 * launcher activity for com.kakao.talk, clicks each button and checks the clipboard, the SMS
 * intent and the chooser; each button appends a different st value to the link. The listener hears
 * nothing until the dialog is dismissed and the SDK idles, and an empty message and link is
 * reported without any dialog.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.widget.LinearLayout
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.promotion.PromotionUAShareDialog.SnsType
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromotionUAShareDialogTest {
    /**
     * Holds each result the share listener receives, in arrival order, so a test can check both
     * that none came early and that exactly one arrived.
     */
    private val results = ArrayList<ResultAPI>()
    private val listener = object : Promotion.PromotionShareListener {
        override fun onPromotionShare(result: ResultAPI) { results += result }
    }

    /**
     * Returns the share activity paired with the dialog it shows, or null when none was shown; the
     * SDK's activity is built from the intent recorded on the game activity, so the game activity
     * is created before showUAShare runs.
     */
    private fun open(message: String, link: String): Pair<HiveUiActivity, PromotionUAShareDialog?> {
        TestSdk.start()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        Promotion.showUAShare(Promotion.AppInvitationData(message, link), listener)
        val activity = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        return activity to ShadowDialog.getLatestDialog() as PromotionUAShareDialog?
    }

    @Test fun listsInstalledAppsSharesByEachAndReportsOnDismiss() {
        val app = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val kakao = ComponentName("com.kakao.talk", "com.kakao.talk.Main")
        // Registering an activity with a MAIN/LAUNCHER filter makes this package count as
        // installed, and the assertions below expect its KAKAO button third in the first row.
        app.addActivityIfNotPresent(kakao)
        app.addIntentFilterForActivity(kakao, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val (activity, shown) = open("msg", "https://x.test/i")
        val dialog = shown!!

        val row = dialog.findViewById<LinearLayout>(R.id.promotion_ua_share_bottom_body_row1)
        // Each child of the row is a container whose first child is the share button, so the
        // buttons come out in row order.
        val buttons = (0 until row.childCount).map { (row.getChildAt(it) as ViewGroup).getChildAt(0) as PromotionUAShareButton }
        assertEquals(listOf(SnsType.SMS, SnsType.URL, SnsType.KAKAO), buttons.map { it.buttonSNSType })
        assertEquals("Copy link", buttons[1].text)

        buttons[1].performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // Copy link puts the message, a newline and the link with st=14 appended on the clipboard;
        // the SMS and KAKAO shares below use the same form with st=13 and st=20.
        assertEquals("msg\nhttps://x.test/i?st=14", clip)
        assertEquals("The invitation was copied.", ShadowToast.getTextOfLatestToast())

        buttons[0].performClick()
        val sms = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("msg\nhttps://x.test/i?st=13", sms.getStringExtra("sms_body"))

        buttons[2].performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The KAKAO share is wrapped in a chooser, so the send intent, pinned to that package, is
        // read from its EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.kakao.talk", send.`package`)
        assertEquals("msg\nhttps://x.test/i?st=20", send.getStringExtra(Intent.EXTRA_TEXT))

        // Sharing alone reports nothing; the single SUCCESS arrives only after dismiss and an
        // idle, and dismissing also finishes the hosting activity.
        assertTrue(results.isEmpty())
        dialog.dismiss()
        TestSdk.idle()
        assertEquals(listOf(ResultAPI.SUCCESS), results.map { it.errorCode })
        assertTrue(activity.isFinishing)
    }

    @Test fun anEmptyMessageAndLinkIsReportedAsInvalidAndOpensNothing() {
        val (activity, dialog) = open("", "")
        // Idling lets the failure report reach the listener; the dialog is null because empty
        // input opens none.
        TestSdk.idle()
        assertNull(dialog)
        assertTrue(activity.isFinishing)
        assertEquals(ResultAPI.INVALID_PARAM, results.single().errorCode)
        assertEquals(ResultAPI.Code.PromotionShareFailed, results.single().code)
    }
}
