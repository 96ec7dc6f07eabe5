// Stand-in for XPopup (see XPopup.kt): a popup shown as a dialog at the bottom of the screen.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout

abstract class BottomPopupView(context: Context) : FrameLayout(context) {

    private var dialog: Dialog? = null

    protected abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    fun show(): BottomPopupView {
        LayoutInflater.from(context).inflate(getImplLayoutId(), this)
        onCreate()
        val popup = Dialog(context)
        popup.setContentView(this)
        popup.window?.setGravity(Gravity.BOTTOM)
        popup.show()
        dialog = popup
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
