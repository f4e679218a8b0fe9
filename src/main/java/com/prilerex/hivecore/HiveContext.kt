package com.prilerex.hivecore

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * 资源处理最核心类
 *
 * - 维护本地化language对应的[resourceContextField]属性
 * - 提供本地化language, 横竖屏等某一属性切换之后可以调用 [updateLocale], [updateOrientation]进行刷新.
 * 这个一般是调用后获得一个新的context, 然后调用某个Activity的接收context的Attach方法(如下述代码所示),
 * 使得Activity中所有的资源获取或页面刷新方法都使用这个新的Context(即,此函数调用之前所有界面相关初始化动作, 在此之后执行),
 * 这个新的Context中包含本次要改变的[Configuration]资源特性
 *
 * ```
 * override fun attachBaseContext(newBase: Context?) {
 *     super.attachBaseContext(newBase?.let {
 *          HiveContext.updateLocale("zh-hans")
 *     })
 * }
 * ```
 *
 * 使用 [getResourceContext] 获取该上下文
 *
 */
object HiveContext {

    /**
     * 只允许通过函数指定或者和[initContext]的值一致
     */
    private lateinit var resourceContextField: Context

    /**
     * 未指定时返回[HiveCoreInitializer.initContext],
     * 防止在未指定本地化language和资源配置之前被调用出现异常
     */
    fun getResourceContext(): Context = if (::resourceContextField.isInitialized) {
        resourceContextField
    } else {
        HiveCoreInitializer.initContext
    }

    /**
     * 设置本地化上下文
     */
    fun setResourceContext(value: Context) {
        resourceContextField = value
        // Seeds initContext when the startup initializer has not run yet, so getResourceContext
        // never reads an unset property.
        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext = value.applicationContext
        }
    }

    /**
     * 第一个影响层面是函数调用后[getResourceContext]的值改变, 通过[setResourceContext]刷新.
     * 其次, 若界面同步刷新需要调用[updateLocale], 记住要更新 attachBaseContext
     *
     *
     * 那么调用结束之后获得一个新的[Context], 建议在该[Context]将界面刷新好直接返回
     *
     *  ```
     *  override fun attachBaseContext(newBase: Context?) {
     *      super.attachBaseContext(newBase?.let { updateLocale ("zh-hans") })
     *  }
     *  ```
     *
     * @param language 值为语言编码值, 如 ja
     * @return 资源所在的Context
     * @see [getResourceContext]
     */
    fun updateLocale(language: String): Context {
        // An empty language leaves the resource context unchanged and returns the current one.
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        } else {
            // Wraps the current resource context, so every call adds another ContextWrapper layer
            // around it.
            setResourceContext(wrap(getResourceContext(), language))
        }
        return getResourceContext()
    }

    /**
     * 同[updateLocale]使用
     */
    fun updateOrientation(orientation: Int) : Context {
        setResourceContext(wrap(getResourceContext(), orientation))
        return getResourceContext()
    }

    /**
     * 对context更新语言 配置类
     * @param context 原始的content(或者Activity对象)
     * @param locale 本地化语言
     * @return 封装后的 新Context(Application中调用 获取多语言资源时必须使用 活着该返回值
     * 新开Activity获取资源也必须使用父Activity(或者本身)更新过的context对象)
     */
    fun wrap(context: Context, locale: Locale): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        if (getSystemLocale(config) != locale) {
            setSystemLocale(config, locale)
        }
        // Mutates the Resources of the passed context itself, so every holder of those Resources
        // sees the new locale, not only the returned wrapper.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        // The wrapper carries no configuration of its own; the change lives in context.resources.
        return ContextWrapper(context)
    }

    /**
     * 对context更新语言 String类
     * @param context 原始的content(或者Activity对象)
     * @param language 本地化语言
     * @return 封装后的 新Context(Application中调用 获取多语言资源时必须使用 活着该返回值
     * 新开Activity获取资源也必须使用父Activity(或者本身)更新过的context对象)
     */
    fun wrap(context: Context, language: String): ContextWrapper {
        val locale: Locale
        // Only the exact lowercase tags "zh-hans" and "zh-hant" map to script locales. Anything
        // else, such as "ja", is used as a plain language code.
        when (language) {
            "zh-hans" -> {
                locale = Locale.SIMPLIFIED_CHINESE
            }
            "zh-hant" -> {
                locale = Locale.TRADITIONAL_CHINESE
            }
            else -> {
                locale = Locale(language)
            }
        }
        return wrap(context, locale)
    }

    /**
     * 对context更新横竖模式
     * @param context 原始的content(或者Activity对象)
     * @param orientation 横竖屏方向
     * @return 封装后的 新Context(Application中调用 获取多语言资源时必须使用 活着该返回值
     * 新开Activity获取资源也必须使用父Activity(或者本身)更新过的context对象)
     */
    fun wrap(context: Context, orientation: Int): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        // The value is not validated; expected values are the Configuration.ORIENTATION_*
        // constants.
        config.orientation = orientation
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return ContextWrapper(context)
    }

    /**
     * 获取系统当前语言
     */
    fun getSystemLocale(): Locale {
        // Reads the resource context, so it reflects the last locale applied through updateLocale.
        val config = getResourceContext().resources.configuration
        return getSystemLocale(config)
    }

    // 获取指定Configuration的当前语言 (适配7.0)
    private fun getSystemLocale(config: Configuration): Locale {
        // From API 24 on, configurations hold a locale list, and its first entry is the primary
        // locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //这是7.0以上的版本，他的当前本地字符是（排序）：设置》语言和输入法》语言》第一个
            config.locales[0]
        } else {
            //这是7.0以下的版本，他的当前本地字符是：设置》语言和输入法》选择语言
            config.locale

        }
    }

    // 修改Configuration语言(适配7.0)
    private fun setSystemLocale(config: Configuration, locale: Locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale)
        } else {
            config.locale = locale
        }
    }
}
