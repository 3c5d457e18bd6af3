// Stand-in for PictureSelector's LocalMedia: one picked picture (see PictureSelector.kt beside this file).
package com.luck.picture.lib.entity

class LocalMedia(val path: String, val compressPath: String, val isCompressed: Boolean)
