/*
 * Shows a translucent full-screen dialog with one button per share channel and sends the invite
 * message and link through the channel whose button is tapped. On creation, installSNSAppList
 * builds a priority queue of channels: installed apps found by launch intent, plus URL and SMS,
 * ordered by enum declaration. init() then drains that queue one button at a time, placing buttons
 * in up to three rows and sizing margins and popup width from the button count and the tablet and
 * portrait flags. onClick dispatches on the tapped button's SnsType to an app send intent, the
 * Facebook share dialog, the clipboard or the SMS composer, each building its text from
 * getInviteString and getInviteLink. Dismissing the dialog, including when show() finds nothing to
 * share, also finishes the host activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.prilerex.hivecore.startActivityForResultCatching
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

import java.util.PriorityQueue
import java.util.Queue

/**
 * Holds the share inputs for its whole life. isIdentifier decides whether every shared link is
 * tagged with the channel's number, and listener receives the share result. The translucent
 * fullscreen theme, together with the dim settings in init, gives a darkened backdrop behind the
 * popup.
 */
class PromotionUAShareDialog(
    val activity: Activity,
    val inviteMessage: String,
    val inviteLink: String,
    val isIdentifier: Boolean,
    val listener: Promotion.PromotionShareListener?
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener {


    companion object {
        private const val REQUEST_CODE_SEND_TEXT = 1626
        private const val REQUEST_CODE_SEND_SMS = 1627
    }


    /**
     * Filled only in init() and emptied there by one remove() per button, so it holds no entries
     * once the layout is built.
     */
    internal var snsTypeQueue: Queue<SnsType>? = null
    internal var isShowing = false

    /**
     * Pairs a package name, or a plain label for channels that are not apps, with the number that
     * getInviteLinkAppendIdentifier adds as the st query parameter. Declaration order is also the
     * order the buttons appear, because the PriorityQueue sorts enums by ordinal.
     */
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 10)),
        SMS(Pair("SMS", 13)),
        URL(Pair("URL", 14)),
        KAKAO(Pair("com.kakao.talk", 20)),
        LINE(Pair("jp.naver.line.android", 21)),
        WHATSAPP(Pair("com.whatsapp", 22)),
        FACEBOOK(Pair("com.facebook.katana", 23)),
        MESSENGER(Pair("com.facebook.orca", 24)),
        WECHAT(Pair("com.tencent.mm", 25));

        val `package`: String get() = value.first
        val identifier get() = value.second

        companion object {

            /**
             * Matches on the first field of the pair only, so non-app channels match by their
             * label, and any value that matches nothing maps to URL.
             */
            fun getEnum(value: String): SnsType {
                for (sns in SnsType.values()) {
                    if (value == sns.`package`) {
                        return sns
                    }
                }
                return URL
            }
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE) //이 코드는 반드시 상단에 위치해야만 합니다.
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //창을 투명하게한다.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) //배경 명암을 사용하기 위한 플래그
        val params = window?.attributes
        params?.dimAmount = 0.8f //배경 명암 정도를 조절한다.
        window?.attributes = params
        // With nothing to share, the failure is the one result: show() closes the dialog unopened,
        // so the dismiss listener below never reports.
        if (inviteMessage.isEmpty() && inviteLink.isEmpty()) {
            listener?.onPromotionShare(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PromotionShareFailed))
        }
        // Every dismissal of an opened dialog, by the close button or otherwise, reports the
        // default ResultAPI, whether or not anything was shared.
        setOnDismissListener {
            isShowing = false
            listener?.onPromotionShare(ResultAPI())
        }
    }

    /**
     * Recomputed on each read. Each SnsType whose package has a launch intent is queued, a lookup
     * that throws skips only that type, and URL and SMS are always added, so the queue holds at
     * least two entries. Example: with only LINE and WhatsApp installed, removal order is SMS,
     * URL, LINE, WHATSAPP.
     */
    private val installSNSAppList: Queue<SnsType>
        get() {
            val queue: Queue<SnsType> = PriorityQueue()
            val packageManager = activity.packageManager
            for (type in SnsType.values()) {
                try {
                    val info = packageManager.getLaunchIntentForPackage(type.`package`)
                    if (info != null) {
                        queue.add(type)
                    }
                } catch (ignored: Exception) {
                }
            }
            queue.add(SnsType.URL)
            queue.add(SnsType.SMS)
            return queue
        }

    /**
     * The channel list is read and the layout built here, when the dialog is first created, not in
     * the constructor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        snsTypeQueue = installSNSAppList
        val itemSize = snsTypeQueue?.size ?: 0
        // Both flags come from boolean resources looked up by name in the host package; row
        // placement, margins and popup width below all branch on them.
        val IS_TABLET = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", activity.packageName))
        val IS_PORTRAIT = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_portrait", "bool", activity.packageName))
        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))
        val layout_root = findViewById<ConstraintLayout>(Resource.getViewId(activity, "promotion_ua_root"))
        val textview_title =
            findViewById<TextView>(Resource.getViewId(activity, "promotion_ua_share_textview_share"))
        textview_title.text = Resource.getString("hive_promotion_share_title")
        val closeButton = findViewById<HiveAnimationButton>(
            Resource.getViewId(activity, "promotion_ua_share_btn_close_image")
        )
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })
        val layout_body_row_1 = findViewById<LinearLayout>(
            Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1")
        )
        // Rows are cleared before filling so that only the buttons added by the loop below remain.
        layout_body_row_1.removeAllViews()
        val layout_body_row_2 = findViewById<LinearLayout>(
            Resource.getViewId(activity, "promotion_ua_share_bottom_body_row2")
        )
        layout_body_row_2.removeAllViews()
        val layout_body_row_3 = findViewById<LinearLayout>(
            Resource.getViewId(activity, "promotion_ua_share_bottom_body_row3")
        )
        layout_body_row_3.removeAllViews()
        // 한 줄에 배치되는 버튼 개수
        val limit_1_row_count: Int
        if (IS_TABLET) {
            limit_1_row_count = 4
        } else {
            if (IS_PORTRAIT) {
                limit_1_row_count = 3
            } else {
                limit_1_row_count = 5
            }
        }
        for (i in 0 until itemSize) {
            val dialog_btn = View.inflate(
                activity, activity.resources.getIdentifier(
                    "promotion_ua_dialog_btn", "layout", activity.packageName
                ), null
            ) as FrameLayout
            val button = dialog_btn.findViewById<PromotionUAShareButton>(
                Resource.getViewId(
                    activity, "promotion_ua_share_button"
                )
            )
            // Each pass takes the head of the queue, so button i shows the i-th channel in enum
            // order.
            snsTypeQueue?.remove()?.let { button.buttonSNSType = it }
            button.setTouchEffect { onClick(it) }
            // Tablets put indices 0 to 3 in row 1 and the rest in row 2, portrait phones use three
            // per row across three rows, and landscape phones put 0 to 4 in row 1 and the rest in
            // row 2. Example: five channels on a portrait phone give rows of 3 and 2, and row 2 is
            // made visible. Row 1's visibility is not changed here.
            if (IS_TABLET) {
                if (i >= 4) {
                    layout_body_row_2.addView(dialog_btn)
                    layout_body_row_2.visibility = View.VISIBLE
                } else if (i < 4) {
                    layout_body_row_1.addView(dialog_btn)
                }
            } else {
                if (IS_PORTRAIT) {
                    if (i >= 6) {
                        layout_body_row_3.addView(dialog_btn)
                        layout_body_row_3.visibility = View.VISIBLE
                    } else if (i >= 3) {
                        layout_body_row_2.addView(dialog_btn)
                        layout_body_row_2.visibility = View.VISIBLE
                    } else if (i < 3) {
                        layout_body_row_1.addView(dialog_btn)
                    }
                } else {
                    if (i >= 5) {
                        layout_body_row_2.addView(dialog_btn)
                        layout_body_row_2.visibility = View.VISIBLE
                    } else if (i < 5) {
                        layout_body_row_1.addView(dialog_btn)
                    }
                }
            }
            val params = dialog_btn.layoutParams as LinearLayout.LayoutParams
            //margin set.. 버튼 개수에 따라서 버튼 사이 간격이 달라져야 한다..
            if (itemSize >= 3) {
                if (i % limit_1_row_count != 0) {
                    var dimenId: Int
                    val leftMargin: Int
                    dimenId = activity.resources.getIdentifier(
                        "com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", activity.packageName
                    )
                    if (dimenId > 0) {
                        leftMargin = activity.resources.getDimensionPixelSize(dimenId)
                        params.setMargins(leftMargin, 0, 0, 0)
                    }
                }
            } else if (itemSize < 3) {
                if (i % 2 != 0) {
                    val dimenId: Int
                    val leftMargin: Int
                    dimenId = activity.resources.getIdentifier(
                        "com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", activity.packageName
                    )
                    if (dimenId > 0) {
                        leftMargin = activity.resources.getDimensionPixelSize(dimenId)
                        params.setMargins(leftMargin, 0, 0, 0)
                    }
                }
            }
        }
        val root_params = layout_root.layoutParams as ConstraintLayout.LayoutParams
        val dimenId = activity.resources.getIdentifier(
            "com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", activity.packageName
        )
        // Stays 0 when the top-margin dimen is missing, so rows 2 and 3 then get no top spacing.
        var topMargin = 0
        if (dimenId > 0) topMargin = activity.resources.getDimensionPixelSize(dimenId)
        // Side and row spacing are applied only with three or more buttons, and only when the
        // side-margin dimen exists.
        if (itemSize >= 3) {
            val dimenId2 = activity.resources.getIdentifier(
                "com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", activity.packageName
            )
            if (dimenId2 > 0) {
                val sideMargin = activity.resources.getDimensionPixelSize(dimenId2)
                setBottomBodyMargin(topMargin, sideMargin)
            }
        }

        //버튼 개수에 따라 팝업 너비를 조정한다.
        if (itemSize >= 5 && !IS_TABLET) {
            val width_value_id = activity.resources.getIdentifier(
                "com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", activity.packageName
            )
            if (width_value_id > 0) root_params.width =
                activity.resources.getDimensionPixelSize(width_value_id)
        } else if (itemSize >= 4) {
            val width_value_id = activity.resources.getIdentifier(
                "com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", activity.packageName
            )
            if (width_value_id > 0) root_params.width =
                activity.resources.getDimensionPixelSize(width_value_id)
        }
    }

    /**
     * Gives all three rows the same left margin, and a top margin to rows 2 and 3 only, so row 1
     * stays against the area above it. Hidden rows get the margins as well.
     */
    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int) {
        for (i in 1..3) {
            val body =
                findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row$i"))
            val params = body.layoutParams as LinearLayout.LayoutParams
            params.setMargins(
                targetLeftMarginSize,
                if (i == 1) 0 else targetTopMarginSize,
                0,
                0
            )
        }
    }

    /**
     * The view is cast to PromotionUAShareButton, the type of every button init() wires to this
     * handler. DEFAULT, or any other value, does nothing.
     */
    override fun onClick(v: View) {
        when (val snsType = (v as PromotionUAShareButton).buttonSNSType) {
            SnsType.WHATSAPP, SnsType.MESSENGER, SnsType.LINE, SnsType.KAKAO, SnsType.WECHAT -> sendText(
                snsType
            )
            SnsType.URL -> copyClipBoard()
            SnsType.FACEBOOK -> shareFacebook()
            SnsType.SMS -> sendSms()
            else -> {
            }
        }
    }

    /**
     * The intent is locked to the channel's package and still wrapped in a chooser; its text
     * carries that channel's st tag when isIdentifier is set. It is started from
     * HiveActivity.recentActivity, not from the dialog's activity, under REQUEST_CODE_SEND_TEXT.
     */
    private fun sendText(snsType: SnsType) {
        // 실제 전송할 데이터
        val send = Intent()
        send.action = Intent.ACTION_SEND
        send.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))
        send.type = "text/plain"
        val target = snsType.`package`
        if (target.isNotEmpty()) {
            send.setPackage(target)
        }
        val chooser = Intent.createChooser(
            send, Resource.getString(
                "hive_promotion_share_selectapp"
            )
        )
        HiveActivity.recentActivity.startActivityForResultCatching(chooser, REQUEST_CODE_SEND_TEXT)
    }

    private fun shareFacebook() {
        // When the share dialog cannot show link content, the tap does nothing. Otherwise the
        // invite message is used as the hashtag and the link as the content URL, tagged for
        // FACEBOOK when isIdentifier is set.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDialog = ShareDialog(activity)
            val hashTag = ShareHashtag.Builder().setHashtag(inviteMessage).build()
            val content = ShareLinkContent.Builder()
                .setShareHashtag(hashTag)
                .setContentUrl(Uri.parse(getInviteLink(SnsType.FACEBOOK)))
                .build()
            shareDialog.show(content)
        }
    }

    /**
     * Copies the same text that other channels send, tagged for URL, then confirms with a short
     * toast.
     */
    private fun copyClipBoard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", getInviteString(SnsType.URL))
        clipboard.setPrimaryClip(clip)
        // 복사 완료
        val toast_string = Resource.getString("hive_promotion_share_clipboard")
        Toast.makeText(activity, toast_string, Toast.LENGTH_SHORT).show()
    }

    private fun sendSms() {
        // An sms: URI with no number opens a composer with the invite text prefilled through the
        // sms_body extra. It is launched from HiveActivity.recentActivity under
        // REQUEST_CODE_SEND_SMS.
        val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"))
        sms.putExtra("sms_body", getInviteString(SnsType.SMS))
        HiveActivity.recentActivity.startActivityForResultCatching(sms, REQUEST_CODE_SEND_SMS)
    }

    private fun getInviteLink(snsType: SnsType): String {
        return if (isIdentifier) getInviteLinkAppendIdentifier(snsType) else inviteLink
    }

    /**
     * Keeps the link's existing parts and adds st with the channel number. Example: a link whose
     * query is a=1, shared via LINE, comes out with the query a=1&st=21.
     */
    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        return Uri.parse(inviteLink).buildUpon().run {
            appendQueryParameter("st", snsType.identifier.toString())
            build().toString()
        }
    }

    /**
     * Message and link are joined by a newline, and with an empty message the link alone is sent.
     * Example: message Hi and link L give Hi, then L on the next line.
     */
    private fun getInviteString(snsType: SnsType): String {
        val stringBuilder = StringBuilder()
        if (inviteMessage.isEmpty()) {
            stringBuilder.append(getInviteLink(snsType))
        } else {
            stringBuilder.append(inviteMessage)
                .append("\n")
                .append(getInviteLink(snsType))
        }
        return stringBuilder.toString()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        when (requestCode) {
            REQUEST_CODE_SEND_TEXT, REQUEST_CODE_SEND_SMS -> {
            }
            else -> {
            }
        }
    }

    /**
     * When both inputs are empty, show() calls dismiss() instead, which finishes the activity
     * without the dialog ever appearing.
     */
    override fun show() = if (inviteMessage.isEmpty() && inviteLink.isEmpty()) dismiss() else super.show()

    /**
     * The activity passed in ends along with the dialog, whichever path led to the dismissal.
     */
    override fun dismiss() {
        super.dismiss()
        activity.finish()
    }
}
