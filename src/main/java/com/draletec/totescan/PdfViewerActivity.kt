/*
 * Displays a PDF whose relative name arrives in the INTENT_EXTRA_PDF_URL extra, reading it from
 * the app's internal files directory or, when it is missing, downloading it from PDF_BASE_URL plus
 * that name, saving it under the same name and then showing it. Every use of the name goes through
 * resolvePdfFile, so loading, saving and printing all reach the same file inside filesDir. A
 * toolbar Print item hands that local file to the system print service.
 */
package com.draletec.totescan

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class PdfViewerActivity : AppCompatActivity() {

    /**
     * Kept after onCreate so the menu handler and the download callback can resolve the same file
     * again.
     */
    var pdfFilename: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfviewer)

        pdfFilename = intent.getStringExtra("INTENT_EXTRA_PDF_URL")!!

        val filename = resolvePdfFile(pdfFilename)
        // A name that escapes filesDir, such as one with ../ segments, ends the activity before
        // anything is loaded or fetched.
        if (filename == null) {
            finish()
            return
        }
        // A successful earlier download is reused from disk, so no network request is made.
        if (filename.exists()){
            findViewById<PDFView>(R.id.pdfView).fromFile(filename)
                .load()
        } else{
            // Download it from the server
            findViewById<ProgressBar>(R.id.progresspdfviewer).visibility = View.VISIBLE
            downloadFileAsync(PDF_BASE_URL +
                    intent.getStringExtra("INTENT_EXTRA_PDF_URL"))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Id 0 is the Print item created in onCreateOptionsMenu.
            0 -> {
                val filename = resolvePdfFile(pdfFilename) ?: return false
                doPrint(filename)
                return false
            }
        }

        return super.onOptionsItemSelected(item);
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        var item = menu?.add(0, 0, Menu.NONE, "Print")
        item!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true
    }

    /**
     * Both paths are canonicalized so .. segments collapse before the prefix check; "docs/a.pdf"
     * becomes base/docs/a.pdf and is returned, while "../x.pdf" lands beside base and yields null.
     * The added separator also rejects base itself and sibling folders whose names only start with
     * base's name.
     */
    private fun resolvePdfFile(name: String): File? {
        val base = applicationContext.applicationContext.filesDir.canonicalFile
        val file = File(base, name).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    fun downloadFileAsync( downloadUrl:String)
    {
        val client = OkHttpClient()
        val request = okhttp3.Request.Builder()
            .url(downloadUrl)
            .build()
        // enqueue runs these callbacks on a background thread, which is why each view change is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(object: Callback {
            // A failed request only hides the spinner; no file is written and the view stays
            // empty.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.progresspdfviewer).visibility = View.INVISIBLE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.progresspdfviewer).visibility = View.INVISIBLE
                }
                // The name is resolved again, and nothing is written if it falls outside filesDir or
                // the server answered with an error status instead of the file.
                val filename = resolvePdfFile(pdfFilename) ?: return
                if (!response.isSuccessful) { response.close(); return }
                filename.canWrite()
                // The whole body is read into memory and written over the target, which becomes
                // the copy found by onCreate next time.
                FileOutputStream(filename).use { it.write(response.body!!.bytes()) }
                //Update UI Thread
                runOnUiThread {
                    findViewById<PDFView>(R.id.pdfView).fromFile(filename)
                        .load()
                }
            }
        })
    }

    /**
     * The print framework calls onLayout and then onWrite; the PDF is passed through unchanged
     * rather than re-rendered for the chosen paper or page ranges.
     */
    fun doPrint(pdfFile: File) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(getString(R.string.app_name) + " Document", object :
            PrintDocumentAdapter() {
            override fun onWrite(
                pageRanges: Array<PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                var input: InputStream? = null
                var output: OutputStream? = null
                try {
                    input = FileInputStream(pdfFile)
                    output = FileOutputStream(destination?.fileDescriptor)
                    val buf = ByteArray(1024)
                    var bytesRead: Int
                    // Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes
                    // writes of 1024, 1024 and 452.
                    while (input.read(buf).also { bytesRead = it } != -1) {
                        output.write(buf, 0, bytesRead)
                    }
                    // Reports all pages as written whatever ranges were asked for, matching the
                    // unaltered copy.
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback?.onWriteFailed(e.message)
                } finally {
                    try {
                        input?.close()
                        output?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                // A cancelled request is answered with onLayoutCancelled and nothing else.
                if (cancellationSignal!!.isCanceled) {
                    callback?.onLayoutCancelled()
                    return
                }
                val documentInfo = PrintDocumentInfo.Builder("Name of file")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()
                // true marks the layout as changed, so the framework goes on to request a write.
                callback?.onLayoutFinished(documentInfo, true)
            }
        }, null)
    }


}
