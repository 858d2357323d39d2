/*
 * Displays the activity_alexa_info layout; it holds no state and handles no input.
 */
package com.draletec.totescan

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class AlexaInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alexa_info)
    }
}
