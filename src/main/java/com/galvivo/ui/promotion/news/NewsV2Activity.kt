/*
 * Shows promotion menus as tabs, each backed by a fragment, with optional web overlays on top and
 * a press-and-release "force" control that reports to a listener and closes the screen. Callers
 * fill the companion state (navigation menu list, banner lists, base post data, listeners) before
 * starting it. onCreate reads the Data extra, picks or restores the page index, adds one hidden
 * fragment per menu and shows the chosen one, then sets up the force control, tab list and close
 * button. Tab clicks and showOfferwall switch fragments by index, and addView places a frame or
 * fullscreen view above them. That view is kept in showingView, which back presses and state
 * saving handle first.
 */
package com.galvivo.ui.promotion.news

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.SmoothScrollLinearLayoutManager
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.news.NewsV2View.ButtonClickListener
import com.galvivo.ui.promotion.news.NewsV2View.ViewType
import com.galvivo.ui.util.RecyclerViewDecoration
import com.galvivo.ui.view.HiveAnimationButton
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class NewsV2Activity : AppCompatActivity() {
    private lateinit var frameLayout: FrameLayout
    private lateinit var fullscreenLayout: FrameLayout
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var closeBtn: HiveAnimationButton
    private lateinit var tabRecyclerView: RecyclerView

    /**
     * True while the force control shows its "on" state; the touch handler flips it so each on or
     * off animation runs only when the state actually changes.
     */
    private var isOnForce = false

    /**
     * The overlay currently added to frameLayout or fullscreenLayout, or null; back presses, state
     * saving and both remove methods depend on it.
     */
    private var showingView: NewsV2View? = null

    /**
     * Position in navigation.menuList of the shown tab, also used as the fragment index because
     * initFragment adds one fragment per menu in the same order.
     */
    var pageIndex = 0

    /**
     * Assigned in onCreate from the "data" extra; the cast throws if that extra is missing or of
     * another type.
     */
    lateinit var data: Data

    companion object {
        /**
         * Set at the start of onCreate and cleared in onDestroy, so isShow is true only between
         * those two calls.
         */
        var instance: NewsV2Activity? = null
            private set
        val isShow get() = instance != null

        // Event Listener
        var forceListener: ForceListener? = null
        var buttonClickedListener: ButtonClickedListener? = null
        var menuListener: MenuListener? = null

        // Scheme Callback
        lateinit var schemeEventFunc: (Scheme) -> Boolean
        /**
         * Lets callers check before invoking schemeEventFunc, since reading an unset lateinit
         * property throws.
         */
        val isSchemeEventFuncInitialized get() = ::schemeEventFunc.isInitialized

        // Common
        var navigation: Navigation? = null
        var basePostData: JSONObject? = null

        /**
         * A null argument is ignored, so these setters can replace a listener but never clear it;
         * assign the property directly to clear one.
         */
        fun setOnForceListener(listener: ForceListener?) {
            listener?.let {
                forceListener = listener
            }
        }

        fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
            listener?.let {
                buttonClickedListener = listener
            }
        }

        fun setOnMenuListener(listener: MenuListener?) {
            listener?.let {
                menuListener = listener
            }
        }

        /**
         * Keyed by menu id; initFragment looks up native banner menus here, and a missing key
         * gives the banner fragment a null list.
         */
        var bannerLists = ConcurrentHashMap<Int, BannerList>()
        var downloadBannerList = ConcurrentHashMap<Int, String>()
        var giftPidList: ArrayList<Int>? = null

        private const val KEY_VIEW_TYPE = "type"
        private const val KEY_PAGE_INDEX = "pageIndex"
        private const val KEY_SHOWING_VIEW_TYPE = "showingViewType"
    }

    /**
     * onClickedForceButton receives data.type after a press is released inside the force layout,
     * just before the activity finishes.
     */
    interface ForceListener {
        fun onClickedForceButton(key: String)
        fun getSavedForceTime(key: String): String
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onBanner(banner: BannerList.Banner)
    }

    /**
     * clickedTime seeds the tab adapter in initTabLayout and receives the adapter's updated list
     * in onPause.
     */
    interface MenuListener {
        var clickedTime: JSONObject?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // The theme and the Hive style overlay must be applied before setContentView so the
        // inflated layout uses them; applyStyle with force true lets the overlay replace
        // attributes the base theme already set.
        setTheme(R.style.Theme_Hive_AppCompat_Translucent)
        theme.applyStyle(Resource.getHiveStyleId(this), true)
        setContentView(R.layout.activity_promotion_news_v2)
        data = intent.getParcelableExtra<Parcelable>("data") as Data
        frameLayout = findViewById(R.id.frameLayout_frameLayout)
        fullscreenLayout = findViewById(R.id.fullscreen_frameLayout)
        forceBtn = findViewById(R.id.forceBtn)
        forceTextView = findViewById(R.id.forceTextView)
        closeBtn = findViewById(R.id.frame_close_btn)

        window?.also {
            Util.setOnSystemUiVisibilityChangeListener(it.decorView)
        }

        requestedOrientation = Configuration.hiveOrientation.getSystemScreenOrientation(this)

        // On a fresh start initState computes the page and builds the fragments; on recreation the
        // FragmentManager brings back its added fragments, so only the index and any overlay are
        // restored here.
        if (savedInstanceState == null) {
            initState()
        } else {
            restoreState(savedInstanceState)
        }

        // These steps read data and pageIndex, so they must run after the state branch above.
        initForceLayout()
        initTabLayout(pageIndex)
        initCloseButton()
    }

    /**
     * The "notice" type always overrides the requested menu with "fixed_notice". The first menu
     * whose promotionType matches wins; with no match or no menu, pageIndex stays 0. Example:
     * types [a, fixed_notice, b] with type "notice" give pageIndex 1.
     */
    private fun initState() {
        var menu = data.menu
        if (data.type == "notice") {
            menu = "fixed_notice"
        }
        navigation?.menuList?.let {
            if (menu != null) {
                for (i in it.indices) {
                    if (it[i].promotionType == menu) {
                        pageIndex = i
                        break
                    }
                }
            }
        }
        // pageIndex is a position in menuList; initFragment builds one fragment per menu.
        initFragment(pageIndex)
    }

    /**
     * The saved type string selects which overlay class to rebuild and which container gets it;
     * the overlay reads its own state from the same bundle, and any other type restores nothing.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        pageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX, 0)
        savedInstanceState.getString(KEY_SHOWING_VIEW_TYPE)?.also {
            when (ViewType.valueOf(it)) {
                ViewType.FrameView -> {
                    showingView = NewsV2FrameView(this).apply {
                        setOnButtonClickListener(object : ButtonClickListener {
                            override fun onBack() {
                                removeFrameView()
                            }
                        })
                        onRestoreInstanceState(savedInstanceState)
                        frameLayout.addView(this)
                    }
                }
                ViewType.FullScreenView -> {
                    showingView = NewsV2FullScreenView(this).apply {
                        setOnButtonClickListener(object : ButtonClickListener {
                            override fun onBack() {
                                removeFullscreenView()
                            }
                        })
                        onRestoreInstanceState(savedInstanceState)
                        fullscreenLayout.addView(this)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The overlay writes its own keys into the same bundle, next to the page index and its type.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_PAGE_INDEX, pageIndex)
        showingView?.also {
            it.onSaveInstanceState(outState)
            outState.putString(KEY_SHOWING_VIEW_TYPE, it.viewType.value)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The cast throws if the adapter is null or of another type, and so does reading
     * tabRecyclerView before initTabLayout set it; runCatching turns these into a warning so
     * pausing never fails.
     */
    override fun onPause() {
        Logger.i("[NewsV2Activity] onPause()")
        runCatching {
            val clickedTimeList = (tabRecyclerView.adapter as NewsV2TabRecyclerViewAdapter).clickedTimeList
            menuListener?.clickedTime = clickedTimeList
        }.onFailure {
            Logger.w("NewsV2Activity", "Failed to save clickedTime")
        }
        super.onPause()
    }

    override fun onDestroy() {
        // onClose runs while instance is still set, so isShow is still true inside the callback. A
        // recreation is no close.
        frameLayout.removeAllViews()
        if (isFinishing) buttonClickedListener?.onClose()
        instance = null
        super.onDestroy()
    }

    /**
     * Reapplies the system UI flags each time focus returns, for example after a dialog or the
     * system bars took it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window?.decorView?.apply {
                Util.setSystemUiVisibility(this)
            }
        }
    }

    /**
     * Passing 0 and 0 right after finish turns off the exit transition animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun initForceLayout() {
        val mainLayout = findViewById<FrameLayout>(R.id.contentViewLayout)
        val topLayout = findViewById<ConstraintLayout>(R.id.tabLayout)
        val bottomLayout = findViewById<ConstraintLayout>(R.id.contentLayout_bottom)

        // INVISIBLE rather than GONE keeps the bottom bar's space in the layout when the screen is
        // forced.
        bottomLayout.visibility = if (data.isForced) View.INVISIBLE else View.VISIBLE
        val observer = bottomLayout.viewTreeObserver
        if (observer.isAlive) {
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs once after the first layout pass. The observer taken before the view was
                    // attached is dead by now, so the listener is removed from the view's current one.
                    bottomLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    topLayout.requestLayout()
                    mainLayout.requestLayout()
                }
            })
        }

        val screenSize = Util.getScreenSize(this)
        val textViewHeightPercent = Util.getFloat(this, "promotion_news_force_textView_height_percent")
        // textSize is in sp, so the pixel height is divided by scaledDensity. Example: a 1080 px
        // height, a percent of 0.03 and a scaledDensity of 2.0 give 32.4 px, set as 16.2 sp.
        forceTextView.textSize = screenSize.y * textViewHeightPercent / resources.displayMetrics.scaledDensity
        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        // A press turns the control on, and moving outside turns it off and back on when it
        // re-enters. Releasing inside while on fires the listener and finishes; releasing outside
        // does nothing because moving out already cleared the flag. Returning true for DOWN is
        // what lets the later MOVE and UP events arrive.
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isOnForce.not()) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (isOnForce.not()) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        if (isViewInside(v, event)) {
                            // Posting makes the listener call and finish run after this touch
                            // event has been fully handled.
                            Handler(Looper.getMainLooper()).post {
                                forceListener?.onClickedForceButton(data.type)
                                finish()
                            }
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * Every menu gets exactly one fragment, all added hidden in one transaction, and only the one
     * at index is shown. An index outside the list shows none.
     */
    private fun initFragment(index: Int) {
        val fragments = ArrayList<NewsV2Fragment>()
        navigation?.menuList?.also {
            for (info in it) {
                // Native banner entries and webview entries get their page; any other entry gets an
                // empty one, so fragment n belongs to tab n.
                when (info.contents?.area) {
                    "native" -> {
                        when (info.contents?.accept) {
                            "banner" -> {
                                fragments.add(NewsV2BannerFragment(info, bannerLists[info.id]?.bannerList))
                            }
                            else -> fragments.add(NewsV2Fragment())
                        }
                    }
                    "webview" -> {
                        fragments.add(NewsV2WebFragment(info, basePostData))
                    }
                    else -> fragments.add(NewsV2Fragment())
                }
            }
        }
        supportFragmentManager.beginTransaction().also {
            for (fragment in fragments) {
                it.add(R.id.contentViewLayout, fragment)
                it.hide(fragment)
            }
            fragments.getOrNull(index)?.let { fragment -> it.show(fragment) }
            it.commit()
        }
    }

    /**
     * Uses the first menu whose type is "fixed_offerwall". It closes any overlay, switches the
     * fragment and rebuilds the tab adapter so the highlighted tab matches. With no such menu it
     * changes nothing and returns false.
     */
    fun showOfferwall(): Boolean {
        navigation?.menuList?.let {
            for (i in it.indices) {
                if (it[i].promotionType == "fixed_offerwall") {
                    removeFrameView()
                    removeFullscreenView()
                    pageIndex = i
                    changeFragment(pageIndex)
                    initTabLayout(pageIndex)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Called again by showOfferwall, which is why the decoration is added only when none exists
     * yet; otherwise the spacing would stack. Tabs run horizontally in portrait and vertically
     * otherwise.
     */
    private fun initTabLayout(index: Int) {
        tabRecyclerView = findViewById(R.id.tabList)
        val layoutManager: RecyclerView.LayoutManager = if (Util.isPortrait(this)) {
            SmoothScrollLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        } else {
            SmoothScrollLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
        tabRecyclerView.layoutManager = layoutManager
        tabRecyclerView.smoothScrollToPosition(index)
        // Tab spacing is 1 dp on mobile and 2 dp otherwise, added once for the tab list.
        val size = if (Util.isMobile(this)) 1 else 2
        val margin = Util.convertDpToPx(this, size).toInt()
        if (tabRecyclerView.itemDecorationCount == 0) when {
            Util.isPortrait(this) -> tabRecyclerView.addItemDecoration(RecyclerViewDecoration(margin, 0))
            else -> tabRecyclerView.addItemDecoration(RecyclerViewDecoration(0, margin))
        }
        navigation?.menuList?.also {
            // Without a menuListener the adapter starts from an empty JSONObject; with one it gets
            // the listener's clickedTime, which may itself be null.
            val data = if (menuListener == null) JSONObject() else menuListener?.clickedTime
            val adapter = NewsV2TabRecyclerViewAdapter(
                context = this,
                menuList = it,
                pageIndex = index,
                clickedTimeList = data
            )
            adapter.setOnItemClickListener(object : NewsV2TabRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View?, position: Int) {
                    // pageIndex is updated first so a state save after this click restores the tab
                    // the user chose.
                    pageIndex = position
                    changeFragment(position)
                    tabRecyclerView.smoothScrollToPosition(position)
                }
            })
            tabRecyclerView.adapter = adapter
        }
    }

    private fun initCloseButton() {
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                finish()
            }
        })
    }

    /**
     * "fullscreen" and "frame" replace showingView and add the new view to their container;
     * "external" opens the browser and leaves showingView as it was; any other type does nothing.
     * forced is read from data at call time and is passed only to the frame view.
     */
    fun addView(viewType: String, url: String, showBackButton: Boolean = true, forced: Boolean = data.isForced) {
        when (viewType) {
            "fullscreen" -> {
                showingView = NewsV2FullScreenView(this, url, basePostData, showBackButton).apply {
                    setOnButtonClickListener(object : ButtonClickListener {
                        override fun onBack() {
                            removeFullscreenView()
                        }
                    })
                    fullscreenLayout.addView(this)
                }
            }
            "frame" -> {
                showingView = NewsV2FrameView(this, forced, url, basePostData, showBackButton).apply {
                    setOnButtonClickListener(object : ButtonClickListener {
                        override fun onBack() {
                            removeFrameView()
                        }
                    })
                    frameLayout.addView(this)
                }
            }
            "external" -> {
                openExternalBrowser(url)
            }
        }
    }

    /**
     * A missing back_button counts as "y", and only exactly "y" shows the button. A blank url
     * skips decoding, so "a%2Fb" becomes "a/b" but an empty url stays empty. A missing type
     * becomes "", which matches no branch of addView.
     */
    fun addView(scheme: Scheme) {
        val parameter = scheme.parameter
        val type = parameter["type"] ?: ""
        val showBackButton = (parameter["back_button"] ?: "y") == "y"
        var url = parameter["url"] ?: ""
        if (url.isNotBlank()) {
            url = URLDecoder.decode(url, "UTF-8")
        }
        addView(type, url, showBackButton)
    }

    /**
     * The initialized check lets this run through instance before onCreate has found the views.
     * Removal and clearing showingView happen only when the container holds a child.
     */
    fun removeFrameView() {
        if (::frameLayout.isInitialized) {
            if (frameLayout.childCount >= 1) {
                frameLayout.removeView(showingView)
                showingView = null
            }
        }
    }

    fun removeFullscreenView() {
        if (::fullscreenLayout.isInitialized) {
            if (fullscreenLayout.childCount >= 1) {
                fullscreenLayout.removeView(showingView)
                showingView = null
            }
        }
    }

    /**
     * n indexes the FragmentManager's fragment list, which lines up with menu positions only
     * because initFragment added the fragments in menu order. n must be inside that list.
     */
    fun changeFragment(n: Int) {
        supportFragmentManager.beginTransaction().also {
            for (fragment in supportFragmentManager.fragments) {
                if (fragment.isHidden.not()) {
                    it.hide(fragment)
                }
            }
            supportFragmentManager.fragments[n]?.also { fragment ->
                it.show(fragment)
            }
            it.commit()
        }
    }

    /**
     * An overlay handles back first. Otherwise only the visible fragment keeps its callback
     * enabled, so the dispatcher reached by super routes the press to the page on screen.
     */
    override fun onBackPressed() {
        if (showingView != null) {
            showingView?.onBackPressed()
        } else {
            for (fragment in supportFragmentManager.fragments) {
                when (fragment) {
                    is NewsV2Fragment -> {
                        fragment.backPressedCallback.isEnabled = fragment.isVisible
                    }
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Event coordinates are relative to the touched view, and the edges count as inside: with a
     * width of 200, x = 200 is inside and x = 200.5 is outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return when {
            v == null -> false
            e.x < 0f -> false
            e.y < 0f -> false
            e.x > v.measuredWidth -> false
            e.y > v.measuredHeight -> false
            else -> true
        }
    }

    private fun startForceOnAnimation() {
        // The drawable is created anew on each change so the transition plays from its first
        // frame. If creation returns null, only the text colour changes.
        AnimatedVectorDrawableCompat.create(this, Resource.getDrawableId(this, "promotion_news_force_from_off_to_on"))?.also {
            forceBtn.setImageDrawable(it)
            it.start()
        }
        // The colour comes from the current theme's attribute, with black as the fallback. The
        // typed array is recycled once read.
        theme.obtainStyledAttributes(R.styleable.NewsColorSytle).also {
            val color = it.getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK)
            forceTextView.setTextColor(color)
            it.recycle()
        }
    }

    private fun startForceOffAnimation() {
        AnimatedVectorDrawableCompat.create(this, Resource.getDrawableId(this, "promotion_news_force_from_on_to_off"))?.also {
            forceBtn.setImageDrawable(it)
            it.start()
        }
        theme.obtainStyledAttributes(R.styleable.NewsColorSytle).also {
            val color = it.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK)
            forceTextView.setTextColor(color)
            it.recycle()
        }
    }

    /**
     * A failure such as no activity being able to open the URI is only logged, and the screen
     * stays open.
     */
    fun openExternalBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Logger.w("[NewsV2Activity] openExternalBrowser() \ne: ${e.message}")
        }
    }

    /**
     * Carries the launch options in the "data" extra. The order of fields in writeToParcel must
     * match createFromParcel exactly, with booleans sent as 1 or 0.
     */
    data class Data(
        val isForced: Boolean,
        val type: String,
        val menu: String?,
        val isPortrait: Boolean,
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Data> {
                override fun createFromParcel(parcel: Parcel): Data {
                    // type was written from a non-null String, so the non-null assertion holds for
                    // parcels written by writeToParcel; menu may be read back as null.
                    return Data(
                        isForced = parcel.readInt() != 0,
                        type = parcel.readString()!!,
                        menu = parcel.readString(),
                        isPortrait = parcel.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<Data?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.also {
                it.writeInt(if (isForced) 1 else 0)
                it.writeString(type)
                it.writeString(menu)
                it.writeInt(if (isPortrait) 1 else 0)
            }
        }
    }
}
