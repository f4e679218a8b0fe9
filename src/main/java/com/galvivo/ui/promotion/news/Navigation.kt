package com.galvivo.ui.promotion.news

import com.galvivo.promotion.PromotionNetwork

/**
 * The news screen's menus, one tab each in this order, and the gift box icon shown on gift banners.
 */
class Navigation internal constructor(internal val menuList: List<PromotionNetwork.Menu>?, val giftBoxIconUrl: String)
