/*
 * Covers linking a voice service to the account from the settings screen. The link screens show a
 * six-digit code, the test posts it to the backend as the voice service would, and the screens
 * then move to success while the settings row turns to unlink. Unlinking asks for confirmation and
 * removes the device. With nothing linked, unlinking is expected to send nothing: a throwaway
 * loopback HTTP server records the first form field of each request, and the user-info refresh
 * must be the first to arrive.
 */
package com.draletec.totescan

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.UserModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test

class AlexaTest : AppTest() {
    /** The voice service completing a link with the code the user gave it. */
    private fun voiceServiceLinks(code: String) {
        // device_id is fixed, so one link adds exactly one device, which linkedDevices reports as
        // 1.
        val body = FormBody.Builder().add("link_code", code).add("device_id", "echo-kitchen").build()
        // The reply is closed unread; only the backend's side effect matters.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "/alexa/link").post(body).build()).execute().close()
    }

    /** The link/unlink row, once the list is laid out with no redraw pending (user info may arrive meanwhile). */
    private fun linkRow(settings: SettingsActivity): View {
        val list = settings.findViewById<RecyclerView>(R.id.recyclerViewSettings)
        // The row's position is looked up by type in the adapter's list, so the test does not
        // depend on row order.
        val position = (list.adapter as SettingsListAdapter).list.indexOfFirst { it.type == SettingsListAdapter.VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK }
        var row: View? = null
        // rows lays the list out on each try. The holder at the position stays null until the row
        // exists.
        waitUntil("row") { rows(list); row = list.findViewHolderForAdapterPosition(position)?.itemView; row != null }
        return row!!
    }

    /**
     * Counts the linked_devices entries in a fresh user info reply.
     */
    private fun linkedDevices() = api("rt" to "gu", *session())["userinfo"].asJsonObject["linked_devices"].asJsonArray.size()

    @Test
    fun linkingShowsACodeAndEndsOnceTheVoiceServiceUsesIt() {
        signIn()
        loadUserInfo()
        val controller = controller(SettingsActivity::class.java)
        val settings = controller.get()
        linkRow(settings).performClick()
        // The settings screen is paused while the link screens are in front, and resumed after
        // success, as returning to it would.
        controller.pause()
        val stepOne = follow(settings)
        stepOne.findViewById<Button>(R.id.alexa_link_one_start_button).performClick()
        val stepTwo = follow(stepOne)
        val code = stepTwo.findViewById<TextView>(R.id.textViewAlexaLinkCode)
        // The code comes from the backend, and six digits show that it has loaded.
        waitUntil("link code") { code.text.matches(Regex("\\d{6}")) }

        voiceServiceLinks(code.text.toString())
        // The second screen starts the success screen only after it learns the code was used, so
        // the wait is allowed 15 seconds.
        waitUntil("linked", 15000) { startedClass(stepTwo) == AlexaSuccessActivity::class.java.name }
        val success = follow(stepTwo)
        // Reaching success also closes step one.
        waitUntil("step one closes") { stepOne.isFinishing }
        success.findViewById<Button>(R.id.alexa_link_success_continue_button).performClick()
        controller.resume()
        assertEquals(listOf("Unlink your Amazon Alexa"), texts(linkRow(settings)))
        assertEquals(1, linkedDevices())
        // The settings screen is taken through the rest of its lifecycle before the test ends.
        controller.pause().stop().destroy()
    }

    @Test
    fun unlinkingAsksThenDropsTheLink() {
        signIn()
        // The link is made before the settings screen opens, so the row starts as unlink.
        voiceServiceLinks(api("rt" to "alc", *session())["link_code"].asString)
        loadUserInfo()
        val settings = launch(SettingsActivity::class.java)
        assertEquals(listOf("Unlink your Amazon Alexa"), texts(linkRow(settings)))
        linkRow(settings).performClick()
        // Confirms the dialog. The row turns back to link once the backend answers.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil("link row") { texts(linkRow(settings)) == listOf("Link with Amazon Alexa") }
        assertEquals(0, linkedDevices())
    }

    @Test
    fun unlinkingWhenNothingIsLinkedSendsNothing() {
        signIn()
        loadUserInfo()
        // Holds each request's body up to its first &, which is the rt field when it is sent
        // first, as in "rt=gu".
        val sent = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free loopback port.
        val recorder = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request gets status 200 with no body, since -1 means no response body follows.
        recorder.createContext("/") { ex -> sent += String(ex.requestBody.readBytes()).substringBefore('&'); ex.sendResponseHeaders(200, -1); ex.close() }
        recorder.start()
        // The backend address is saved here and restored in finally, so the test leaves it as it
        // found it.
        val backend = System.getProperty("totescan.backend")
        System.setProperty("totescan.backend", "http://127.0.0.1:${recorder.address.port}/api.php")
        try {
            // poll takes the first request to arrive, and that must be the refresh. Any request
            // from unlinkAlexa that arrives first fails the test.
            UserModel.unlinkAlexa()
            UserModel.refreshInfo()
            assertEquals("rt=gu", sent.poll(10, TimeUnit.SECONDS))
        } finally {
            System.setProperty("totescan.backend", backend)
            recorder.stop(0)
        }
    }
}
