package com.priribex.rongcb.bean

/** ISBINDPRODUCT "1": the ID number is registered with another product. */
class RealStatusBean {
    var ISBINDPRODUCT: String? = null
}
