/*
 * Runs a frame loop on the main looper while the screen is resumed. Each pass takes a frame from
 * CameraDevice, shows it in the preview and hands it with the overlay to a BarcodeScannerProcessor
 * built in onCreate for the requested formats. onResume starts the loop if the camera permission
 * is held, and asks for it otherwise. onPause drops the pending pass, and onDestroy stops the
 * processor. mCodeFound, set by foundCode, both ends the loop and blocks later results.
 */
package com.draletec.totescan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.demo.kotlin.barcodescanner.BarcodeScannerProcessor
import device.camera.CameraDevice

/**
 * The scanner. It reads codes of the formats given in INTENT_EXTRA_BARCODE_TYPE from the camera's
 * frames and returns the first one as TOTESCANNER_ACTIVITY_RESULT with RESULT_OK. Back leaves with
 * RESULT_CANCELED.
 */
class CameraXLivePreviewActivity : AppCompatActivity() {
    private lateinit var processor: BarcodeScannerProcessor
    private var mCodeFound = false
    /**
     * Bound to the main looper, so frameTask runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val frameTask = object : Runnable {
        override fun run() {
            val frame = CameraDevice.captureFrame()
            if (frame != null) {
                findViewById<ImageView>(R.id.preview_view).setImageBitmap(frame)
                processor.processBitmap(frame, findViewById(R.id.graphic_overlay))
            }
            // A null frame is skipped, but the loop goes on. At 200 ms per pass that is about five
            // attempts a second, until a code is found.
            if (!mCodeFound) {
                handler.postDelayed(this, FRAME_INTERVAL_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camerax_live_preview)
        intent.getStringExtra(INTENT_EXTRA_ACTIVITY_TITLE)?.let { title = it }

        // A bit mask of Barcode formats. Without the extra, only QR codes are read.
        val formats = intent.getIntExtra(INTENT_EXTRA_BARCODE_TYPE, Barcode.FORMAT_QR_CODE)
        processor = BarcodeScannerProcessor(this, this, BarcodeScannerOptions.Builder().setBarcodeFormats(formats).build())
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses the activity, so after a grant onResume runs again and
            // this branch starts the loop.
            handler.post(frameTask)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as from an interrupted request, counts as denied and closes the screen.
        // A grant needs nothing here.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            finish()
        }
    }

    override fun onPause() {
        // Stops the loop while hidden, and onResume posts it again. Without this the task would
        // keep capturing in the background.
        handler.removeCallbacks(frameTask)
        super.onPause()
    }

    override fun onDestroy() {
        processor.stop()
        super.onDestroy()
    }

    /**
     * Called for every code in a frame; only the first one is returned.
     */
    fun foundCode(barcode: Barcode) {
        // Codes from the same frame, or from a pass already queued, can arrive after the first
        // one. They are dropped here, and the flag also stops the loop from reposting.
        if (mCodeFound) return
        mCodeFound = true
        setResult(RESULT_OK, Intent().putExtra(TOTESCANNER_ACTIVITY_RESULT, barcode.rawValue))
        processor.stop()
        finish()
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 200L
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1
    }
}
