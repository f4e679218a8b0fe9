/*
 * Checks that PromotionCustomViewRoundedCorner gets a GradientDrawable background with rounded
 * corners and clips its content to its outline. At xxhdpi, where one dp is three pixels, the
 * default 15dp comes out as 45px and a round attribute of 10dp comes out as 30px.
 */
package com.galvivo.promotion

import android.graphics.drawable.GradientDrawable
import com.galvivo.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class PromotionCustomViewRoundedCornerTest {
    @Test fun roundsItsCornersBy15dpOrItsRoundAttribute() {
        val context = RuntimeEnvironment.getApplication()
        val plain = PromotionCustomViewRoundedCorner(context)
        assertEquals(45f, (plain.background as GradientDrawable).cornerRadius)
        assertTrue(plain.clipToOutline)

        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.round, "10dp").build()
        assertEquals(30f, (PromotionCustomViewRoundedCorner(context, attrs).background as GradientDrawable).cornerRadius)
    }
}
