/*
 * Callback of CommonPickerPopup with the confirmed wheel position and its text.
 */
package com.priribex.baselib.view.xpopupext.listener

fun interface CommonPickerListener {

    fun onItemPicked(position: Int, item: String)
}
