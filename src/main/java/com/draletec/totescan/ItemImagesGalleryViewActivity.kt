/*
 * Shows a swipeable gallery of item images passed in by the launching intent, opening at a
 * requested image. onCreate reads the image array and start index, wires an
 * ImagesSliderPagerAdapter into the ViewPager and sets up a close button that finishes the
 * activity. onResume then moves the pager to the stored index, which happens only after the
 * adapter has been set.
 */
package com.draletec.totescan

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class ItemImagesGalleryViewActivity : AppCompatActivity() {
    lateinit var adapter: PagerAdapter
    lateinit var m_images: Array<String>

    private var m_imgIdx: Int = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_images_gallery)

        // Read parameters provided by intent that opened this activity
        val intent = intent
        // Falls back to the first image (index 0) when the caller sends no index.
        m_imgIdx = intent.getIntExtra("INTENT_EXTRA_IMAGE_IDX", 0)
        m_images = intent.getStringArrayExtra("INTENT_EXTRA_IMAGES_ARRAY")

        //Initializing the adapter
        adapter = ImagesSliderPagerAdapter(applicationContext, m_images)
        //Finding the viewpager
        val pager = findViewById<ViewPager>(R.id.imagesViewPager)
        //Setting adapter to the pager
        pager.setAdapter(adapter)

        val fabClose = findViewById<View>(R.id.fab_close)
        fabClose.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    public override fun onResume() {
        super.onResume()

        val pager = findViewById<ViewPager>(R.id.imagesViewPager)
        // The index is never updated on swipe, so every resume jumps back to the starting image
        // rather than the last one viewed.
        pager.setCurrentItem(m_imgIdx)
    }
}
