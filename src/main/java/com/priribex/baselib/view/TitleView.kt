package com.priribex.baselib.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** Title bar: a back control that finishes the activity, and the title. */
class TitleView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun init(activity: Activity, title: String) {
        val back = TextView(context)
        back.text = "〈 返回  "
        back.setOnClickListener { activity.finish() }
        val titleText = TextView(context)
        titleText.text = title
        addView(back)
        addView(titleText)
    }
}
