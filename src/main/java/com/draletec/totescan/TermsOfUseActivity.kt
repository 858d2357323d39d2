/*
 * Shows the bundled terms text in a TextView when the screen is created, reading the whole asset
 * into memory in one go.
 */
package com.draletec.totescan

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.text.Charsets

class TermsOfUseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, or the textViewTOU lookup below finds no view.
        setContentView(R.layout.activity_tou)


        // Set the text from the bundled asset file.
        val inputStream = assets.open("tou_privacy_sep_2018.txt")
        // The buffer is sized from available(), then one read call fills it before the stream is
        // closed.
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()

        val text = String(buffer, Charsets.UTF_8)
        findViewById<TextView>(R.id.textViewTOU).text = text

    }
}
