// Stand-in for Baidu's OCR SDK (see OCR.kt): only the image file matters here.
package com.baidu.ocr.sdk.model

import java.io.File

open class ImageParams {

    internal var imageFile: File? = null

    fun setImageFile(file: File) {
        imageFile = file
    }
}

class BankCardParams : ImageParams()

class IDCardParams : ImageParams() {

    fun setIdCardSide(side: String) {}

    fun setDetectDirection(detect: Boolean) {}

    fun setImageQuality(quality: Int) {}
}
