/*
 * Base view model for the app's screens, holding the shared ApiService.
 */
package com.priribex.rongcb.base

import com.priribex.baselib.base.BaseViewModel
import com.priribex.rongcb.api.ApiService

open class CommonViewModel : BaseViewModel() {

    val mService = ApiService.instance
}
