/*
 * Drives the sign-up, profile, location, tote-editor and sign-out screens against the backend from
 * AppTest, and checks what each screen shows and which screen it starts next. Each test first
 * builds the backend state it needs through api calls carrying the session from signIn. It then
 * launches screens and moves between them with follow and forResult, and uses waitUntil to pump
 * the main looper until the asynchronous answers arrive. The rows, titles and totes helpers lay a
 * RecyclerView out before they read it, so they can be called at any point. Shared state lives in
 * UserModel and Prefs.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.UserModel
import com.draletec.totescan.backend.BackendServer
import com.pixplicity.easyprefs.library.Prefs
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    /**
     * Screens of earlier tests are never paused, so their receivers would still get this test's broadcasts; and an
     * answer to an earlier test's request can land after the reset. Both are dropped before the test starts.
     */
    private fun enterEmail(email: String, agree: Boolean = true): RegisterEmailActivity {
        // The method returns straight after the click, while the request is still in flight.
        // enterCode and the tests wait for the next screen or the bar themselves.
        val screen = launch(RegisterEmailActivity::class.java)
        screen.findViewById<EditText>(R.id.register_email_text_view).setText(email)
        // Passing agree as false leaves the terms box unticked, which is how the invalid-input
        // test gets the Terms of Use message.
        screen.findViewById<CheckBox>(R.id.checkBoxTOU).isChecked = agree
        screen.findViewById<Button>(R.id.register_email_next_button).performClick()
        return screen
    }

    private fun enterCode(screen: RegisterEmailActivity, code: (String) -> String): RegisterCodeActvity {
        // The email is read back from the field so that the code lambda can look up the code the
        // backend sent to that address.
        val email = screen.findViewById<EditText>(R.id.register_email_text_view).text.toString()
        // The email screen starts the code screen only after the backend answers, so the looper is
        // pumped until something has been started.
        waitUntil("code screen") { startedClass(screen) != null }
        // The cast throws if the email screen started a different screen.
        val codeScreen = follow(screen) as RegisterCodeActvity
        // code receives the email. Tests pass server.lastCode to type the right code, or prefix it
        // with 9 to type a wrong one.
        codeScreen.findViewById<EditText>(R.id.register_code_text_view).setText(code(email))
        codeScreen.findViewById<Button>(R.id.register_code_next_button).performClick()
        return codeScreen
    }

    /** Opens the screen caller started for a result, lets act use it, and hands its result back once it closes. */
    private fun <T : Activity> forResult(caller: Activity, act: (T) -> Unit) {
        // nextStartedActivityForResult takes the start request off the caller's queue, so the same
        // start cannot be handled twice.
        val next = shadowOf(caller).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val controller = controller(Class.forName(next.intent.component!!.className) as Class<T>, next.intent)
        // Idling runs what the screen posted during setup, so it has its content before act uses
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = controller.get()
        act(screen)
        // act may close the screen only after a backend answer, so this keeps polling rather than
        // checking once.
        waitUntil("${screen.javaClass.simpleName} to close") { screen.isFinishing }
        // The screen is taken through the rest of its lifecycle before its result is handed to the
        // caller.
        controller.pause().stop().destroy()
        // receiveResult calls the caller's onActivityResult with the screen's result code and
        // data. The idle that follows runs whatever the caller posts in response.
        shadowOf(caller).receiveResult(next.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types text into a name field and taps the Save item that typing brings up. */
    private fun save(screen: Activity, field: Int, text: String) {
        screen.findViewById<EditText>(field).setText(text)
        // clickMenuItem gives the screen a menu item whose id is 0, so this works only while the
        // screen's handler acts on that id. The text must be set first.
        shadowOf(screen).clickMenuItem(0)
    }

    private fun pick(list: ListView, text: String) {
        // first throws NoSuchElementException when no item equals text. Matching is by equality
        // with the adapter's item, so the items must be the strings themselves.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
        // performItemClick calls the list's OnItemClickListener with this position and id. The
        // view is built from the adapter because the list may not be laid out.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    private fun select(spinner: Spinner, position: Int) {
        // setSelection only records the position. The spinner reports the change to its listener
        // during layout, so it is measured, laid out at 600 by 100 and the looper is idled to
        // deliver the callback.
        spinner.setSelection(position)
        spinner.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        spinner.layout(0, 0, 600, 100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects every visible text of every row, in order. With rows "Home" and "Garage" that each
     * hold one title, the result is ["Home", "Garage"].
     */
    private fun titles(list: RecyclerView) = rows(list).flatMap { texts(it) }

    /**
     * mapNotNull skips rows that lack the tote title view, so only tote rows are compared.
     */
    private fun totes(list: RecyclerView) = rows(list).mapNotNull { it.findViewById<TextView>(R.id.textViewTotesRowTitle)?.text?.toString() }

    /**
     * Matches text anywhere visible in the screen's window, for messages that are not in the
     * message bar waitForBar reads.
     */
    private fun shows(activity: Activity, text: String) = waitUntil("\"$text\"") { text in texts(activity.window.decorView) }

    private fun addProfile(title: String): String {
        // session() spreads the uuid and authuuid pairs into the form fields.
        api("rt" to "ap", *session(), "title" to title)
        // The uuid is found by title in a fresh user info reply. If two profiles share the title,
        // first returns the one listed first; if none has it, first throws.
        return api("rt" to "gu", *session())["userinfo"].asJsonObject["profiles"].asJsonArray
            .map { it.asJsonObject }.first { it["title"].asString == title }["profile_uuid"].asString
    }

    private fun makeToteIn(profile: String, title: String) {
        // A random UUID gives a label code that no earlier test has used.
        val code = UUID.randomUUID().toString()
        // This works like AppTest.makeTote, but for the given profile rather than the active one:
        // the location is empty and the private flag is "0".
        api("rt" to "gti", *session(), "prid" to profile, "tid" to code)
        api("rt" to "et", *session(), "tid" to code, "title" to title, "loc" to "", "priv" to "0", "prid" to profile)
    }

    @Test
    fun signUpLandsOnTheMainListWithTheFirstProfile() {
        // lastCode gives the code the backend last made for the email. The !! fails the test if
        // none was sent.
        val codeScreen = enterCode(enterEmail("new.user@example.com")) { server.lastCode(it)!! }
        // The code screen starts the congrats screen only once the backend has accepted the code.
        waitUntil("congrats") { startedClass(codeScreen) != null }
        val congrats = follow(codeScreen)
        // A new address is expected to get the verbose button; an existing account gets the brief
        // one, as in the next test.
        congrats.findViewById<Button>(R.id.register_congrats_verbose_button).performClick()
        val main = follow(congrats) as MainTotesActivity
        // The spinner's adapter stays null until user info arrives, so a non-null adapter marks
        // the profiles as loaded.
        waitUntil("profiles") { main.findViewById<Spinner>(R.id.spinnerMainTotesProfile).adapter != null }
        val spinner = main.findViewById<Spinner>(R.id.spinnerMainTotesProfile)
        assertEquals("Home", spinner.selectedItem)
        // The last spinner entry is the management entry, not a profile.
        assertEquals("(Manage Profiles)", spinner.adapter.getItem(spinner.adapter.count - 1))
        assertEquals("Home", UserModel.getUserProfName())
    }

    @Test
    fun anExistingAccountGetsTheBriefCongrats() {
        // nanoTime keeps the address unique across tests that share the one backend.
        val email = "back${System.nanoTime()}@example.com"
        // The account is registered through the api first, so the app's sign-up below meets an
        // existing account.
        api("rt" to "gc", "e" to email)
        api("rt" to "rd", "e" to email, "c" to server.lastCode(email)!!, "fg" to "fg")
        val codeScreen = enterCode(enterEmail(email)) { server.lastCode(it)!! }
        waitUntil("congrats") { startedClass(codeScreen) != null }
        val congrats = follow(codeScreen)
        congrats.findViewById<Button>(R.id.register_congrats_brief_button).performClick()
        // Only the class that was started is checked; the main screen is never launched here.
        assertEquals(MainTotesActivity::class.java.name, startedClass(congrats))
        assertEquals(email, UserModel.getUserEmail())
    }

    @Test
    fun termsOfUseOpenFromTheEmailScreen() {
        val screen = launch(RegisterEmailActivity::class.java)
        screen.findViewById<TextView>(R.id.textViewTermsOfUse).performClick()
        val terms = follow(screen)
        assertTrue(terms.findViewById<TextView>(R.id.textViewTOU).text.startsWith("ToteScan Terms of Use"))
    }

    @Test
    fun anEmptyOrInvalidEmailOrUntickedTermsStayOnTheEmailScreen() {
        // Each case pairs an input of email and ticked box with the bar message expected. The
        // empty and the malformed emails are refused even with the terms ticked, and a valid email
        // is refused when the box is unticked.
        for ((input, message) in listOf(
            ("" to true) to "You must enter a valid email address",
            ("not-an-email" to true) to "The email you entered is not valid.",
            ("someone@example.com" to false) to "You must read and agree to the Terms of Use to continue")) {
            val screen = enterEmail(input.first, input.second)
            // waitForBar compares the exact bar text, so any other wording fails once the wait
            // times out.
            waitForBar(screen, message)
            assertNull(startedClass(screen))
        }
        // An error page in place of the server's answer is shown as a failure.
        serveErrorPages()
        // The request now reaches the error page, so the screen has to treat the reply as a
        // failure and hide its progress bar again.
        val screen = enterEmail("someone@example.com")
        waitForBar(screen, "There was an error in processing your request. Please try again.")
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.progressBarIndicator).visibility)
        assertNull(startedClass(screen))
    }

    @Test
    fun aWrongCodeIsShownAndTheCodeScreenStays() {
        // Prefixing 9 gives a string that differs from the code the backend sent.
        val codeScreen = enterCode(enterEmail("typo${System.nanoTime()}@example.com")) { "9" + server.lastCode(it) }
        waitForBar(codeScreen, "The code you entered was not valid. Please check your email again.")
        assertNull(startedClass(codeScreen))
        // A refused code leaves no account uuid stored.
        assertEquals("", Prefs.getString(APP_SETTINGS_UUID, ""))
        // An error page in place of the answer ends the wait the same way.
        serveErrorPages()
        // On the second try the request goes to the error page. The progress bar shows at the
        // click and turns INVISIBLE once the reply is handled.
        val progress = codeScreen.findViewById<View>(R.id.progressBarRegisterCodeIndicator)
        codeScreen.findViewById<Button>(R.id.register_code_next_button).performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        waitUntil("the error page's answer") { progress.visibility == View.INVISIBLE }
        assertNull(startedClass(codeScreen))
    }

    @Test
    fun startWhenSignedInGoesStraightToTheMainList() {
        // signIn stores the account as sign-up would, so StartActivity finds it and skips
        // registration.
        signIn()
        val main = follow(launch(StartActivity::class.java)) as MainTotesActivity
        val spinner = main.findViewById<Spinner>(R.id.spinnerMainTotesProfile)
        waitUntil("user info") { spinner.adapter != null }
        // A fresh account has one profile, Home, followed by the management entry.
        assertEquals(listOf("Home", "(Manage Profiles)"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
    }

    @Test
    fun mainSpinnerListsTheProfilesAndSwitchingReloadsTheList() {
        signIn()
        // Home's tote is made before launch, so the first load already includes it.
        makeTote("Box A")
        val main = launch(MainTotesActivity::class.java)
        val spinner = main.findViewById<Spinner>(R.id.spinnerMainTotesProfile)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_main_totes)
        waitUntil("Home's totes") { spinner.adapter != null && totes(list) == listOf("Box A") }
        // Garage and its tote are made after the screen has loaded, so the spinner still lists
        // only Home and the management entry.
        makeToteIn(addProfile("Garage"), "Box B")
        // Position 1 is therefore the management entry. Picking it opens the profile manager, and
        // the spinner falls back to position 0.
        select(spinner, 1)
        waitUntil("profile manager") { startedClass(main) == ManageProfilesActivity::class.java.name }
        assertEquals(0, spinner.selectedItemPosition)
        // Once the manager opens, the spinner is expected to be rebuilt from user info that now
        // includes Garage.
        follow(main)
        waitUntil("the new profile") { spinner.adapter.count == 3 }
        assertEquals(listOf("Home", "Garage", "(Manage Profiles)"), (0 until 3).map { spinner.adapter.getItem(it) })
        // getProfileIDByTitle gives the title's index in the profile list: 1 for Garage, and -1
        // for a title that is not a profile.
        assertEquals(1, UserModel.getProfileIDByTitle("Garage"))
        assertEquals(-1, UserModel.getProfileIDByTitle("Attic"))
        // Position 1 is now Garage, so selecting it switches profiles and the list reloads with
        // Box B only.
        select(spinner, 1)
        waitUntil("Garage's totes") { totes(list) == listOf("Box B") }
        assertEquals("Garage", UserModel.getUserProfName())
    }

    @Test
    fun settingsActiveProfileSwitchesTheMainList() {
        signIn()
        makeTote("Box A")
        makeToteIn(addProfile("Garage"), "Box B")
        // A controller is kept so the main screen can be paused and resumed later.
        val main = controller(MainTotesActivity::class.java)
        val list = main.get().findViewById<RecyclerView>(R.id.recyclerView_main_totes)
        // This waits for UserModel's load attempt as well as Home's tote, so the settings screen
        // opens with user info in place.
        waitUntil("Home's totes") { UserModel.triedLoading() && totes(list) == listOf("Box A") }
        shadowOf(main.get()).clickMenuItem(R.id.actionSettings)
        val settings = follow(main.get())
        val settingsList = settings.findViewById<RecyclerView>(R.id.recyclerViewSettings)
        // Each call lays the rows out again, so the row is found afresh after the result changes
        // its text.
        fun activeProfile() = rows(settingsList).first { texts(it).firstOrNull() == "Active Profile:" }
        activeProfile().performClick()
        // Picking Garage in the profile list returns it to the settings screen as the result.
        forResult<ProfilesListActivity>(settings) { pick(it.findViewById(R.id.listViewProfiles), "Garage") }
        assertEquals(listOf("Active Profile:", "Garage"), texts(activeProfile()))
        // Pausing and then resuming is how the test returns to the main screen, and the list is
        // expected to reload for the new active profile.
        main.pause().resume()
        waitUntil("Garage's totes") { totes(list) == listOf("Box B") }
    }

    @Test
    fun manageProfilesAddsRenamesAndDeletes() {
        signIn()
        val manage = launch(ManageProfilesActivity::class.java)
        val list = manage.findViewById<RecyclerView>(R.id.manage_profiles_recycler_view)
        // Waits for the first load, so the later title checks compare loaded rows.
        waitUntil("profiles") { list.adapter != null }
        shadowOf(manage).clickMenuItem(R.id.manage_profiles_add_menu_option)
        // The success bar shows on the add screen itself; forResult then waits for that screen to
        // close.
        forResult<EditAddProfileActivity>(manage) {
            save(it, R.id.textViewProfileName, "Garage")
            waitForBar(it, "Profile created successfully")
        }
        waitUntil("added profile") { titles(list) == listOf("Home", "Garage") }
        // Garage is made the active profile before the rename, so the test can check that the
        // rename carries over to the active profile name.
        UserModel.setActiveProfile(UserModel.getUserInfo().profiles[1].profile_uuid, "Garage")
        // Tapping the row opens the editor for that profile with its name filled in.
        rows(list)[1].performClick()
        forResult<EditAddProfileActivity>(manage) {
            assertEquals("Garage", it.findViewById<EditText>(R.id.textViewProfileName).text.toString())
            save(it, R.id.textViewProfileName, "Workshop")
            waitForBar(it, "Profile name saved successfully")
        }
        waitUntil("renamed profile") { titles(list) == listOf("Home", "Workshop") }
        // The renamed profile stays the active one, under its new name.
        assertEquals("Workshop", UserModel.getUserProfName())
        // Offline nothing is deleted, and the swiped row is put back.
        offline { assertEquals(0f, drag(list, 0).translationX) }
        // Back online, position 0 is Home, which holds no totes here. It is deleted and only
        // Workshop is left.
        swipe(list, 0, ItemTouchHelper.LEFT)
        waitForBar(manage, "Profile was deleted successfully")
        waitUntil("deleted profile") { titles(list) == listOf("Workshop") }
    }

    @Test
    fun aDuplicateNameOrDeletingAProfileWithTotesOrTheLastOneIsRefused() {
        signIn()
        // The tote keeps Home non-empty, so deleting Home is refused until the tote no longer
        // counts.
        val tote = makeTote("Box A")
        val manage = launch(ManageProfilesActivity::class.java)
        val list = manage.findViewById<RecyclerView>(R.id.manage_profiles_recycler_view)
        waitUntil("profiles") { list.adapter != null }
        shadowOf(manage).clickMenuItem(R.id.manage_profiles_add_menu_option)
        val add = follow(manage)
        // "home" clashes with "Home", so names are compared ignoring case, and the add screen
        // stays open.
        save(add, R.id.textViewProfileName, "home")
        waitForBar(add, "Profile name already exists")
        assertFalse(add.isFinishing)
        // Home is the only profile and still holds the tote, so the tote is the reason given for
        // the refusal.
        swipe(list, 0, ItemTouchHelper.LEFT)
        waitForBar(manage, "Profile cannot be deleted, it still contains items. Move the items first, then try to delete the profile")
        // After this request the tote no longer blocks the deletion, so the next swipe runs into
        // the last-profile rule instead.
        api("rt" to "ct", *session(), "tid" to tote)
        swipe(list, 0, ItemTouchHelper.LEFT)
        // This message is looked for anywhere in the window rather than in the bar.
        shows(manage, "You cannot delete your only remaining profile")
        assertEquals(listOf("Home"), titles(list))
    }

    @Test
    fun manageLocationsAddsAndDeletes() {
        signIn()
        val manage = launch(ManageLocationsActivity::class.java)
        val list = manage.findViewById<RecyclerView>(R.id.manage_locations_recycler_view)
        waitUntil("locations") { list.adapter != null }
        shadowOf(manage).clickMenuItem(R.id.manage_locations_add_menu_option)
        // Here the success bar appears on the manager after the result comes back, not on the add
        // screen.
        forResult<AddLocationActivity>(manage) { save(it, R.id.textViewLocationName, "Loft") }
        waitForBar(manage, "Location was added successfully")
        waitUntil("added location") { titles(list) == listOf("Loft") }
        // The tote uses Loft as its location, which blocks deleting Loft.
        val tote = makeTote("Box A", "Loft")
        swipe(list, 0, ItemTouchHelper.LEFT)
        shows(manage, "Location cannot be deleted. A tote is still using this location. First move the tote(s) in this location, then try to delete the location")
        // After this request the tote no longer uses Loft, so the final swipe succeeds.
        api("rt" to "ct", *session(), "tid" to tote)
        // Offline nothing is deleted, and the swiped row is put back.
        offline { assertEquals(0f, drag(list, 0).translationX) }
        // The offline drag left Loft in place.
        assertEquals(listOf("Loft"), titles(list))
        swipe(list, 0, ItemTouchHelper.LEFT)
        shows(manage, "Location was deleted successfully")
        waitUntil("deleted location") { titles(list).isEmpty() }
    }

    @Test
    fun toteEditorPicksFromTheUsersAndTheBuiltInLocations() {
        signIn()
        // Loft is added through the api before the editor opens.
        api("rt" to "al", *session(), "title" to "Loft")
        makeTote("Box A")
        // Loading user info brings UserModel up to date, Loft included, before the editor reads
        // its locations.
        loadUserInfo()
        // The profile's only tote is passed to the editor as its JSON text.
        val tote = api("rt" to "gt", *session(), "prid" to UserModel.getUserProfGUID())["res"].asJsonArray[0].toString()
        val edit = launch(EditToteActivity::class.java, Intent().putExtra(INTENT_EXTRA_TOTE_ITEM_OBJ, tote))
        edit.findViewById<TextView>(R.id.textViewEditToteLocation).performClick()
        forResult<LocationsListActivity>(edit) {
            val locations = it.findViewById<ListView>(R.id.listViewLocations)
            // The list starts with the management entry, then the user's locations, then the
            // built-in ones in the order asserted.
            assertEquals(listOf("(Manage Locations)", "Loft", "Attic", "Basement", "Closet", "Garage", "Office", "Shed", "Storage Unit"),
                (0 until locations.adapter.count).map { i -> locations.adapter.getItem(i) })
            pick(locations, "Loft")
        }
        assertEquals("Loft", edit.findViewById<TextView>(R.id.textViewEditToteLocation).text.toString())
        edit.findViewById<TextView>(R.id.textViewEditToteLocation).performClick()
        // Picking the management entry makes the editor start the location manager instead of
        // setting a location.
        forResult<LocationsListActivity>(edit) { pick(it.findViewById(R.id.listViewLocations), "(Manage Locations)") }
        assertEquals(ManageLocationsActivity::class.java.name, startedClass(edit))
    }

    @Test
    fun signOutFromSettingsReturnsToRegistration() {
        signIn()
        loadUserInfo()
        val settings = launch(SettingsActivity::class.java)
        // The sign-out button sits inside one of the settings rows; firstNotNullOf throws if no
        // row has it.
        rows(settings.findViewById(R.id.recyclerViewSettings)).firstNotNullOf { it.findViewById<Button>(R.id.buttonSignOut) }.performClick()
        // Signing out asks for confirmation, and the positive button confirms it.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val start = follow(settings)
        assertEquals(StartActivity::class.java, start.javaClass)
        // Signing out goes through StartActivity, which, with no account stored, sends the user on
        // to registration.
        assertEquals(RegisterEmailActivity::class.java.name, startedClass(start))
        assertEquals("", Prefs.getString(APP_SETTINGS_UUID, ""))
        assertEquals("", UserModel.getUserUUID())
    }
}
