package com.galvivo.promotion

import com.galvivo.base.Android

// PromotionNetwork reads these device values as properties: through the age-gated getters.
internal val Android.advertisingId: String? get() = getAdvertisingId()
internal val Android.isLimitAdTracking: Boolean get() = isLimitAdTracking()
internal val Android.oSVersion: String? get() = OSVersion
