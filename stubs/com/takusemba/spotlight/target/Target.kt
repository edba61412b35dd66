// Stand-in for the Spotlight 1.x library (com.takusemba:spotlight, not served): a small working
// replacement with just the members the app calls.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.Shape

/** One place that the spotlight shows, with its explanation. */
interface Target {
    val point: PointF
    val shape: Shape
    val title: String
    val description: String
}

class SimpleTarget private constructor(
    override val point: PointF, override val shape: Shape,
    override val title: String, override val description: String
) : Target {

    /**
     * This stub ignores the activity; the library builds the target's text view from it.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        private var point = PointF()
        private var shape: Shape = Circle(100f)
        private var title = ""
        private var description = ""

        fun setPoint(x: Float, y: Float) = apply { point = PointF(x, y) }
        fun setShape(shape: Shape) = apply { this.shape = shape }
        fun setTitle(title: String) = apply { this.title = title }
        fun setDescription(description: String) = apply { this.description = description }
        fun build() = SimpleTarget(point, shape, title, description)
    }
}
