/*
 * Checks the ad banner on a tote screen. A code that the backend ties to the acme sponsor shows a
 * banner, and each of the three choices behind it starts the expected intent and logs an event for
 * that sponsor. A plain tote keeps the ad view GONE. The second test also runs a
 * PullAdInfoResponseTask by hand with a result whose only image is 728x90.
 */
package com.draletec.totescan

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdTest : AppTest() {
    /**
     * This is the sponsor id the backend attaches to the label, and the logged events are matched
     * against it.
     */
    private val acme = "5b0c3f4e-8a21-4d7e-9c3b-1f2a6d7e8a01"

    @Test
    fun aSponsoredToteShowsItsBannerAndEachChoiceIsLoggedAndOpened() {
        signIn()
        loadUserInfo()
        val code = UUID.randomUUID().toString()
        // The code is tied to acme before the tote screen opens, so opening the screen fetches
        // that ad.
        server.sponsorLabel(code, acme)
        val tote = openTote(code)
        // Picasso hands finished images on after a delay on its own looper, which runs on the test's clock.
        waitUntil("banner") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); tote.findViewById<View>(R.id.adView).visibility == View.VISIBLE }
        val banner = tote.findViewById<ImageView>(R.id.adImageView)
        assertNotNull(banner.drawable)

        val choices = listOf(Triple(Intent.ACTION_VIEW, "https://ads.example/acme-storage", "adweb"),
            Triple(Intent.ACTION_DIAL, "tel:+15550100101", "adcall"),
            Triple(Intent.ACTION_SENDTO, "smsto:+15550100102", "adtext"))
        // Each triple's index is the dialog item clicked, so the list must follow the dialog's
        // item order.
        choices.forEachIndexed { i, (action, uri, event) ->
            banner.performClick()
            // The dialog is a platform AlertDialog, not the appcompat one clickDialog expects, so
            // it is clicked through its shadow.
            shadowOf(latestDialog() as android.app.AlertDialog).clickOnItem(i)
            val opened = shadowOf(tote).nextStartedActivity
            assertEquals(action, opened.action)
            // Joining the scheme and the scheme-specific part compares tel: and smsto: URIs, which
            // have no authority, in the same way as the web address.
            assertEquals(uri, "${opened.data!!.scheme}:${opened.data!!.schemeSpecificPart}")
            // Events are logged over the network, so each one is waited for paired with the
            // sponsor id.
            waitUntil("$event logged") { server.events().contains(event to acme) }
        }
    }

    @Test
    fun aToteWithoutAnAdShowsNoBanner() {
        signIn()
        loadUserInfo()
        val tote = openTote(makeTote("Plain", "Shed"))
        // The tote has no items, so the empty message shows once loading ends.
        waitUntil("tote") { tote.findViewById<TextView>(R.id.textViewNoItems).visibility == View.VISIBLE }
        assertEquals(View.GONE, tote.findViewById<View>(R.id.adView).visibility)
        // An ad without a banner of the size shown leaves the ad hidden.
        PullAdInfoResponseTask(PullAdInfoCallback(tote), AdInfoResult(1, listOf(AdInfo(images = """[{"size":"728x90","img":"https://ads.example/b.png"}]""")))).run()
        // The idle runs whatever the task posted before the ad view is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, tote.findViewById<View>(R.id.adView).visibility)
    }
}
