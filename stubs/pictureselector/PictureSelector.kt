// Stand-in for the parts of PictureSelector (com.luck.picture.lib) that the app calls; the library is not served
// by the registries this project builds from. It opens the system's picture picker instead of its own gallery,
// copies the picked pictures into a cache folder and, when asked to compress, re-encodes them as JPEG there.
package com.luck.picture.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.PictureFileUtils
import java.io.File

class PictureSelector private constructor(private val activity: Activity) {

    fun openGallery(mimeType: Int) = PictureSelectionModel(activity, mimeType)

    companion object {
        /** The application and the compress choice of the last forResult, read back by obtainMultipleResult. */
        internal var context: Context? = null
        internal var compress = false

        @JvmStatic
        fun create(activity: Activity) = PictureSelector(activity)

        /** The pictures of a picker result (one data Uri, or several in its ClipData), copied into the cache folder. */
        @JvmStatic
        fun obtainMultipleResult(data: Intent?): List<LocalMedia> {
            val context = context ?: return emptyList()
            val uris = mutableListOf<Uri>()
            val clip = data?.clipData
            if (clip != null) for (i in 0 until clip.itemCount) uris += clip.getItemAt(i).uri
            else data?.data?.let { uris += it }
            val dir = PictureFileUtils.cacheDir(context)
            return uris.mapIndexed { i, uri ->
                val copy = File(dir, "${System.currentTimeMillis()}_$i")
                context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                val bitmap = if (compress) BitmapFactory.decodeFile(copy.path) else null
                if (bitmap == null) LocalMedia(copy.path, "", false)
                else {
                    val jpeg = File(dir, copy.name + ".jpg")
                    jpeg.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                    LocalMedia(copy.path, jpeg.path, true)
                }
            }
        }
    }
}

class PictureSelectionModel(private val activity: Activity, private val mimeType: Int) {
    private var compress = false

    fun compress(compress: Boolean): PictureSelectionModel {
        this.compress = compress
        return this
    }

    fun forResult(requestCode: Int) {
        PictureSelector.context = activity.applicationContext
        PictureSelector.compress = compress
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = if (mimeType == PictureMimeType.ofImage()) "image/*" else "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity.startActivityForResult(intent, requestCode)
    }
}
