package com.galvivo.social

import kotlin.math.min

/**
 * The Hive social service's state shared by its dialog and profile calls.
 */
object SocialHiveImpl {
    /** Which login page the social dialog shows. */
    enum class AuthLoginWebviewType { HIVE, PGS }

    /** Whether the Hive login page offers a guest login (posted as is_show_guest). */
    private var guestLoginButton = false

    fun getGuestLoginButton() = guestLoginButton
    fun setGuestLoginButton(show: Boolean) { guestLoginButton = show }

    /** Page number page of uids, pageSize each; a page past the end is empty. */
    fun getPagedUidList(uids: Array<String>, page: Int, pageSize: Int): List<String> {
        val from = min(page * pageSize, uids.size)
        return uids.asList().subList(from, min(from + pageSize, uids.size))
    }
}
