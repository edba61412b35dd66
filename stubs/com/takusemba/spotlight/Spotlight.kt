// Stand-in for the Spotlight 1.x library (com.takusemba:spotlight, not served): a small working
// replacement with just the members the app calls. It lays an overlay over the activity that
// dims the screen, clears each target's shape around its point, shows the target's title and
// description, goes to the next target on a touch and reports its start and end.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.takusemba.spotlight.target.Target

interface OnSpotlightStateChangedListener {
    fun onStarted()
    fun onEnded()
}

class Spotlight private constructor(private val activity: Activity) {

    private var overlayColor = 0x99000000.toInt()
    private var duration = 1000L
    private var interpolator: TimeInterpolator? = null
    private var targets: List<Target> = emptyList()
    private var closedOnTouchedOutside = false
    private var listener: OnSpotlightStateChangedListener? = null

    companion object {
        fun with(activity: Activity) = Spotlight(activity)
    }

    fun setOverlayColor(@ColorRes color: Int) = apply { overlayColor = ContextCompat.getColor(activity, color) }
    fun setDuration(duration: Long) = apply { this.duration = duration }
    fun setAnimation(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }
    fun setTargets(targets: List<Target>) = apply { this.targets = targets }
    fun setClosedOnTouchedOutside(closed: Boolean) = apply { closedOnTouchedOutside = closed }
    fun setOnSpotlightStateListener(listener: OnSpotlightStateChangedListener) = apply { this.listener = listener }

    fun start() {
        if (targets.isEmpty()) return
        val view = SpotlightView()
        (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start()
        listener?.onStarted()
    }

    @SuppressLint("ViewConstructor")
    private inner class SpotlightView : FrameLayout(activity) {
        private var index = 0
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val text = TextView(activity).apply { setTextColor(Color.WHITE); setPadding(48, 48, 48, 48) }

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            showTarget()
        }

        private fun showTarget() {
            val target = targets[index]
            text.text = "${target.title}\n\n${target.description}"
            // the explanation goes to the half of the screen away from the point
            val below = target.point.y < resources.displayMetrics.heightPixels / 2
            (text.layoutParams as LayoutParams).gravity = if (below) Gravity.BOTTOM else Gravity.TOP
            text.requestLayout()
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(overlayColor)
            targets[index].shape.draw(canvas, targets[index].point, clear)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action != MotionEvent.ACTION_UP) return true
            val target = targets[index]
            if (closedOnTouchedOutside || target.shape.contains(target.point, event.x, event.y)) {
                if (++index < targets.size) {
                    showTarget()
                } else {
                    (parent as ViewGroup).removeView(this)
                    listener?.onEnded()
                }
            }
            return true
        }
    }
}
