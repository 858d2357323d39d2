/*
 * Shows the user's label sheets in a vertical list with dividers. onCreate registers a receiver
 * for MyLabelsResponse, shows the spinner and asks UserModel for the sheets. The receiver hides
 * the spinner, parses the JSON body into MyLabelsTop and binds its res list to
 * MyLabelsListAdapter. Tapping a row opens PdfViewerActivity on that sheet's file. On failure it
 * shows a toast chosen by connectivity and closes the screen.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.draletec.totescan.Model.UserModel
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class MyLabelsListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_labels);

        var linearLayoutManager = LinearLayoutManager(this);
        findViewById<RecyclerView>(R.id.recyclerViewMyLabels).layoutManager = linearLayoutManager;

        findViewById<RecyclerView>(R.id.recyclerViewMyLabels).addItemDecoration(
            DividerItemDecoration(
                findViewById<RecyclerView>(R.id.recyclerViewMyLabels).getContext(),
                DividerItemDecoration.VERTICAL
            )
        );



        // Registered here and removed in onDestroy, so a response that arrives while another
        // screen is in front is still handled.
        NotificationCenter.addObserver(this, NotificationType.MyLabelsResponse, labelsInfoResponseReceiver);
        findViewById<ProgressBar>(R.id.progressBarMyLabels).visibility = View.VISIBLE;
        // The request goes out only after the observer above is in place, so its reply has a
        // receiver.
        UserModel.getLabelSheets();
    }



    override fun onDestroy() {
        NotificationCenter.removeObserver(this, labelsInfoResponseReceiver);
        super.onDestroy();
    }

    /**
     * Reads the "isSuccess" and "body" string extras posted with MyLabelsResponse.
     */
    var labelsInfoResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            findViewById<ProgressBar>(R.id.progressBarMyLabels).visibility = View.INVISIBLE;

            var isSuccess: String? = intent.getStringExtra("isSuccess");
            var bodyResponse: String? = intent.getStringExtra("body");

            // toBoolean on a nullable string is true only for "true" in any letter case, so a
            // missing extra (null) or "false" takes the failure branch.
            if (isSuccess.toBoolean()) {
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter: JsonAdapter<MyLabelsTop> = moshi.adapter(MyLabelsTop::class.java)

                // Fields absent from the body, nt and res, take the defaults declared in
                // MyLabelsTop.
                var myLabelsInfo: MyLabelsTop = jsonAdapter.fromJson(bodyResponse)!!;

                val myLabelsAdapter = MyLabelsListAdapter(findViewById<RecyclerView>(R.id.recyclerViewMyLabels), myLabelsInfo.res);
                var myLabelsListView = findViewById<RecyclerView>(R.id.recyclerViewMyLabels);
                myLabelsListView.adapter = myLabelsAdapter;
                // This is set in the same callback as the adapter, before rows are created on the
                // next layout pass; the adapter needs it then.
                myLabelsAdapter.setOnLabelsItemClickedListener(object: MyLabelsListAdapter.OnLabelsItemClickedListener {
                    override fun onLabelsItemClicked(idx: Int) {

                        // idx is the holder's adapter position, so it indexes the same list the
                        // adapter shows.
                        var itemObj: MyLabelItem = myLabelsAdapter.list.get(idx);
                        val intent = Intent(myLabelsListView.getContext(), PdfViewerActivity::class.java).apply {
                            putExtra("INTENT_EXTRA_PDF_URL", itemObj.file);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                    }
                });


            }
            else {
                // call failed
                if (ToteScanApp.hasInternet()) {
                    ToteScanApp.showInfoToast("We were unable to retrieve your ToteScan labels");
                    finish();
                }
                else {
                    ToteScanApp.showInfoToast("This action requires an internet connection");
                    finish();
                }
            }
        }
    }

}
