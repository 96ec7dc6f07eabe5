package com.priribex.baselib.view.xpopupext.popup

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import com.lxj.xpopup.core.BottomPopupView
import com.priribex.baselib.view.xpopupext.listener.CommonPickerListener
import com.priribex.rongcb.R

/** One wheel of items; 确定 hands on the picked position and item. */
class CommonPickerPopup(context: Context) : BottomPopupView(context) {

    private var data: List<String> = emptyList()
    private var listener: CommonPickerListener? = null

    fun setPickerData(list: List<String>) {
        data = list
    }

    fun setCommonPickerListener(listener: CommonPickerListener) {
        this.listener = listener
    }

    override fun getImplLayoutId() = R.layout.popup_common_picker

    override fun onCreate() {
        val picker = findViewById<NumberPicker>(R.id.picker)
        picker.setItems(data)
        findViewById<View>(R.id.btnConfirm).setOnClickListener {
            data.getOrNull(picker.value)?.let { listener?.onItemPicked(picker.value, it) }
            dismiss()
        }
    }
}

/** Shows items on the wheel (a blank row when there are none), turned to the first. */
internal fun NumberPicker.setItems(items: List<String>) {
    displayedValues = null
    minValue = 0
    maxValue = maxOf(items.size - 1, 0)
    displayedValues = items.ifEmpty { listOf("") }.toTypedArray()
    value = 0
}
