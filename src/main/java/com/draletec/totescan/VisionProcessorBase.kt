package com.draletec.totescan

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/**
 * Runs a detector over each camera frame and routes the result to onSuccess or onFailure. Once
 * stopped it ignores frames and results.
 */
abstract class VisionProcessorBase<T>(protected val context: Context) {
    private var isShutdown = false

    fun processBitmap(bitmap: Bitmap, graphicOverlay: GraphicOverlay) {
        if (isShutdown) return
        detectInImage(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { results -> if (!isShutdown) onSuccess(results, graphicOverlay) }
            .addOnFailureListener { e -> if (!isShutdown) onFailure(e) }
    }

    open fun stop() {
        isShutdown = true
    }

    protected abstract fun detectInImage(image: InputImage): Task<T>

    protected abstract fun onSuccess(results: T, graphicOverlay: GraphicOverlay)

    protected abstract fun onFailure(e: Exception)
}
