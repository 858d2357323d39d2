/*
 * Lets the user pick one of the in-app products in mSkuArray and buy it through the Checkout
 * billing library. onCreate starts the checkout, loads past purchases through HistoryLoader into
 * Adapter, and loads the inventory, whose InventoryCallback fills the list and records the tapped
 * row. The Buy menu item starts a purchase for that row and hands the result to
 * UserModel.processPurchase. A VerifyPurchaseResponse notification, observed only between onResume
 * and onPause, then consumes the token and, on success, shows a confirmation dialog. mInBuyProcess
 * blocks back, home and Buy until a purchase error or the consume result clears it.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.pd.chocobar.ChocoBar
import com.draletec.totescan.Model.UserModel
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Logger
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.Purchases
import org.solovyev.android.checkout.RequestListener

class InAppActivity : BaseActivity() {

    private var mInventoryCallback: InventoryCallback? = null
    private var mCheckout: ActivityCheckout? = null

    /**
     * Set when a purchase flow starts and cleared only by a purchase-flow error or by
     * ConsumeListener, so back, home and further Buy taps are ignored in between.
     */
    private var mInBuyProcess: Boolean = false

    /**
     * Reads the string extras isSuccess, ret and token. isSuccess counts as true only for the text
     * "true" in any case, and a missing or non-numeric ret makes parseInt throw.
     */
    var purchaseVerifyResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val wasSuccess = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
            val ret = Integer.parseInt(intent.getStringExtra("ret"))
            val tk = intent.getStringExtra("token")

            val token = tk.toString()
            if (wasSuccess) {
                // The purchase was verified, so it can be consumed and bought again
                consume(token)
                // Only ret == 1 posts the tote refresh and shows the dialog; any other value still
                // consumes the token but shows nothing.
                if (ret == 1) {
                    runOnUiThread {
                        val userInfo = HashMap<String, String>()
                        val ctx = ToteScanApp.applicationContext()
                        NotificationCenter.postNotification(ctx, NotificationType.ToteToRefresh, userInfo)

                        showPurchaseOkDialog()
                    }
                }
            }
            else {
                runOnUiThread {
                    ToteScanApp.showInfoToast("We were unable to process this purchase")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app)

        // Stored in the companion so the nested InventoryCallback, which holds no activity
        // reference, can hide it.
        mProgressBar = findViewById(R.id.progressBarInApp)

        // Routes library log calls through BillingLogger on the main thread; onDestroy puts back a
        // default logger.
        Billing.setLogger(Billing.newMainThreadLogger(BillingLogger()))

        val adapter = Adapter()

        val progressView = findViewById<ProgressBar>(R.id.progressBarInApp)
        progressView.visibility = View.VISIBLE

        // start() runs before the whenReady and loadInventory calls below, which both use this
        // checkout.
        this.mCheckout = Checkout.forActivity(this, ToteScanApp.getBilling())
        this.mCheckout!!.start()

        val listView = findViewById<ListView>(R.id.listViewInAppProducts)
        this.mInventoryCallback = InventoryCallback(listView)

        // Runs once billing is ready; any past in-app purchases found are passed to
        // Adapter.update.
        this.mCheckout!!.whenReady(HistoryLoader(adapter))

        // Shows the progress bar; InventoryCallback.onLoaded hides it again.
        this.reloadInventory()
    }

    override fun onBackPressed() {
        // While a purchase is in progress the back key does nothing.
        if (!mInBuyProcess)
            super.onBackPressed()
    }

    override fun onPause() {
        // Paired with onResume, so verify responses that arrive while the activity is paused are
        // not received here.
        NotificationCenter.removeObserver(this, purchaseVerifyResponseReceiver);
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        NotificationCenter.addObserver(this,
                NotificationType.VerifyPurchaseResponse, purchaseVerifyResponseReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Swallowed during a purchase; otherwise control falls through to return false,
            // leaving the event unhandled here.
            android.R.id.home -> {
                if (mInBuyProcess)
                    return true
            }

            // Id 0 is the Buy item added in onCreateOptionsMenu.
            0 -> if (ToteScanApp.hasInternet()) {

                if (!mInBuyProcess) {

                    // -1 means no row has been tapped yet. The index matches mSkuArray because
                    // InventoryCallback builds its rows in that order; for example, tapping the
                    // second row gives 1 and the sku "totescan_10_sheet".
                    val currentIdx = (this.mInventoryCallback?.checkedItemIdx)!!
                    if (currentIdx != -1) {

                        val sku = mSkuArray[currentIdx]
                        mInBuyProcess = true
                        runOnUiThread { mProgressBar?.visibility = View.VISIBLE }
                        mCheckout!!.startPurchaseFlow(ProductTypes.IN_APP, sku, null, object : RequestListener<Purchase> {

                            override fun onSuccess(result: Purchase) {

                                // After success the flag and progress bar stay on; ConsumeListener
                                // clears them once the verified token is consumed.
                                mCheckout!!.whenReady(object : Checkout.EmptyListener() {
                                    override fun onReady(requests: BillingRequests) {
                                        UserModel.processPurchase(result)
                                    }
                                })
                            }

                            // A failed flow ends the buy state at once.
                            override fun onError(response: Int, e: Exception) {
                                mInBuyProcess = false
                                runOnUiThread { mProgressBar?.visibility = View.INVISIBLE }
                            }
                        })
                    } else {
                        ChocoBar.builder().setActivity(this).setText("You must select an item to buy first").setDuration(0).orange().show()
                    }
                }
            } else {
                ChocoBar.builder().setActivity(this).setText("This action requires an internet connection").setDuration(0).red().show()
            }

            else -> return super.onOptionsItemSelected(item)
        }

        // Reached for Buy and for home when not buying; false leaves the item unconsumed.
        return false
    }

    /**
     * Either outcome reloads the inventory.
     */
    private fun <T> makeRequestListener(): RequestListener<T> {
        return object : RequestListener<T> {

            override fun onSuccess(result: T & Any) {
                reloadInventory()
            }

            override fun onError(response: Int, e: Exception) {
                reloadInventory()
            }
        }
    }

    /**
     * Waits for billing to be ready, then consumes the token. ConsumeListener ends the buy state
     * whatever the result.
     */
    fun consume(token: String) {
        this.mCheckout!!.whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                requests.consume(token, ConsumeListener())
            }
        })
    }

    /**
     * Both outcomes clear mInBuyProcess and hide the progress bar; errors also go through
     * EmptyRequestListener's own handling first.
     */
    internal inner class ConsumeListener : EmptyRequestListener<Any>() {

        override fun onSuccess(result: Any) {
            mInBuyProcess = false
            runOnUiThread { mProgressBar?.visibility = View.INVISIBLE }
        }

        override fun onError(response: Int, e: Exception) {
            super.onError(response, e)
            mInBuyProcess = false
            runOnUiThread { mProgressBar?.visibility = View.INVISIBLE }
        }
    }

    internal inner class Adapter() {

        private var mPurchases: Purchases? = null

        /**
         * An empty list is ignored. Otherwise the list is kept and only its first purchase is sent
         * to UserModel.processPurchase once billing is ready, with the progress bar shown.
         */
        fun update(purchases: Purchases) {

            val items = purchases.list
            if (items.size > 0) {
                this.mPurchases = purchases

                val purchase = purchases.list[0]

                val checkout = mCheckout!!
                checkout.whenReady(object : Checkout.EmptyListener() {
                    override fun onReady(requests: BillingRequests) {
                        runOnUiThread { mProgressBar?.visibility = View.VISIBLE }
                        UserModel.processPurchase(purchase)
                    }
                })
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val buy = menu?.add(0, 0, 0, "Buy")
        buy!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    /**
     * A copy of mSkuArray in the same order, used as the SKU list of the inventory request.
     */
    private val inAppSkus: List<String>
        get() = mSkuArray.toList()

    private fun reloadInventory() {
        findViewById<ProgressBar>(R.id.progressBarInApp).visibility = View.VISIBLE

        // Asks for all purchases plus details of every in-app SKU. The result goes to
        // mInventoryCallback, which onCreate sets before the first call here.
        val request = Inventory.Request.create()
        request.loadAllPurchases()
        request.loadSkus(ProductTypes.IN_APP, inAppSkus)
        mCheckout!!.loadInventory(request, mInventoryCallback as Inventory.Callback)
    }

    /**
     * Nested rather than inner, so it reaches the progress bar and SKUs only through the companion
     * object. checkedItemIdx keeps the last tapped row and stays -1 until one is tapped.
     */
    class InventoryCallback(val lv: ListView) : Inventory.Callback {
        var checkedItemIdx: Int = -1

        override fun onLoaded(products: Inventory.Products) {

            if (mProgressBar != null) {
                mProgressBar!!.visibility = View.INVISIBLE
            }

            val product = products.get(ProductTypes.IN_APP)
            // When in-app products are unsupported the list gets no adapter, so no row can be
            // tapped and Buy reports that nothing is selected.
            if (!product.supported) {
                return
            }

            val list = ArrayList<String>()
            for (sku in mSkuArray) {
                val pSku = product.getSku(sku)
                // Row text is the price, then " - ", then the title, e.g. "$4.99 - 5 Sheets". A
                // SKU missing from the result gives "null - null" rather than being skipped.
                list.add(pSku?.price + " - " + pSku?.displayTitle)
            }

            val array = list.toTypedArray()

            val adapter = ArrayAdapter<String>(lv.context, android.R.layout.simple_list_item_1, array)
            lv.adapter = adapter

            lv.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapter: AdapterView<*>, v: View, position: Int, arg3: Long) {
                    checkedItemIdx = position
                    lv.setItemChecked(position, true)
                }
            }
        }
    }

    /**
     * Checks purchase-history support first, and only when that check succeeds fetches all in-app
     * purchases and passes them to the adapter. Errors from the fetch are ignored.
     */
    private class HistoryLoader (private val mAdapter: Adapter) : Checkout.EmptyListener(), RequestListener<Purchases> {

        override fun onReady(requests: BillingRequests) {
            requests.isGetPurchaseHistorySupported(ProductTypes.IN_APP, object : EmptyRequestListener<Any>() {

                override fun onSuccess(result: Any) {
                    requests.getAllPurchases(ProductTypes.IN_APP, this@HistoryLoader)
                }
            })
        }

        override fun onSuccess(purchases: Purchases) {
            mAdapter.update(purchases)
        }

        override fun onError(response: Int, e: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards the result to the checkout so the flow begun by startPurchaseFlow can finish
        // and call its listener.
        mCheckout!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Stops the checkout started in onCreate and swaps the main-thread BillingLogger for a new
        // default logger.
        this.mCheckout!!.stop()
        Billing.setLogger(Billing.newLogger())
        super.onDestroy()
    }

    fun showPurchaseOkDialog() {

        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Purchase Successful")
        alertDialog.setMessage("We sent you an email with a link to download a PDF file containing your ToteScan labels.\n\n" +
                "You will need to print these, cut the labels out, and tape them to the tote or container you want to itemize.\n\n" +
                "You can also go to (Settings-->My ToteScan labels) to download, and optionally print all of your label documents.")

        // The handler is empty; pressing the AlertDialog button dismisses the dialog by itself.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                { _: DialogInterface?, _: Int ->
                }
        )

        alertDialog.setCanceledOnTouchOutside(true)
        // Called after setCanceledOnTouchOutside, so the dialog ends up not cancelable and the
        // back key won't close it; OK is the way out.
        alertDialog.setCancelable(false)
        alertDialog.setOnCancelListener { }
        alertDialog.show()
    }

    /**
     * Every override passes its level letter, tag, message and throwable to log, which never uses
     * level or msg.
     */
    @Suppress("UNUSED")

    internal class BillingLogger : Logger {

        // Only reads the message of errors reported by Checkout; nothing is written out
        private fun log(level: String, tag: String, msg: String, e: Throwable?) {

            if (tag != "Checkout")
                return

            if (e == null)
                return

            e.message
        }

        override fun v(tag: String, msg: String) {
            log("v", tag, msg, null)
        }

        override fun v(tag: String, msg: String, e: Throwable) {
            log("v", tag, msg, e)
        }

        override fun d(tag: String, msg: String) {
            log("d", tag, msg, null)
        }

        override fun d(tag: String, msg: String, e: Throwable) {
            log("d", tag, msg, e)
        }

        override fun i(tag: String, msg: String) {
            log("i", tag, msg, null)
        }

        override fun i(tag: String, msg: String, e: Throwable) {
            log("i", tag, msg, e)
        }

        override fun w(tag: String, msg: String) {
            log("w", tag, msg, null)
        }

        override fun w(tag: String, msg: String, e: Throwable) {
            log("w", tag, msg, e)
        }

        override fun e(tag: String, msg: String) {
            log("e", tag, msg, null)
        }

        override fun e(tag: String, msg: String, e: Throwable) {
            log("e", tag, msg, e)
        }
    }

    companion object {
        /**
         * Shared by all instances; set in onCreate and read by InventoryCallback, which can't
         * reach activity fields.
         */
        var mProgressBar: ProgressBar? = null
        /**
         * Order matters, since list rows and checkedItemIdx both index into this list.
         */
        val mSkuArray = arrayListOf("totescan_5_sheet", "totescan_10_sheet")
    }
}
