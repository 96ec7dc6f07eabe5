/*
 * Holds one photo slot's view, its local file path and its uploaded URL.
 */
package com.priribex.rongcb.bean

import android.widget.ImageView

class UpLoadImageBean {
    var imageView: ImageView? = null
    var filePath: String? = null
    var fileUrl: String? = null
}
