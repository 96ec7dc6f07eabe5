/*
 * Shows a plain message dialog whose 确定 button runs onConfirm; with singleButton false, a 取消
 * button is added that only closes it.
 */
package com.priribex.baselib.utils

import android.app.AlertDialog
import android.content.Context

object DialogUtil {

    fun showCommonDialog(
        context: Context, content: String, singleButton: Boolean, cancelable: Boolean, onConfirm: () -> Unit
    ) {
        val builder = AlertDialog.Builder(context).setMessage(content).setCancelable(cancelable)
            .setPositiveButton("确定") { _, _ -> onConfirm() }
        if (!singleButton) builder.setNegativeButton("取消", null)
        builder.show()
    }
}
