package com.priribex.baselib.base.view

/** What a request shows: nothing, a progress dialog, or the retry view on failure. */
enum class RequestDisplay { NULL, DIALOG, REPLACE }
