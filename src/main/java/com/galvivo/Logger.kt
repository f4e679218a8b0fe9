/*
 * Passes debug and warning messages straight on to LoggerImpl.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl

object Logger {
    fun d(msg: String) = LoggerImpl.d(msg)
    fun w(msg: String) = LoggerImpl.w(msg)
}
