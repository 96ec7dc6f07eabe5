/*
 * Callbacks of CityPickerPopup: each wheel turn reports the current choice, and confirm adds the
 * tapped view.
 */
package com.priribex.baselib.view.xpopupext.listener

import android.view.View

interface CityPickerListener {

    fun onCityConfirm(province: String, city: String, area: String, v: View)

    fun onCityChange(province: String, city: String, area: String)
}
