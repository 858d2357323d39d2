// Stand-in for ML Kit's barcode API (com.google.mlkit.vision.barcode, pre-17 package): the served ML Kit can't
// run on this host (its detector is native). Frames are decoded with zxing core, only in the formats asked
// for, with ML Kit's format numbers, and answered through a real gms Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
    }
}

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        /**
         * Stays 0 when setBarcodeFormats is never called, unlike ML Kit, whose default options
         * cover all formats.
         */
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { acc, f -> acc or f }
            return this
        }
        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
    private val zxingFormats = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E
    ).filterKeys { options.formats and it != 0 }
    private var closed = false

    fun process(image: InputImage): Task<List<Barcode>> {
        val result = TaskCompletionSource<List<Barcode>>()
        if (closed) {
            result.setException(IllegalStateException("BarcodeScanner is closed"))
            return result.task
        }
        // rotationDegrees is ignored here, unlike ML Kit, which reads the frame turned by it.
        val bitmap = image.bitmapInternal
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val frame = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to zxingFormats.values.toList(), DecodeHintType.TRY_HARDER to true)
        // zxing's finder misses a few computer-drawn codes that it reads as a pure image.
        val found = listOf(hints, hints + (DecodeHintType.PURE_BARCODE to true)).firstNotNullOfOrNull {
            try { MultiFormatReader().decode(frame, it) } catch (e: NotFoundException) { null }
        }
        // At most one code is answered per frame, unlike ML Kit, which lists every barcode it
        // finds.
        result.setResult(listOfNotNull(found?.let { Barcode(it.text, zxingFormats.entries.first { f -> f.value == it.barcodeFormat }.key) }))
        return result.task
    }

    fun close() {
        closed = true
    }
}
