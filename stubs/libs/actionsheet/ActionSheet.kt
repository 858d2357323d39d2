// Stand-in for the khoiron ActionSheet library (not served by any registry here): a dialog listing the
// choices under a title, with a cancel entry, in the given colours. Picking a choice calls back data(item, position).
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack

class ActionSheet(private val context: Context, private val data: ArrayList<String>) {
    private var title = ""
    private var cancelTitle = "Cancel"
    private var colorTitle = Color.BLACK
    private var colorCancel = Color.RED
    private var colorData = Color.BLACK

    fun setTitle(title: String): ActionSheet { this.title = title; return this }
    fun setCancelTitle(title: String): ActionSheet { cancelTitle = title; return this }
    fun setColorTitleCancel(color: Int): ActionSheet { colorCancel = color; return this }
    fun setColorTitle(color: Int): ActionSheet { colorTitle = color; return this }
    fun setColorData(color: Int): ActionSheet { colorData = color; return this }

    fun create(callBack: ActionSheetCallBack): AlertDialog {
        val titleView = TextView(context).apply {
            text = title
            setTextColor(colorTitle)
            gravity = Gravity.CENTER
            setPadding(24, 24, 24, 24)
        }
        val adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, data) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply { setTextColor(colorData) }
        }
        val dialog = AlertDialog.Builder(context)
            .setCustomTitle(titleView)
            .setAdapter(adapter) { _, which -> callBack.data(data[which], which) }
            .setNegativeButton(cancelTitle, null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(colorCancel)
        return dialog
    }
}
