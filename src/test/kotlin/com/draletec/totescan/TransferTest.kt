/*
 * Tests moving totes between accounts through transfer codes. otherAccount creates a second
 * account directly on the backend and returns its session pairs and profile id, and toteTitles
 * lists a profile's tote titles through the API. picker opens the profile picker in send or
 * receive mode, and pickFirstProfile chooses its first row. showCode follows the send picker to
 * the QR screen and decodes the shown bitmap with ZXing, so the test holds the code the other side
 * would scan. The tests cover sending, receiving, and codes dropped by Up or Back or of the wrong
 * kind.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.draletec.totescan.Model.UserModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TransferTest : AppTest() {
    /** An account of someone else, made on the backend: its session and its profile. */
    private fun otherAccount(): Pair<Array<Pair<String, String>>, String> {
        // nanoTime makes each address unique, so every call creates a fresh account.
        val email = "other${System.nanoTime()}@example.com"
        api("rt" to "gc", "e" to email)
        // The code the backend recorded for this email after the "gc" call is passed to "rd",
        // whose reply carries the user's ids and profile id.
        val reply = api("rt" to "rd", "e" to email, "c" to server.lastCode(email)!!, "fg" to "fg")
        val user = reply["user"].asJsonObject
        return arrayOf("uuid" to user["uuid"].asString, "authuuid" to user["authuuid"].asString) to reply["prid"].asString
    }

    private fun toteTitles(session: Array<Pair<String, String>>, prid: String) =
        api("rt" to "gt", *session, "prid" to prid)["res"]?.asJsonArray?.map { it.asJsonObject["title"].asString }.orEmpty()

    private fun picker(send: Boolean) = launch(TranferTotesProfilePickerActivity::class.java, Intent().putExtra(INTENT_EXTRA_TOTE_TRANSFER_SEND, send))

    private fun pickFirstProfile(picker: Activity) {
        val list = picker.findViewById<ListView>(R.id.listViewProfilesPicker)
        // getView builds the first row's view so that it can be passed as the clicked view.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
    }

    /** Opens the QR screen the send picker started and reads the code it shows. */
    private fun showCode(picker: Activity): Triple<TransferTotesQRCodeActivity, Intent, String> {
        pickFirstProfile(picker)
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        val screen = launch(TransferTotesQRCodeActivity::class.java, request)
        val image = screen.findViewById<ImageView>(R.id.imageViewQRCode)
        // The image has a drawable only once the code has arrived, and by then the progress bar
        // must be hidden.
        waitUntil("code") { image.drawable != null }
        assertEquals(View.INVISIBLE, screen.findViewById<ProgressBar>(R.id.progressBarShowTransferQR).visibility)
        val bmp = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // PURE_BARCODE tells the reader that the bitmap holds only the code, with nothing around
        // it.
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        return Triple(screen, request, code)
    }

    @Test
    fun sendingShowsTheCodeUntilTheOtherSideTakesTheTotes() {
        signIn()
        makeTote("Lamps", "Attic")
        val main = controller(MainTotesActivity::class.java)
        val totes = main.get().findViewById<RecyclerView>(R.id.recyclerView_main_totes)
        val refreshing = main.get().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        waitUntil("the profiles") { main.get().findViewById<Spinner>(R.id.spinnerMainTotesProfile).adapter != null }
        main.pause().resume() // the reload that the first profile's arrival asks for
        waitUntil("the sender's list") { !refreshing.isRefreshing && totes.adapter?.itemCount == 2 }
        // The main screen is paused while the transfer runs, so that resuming it at the end brings
        // its list up to date.
        main.pause()
        loadUserInfo()
        val picker = picker(send = true)
        // A code that can't be had, for an error page or no connection, is shown as a failure.
        for (cutOff in listOf(::serveErrorPages, ::cutOffBackend)) {
            cutOff()
            pickFirstProfile(picker)
            val failed = launch(TransferTotesQRCodeActivity::class.java, shadowOf(picker).nextStartedActivityForResult.intent)
            waitForBar(failed, "There was an error in processing your request. Please try again.")
            assertEquals(View.INVISIBLE, failed.findViewById<ProgressBar>(R.id.progressBarShowTransferQR).visibility)
        }
        serveAnswers()
        val (screen, request, code) = showCode(picker)
        // A check answered by an error page is followed by the next one.
        serveErrorPages()
        // Error pages are served for 4.5 seconds, so checks made in that span fail; checking must
        // carry on afterwards for the screen to notice the transfer.
        val checked = System.currentTimeMillis() + 4500
        waitUntil("a check") { System.currentTimeMillis() > checked }
        serveAnswers()

        val (other, otherProfile) = otherAccount()
        // The other account takes the totes with the code into its own profile, and "ret" must be
        // 1.
        assertEquals(1, api("rt" to "tt", *other, "ari" to code, "dprid" to otherProfile)["ret"].asInt)
        // Up to 15 seconds are allowed for the screen's checks to notice the code was used and
        // close.
        waitUntil("taken", 15000) { screen.isFinishing }
        shadowOf(picker).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitForBar(picker, "Totes transferred successfully")
        assertEquals(listOf("Lamps"), toteTitles(other, otherProfile))
        main.resume()
        // After resuming, the sender's list must end with no rows, since its only tote has moved.
        waitUntil("the sender's list without the tote") { !refreshing.isRefreshing && totes.adapter?.itemCount == 0 }
    }

    @Test
    fun receivingScansTheSendersCodeAndGetsTheTotes() {
        val (other, otherProfile) = otherAccount()
        val tote = UUID.randomUUID().toString()
        // A "gti" call on a fresh uuid followed by "et" gives the other account a tote titled Skis
        // in its profile.
        api("rt" to "gti", *other, "prid" to otherProfile, "tid" to tote)
        api("rt" to "et", *other, "tid" to tote, "title" to "Skis", "loc" to "Garage", "priv" to "0", "prid" to otherProfile)
        // The "stt" reply's authid is the code the sending side offers, which this account then
        // scans.
        val code = api("rt" to "stt", *other, "spid" to otherProfile)["authid"].asString
        signIn()
        loadUserInfo()

        val picker = picker(send = false)
        pickFirstProfile(picker)
        scan(picker, codeImage(code))
        waitForBar(picker, "Totes were transferred successfully")
        assertEquals(listOf("Skis"), toteTitles(session(), UserModel.getUserProfGUID()))
    }

    @Test
    fun aCodeDroppedWithUpOrBackOrOfTheWrongKindIsRefused() {
        signIn()
        loadUserInfo()
        // Threads named "schedulelinkcheck" are compared before and after showCode to isolate the
        // one the new QR screen started; single throws unless there is exactly one.
        fun pollers() = Thread.getAllStackTraces().keys.filter { it.name == "schedulelinkcheck" }.toSet()
        val earlier = pollers()
        val (upScreen, _, upCode) = showCode(picker(send = true))
        val poller = (pollers() - earlier).single()
        shadowOf(upScreen).clickMenuItem(android.R.id.home)
        // Up on the QR screen must drop the code on the backend and also stop that thread.
        waitUntil("Up to drop the code") { api("rt" to "tt", *session(), "ari" to upCode, "dprid" to "none")["ret"].asInt == -304 }
        waitUntil("the polling to stop") { !poller.isAlive }

        // Back before the code arrives leaves the screen; the code's late answer starts no polling.
        val early = picker(send = true)
        pickFirstProfile(early)
        // Back is pressed as soon as the screen is created, before its code arrives; the wait for
        // the drawable makes sure the late answer is handled.
        val closed = held { controller(TransferTotesQRCodeActivity::class.java, shadowOf(early).nextStartedActivityForResult.intent).get().apply { onBackPressed() } }
        waitUntil("the code") { closed.findViewById<ImageView>(R.id.imageViewQRCode).drawable != null }

        val (screen, _, code) = showCode(picker(send = true))
        screen.onBackPressed()
        // A code still held would fail on the unknown destination profile (-303) instead.
        waitUntil("dropped") { api("rt" to "tt", *session(), "ari" to code, "dprid" to "none")["ret"].asInt == -304 }

        val picker = picker(send = false)
        pickFirstProfile(picker)
        // A tote label's URL is scanned where a transfer code is expected.
        scan(picker, codeImage(labelUrl(UUID.randomUUID().toString())))
        waitForBar(picker, "Wrong code. Point your camera at the transfer code displayed on the other device")
        pickFirstProfile(picker)
        // The code dropped with Back is scanned and refused as no longer existing.
        scan(picker, codeImage(code))
        waitForBar(picker, "The original transfer request no longer exists")
    }
}
