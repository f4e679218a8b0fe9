/*
 * Shows a full-screen, dimmed popup that cannot be cancelled, telling the player that a sign-in
 * provider conflicts, and passes the player's choice to an AuthV4 helper listener. The constructor
 * builds one of two layouts. Guests get a single OK button. Everyone else gets two buttons: the
 * main one asks for a player change and the sub one declines. Every button ends in
 * dismiss(Boolean), where only the first call closes the dialog and sends a callback.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

@Suppress("DEPRECATION")
class AuthV4HelperConflictDialog : Dialog {

    private val listener: AuthV4.Helper.AuthV4HelperListener
    /**
     * Set by the first dismiss(Boolean), so a double tap or two buttons pressed together still
     * send the listener only one result.
     */
    private var isDismiss = false

    constructor(
        activity: Activity,
        providerType: AuthV4.ProviderType,
        isGuest: Boolean = false,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) : super(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
        this.listener = listener

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        this.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        val lpWindow = this.window?.attributes;
        lpWindow?.dimAmount = 0.8f;

        setContentView(Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup"));
        // Back presses and outside touches cannot close the dialog, so a result only comes from
        // its buttons.
        setCancelable(false);

        val titleText =
            this.findViewById<TextView>(Resource.getViewId(activity, "hive_helper_conflict_dialog_title"));

        // Assigned once in each branch below and then shown in the title view.
        val descriptionMessage: String?
        val conflictMsg = "";

        if (isGuest) {
            val dialogBtn = this.findViewById<TextView>(
                Resource.getViewId(
                    activity,
                    "hive_helper_conflict_dialog_main_button2"
                )
            );
            val buttonText = Resource.getString("hive_authv4helper_dialog_ok");

            dialogBtn.text = buttonText;

            // Hides the two-button row so only the single OK button is visible.
            this.findViewById<View>(Resource.getViewId(activity, "popup_two_button_area_layout")).visibility =
                View.GONE;

            // The provider name fills the resource's format pattern; if the string is missing, the
            // empty fallback pattern gives empty text.
            descriptionMessage = String.format(
                Resource.getString("hive_authv4helper_dialog_conflictmsg_guest")
                    ?: conflictMsg,
                AuthV4Impl.providerTypeToString(providerType),
            );

            dialogBtn.setTouchEffect {
                dismiss(false);
            }
        } else {
            val dialogMainBtn = this.findViewById<TextView>(
                Resource.getViewId(
                    activity,
                    "hive_helper_conflict_dialog_main_button"
                )
            );
            val dialogSubBtn = this.findViewById<TextView>(
                Resource.getViewId(
                    activity,
                    "hive_helper_conflict_dialog_sub_button"
                )
            );
            val buttonText = Resource.getString("hive_authv4helper_dialog_ok");
            var buttonText2 = Resource.getString("hive_authv4helper_dialog_cancel");

            dialogMainBtn.text = buttonText;
            dialogSubBtn.text = buttonText2;

            // Hides the single-button row, leaving only the OK and cancel pair.
            this.findViewById<View>(Resource.getViewId(activity, "popup_one_button_area_layout")).visibility =
                View.GONE;

            descriptionMessage = String.format(
                Resource.getString("hive_authv4helper_dialog_conflictmsg2")
                    ?: conflictMsg,
                AuthV4Impl.providerTypeToString(providerType)
            );

            // Only this button reports a player change; cancel takes the same path as the guest
            // OK.
            dialogMainBtn.setTouchEffect { dismiss(true) }
            dialogSubBtn.setTouchEffect { dismiss(false) }
        }

        // The title view displays the whole conflict message, not a separate heading.
        titleText?.text = descriptionMessage;
    }

    fun dismiss(isChangeAccount: Boolean) {
        if (isDismiss) return
        // Closes the window before notifying, so the listener runs with the popup already gone.
        dismiss()
        isDismiss = true

        if (isChangeAccount) {
            // Reports the change-player result that the main button asks for.
            val resultApi =
                ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange)
            listener.onAuthV4Helper(resultApi, null)
        } else {
            // A default ResultAPI marks a plain acknowledgement with no account switch.
            val resultApi = ResultAPI()
            listener.onAuthV4Helper(resultApi, null)
        }
    }
}
