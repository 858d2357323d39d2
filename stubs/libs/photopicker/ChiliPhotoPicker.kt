// Stand-in for ChiliPhotoPicker (lv.chi.photopicker, not served by any registry here): the app only sets it
// up with its image loader and file-provider authority, which are kept for the picker.
package lv.chi.photopicker

import lv.chi.photopicker.loader.ImageLoader

object ChiliPhotoPicker {
    lateinit var loader: ImageLoader
    lateinit var authority: String

    fun init(loader: ImageLoader, authority: String) {
        this.loader = loader
        this.authority = authority
    }
}
