/*
 * Retrofit interface to the backend. Each endpoint posts a raw XML string and returns the raw
 * response string, which suits BaseViewModel.launchOnResultXml.
 */
package com.priribex.rongcb.api

import com.priribex.rongcb.App
import com.priribex.rongcb.R
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend: each call posts the request XML and answers the response XML. */
interface ApiService {

    @POST("Mpay_mng/findScobusAll.tranm")
    suspend fun findScobusAll(@Body body: String): String

    @POST("Mpay_mng/queryOtherProduct.tranm")
    suspend fun queryOtherProduct(@Body body: String): String

    @POST("Mpay_mng/realNameMsg.tranm")
    suspend fun realNameMsg(@Body body: String): String

    @POST("Mpay_mng/realNamePic.tranm")
    suspend fun realNamePic(@Body body: String): String

    companion object {
        /**
         * Built on first use, after App.onCreate has set App.instance. Paths are relative to
         * base_url, and the scalars converter passes String bodies and answers through as plain
         * text.
         */
        val instance: ApiService by lazy {
            Retrofit.Builder().baseUrl(App.instance.getString(R.string.base_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build().create(ApiService::class.java)
        }
    }
}
