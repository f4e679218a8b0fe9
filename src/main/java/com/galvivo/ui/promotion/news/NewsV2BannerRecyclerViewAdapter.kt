/*
 * Feeds a list of promotion banners, followed by one footer row, to a RecyclerView. Rows whose pid
 * is missing from NewsV2Activity.downloadBannerList are collapsed to zero height, and their
 * positions are collected in notDownloadIndex. The footer shows only while that list has entries;
 * its refresh button preloads those images, clears the list and rebinds everything. Downloaded
 * rows load their image through Glide and take their gift icon and badge from shared
 * NewsV2Activity state. The badge is sized from the gift icon's height.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

class NewsV2BannerRecyclerViewAdapter(private val activity: Activity, private val mItemList: ArrayList<BannerList.Banner>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_ITEM = 0
    private val TYPE_FOOTER = 1
    /**
     * Width of the parent RecyclerView, taken each time a holder is created; it stays 0 until the
     * first holder exists.
     */
    internal var parentWidth = 0

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    /**
     * Reading this before setOnItemClickListener is called throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var itemClickListener: OnItemClickListener

    /**
     * Filled by item binds and emptied only by the footer's refresh button; positions are not
     * de-duplicated, so a row bound twice is recorded twice.
     */
    private var notDownloadIndex = ArrayList<Int>()

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        parentWidth = parent.width
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_banner_item, parent, false)
            holder = ItemHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_banner_footer_item, parent, false)
            holder = FooterHolder(v)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val size = Util.getScreenSize(activity)
            val params = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
            // Only the first row gets a top gap, sized from screen height; for example, a 2000 px
            // screen with a percent of 0.02 gives 40 px.
            if (position == 0) {
                val marginTop = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
                params.setMargins(0, (size.y * marginTop).toInt(), 0, 0)
            } else {
                // Holders are recycled, so the first row's margin must be cleared when the holder
                // is reused at another position.
                params.setMargins(0, 0, 0, 0)
            }

            mItemList?.let {
                // The pid lookup uses shared activity state, so a row's visibility depends on what
                // NewsV2Activity has recorded as downloaded.
                if (NewsV2Activity.downloadBannerList.containsKey(it[position].pid).not()) {
                    // Banner not downloaded yet: collapse it and remember it for the refresh button
                    notDownloadIndex.add(position)
                    params.height = 0
                } else {
                    holder.layout.visibility = View.VISIBLE
                    // A recycled row collapsed above gets its height back; the image listener sets it from the image.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    if (it[position].image.isNotBlank()) {
                        // SIZE_ORIGINAL stops Glide from downscaling to the view; the listener
                        // receives these params and the adapter.
                        Glide.with(activity).asBitmap().load(it[position].image).override(Target.SIZE_ORIGINAL).listener(BannerImageListener(params, this)).into(holder.itemImageView)
                    }
                    NewsV2Activity.giftPidList?.let { pidList ->
                        if (pidList.contains(it[position].pid)) {
                            NewsV2Activity.navigation?.let { nav ->
                                if (nav.giftBoxIconUrl.isNotBlank()) {
                                    // The icon appears only when the pid is in giftPidList and the
                                    // navigation supplies a non-blank icon URL.
                                    holder.giftImageView.visibility = View.VISIBLE
                                    Glide.with(activity).load(nav.giftBoxIconUrl).into(holder.giftImageView)
                                }
                            }
                        } else {
                            holder.giftImageView.visibility = View.INVISIBLE
                        }
                    }

                    // Any badge type other than "gift", including "shutdown", shows the time icon.
                    it[position].badge?.let { banner ->
                        when (banner.type) {
                            "shutdown" -> {
                                holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                            }
                            "gift" -> {
                                holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_gift_icon)
                            }
                            else -> {
                                holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                            }
                        }
                        holder.badgeTextView.text = banner.title
                        holder.badgeLayout.visibility = View.VISIBLE

                        // A zero measured height means the gift icon has not been laid out yet, so
                        // the holder is handed to BadgePreDrawListener to run before the next
                        // draw.
                        if (holder.giftImageView.measuredHeight == 0) {
                            holder.itemView.viewTreeObserver.addOnPreDrawListener(BadgePreDrawListener(holder))
                        }
                    } ?: run {
                        holder.badgeLayout.visibility = View.INVISIBLE
                    }
                }
            }
        } else if (holder is FooterHolder) {
            val size = Util.getScreenSize(activity)
            val params = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
            val heightPercent = Util.getFloat(activity, "promotion_news_banner_footer_item_height_percent")
            // The footer height is a share of screen height; for example, 2000 px × 0.05 gives 100
            // px.
            params.height = (size.y * heightPercent).toInt()
            val marginTop = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
            // The bottom gap reuses the first item's top-margin percent, so the list has the same
            // spacing at both ends.
            params.setMargins(0, 0, 0, (size.y * marginTop).toInt())

            // This reflects only the positions recorded by item binds that ran before this footer
            // bind.
            holder.layout.visibility = if (notDownloadIndex.isNotEmpty()) View.VISIBLE else View.INVISIBLE

            // Refresh: preload the banners that failed to download, then rebind
            holder.refreshButton.setTouchEffect(Color.argb(66, 0, 0, 0)) {
                // Each recorded entry triggers one preload, duplicates included. The memory cache
                // is skipped and the source data is written to disk.
                for (i in notDownloadIndex) {
                    mItemList?.let {
                        Glide.with(activity).load(it[i].image).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).listener(PreloadListener(it, i)).preload()
                    }
                }
                notDownloadIndex.clear()
                // preload() only starts asynchronous loads, so this rebind runs at once rather
                // than after the downloads finish.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The position equal to the list size is the extra footer row; a null list never reaches here
     * because the count is then 0.
     */
    override fun getItemViewType(position: Int): Int = mItemList?.let { if (position == it.size) TYPE_FOOTER else TYPE_ITEM } ?: TYPE_ITEM

    /**
     * With a null list there are no rows at all, not even the footer.
     */
    override fun getItemCount(): Int = mItemList?.let { it.size + 1 } ?: 0

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val layout = itemView.findViewById<View>(R.id.bannerItem_layout) as ConstraintLayout
        internal val itemImageView = itemView.findViewById<View>(R.id.promotion_news_banner_item_imageView) as AppCompatImageView
        internal val giftImageView = itemView.findViewById<View>(R.id.promotion_news_banner_item_gift_imageView) as AppCompatImageView
        internal val badgeLayout = itemView.findViewById<View>(R.id.promotion_news_banner_item_badge_layout) as ConstraintLayout
        internal val badgeImageView = itemView.findViewById<View>(R.id.promotion_news_banner_item_badge_icon_image) as AppCompatImageView
        internal val badgeTextView = itemView.findViewById<View>(R.id.promotion_news_banner_item_badge_text) as TextView

        internal val badgeSpaceLeft = itemView.findViewById<View>(R.id.promotion_news_banner_badge_marginLeft) as Space
        internal val badgeSpaceBottom = itemView.findViewById<View>(R.id.promotion_news_banner_badge_marginBottom) as Space

        init {
            itemImageView.setTouchEffect(Color.argb(66, 0, 0, 0), mode = PorterDuff.Mode.DARKEN, onClick = ItemHolderClickHandler(this, this@NewsV2BannerRecyclerViewAdapter))
        }

        /**
         * Only the ratios of these design heights matter; they scale the badge and its font
         * against the measured gift icon.
         */
        private val TABLET_GIFT_ICON_HEIGHT = 52f
        private val TABLET_BADGE_LAYOUT_HEIGHT = 28f
        private val TABLET_BADGE_FONT_HEIGHT = 12f

        private val MOBILE_GIFT_ICON_HEIGHT = 32f
        private val MOBILE_BADGE_LAYOUT_HEIGHT = 20f
        private val MOBILE_BADGE_FONT_HEIGHT = 9f

        // Scales the badge layout and its text in proportion to the gift icon height
        fun resizeBadgeLayout() {
            // This must run after layout, because a height of 0 gives a zero-height badge. For
            // example, on mobile a 64 px icon gives a badge of 64 × 20/32 = 40 px.
            val giftHeight = giftImageView.height
            // The bool resource must exist in the app package; otherwise getIdentifier returns 0
            // and getBoolean throws Resources.NotFoundException.
            val isTablet = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", activity.packageName))

            val badgeLayoutHeight = if (isTablet) {
                (giftHeight * (TABLET_BADGE_LAYOUT_HEIGHT / TABLET_GIFT_ICON_HEIGHT)).toInt()
            } else {
                (giftHeight * (MOBILE_BADGE_LAYOUT_HEIGHT / MOBILE_GIFT_ICON_HEIGHT)).toInt()
            }

            // The params are built fresh, so only the two constraints set below apply; any other
            // constraints from the layout file are dropped.
            val badgeLayoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badgeLayoutHeight)
            badgeLayoutParams.startToEnd = badgeSpaceLeft.id
            badgeLayoutParams.bottomToTop = badgeSpaceBottom.id

            badgeLayout.layoutParams = badgeLayoutParams

            // Dividing by scaledDensity turns pixels into the sp units the textSize setter
            // expects. For example, a 64 px icon on mobile with density 2 gives 64 × 9/32 / 2 = 9
            // sp.
            val badgeTextSize = if (isTablet) {
                ((giftHeight * (TABLET_BADGE_FONT_HEIGHT / TABLET_GIFT_ICON_HEIGHT)) / activity.resources.displayMetrics.scaledDensity)
            } else {
                ((giftHeight * (MOBILE_BADGE_FONT_HEIGHT / MOBILE_GIFT_ICON_HEIGHT)) / activity.resources.displayMetrics.scaledDensity)
            }

            badgeTextView.textSize = badgeTextSize
        }
    }

    inner class FooterHolder(footer: View) : RecyclerView.ViewHolder(footer) {
        internal val layout = footer.findViewById<View>(R.id.footerItem_layout) as ConstraintLayout
        internal val refreshButton = footer.findViewById<View>(R.id.refreshButton) as AppCompatImageView
    }
}
