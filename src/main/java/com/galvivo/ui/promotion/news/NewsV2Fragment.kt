package com.galvivo.ui.promotion.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * One tab's page of the news screen; this base shows nothing, for a menu the screen has no page for. Its back
 * callback, enabled while it is the visible page, takes the screen's back press.
 */
open class NewsV2Fragment : Fragment() {
    protected lateinit var newsActivity: NewsV2Activity

    val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        newsActivity = inflater.context as NewsV2Activity
        newsActivity.onBackPressedDispatcher.addCallback(backPressedCallback)
        return createView(inflater)
    }

    protected open fun createView(inflater: LayoutInflater): View? = null

    /** Closes the screen. */
    protected open fun onBackPressed() = newsActivity.finish()
}
