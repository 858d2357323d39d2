/*
 * Checks the label-sheet screens: listing the user's sheets, opening one as a PDF and printing it,
 * and buying sheets in the app. Sheets come from purchases recorded through the backend api, and
 * `sheets()` reads them back to check what was stored. A shadow of the print manager records each
 * print job so a test can write out the printed document and compare its bytes. A stub billing
 * service, bound under the store's component name, stands in for the store and records which
 * purchase tokens get consumed.
 */
package com.draletec.totescan

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.IInAppBillingService
import com.draletec.totescan.Model.UserModel
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.solovyev.android.checkout.Purchase

/** Takes the print jobs the app hands to the print manager. */
@Implements(PrintManager::class)
class PrintJobs {
    /**
     * Records the job name and adapter instead of printing and returns no job. `jobs` lives in the
     * companion object, so it is shared by every test using this shadow; the print test reads it
     * with `single()`.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { jobs += name to adapter; return null }
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }
}

class LabelsTest : AppTest() {
    /** Plays Google Play's billing service: it sells the two label-sheet packs, holds no earlier purchases and notes what is consumed. */
    private class PaidStore : IInAppBillingService.Stub() {
        val consumed = CopyOnWriteArrayList<String>()
        /**
         * Builds an answer with response code 0 and an empty string list under each key given.
         */
        private fun ok(vararg lists: String) = Bundle().apply { putInt("RESPONSE_CODE", 0); lists.forEach { putStringArrayList(it, arrayListOf()) } }
        /**
         * Three empty lists under the purchase keys mean the user owns nothing yet.
         */
        private fun purchases() = ok("INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST")
        override fun isBillingSupported(v: Int, pkg: String?, type: String?) = 0
        override fun isBillingSupportedExtraParams(v: Int, pkg: String?, type: String?, extras: Bundle?) = 0
        override fun getSkuDetails(v: Int, pkg: String?, type: String?, skus: Bundle?) = ok().apply {
            // Gives one details entry per requested id, all priced 1.99 USD; the title is built
            // from the second '_' part of the id, so "totescan_5_sheet" gives "5 sheets
            // (ToteScan)".
            putStringArrayList("DETAILS_LIST", ArrayList(skus!!.getStringArrayList("ITEM_ID_LIST")!!.map {
                """{"productId":"$it","type":"inapp","price":"$1.99","price_amount_micros":1990000,"price_currency_code":"USD","title":"${it.split('_')[1]} sheets (ToteScan)"}"""
            }))
        }
        override fun getPurchases(v: Int, pkg: String?, type: String?, token: String?) = purchases()
        override fun getPurchaseHistory(v: Int, pkg: String?, type: String?, token: String?, extras: Bundle?) = purchases()
        /**
         * Records each consumed token and reports success.
         */
        override fun consumePurchase(v: Int, pkg: String?, token: String?) = 0.also { consumed += token }
        /**
         * The buy-intent calls answer with empty bundles; the tests hand purchases to
         * `UserModel.processPurchase` directly instead.
         */
        override fun getBuyIntent(v: Int, pkg: String?, sku: String?, type: String?, payload: String?) = Bundle()
        override fun getBuyIntentExtraParams(v: Int, pkg: String?, sku: String?, type: String?, payload: String?, extras: Bundle?) = Bundle()
        override fun getBuyIntentToReplaceSkus(v: Int, pkg: String?, old: List<String>?, sku: String?, type: String?, payload: String?) = Bundle()
        override fun stub(v: Int, pkg: String?, type: String?) = 0
    }

    /** The purchase Checkout hands on once the store's receipt has passed its signature check. */
    private fun purchase(sku: String, token: String): Purchase =
        Purchase::class.java.getDeclaredConstructor(String::class.java, String::class.java).apply { isAccessible = true }.newInstance(
            """{"orderId":"GPA.$token","packageName":"com.draletec.totescan","productId":"$sku","purchaseTime":1,"purchaseState":0,"purchaseToken":"$token"}""",
            "store-signature")

    /**
     * Reads the signed-in user's sheet list from the backend as JSON objects.
     */
    private fun sheets() = api("rt" to "gpl", *session())["res"].asJsonArray.map { it.asJsonObject }

