/*
 * Writes every message at error level under the fixed tag rongcb.
 */
package com.priribex.baselib.utils

import android.util.Log

object LogUtils {

    fun e(msg: String) {
        Log.e("rongcb", msg)
    }
}
