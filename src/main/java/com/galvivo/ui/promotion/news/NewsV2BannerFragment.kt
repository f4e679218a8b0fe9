package com.galvivo.ui.promotion.news

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.promotion.PromotionNetwork

/**
 * A native menu's banners, one row each. A tapped banner is reported to the screen's listener, and its link opens
 * as the banner's view type says.
 */
internal class NewsV2BannerFragment(val info: PromotionNetwork.Menu, private val bannerList: ArrayList<BannerList.Banner>?) : NewsV2Fragment() {
    override fun createView(inflater: LayoutInflater): View = RecyclerView(inflater.context, null).apply {
        layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.VERTICAL, false)
        adapter = NewsV2BannerRecyclerViewAdapter(newsActivity, bannerList).apply {
            setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    val banner = bannerList?.getOrNull(position) ?: return
                    NewsV2Activity.buttonClickedListener?.onBanner(banner)
                    newsActivity.addView(banner.viewType, banner.link)
                }
            })
        }
    }
}
