// Stand-in for Baidu's OCR SDK, not served here: it reads the recognised words from the photo file
// as UTF-8 key=value lines (name=张三, bankName=...) and answers on the main thread.
package com.baidu.ocr.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.BankCardParams
import com.baidu.ocr.sdk.model.BankCardResult
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import java.io.File

class OCR private constructor() {

    private val main = Handler(Looper.getMainLooper())

    fun recognizeIDCard(params: IDCardParams, listener: OnResultListener<IDCardResult>) =
        recognize(params.imageFile, listener) { IDCardResult(it) }

    fun recognizeBankCard(params: BankCardParams, listener: OnResultListener<BankCardResult>) =
        recognize(params.imageFile, listener) { BankCardResult(it) }

    private fun <T> recognize(file: File?, listener: OnResultListener<T>, result: (Map<String, String>) -> T) {
        val words = try {
            file!!.readLines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        } catch (e: Exception) {
            main.post { listener.onError(OCRError("图片读取失败: ${e.message}")) }
            return
        }
        main.post { listener.onResult(result(words)) }
    }

    companion object {
        fun getInstance(context: Context) = OCR()
    }
}
