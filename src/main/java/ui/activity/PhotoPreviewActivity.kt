/*
 * Shows a swipeable pager of the image URLs passed in the launching intent, opening at a requested
 * position. A "current/total" label is kept in step with the pager as pages change.
 */
package ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import adapter.PhotoPagerAdapter
import com.bh.aimeng.app.R
import widget.PhotoViewPager

@SuppressLint("SetTextI18n")
class PhotoPreviewActivity : AppCompatActivity() {
    private lateinit var photoPager: PhotoViewPager
    private lateinit var tvIndex: TextView
    private var index = 0
    private var imgUrls = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        photoPager = findViewById(R.id.pager_photo)
        tvIndex = findViewById(R.id.tv_index)

        // Both extras are optional: without "imgUrls" the list stays empty (label "1/0"), and a
        // missing "index" reads as 0.
        intent.extras?.let { bundle ->
            bundle.getSerializable("imgUrls")?.let {
                imgUrls = it as ArrayList<String>
            }

            index = bundle.getInt("index")
        }
        photoPager.adapter = PhotoPagerAdapter(this@PhotoPreviewActivity, imgUrls)
        photoPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Positions are zero-based, so page 2 of 5 shows "3/5".
            override fun onPageSelected(position: Int) {
                tvIndex.text = "${position + 1}/${imgUrls.size}"
            }

        })

        // The label is set directly afterwards because the initial label does not rely on this
        // listener firing.
        photoPager.currentItem = index
        tvIndex.text = "${photoPager.currentItem + 1}/${imgUrls.size}"

    }


    /**
     * The View parameter fits the signature of an XML onClick handler; it is not used.
     */
    fun turnBack(view: View) {
        finish()
    }
}
