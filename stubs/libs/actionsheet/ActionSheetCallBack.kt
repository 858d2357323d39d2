// Stand-in for the khoiron ActionSheet library's callback interface (not served by any registry here).
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface

interface ActionSheetCallBack {
    fun data(data: String, position: Int)
}
