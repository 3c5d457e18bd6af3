// Stand-in for PictureSelector's PictureMimeType, as the app calls it
// (see PictureSelector.kt beside this file).
package com.luck.picture.lib.config

object PictureMimeType {
    @JvmStatic
    fun ofImage() = 1
}
