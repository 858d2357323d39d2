/*
 * Sets up the form in onCreate, either from a Gson-decoded ToteItem (edit) or from a blank one for
 * the given tote (add). Beside the gallery adapter it keeps two lists: mAddImages holds local
 * files still to upload, and mDelImages holds uploaded photos to delete. Permission checks go
 * through Dexter listeners, and the photo listener calls launchCamera. A scanned code comes back
 * in onActivityResult and is sent to pullProductInfo. showPreFilledData then shows whatever the
 * mAmazon fields hold. doSave passes the form and both photo lists to ToteItemsModel.
 */
package com.draletec.totescan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.UserModel
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.pd.chocobar.ChocoBar
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import device.camera.CameraDevice
import java.io.File
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Adds an item to a tote (INTENT_EXTRA_TOTE_GUUID, request 106) or edits one
 * (INTENT_EXTRA_TOTE_ITEM_OBJ as JSON, request 105): title, description, quantity and up to
 * MAX_PHOTOS photos from the camera or a product lookup by barcode. The save result arrives through
 * ItemInfoUpdatedReceiver, which closes the screen.
 */
class ItemEditAddActivity : AppCompatActivity(), ItemDetailPhotosAdapter.OnPhotoItemClickedListener {
    lateinit var toteItem: ToteItem
    /**
     * Set when a scan result starts a lookup, and cleared at the start of showPreFilledData.
     */
    var mInAmazonScan = false
    var mAmazonTitle = ""
    /**
     * While empty, a save keeps the item's current produrl (see doSave).
     */
    var mAmazonProdURL = ""
    /**
     * showPreFilledData adds this to the gallery only when mAddImages already holds the same
     * string.
     */
    var mAmazonImgUrl = ""
    /** Local files to upload with the next save. */
    var mAddImages: MutableList<String> = ArrayList()
    /** Uploaded photos the user removed, sent as delimages. */
    private val mDelImages = ArrayList<String>()
    /**
     * True when the item JSON extra is present. On save it chooses updateItemInfo over
     * newToteItem.
     */
    private var mIsEdit = false
    private val itemInfoUpdatedReceiver = ItemInfoUpdatedReceiver(this)

