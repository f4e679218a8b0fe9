/*
 * Shows the sign-in conflict dialog for a LINE account directly on a fresh activity, then checks
 * which button row is hidden and what each button reports to the listener. show() presses the
 * chosen button twice, so the single() checks prove each dialog answers only once. One Heard
 * collects results across all three dialogs, so each step clears it before the next.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.authv4.Heard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthV4HelperConflictDialogTest {
    private val heard = Heard()

    private fun show(isGuest: Boolean, press: String): AuthV4HelperConflictDialog {
        TestSdk.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = AuthV4HelperConflictDialog(activity, ProviderType.LINE, isGuest, heard).apply { show() }
        val id = { name: String -> activity.resources.getIdentifier(name, "id", activity.packageName) }
        assertTrue(dialog.findViewById<TextView>(id("hive_helper_conflict_dialog_title")).text.contains("LINE"))
        // isGuest picks the layout: a guest hides the two-button row and any other player hides
        // the one-button row, which is how the test tells the layouts apart.
        val hidden = if (isGuest) "popup_two_button_area_layout" else "popup_one_button_area_layout"
        assertEquals(View.GONE, dialog.findViewById<View>(id(hidden)).visibility)
        dialog.findViewById<View>(id(press)).performClick()
        // The second click is on purpose; a dialog that answered again would leave two results and
        // fail single() below.
        dialog.findViewById<View>(id(press)).performClick()
        return dialog
    }

    @Test fun eachButtonAnswersOnce() {
        assertFalse(show(isGuest = true, "hive_helper_conflict_dialog_main_button2").isShowing)
        assertTrue(heard.results.single().isSuccess)
        heard.results.clear()

        show(isGuest = false, "hive_helper_conflict_dialog_main_button")
        // In the non-guest layout the main button reports a player change, while the sub button
        // below reports plain success.
        assertEquals(ResultAPI.PLAYER_CHANGE, heard.results.single().errorCode)
        assertEquals(ResultAPI.Code.AuthV4PlayerChange, heard.results.single().code)
        heard.results.clear()

        show(isGuest = false, "hive_helper_conflict_dialog_sub_button")
        assertTrue(heard.results.single().isSuccess)
    }
}
