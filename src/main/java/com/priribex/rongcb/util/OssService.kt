/*
 * Wraps one Alibaba Cloud OSS client for single-file uploads. Call initOSSClient, then
 * setProgressCallback, then beginUpload. Callbacks from the SDK's threads are posted to the main
 * looper, and a callback set after the upload has begun still receives later events.
 */
package com.priribex.rongcb.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.priribex.rongcb.R

/** Uploads one file to the OSS bucket of the settings; the callbacks run on the main thread. */
class OssService(
    private val context: Context, private val accessKeyId: String, private val accessKeySecret: String,
    fileName: String
) {

    /**
     * Progress is a percentage; success passes the local path and the object's public URL.
     */
    interface ProgressCallback {
        fun onProgressCallback(progress: Double)
        fun onSuccessCallBack(path: String, url: String)
        fun onFailCallBack()
    }

    /**
     * Set by initOSSClient; beginUpload throws UninitializedPropertyAccessException before that.
     */
    private lateinit var oss: OSS
    private var callback: ProgressCallback? = null
    private val main = Handler(Looper.getMainLooper())

    fun initOSSClient() {
        val credentials = OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret)
        oss = OSSClient(context.applicationContext, context.getString(R.string.oss_endpoint), credentials)
    }

    fun setProgressCallback(callback: ProgressCallback) {
        this.callback = callback
    }

    /**
     * Uses this context, not the constructor's, for the bucket name; the object key is fileName.
     */
    fun beginUpload(context: Context, fileName: String, filePath: String) {
        val bucket = context.getString(R.string.oss_bucket)
        val put = PutObjectRequest(bucket, fileName, filePath)
        put.setProgressCallback { _, current, total ->
            main.post { callback?.onProgressCallback(current * 100.0 / total) }
        }
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                // The URL is built for the same bucket and key that were uploaded.
                val url = oss.presignPublicObjectURL(bucket, fileName)
                main.post { callback?.onSuccessCallBack(filePath, url) }
            }

            override fun onFailure(request: PutObjectRequest, client: ClientException?, service: ServiceException?) {
                // Both exception kinds are dropped, so the callback gets no detail.
                main.post { callback?.onFailCallBack() }
            }
        })
    }
}
