package com.galvivo.ui

import android.content.Context
import java.io.File

object Resource {
    fun isExistFile(context: Context, fileName: String): Boolean = File(context.filesDir, fileName).exists()

    fun readFile(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()
}
