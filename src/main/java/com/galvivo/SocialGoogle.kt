package com.galvivo

/**
 * The Google social service's types.
 */
object SocialGoogle {
    /** A Google account as the signed-in Google account gives it. */
    class ProfileGoogle(val userId: String?, val email: String?, val displayName: String?, val profileImageUrl: String?)
}
