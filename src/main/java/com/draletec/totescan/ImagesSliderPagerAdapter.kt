/*
 * A PagerAdapter whose page objects are the inflated views themselves. instantiateItem inflates a
 * page, starts a Picasso load of PHOTO_BASE_URL plus the photo name and adds the page to the
 * container. destroyItem removes that same view, and isViewFromObject matches by identity.
 */
package com.draletec.totescan

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

/**
 * One gallery page per photo name, each loaded at full size from the backend's photo base.
 */
class ImagesSliderPagerAdapter(private val context: Context, private val photos: Array<String>) : PagerAdapter() {

    override fun getCount(): Int = photos.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(R.layout.images_slider_item, container, false)
        // If picassoWithCache is null, the page is still added, just with no image loaded.
        ToteScanApp.picassoWithCache?.load(PHOTO_BASE_URL + photos[position])?.into(page.findViewById<ImageView>(R.id.imageViewSlider))
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
