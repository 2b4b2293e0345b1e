/*
 * A ViewPager whose swiping can be turned off: while canScroll is false, both touch overrides
 * return false without calling the superclass, so no page drag ever starts.
 */
package com.velmerex.usholli.other

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class ScrollableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var canScroll = true

    fun setCanScroll(canScroll: Boolean) {
        this.canScroll = canScroll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = canScroll && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = canScroll && super.onTouchEvent(ev)
}
