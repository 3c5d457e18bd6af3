// Stand-in for PictureSelector's PictureFileUtils: the cache folder that picked pictures are copied into
// (see PictureSelector.kt beside this file).
package com.luck.picture.lib.tools

import android.content.Context
import java.io.File

object PictureFileUtils {
    fun cacheDir(context: Context) = File(context.cacheDir, "picture_cache").apply { mkdirs() }

    @JvmStatic
    fun deleteCacheDirFile(context: Context) {
        cacheDir(context).listFiles()?.forEach { it.delete() }
    }
}
