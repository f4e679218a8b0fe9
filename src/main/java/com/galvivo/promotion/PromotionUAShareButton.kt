package com.galvivo.promotion

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.ui.Resource

/**
 * One app button of the share dialog: setting its app shows that app's name on the app's colour.
 */
class PromotionUAShareButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var buttonSNSType: PromotionUAShareDialog.SnsType? = null
        set(value) {
            field = value
            val name = value?.name?.lowercase() ?: return
            text = Resource.getString("hive_promotion_share_button_$name")
            setBackgroundColor(context.getColor(context.resources.getIdentifier("hive_promotion_share_button_$name", "color", context.packageName)))
        }
}
