/*
 * Stores the application context when AndroidX Startup calls create. With no dependencies
 * declared, it does not wait on other initializers. initContext may also be set through
 * setInitContext or from HiveContext if it is still unset. Reading it before either has happened
 * throws, which isInitContextInitialized lets callers check first.
 */
package com.prilerex.hivecore

import android.content.Context
import androidx.startup.Initializer

/**
 * 组件的Provider
 * 功能：
 * 1.初始化获取 applicationContext
 */
class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitializer created.")
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    companion object {
        /**
         * HiveCoreInitializer 初始化后的[Context]
         */
        lateinit var initContext: Context
        /**
         * The JvmName annotations keep these from clashing with the property's own generated
         * getInitContext and setInitContext JVM methods.
         */
        @JvmName("getInitContextFn") fun getInitContext() = initContext
        @JvmName("setInitContextFn") fun setInitContext(context: Context) { initContext = context }

        fun isInitContextInitialized() = this::initContext.isInitialized
    }
}
