// Stand-in for Baidu's OCR SDK (see OCR.kt): each field from the line of its name.
package com.baidu.ocr.sdk.model

class Word(val words: String) {

    override fun toString() = words
}

class IDCardResult(lines: Map<String, String>) {
    val name = lines["name"]?.let(::Word)
    val idNumber = lines["idNumber"]?.let(::Word)
    val address = lines["address"]?.let(::Word)
    val gender = lines["gender"]?.let(::Word)
    val birthday = lines["birthday"]?.let(::Word)
    val ethnic = lines["ethnic"]?.let(::Word)
    val issueAuthority = lines["issueAuthority"]?.let(::Word)
    val signDate = lines["signDate"]?.let(::Word)
    val expiryDate = lines["expiryDate"]?.let(::Word)
}

class BankCardResult(lines: Map<String, String>) {
    val bankCardNumber = lines["bankCardNumber"]
    val bankName = lines["bankName"]
}
