package com.draletec.totescan

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.draletec.totescan.Model.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AccountTest : AppTest() {
    private fun enterEmail(email: String, agree: Boolean = true): RegisterEmailActivity {
        val screen = launch(RegisterEmailActivity::class.java)
        screen.findViewById<EditText>(R.id.register_email_text_view).setText(email)
        screen.findViewById<CheckBox>(R.id.checkBoxTOU).isChecked = agree
        screen.findViewById<Button>(R.id.register_email_next_button).performClick()
        return screen
    }

    private fun enterCode(screen: RegisterEmailActivity, code: (String) -> String): RegisterCodeActvity {
        val email = screen.findViewById<EditText>(R.id.register_email_text_view).text.toString()
        waitUntil("code screen") { startedClass(screen) != null }
        val codeScreen = follow(screen) as RegisterCodeActvity
        codeScreen.findViewById<EditText>(R.id.register_code_text_view).setText(code(email))
        codeScreen.findViewById<Button>(R.id.register_code_next_button).performClick()
        return codeScreen
    }

    @Test
    fun signUpLandsOnTheMainListWithTheFirstProfile() {
        val codeScreen = enterCode(enterEmail("new.user@example.com")) { server.lastCode(it)!! }
        waitUntil("congrats") { startedClass(codeScreen) != null }
        val congrats = follow(codeScreen)
        congrats.findViewById<Button>(R.id.register_congrats_verbose_button).performClick()
        val main = follow(congrats) as MainTotesActivity
        waitUntil("profiles") { main.findViewById<Spinner>(R.id.spinnerMainTotesProfile).adapter != null }
        val spinner = main.findViewById<Spinner>(R.id.spinnerMainTotesProfile)
        assertEquals("Home", spinner.selectedItem)
        assertEquals("(Manage Profiles)", spinner.adapter.getItem(spinner.adapter.count - 1))
        assertEquals("Home", UserModel.getUserProfName())
    }
}
