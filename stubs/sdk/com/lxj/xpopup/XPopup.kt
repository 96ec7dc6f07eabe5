// Stand-in for XPopup, not served here: the members this app calls.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BottomPopupView

class XPopup {

    class Builder(private val context: Context) {

        fun asCustom(popup: BottomPopupView): BottomPopupView = popup
    }
}
