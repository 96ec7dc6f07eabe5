/*
 * Shows a title bar and hands the capture to the system camera through the TakePicture contract.
 */
package com.priribex.rongcb.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.priribex.baselib.view.TitleView
import java.io.File

/** Has the camera app write a photo to outputFilePath; answers RESULT_OK with contentType if it did. */
class CameraActivity : AppCompatActivity() {

    /**
     * Registered as a field, so the launcher exists before the activity starts, as the API
     * requires; contentType is echoed back unchanged.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        setResult(if (taken) RESULT_OK else RESULT_CANCELED,
            Intent().putExtra("contentType", intent.getStringExtra("contentType")))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = TitleView(this, null)
        titleView.init(this, intent.getStringExtra("title") ?: "")
        setContentView(titleView)
        // Skipped on recreation, so a restored activity waits for the pending result instead of
        // opening the camera again.
        if (savedInstanceState == null) {
            // outputFilePath is required, and the URI uses the $packageName.fileprovider
            // authority.
            val file = File(intent.getStringExtra("outputFilePath")!!)
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        }
    }
}
