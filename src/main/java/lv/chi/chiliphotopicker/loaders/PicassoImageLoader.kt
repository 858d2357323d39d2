/*
 * Implements the photo picker's ImageLoader by loading each image through the app's shared Picasso
 * instance, resized to fit the view and center-cropped.
 */
package lv.chi.chiliphotopicker.loaders

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.draletec.totescan.ToteScanApp
import lv.chi.photopicker.loader.ImageLoader

class PicassoImageLoader : ImageLoader {
    override fun loadImage(context: Context, view: ImageView, uri: Uri) {
        // If the shared Picasso instance is null, the safe-call chain stops and the view is left
        // unchanged.
        ToteScanApp.picassoWithCache?.load(uri)?.fit()?.centerCrop()?.into(view)
    }
}
