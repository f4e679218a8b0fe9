/*
 * Binds one tab per menu, colouring and marking each on bind. A click moves pageIndex, stamps that
 * menu's time into clickedTimeList, rebinds all tabs, and only then calls the listener, so the
 * listener runs after the new colours and cleared mark are set. Callers can read the same
 * clickedTimeList.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.ui.R
import org.json.JSONObject

/**
 * The news screen's tabs, one per menu, the one at pageIndex in the theme's on colour. A tab is marked new while
 * its menu's banners were updated after the player last opened it; clickedTimeList keeps those times (seconds, by
 * menu id).
 */
class NewsV2TabRecyclerViewAdapter internal constructor(
    private val context: Context,
    private val menuList: List<PromotionNetwork.Menu>,
    private var pageIndex: Int,
    clickedTimeList: JSONObject?,
) : RecyclerView.Adapter<NewsV2TabRecyclerViewAdapter.TabHolder>() {
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    /**
     * With no stored times every key reads as 0, so any menu whose lastBannerUpdated is above 0
     * starts marked new.
     */
    val clickedTimeList: JSONObject = clickedTimeList ?: JSONObject()
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Index 0 is the on colour and 1 the off colour; each falls back to black, and the typed array
     * is recycled once both are read.
     */
    private val colors = context.theme.obtainStyledAttributes(R.styleable.NewsColorSytle).run {
        intArrayOf(getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK), getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK))
            .also { recycle() }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TabHolder(LayoutInflater.from(context).inflate(R.layout.promotion_news_tab_item, parent, false))

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val menu = menuList[position]
        holder.title.text = menu.title
        holder.title.setTextColor(if (position == pageIndex) colors[0] else colors[1])
        // For example, a banner updated at 1700 against a stored 1600 shows the mark; equal times
        // hide it.
        holder.newMark.visibility =
            if (menu.lastBannerUpdated > clickedTimeList.optLong(menu.id.toString())) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            pageIndex = position
            clickedTimeList.put(menu.id.toString(), System.currentTimeMillis() / 1000)
            // A full rebind is what turns the previously selected tab back to the off colour.
            notifyDataSetChanged()
            itemClickListener?.onItemClick(it, position)
        }
    }

    override fun getItemCount() = menuList.size

    class TabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tabItem_title)
        val newMark: View = itemView.findViewById(R.id.tabItem_newMark)
    }
}
