package com.draletec.totescan

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The app's start: launches the manifest's launcher activity, follows the screens it opens and
 * prints the one that ends up showing. `mvn -q test -Dtest=AppStartTest` runs it.
 */
class AppStartTest : AppTest() {
    @Test
    fun freshInstallStartsAtRegistration() {
        val context = RuntimeEnvironment.getApplication()
        var screen: Activity = launch(Class.forName(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className) as Class<Activity>)
        while (startedClass(screen) != null) {
            screen = follow(screen)
        }
        println("Showing ${screen.javaClass.simpleName} \"${screen.title}\": ${texts(screen.window.decorView)}")
        assertEquals(RegisterEmailActivity::class.java, screen.javaClass)
    }
}
