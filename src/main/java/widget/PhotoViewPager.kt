package widget

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

/** The ViewPager of the photo preview. */
class PhotoViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