    /**
     * Looked up on each access, so it is only usable after onCreate has set the adapter.
     */
    private val photosAdapter: ItemDetailPhotosAdapter
        get() = findViewById<RecyclerView>(R.id.itemEditAddPhotosRecyclerView).adapter as ItemDetailPhotosAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_edit_add)

        val itemJson = intent.getStringExtra(INTENT_EXTRA_TOTE_ITEM_OBJ)
        mIsEdit = itemJson != null
        var pics: List<String> = emptyList()
        if (itemJson != null) {
            // The decoded item is the base that doSave copies its unchanged fields from.
            toteItem = Gson().fromJson(itemJson, ToteItem::class.java)
            title = "Edit Item"
            findViewById<EditText>(R.id.textItemTitle).setText(toteItem.title)
            findViewById<EditText>(R.id.editTextDescription).setText(toteItem.description)
            findViewById<EditText>(R.id.textQuantity).setText(toteItem.quantity.toString())
            // pics is itself a JSON array string of photo names. It is decoded into the gallery's
            // starting list, and an empty string means no photos.
            if (toteItem.pics.isNotEmpty()) {
                pics = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                    .adapter<List<String>>(List::class.java).fromJson(toteItem.pics)!!
            }
        } else {
            // The add path needs the tote guid extra, and !! throws if neither extra was given.
            // Quantity starts at 1 and the other given fields are empty, so pics decodes to
            // nothing.
            toteItem = ToteItem(intent.getStringExtra(INTENT_EXTRA_TOTE_GUUID)!!, "", 1, "", "", "", "", "", "", "")
            title = "Add Item"
            findViewById<EditText>(R.id.textQuantity).setText("1")
        }

        val recyclerView = findViewById<RecyclerView>(R.id.itemEditAddPhotosRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val adapter = ItemDetailPhotosAdapter(recyclerView, pics, true)
        adapter.setOnPhotoItemClickedListener(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.buttonItemEditAddPhoto).setOnClickListener {
            // The gallery count includes uploaded and new photos, so 3 stored plus 2 new (5)
            // blocks another.
            if (photosAdapter.itemCount >= MAX_PHOTOS) {
                ChocoBar.builder().setActivity(this).setText("An item can have up to $MAX_PHOTOS photos")
                    .setDuration(0).orange().show()
            } else {
                // Storage is asked for together with the camera. The listener takes a photo only
                // if both are granted.
                Dexter.withContext(this)
                    .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(ValidatePhotoPermissionsListener(this))
                    .check()
            }
        }
        findViewById<Button>(R.id.buttonItemEditScanBarcode).setOnClickListener {
            Dexter.withContext(this)
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(ValidateBarcodePermissionsListener(this))
                .check()
        }

        // Registered here and removed in onDestroy, so a save result still arrives while the
        // screen is paused.
        NotificationCenter.addObserver(this, NotificationType.ItemInfoUpdated, itemInfoUpdatedReceiver)
    }

    override fun onDestroy() {
        NotificationCenter.removeObserver(this, itemInfoUpdatedReceiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item id 0 is the one matched in onOptionsItemSelected.
        menu?.add(0, 0, Menu.NONE, "Save")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 0) {
            doSave()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun doSave() {
        // Trimming makes a title of only spaces count as empty.
        val title = findViewById<EditText>(R.id.textItemTitle).text.toString().trim()
        // The quantity must parse as an Int: "2" passes, while "" or "2.5" give null and block the
        // save.
        val quantity = findViewById<EditText>(R.id.textQuantity).text.toString().toIntOrNull()
        if (title.isEmpty() || quantity == null) {
            ChocoBar.builder().setActivity(this).setText("An item needs a title and a quantity")
                .setDuration(0).orange().show()
            return
        }
        // If the model is already saving, a second tap does nothing and shows no message.
        if (ToteItemsModel.isUpdatingItem) return
        if (!ToteScanApp.hasInternet()) {
            ChocoBar.builder().setActivity(this).setText("This action requires an internet connection")
                .setDuration(0).red().show()
            return
        }
        findViewById<ProgressBar>(R.id.progressBarAddEditItem).visibility = View.VISIBLE
        // The copy keeps every field of the loaded item except quantity, description and title.
        // produrl is replaced too, when a product was looked up.
        val item = ToteItem(
            toteItem.tote_guid, toteItem.search, quantity, mAmazonProdURL.ifEmpty { toteItem.produrl },
            toteItem.created, findViewById<EditText>(R.id.editTextDescription).text.toString(), title,
            toteItem.uuid, toteItem.pics, toteItem.rec_id, toteItem.location, toteItem.proftitle
        )
        if (mIsEdit) {
            // An edit sends the uploaded photos to delete and the new local files. A new item only
            // has files to add.
            ToteItemsModel.updateItemInfo(item, mDelImages.toTypedArray(), mAddImages.toTypedArray())
        } else {
            ToteItemsModel.newToteItem(item, mAddImages.toTypedArray())
        }
    }

    /**
     * Takes a photo with the camera into a local file, which is uploaded on save.
     */
    fun launchCamera() {
        // This is the same cache folder that downloadPictureToFile writes to. The time-based name
        // keeps two photos from sharing a file.
        val dir = File(cacheDir, "camera")
        dir.mkdirs()
        val photo = File(dir, "image_not_uploaded_" + System.currentTimeMillis() + ".jpg")
        // Only a true result adds the path, and false leaves both lists unchanged.
        if (CameraDevice.takePicture(photo)) {
            addPhoto(photo.path)
        } else {
            ChocoBar.builder().setActivity(this).setText("No photo was taken").setDuration(0).orange().show()
        }
    }

    private fun addPhoto(path: String) {
        mAddImages.add(path)
        // mAddImages and the gallery hold the same path string. That is how onPhotoItemClicked
        // tells local photos from uploaded ones.
        photosAdapter.addItemToList(path)
        photosAdapter.notifyDataSetChanged()
    }

    /**
     * Tapping a photo removes it: a local one is no longer uploaded, an uploaded one is deleted on
     * save.
     */
    override fun onPhotoItemClicked(idx: Int) {
        // A negative index is ignored.
        if (idx < 0) return
        val photo = photosAdapter.getItemByIdx(idx)
        // remove returns false for a photo not added in this session, so it is an uploaded one and
        // is queued for deletion. A just-taken photo is only dropped from the upload list.
        if (!mAddImages.remove(photo)) {
            mDelImages.add(photo)
        }
        photosAdapter.deleteItemFromList(idx)
        photosAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val code = data?.getStringExtra(TOTESCANNER_ACTIVITY_RESULT)
        // Only a successful scan that carries a code starts the lookup. A cancelled scan changes
        // nothing.
        if (requestCode == TOTESCANNER_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && code != null) {
            mInAmazonScan = true
            findViewById<ProgressBar>(R.id.progressBarAddEditItem).visibility = View.VISIBLE
            pullProductInfo(code)
        }
    }

    /**
     * Looks the scanned product barcode up on the backend (rt "pli"); PullProductInfoCallback
     * handles the reply.
     */
    private fun pullProductInfo(upc: String) {
        val body = FormBody.Builder()
            .add("rt", "pli")
            .add("uuid", UserModel.getUserUUID())
            .add("authuuid", UserModel.getUserAuthUUID())
            .add("upc", upc)
            .build()
        // enqueue returns at once, and PullProductInfoCallback runs later on an OkHttp thread.
        OkHttpClient().newCall(Request.Builder().url(BACKEND_URL).post(body).build())
            .enqueue(PullProductInfoCallback(this))
    }

    /**
     * Downloads a product picture into a local file to upload with the item. Runs on the caller's
     * (worker) thread; returns the file's path, or "" when it can't be fetched.
     */
    fun downloadPictureToFile(src: String): String {
        return try {
            // The call blocks the thread. use closes the response on every path, including the
            // early return for a status outside 200–299.
            OkHttpClient().newCall(Request.Builder().url(src).build()).execute().use { response ->
                if (!response.isSuccessful) return ""
                val dir = File(cacheDir, "camera")
                dir.mkdirs()
                val file = File(dir, "image_not_uploaded_product_" + System.currentTimeMillis() + ".jpg")
                // The whole body is read into memory before it is written.
                file.writeBytes(response.body!!.bytes())
                file.path
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Shows the looked-up product: its title (unless keepTitle and one is typed), its link and its
     * picture. A product that wasn't found leaves the fields as they are.
     */
    fun showPreFilledData(found: Boolean, keepTitle: Boolean) {
        // The flag is cleared and the spinner hidden before the found check, so a failed lookup
        // still ends the busy state.
        mInAmazonScan = false
        findViewById<ProgressBar>(R.id.progressBarAddEditItem).visibility = View.INVISIBLE
        if (!found) return
        val titleView = findViewById<EditText>(R.id.textItemTitle)
        // With keepTitle, a typed title wins: if "Mug" is typed it stays, and an empty field gets
        // mAmazonTitle.
        if (!keepTitle || titleView.text.isEmpty()) {
            titleView.setText(mAmazonTitle)
        }
        // Checking picsItemsList keeps a second call from showing the picture twice.
        if (mAmazonImgUrl.isNotEmpty() && mAddImages.contains(mAmazonImgUrl) && !photosAdapter.picsItemsList.contains(mAmazonImgUrl)) {
            photosAdapter.addItemToList(mAmazonImgUrl)
            photosAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Checked against the gallery count before any permissions are asked for.
         */
        const val MAX_PHOTOS = 5
    }
}
