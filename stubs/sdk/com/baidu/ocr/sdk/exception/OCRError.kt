// Stand-in for Baidu's OCR SDK (see OCR.kt).
package com.baidu.ocr.sdk.exception

class OCRError(message: String) : Exception(message)
