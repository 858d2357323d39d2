// Stand-in for the PDF viewer (com.github.barteksc.pdfviewer.PDFView): the served fork renders with native
// pdfium, which this host can't load. This View reads the file, counts its pages and shows that it is loaded.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var pageCount = 0
        private set

    fun fromFile(file: File): Configurator = Configurator(file)

    inner class Configurator(private val file: File) {
        fun load() {
            val body = file.readBytes().toString(Charsets.ISO_8859_1)
            pageCount = Regex("/Type\\s*/Page(?![s\\w])").findAll(body).count()
            text = if (body.startsWith("%PDF")) "${file.name}: $pageCount page(s)" else "${file.name} is not a PDF"
        }
    }
}
