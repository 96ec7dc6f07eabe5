/*
 * Runs one XML request per call of launchOnResultXml and reports its progress through ViewState,
 * whose events BaseActivity observes. The map becomes an escaped <ROOT> body, block sends it
 * inside viewModelScope, and XmlHelper reads RSPCOD and RSPMSG into Rsp. The outcome then goes to
 * success or error.
 */
package com.priribex.baselib.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priribex.baselib.base.entity.SingleLiveEvent
import com.priribex.baselib.base.view.RequestDisplay
import com.priribex.baselib.utils.LogUtils
import com.priribex.baselib.utils.XmlHelper
import kotlinx.coroutines.launch

/** An answer with RSPCOD 000000; result is its XML. */
class XmlResponse(val result: String?)

open class BaseViewModel : ViewModel() {

    class ViewState {
        val showDialogProgress = SingleLiveEvent<Void>()
        val dismissDialogProgress = SingleLiveEvent<Void>()
        val showToast = SingleLiveEvent<String>()
        val showRetry = SingleLiveEvent<() -> Unit>()
    }

    class Rsp {
        var RSPCOD: String? = null
        var RSPMSG: String? = null
    }

    val viewState = ViewState()

    /** Sends map as XML through block; RSPCOD 000000 goes to success, else RSPMSG to error. */
    fun launchOnResultXml(
        block: suspend (String) -> String,
        success: (XmlResponse) -> Unit,
        error: (String) -> Unit = { viewState.showToast.value = it },
        map: Map<String, String?> = linkedMapOf(),
        request: String = "",
        requestDisplay: RequestDisplay = RequestDisplay.REPLACE,
        retry: (() -> Unit)? = null
    ) {
        if (requestDisplay == RequestDisplay.DIALOG) viewState.showDialogProgress.call()
        // Example: {NAME to "A&B", TEL to null} gives
        // <ROOT><NAME>A&amp;B</NAME><TEL></TEL></ROOT>; keys go in as they are, in map order.
        val body = map.entries.joinToString("", "<ROOT>", "</ROOT>") { (key, value) ->
            val text = (value ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            "<$key>$text</$key>"
        }
        viewModelScope.launch {
            var xml: String? = null
            val message = try {
                xml = block(body)
                LogUtils.e("$request $xml")
                val rsp = XmlHelper.getInstance().getObject(Rsp::class.java, xml)
                // Null marks success; a refusal without RSPMSG still counts as a failure, with an
                // empty message.
                if (rsp.RSPCOD == "000000") null else rsp.RSPMSG ?: ""
            } catch (e: Exception) {
                LogUtils.e("$request $e")
                e.message ?: e.toString()
            }
            // The dialog closes before success or error runs, whatever the outcome.
            if (requestDisplay == RequestDisplay.DIALOG) viewState.dismissDialogProgress.call()
            if (message == null) {
                success(XmlResponse(xml))
                return@launch
            }
            error(message)
            // The retry view is offered only for REPLACE requests that passed a retry.
            if (requestDisplay == RequestDisplay.REPLACE && retry != null) viewState.showRetry.value = retry
        }
    }
}
