/*
 * Connects the QQ social provider to the shared adapter. Connection checks, disconnects and
 * user-token requests all go through SocialQQImpl. The logout scheme builds a JSON reply for the
 * scheme listener.
 */
package com.galvivo.social.provider

import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialQQImpl
import org.json.JSONObject

object SocialV4ProviderQQ : SocialV4ProviderAdapter(SocialV4.ProviderType.QQ) {

    override fun getServiceName() = "qq"

    override fun isConnected(): Boolean = SocialQQImpl.isConnected()

    override fun disconnect() = SocialQQImpl.disconnect(disconnectListener())

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val response = JSONObject().apply {
            try {
                put("service", serviceName)
                put("type", "social/logout")
                put("error_code", 0)

                // The reply's "result" is 1 only when a connected session was just disconnected,
                // and 0 otherwise.
                if (isConnected()) {
                    disconnect()
                    put("result", 1)
                } else {
                    put("result", 0)
                }
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
            }
        }

        // The listener is called even if a put threw, so the reply may then lack some keys.
        listener.onResult(response)
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        // The token arrives asynchronously through the adapter's wrapped listener, not through
        // this method's return.
        SocialQQImpl.connect(requestUserTokenListener(listener))
    }
}
