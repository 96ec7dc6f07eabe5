/*
 * Screen with only a 绑定设备 title bar, whose back control closes it.
 */
package com.priribex.rongcb.ui.activity.realname.device

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.priribex.baselib.view.TitleView

/** 绑定设备: opened once the real-name submission has been accepted. */
class BindDeviceActivity : AppCompatActivity() {

    /**
     * Builds its content in code; no layout resource is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = TitleView(this, null)
        titleView.init(this, "绑定设备")
        setContentView(titleView)
    }
}
