/*
 * Runs the camera scanning screen with the camera permission granted and a code picture fed in
 * through the system property "totescan.camera.image". It checks that the screen finishes with the
 * scanned text as its result only when the code's format matches the one the intent asks for. It
 * also checks that the intent's title becomes the screen's title.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScannerTest : AppTest() {
    private fun scanner(formats: Int): CameraXLivePreviewActivity {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val intent = Intent().putExtra(INTENT_EXTRA_BARCODE_TYPE, formats).putExtra(INTENT_EXTRA_ACTIVITY_TITLE, "Scan it")
        return Robolectric.buildActivity(CameraXLivePreviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun returnsTheFirstCodeOfTheAskedFormat() {
        System.setProperty("totescan.camera.image", codeImage(labelUrl("3f1c2a9e-0b7d-4c1e-9a55-2f0d3b8e7c11")).path)
        // Both tests pass the same format value 256; the code made from labelUrl is returned and
        // the EAN_13 code is not.
        val screen = scanner(256)
        assertEquals("Scan it", screen.title)
        // Each check advances the main looper by 200 ms so that work posted there runs; the screen
        // finishing marks that a result was set.
        waitUntil("a code") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(labelUrl("3f1c2a9e-0b7d-4c1e-9a55-2f0d3b8e7c11"), shadowOf(screen).resultIntent.getStringExtra(TOTESCANNER_ACTIVITY_RESULT))
    }

    @Test
    fun ignoresCodesOfOtherFormats() {
        System.setProperty("totescan.camera.image", codeImage("5012345678900", BarcodeFormat.EAN_13).path)
        val screen = scanner(256)
        // Five 200 ms steps give the screen a second of main-looper time, and it must still be
        // open afterwards.
        repeat(5) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }
        assertFalse(screen.isFinishing)
    }
}
