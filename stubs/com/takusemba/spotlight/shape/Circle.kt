// Stand-in for the Spotlight 1.x library (com.takusemba:spotlight, not served): a small working
// replacement with just the members the app calls.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

/** The form a target's spotlight takes around its point. */
interface Shape {
    fun draw(canvas: Canvas, point: PointF, paint: Paint)
    fun contains(point: PointF, x: Float, y: Float): Boolean
}

class Circle(private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, point: PointF, paint: Paint) {
        canvas.drawCircle(point.x, point.y, radius, paint)
    }

    override fun contains(point: PointF, x: Float, y: Float): Boolean =
        (x - point.x) * (x - point.x) + (y - point.y) * (y - point.y) <= radius * radius
}