    @Test
    @Config(shadows = [PrintJobs::class])
    fun myLabelsListsTheSheetsAndOpensEachPdfToPrint() {
        signIn()
        val empty = launch(MyLabelsListActivity::class.java)
        // With no purchases, loading ends with an empty list.
        waitUntil("no sheets") { empty.findViewById<ProgressBar>(R.id.progressBarMyLabels).visibility != View.VISIBLE }
        assertEquals(0, empty.findViewById<RecyclerView>(R.id.recyclerViewMyLabels).adapter!!.itemCount)
        // The answer that comes while another screen is in front shows on return.
        val answers = notifications(NotificationType.MyLabelsResponse)
        // The screen is paused while the answer arrives; the wait below ends once the answer's
        // notification has been sent.
        val away = held { controller(MyLabelsListActivity::class.java).pause() }
        waitUntil("the answer") { answers.isNotEmpty() }
        away.resume()
        shadowOf(Looper.getMainLooper()).idle()
        // On resume the answer held back while paused is shown: spinner hidden, list still empty.
        assertEquals(View.INVISIBLE, away.get().findViewById<ProgressBar>(R.id.progressBarMyLabels).visibility)
        assertEquals(0, away.get().findViewById<RecyclerView>(R.id.recyclerViewMyLabels).adapter!!.itemCount)

        // Records a 5-sheet purchase receipt with its signature for the user's profile, which adds
        // one sheet.
        api("rt" to "cdr", *session(), "rd" to purchase("totescan_5_sheet", "tok-5").data, "sig" to "store-signature", "prid" to UserModel.getUserProfGUID())
        val sheet = sheets().single()
        val screen = launch(MyLabelsListActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewMyLabels)
        waitUntil("sheets") { list.adapter != null }
        val row = rows(list).single()
        // The single row shows only the sheet's creation time, formatted by
        // `ToteScanApp.getDateTime`.
        assertEquals(listOf(ToteScanApp.getDateTime(sheet["created"].asString)), texts(row))

        row.performClick()
        val viewer = follow(screen)
        // Opening the row downloads the sheet's PDF into the app's files folder under the sheet's
        // file name.
        val file = File(viewer.filesDir, sheet["file"].asString)
        // Five pages match the 5-sheet pack that was recorded.
        waitUntil("pdf") { viewer.findViewById<PDFView>(R.id.pdfView).pageCount == 5 }
        assertTrue(file.isFile)

        // A sheet the server has no file for is not stored.
        val missing = launch(PdfViewerActivity::class.java, Intent().putExtra(INTENT_EXTRA_PDF_URL, "missing.pdf"))
        waitUntil("the server's answer") { missing.findViewById<ProgressBar>(R.id.progresspdfviewer).visibility == View.INVISIBLE }
        // Waits until no OkHttp request thread is left, so the failed download has been fully
        // handled before the file is checked.
        waitUntil("the answer to be handled") { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        assertFalse(File(missing.filesDir, "missing.pdf").exists())

        // Reopening a stored file shows its five pages with the spinner already hidden.
        val again = launch(PdfViewerActivity::class.java, Intent().putExtra(INTENT_EXTRA_PDF_URL, file.name))
        assertEquals("${file.name}: 5 page(s)", again.findViewById<PDFView>(R.id.pdfView).text)
        assertEquals(View.INVISIBLE, again.findViewById<ProgressBar>(R.id.progresspdfviewer).visibility)

        // Menu item 0 prints; the job name and adapter land in `PrintJobs.jobs`.
        shadowOf(again).clickMenuItem(0)
        val (name, document) = PrintJobs.jobs.single()
        assertEquals("ToteScan Document", name)
        val printed = File.createTempFile("printed", ".pdf")
        // Writing all pages to a temporary file must give the stored PDF byte for byte.
        document.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE), CancellationSignal(), null)
        assertArrayEquals(file.readBytes(), printed.readBytes())
    }

    @Test
    fun buyLabelsOffersTheShopOrInAppWhereBillingIsUnavailable() {
        signIn()
        loadUserInfo()
        val main = launch(MainTotesActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.actionBuyLabels)
        // The neutral button opens the label shop page in a browser view.
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        val shop = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://www.label-store.example/shop/?id=2", shop.dataString)

        shadowOf(main).clickMenuItem(R.id.actionBuyLabels)
        // The positive button opens the in-app screen, which ends with no products when no billing
        // service is bound.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val inApp = follow(main)
        waitUntil("billing answer") { inApp.findViewById<ProgressBar>(R.id.progressBarInApp).visibility != View.VISIBLE }
        assertEquals(0, inApp.findViewById<ListView>(R.id.listViewInAppProducts).count)
        shadowOf(inApp).clickMenuItem(0)
        // Buying with nothing selected is refused and records no sheet.
        waitForBar(inApp, "You must select an item to buy first")
        assertEquals(0, sheets().size)
    }

    @Test
    fun aPurchaseIsRecordedConsumedAndConfirmed() {
        signIn()
        loadUserInfo()
        val store = PaidStore()
        // Binding the stub under the store's component name makes the app's billing connection
        // reach it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "Billing"), store)
        val inApp = launch(InAppActivity::class.java)
        val products = inApp.findViewById<ListView>(R.id.listViewInAppProducts)
        waitUntil("products") { products.count == 2 }
        // Each product row reads as price, a dash, and the title without its bracketed app name.
        assertEquals(listOf("$1.99 - 5 sheets", "$1.99 - 10 sheets"), (0..1).map { products.getItemAtPosition(it) })

        // The backend can't be reached: the user is told, and nothing is consumed.
        val backend = System.getProperty("totescan.backend")
        // Port 1 on the local host refuses connections, so recording the purchase fails; the
        // `finally` block restores the backend address even if the wait fails.
        System.setProperty("totescan.backend", "http://127.0.0.1:1/api.php")
        try {
            UserModel.processPurchase(purchase("totescan_10_sheet", "tok-10"))
            waitUntil("failure") { ShadowToast.getTextOfLatestToast() == "We were unable to process this purchase" }
        } finally {
            System.setProperty("totescan.backend", backend)
        }

        UserModel.processPurchase(purchase("totescan_10_sheet", "tok-10"))
        waitUntil("confirmation") { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) }.orEmpty().contains("Purchase Successful") }
        waitUntil("consumed") { store.consumed.isNotEmpty() }
        // Collapsing to a set checks that tok-10 is the only token consumed, after the earlier
        // failed attempt consumed nothing.
        assertEquals(setOf("tok-10"), store.consumed.toSet())
        // The purchase is recorded in the backend as one sheet.
        assertEquals(1, sheets().size)
    }
}
