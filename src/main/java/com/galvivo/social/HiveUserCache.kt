/*
 * Keeps profiles in memory keyed by uid, with a second map from vid to uid, so a profile can be
 * found from its vid.
 */
package com.galvivo.social

import com.galvivo.SocialHive.ProfileHive
import java.util.concurrent.ConcurrentHashMap

object HiveUserCache {
    private val vidToUid: ConcurrentHashMap<String, String> by lazy { ConcurrentHashMap<String, String>() }
    private val uidToProfile: ConcurrentHashMap<String, ProfileHive> by lazy { ConcurrentHashMap<String, ProfileHive>() }

    ///////////////////////////////////////////////////////////////////////////
    // Cache
    ///////////////////////////////////////////////////////////////////////////
    fun addProfile(p: ProfileHive?) {
        // Profiles with a null or blank uid are ignored. A later profile with the same uid
        // replaces the earlier one, and a blank vid leaves the vid index unchanged.
        val uid = p?.uid?.takeIf { it.isNotBlank() }
        if (uid != null && p != null) {
            uidToProfile[uid] = p
            val vid = p.vid?.takeIf { it.isNotBlank() }
            if (vid != null) vidToUid[vid] = uid
        }
    }

    fun addProfiles(list: List<ProfileHive>) {
        for (p in list) {
            addProfile(p)
        }
    }

    /**
     * Lookup goes vid to uid, then uid to profile, so a profile cached without a vid can never be
     * found here.
     */
    fun getProfileByVID(vid: String): ProfileHive? {
        val uid = vidToUid[vid] ?: return null
        return uidToProfile[uid]
    }

    fun getAllUsers(): Array<ProfileHive> {
        return uidToProfile.values.toTypedArray()
    }
}
