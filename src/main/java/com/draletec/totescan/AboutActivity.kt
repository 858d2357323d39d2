/*
 * Fills the about screen once in onCreate: the name view gets the app_name string, and the version
 * view gets "Version " followed by the installed package's versionName from the package manager.
 */
package com.draletec.totescan

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the app's name and version.
 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.textViewAboutName).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.textViewAboutVersion).text =
            "Version " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
