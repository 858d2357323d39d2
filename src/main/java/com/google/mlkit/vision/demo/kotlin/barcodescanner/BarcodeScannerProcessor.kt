/*
 * Connects an ML Kit barcode scanner to VisionProcessorBase. detectInImage runs the scanner on
 * each InputImage it is given, and results come back through onSuccess or onFailure. Each detected
 * barcode is handed, in list order, to the owning CameraXLivePreviewActivity's foundCode, and
 * nothing is drawn on the overlay.
 */
package com.google.mlkit.vision.demo.kotlin.barcodescanner

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.draletec.totescan.CameraXLivePreviewActivity
import com.draletec.totescan.GraphicOverlay
import com.draletec.totescan.VisionProcessorBase

/** Barcode Detector Demo.  */
class BarcodeScannerProcessor(context: Context, activity : CameraXLivePreviewActivity, options : BarcodeScannerOptions) :
    VisionProcessorBase<List<Barcode>>(context) {

    private val barcodeScanner: BarcodeScanner
    /**
     * Kept so detections can be reported back to the screen.
     */
    private var m_parActivity : CameraXLivePreviewActivity = activity

    /**
     * The base stop runs first, then the scanner is closed.
     */
    override fun stop() {
        super.stop()
        barcodeScanner.close()
    }

    override fun detectInImage(image: InputImage): Task<List<Barcode>> {
        return barcodeScanner.process(image)
    }

    override fun onSuccess(barcodes: List<Barcode>, graphicOverlay: GraphicOverlay) {
        // An empty result makes no calls to the activity.
        if (barcodes.isEmpty()) return

        for (i in 0 until barcodes.size) {
            var barcode = barcodes.get(i)
            m_parActivity.foundCode(barcode);
        }
    }

    /**
     * Failures are only logged, so the activity gets no callback for them.
     */
    override fun onFailure(e: Exception) {
        Log.e(TAG, "Barcode detection failed $e")
    }

    companion object {
        private const val TAG = "BarcodeProcessor"
    }

    /**
     * The scanner is built once from options, so its options stay fixed for this processor's lifetime.
     */
    init {
            barcodeScanner = BarcodeScanning.getClient(options)
    }
}
