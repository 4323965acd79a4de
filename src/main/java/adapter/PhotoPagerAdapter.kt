/*
 * Backs a ViewPager with one ImageView per URL, made when the pager asks for a page and removed
 * when the pager drops it.
 */
package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide

/** One page an image URL, each loaded into its ImageView with Glide. */
class PhotoPagerAdapter(private val context: Context, private val urls: List<String>) : PagerAdapter() {

    override fun getCount() = urls.size

    /**
     * The key that instantiateItem returns is the ImageView itself, so a page matches only its own
     * view.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Glide loads asynchronously into the view, which is already added to the pager.
        Glide.with(context).load(urls[position]).into(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
