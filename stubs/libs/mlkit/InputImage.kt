// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): the served ML Kit can't run on this
// host (its detector is native). It holds the frame's bitmap for the barcode stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmapInternal: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
