/*
 * Process-wide access to the private rongcb preferences file, set up once by init.
 */
package com.priribex.baselib.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsUtil private constructor(private val prefs: SharedPreferences) {

    /**
     * A missing key reads as the empty string.
     */
    fun getStringValue(key: String): String = prefs.getString(key, "") ?: ""

    companion object {
        const val NAME = "rongcb"
        private var instance: SharedPrefsUtil? = null

        /** Called by the Application at start. */
        fun init(context: Context) {
            instance = SharedPrefsUtil(context.getSharedPreferences(NAME, Context.MODE_PRIVATE))
        }

        /**
         * Throws NullPointerException if init has not run yet.
         */
        fun getInstance(): SharedPrefsUtil = instance!!
    }
}
