package com.priribex.rongcb.bean

/** A business scope (经营范围); select flags the picked one. */
class ScobusBean {
    var SCOBUS: String = ""
    var select: Boolean = false
}
