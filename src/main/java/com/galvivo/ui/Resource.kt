package com.galvivo.ui

import android.content.Context
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveContext
import java.io.File

/**
 * Resources looked up by name; a missing name gives 0, or null for a string.
 */
object Resource {
    private fun getId(context: Context, name: String, type: String) =
        context.resources.getIdentifier(name, type, context.packageName)

    fun getLayoutId(context: Context, name: String) = getId(context, name, "layout")
    fun getViewId(context: Context, name: String) = getId(context, name, "id")
    fun getDrawableId(context: Context, name: String) = getId(context, name, "drawable")

    /** The SDK's style for its theme setting (light or dark). */
    fun getHiveStyleId(context: Context) = getId(context, "Hive.${ConfigurationImpl.hiveTheme.name}", "style")

    /** In the SDK's current language (HiveContext). */
    fun getString(name: String): String? {
        val context = HiveContext.getResourceContext()
        return getId(context, name, "string").takeIf { it != 0 }?.let { context.getString(it) }
    }

    fun isExistFile(context: Context, fileName: String): Boolean = File(context.filesDir, fileName).exists()

    fun readFile(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()
}
