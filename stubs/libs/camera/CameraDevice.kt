// Stand-in for the device's camera, which this host lacks: a frame is the image file named by the system
// property "totescan.camera.image" (read at each capture). With no file set, no frame comes.
package device.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object CameraDevice {
    private fun source(): File? = System.getProperty("totescan.camera.image")?.let(::File)?.takeIf { it.isFile }

    /** The current preview frame, or null while the camera gives none. */
    fun captureFrame(): Bitmap? = source()?.let { BitmapFactory.decodeFile(it.path) }

    /** Takes a still photo into dest, as the camera app writes it; false when no frame comes. */
    fun takePicture(dest: File): Boolean {
        val src = source() ?: return false
        src.copyTo(dest, overwrite = true)
        return true
    }
}
