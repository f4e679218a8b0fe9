package com.galvivo.ui.promotion.news

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Sizes a banner row to its image: the list's width, the image's aspect (the image's own size before the list is
 * laid out). The image then goes to the row's view.
 */
class BannerImageListener(private val params: ViewGroup.MarginLayoutParams, private val adapter: NewsV2BannerRecyclerViewAdapter) : RequestListener<Bitmap> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean) = false

    override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        val width = adapter.parentWidth.takeIf { it > 0 } ?: resource.width
        params.height = resource.height * width / resource.width
        return false
    }
}

/** Marks a banner downloaded once its image is; the row shows at its next bind. */
class PreloadListener(private val list: ArrayList<BannerList.Banner>, private val index: Int) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false

    override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        NewsV2Activity.downloadBannerList[list[index].pid] = list[index].image
        return false
    }
}

/** Sizes a row's badge to its gift icon once the row is laid out, then stops listening. */
class BadgePreDrawListener(private val holder: NewsV2BannerRecyclerViewAdapter.ItemHolder) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        holder.itemView.viewTreeObserver.removeOnPreDrawListener(this)
        holder.resizeBadgeLayout()
        return true
    }
}

/** A tap on a banner row, reported to the adapter's item click listener with the row's position. */
class ItemHolderClickHandler(private val holder: NewsV2BannerRecyclerViewAdapter.ItemHolder, private val adapter: NewsV2BannerRecyclerViewAdapter) : (View) -> Unit {
    override fun invoke(v: View) = adapter.itemClickListener.onItemClick(v, holder.bindingAdapterPosition)
}
