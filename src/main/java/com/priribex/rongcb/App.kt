package com.priribex.rongcb

import android.app.Application
import com.priribex.baselib.utils.SharedPrefsUtil
import java.util.UUID

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        SharedPrefsUtil.init(this)
    }

    companion object {
        lateinit var instance: App
    }
}

/** A unique OSS object key that carries the image type. */
fun getImageName(imageType: String): String = "${imageType}_${UUID.randomUUID()}.jpg"
