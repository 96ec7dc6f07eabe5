package com.priribex.baselib.utils

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.Toast

/** Runs block on a tap; a second tap within 500 ms is ignored. */
fun View.clickDelay(block: () -> Unit) {
    var last = Long.MIN_VALUE
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now >= last + 500) {
            last = now
            block()
        }
    }
}

fun String?.hasNull(): Boolean = isNullOrEmpty()

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
