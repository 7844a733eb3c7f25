/*
 * Gives a view a rounded-rectangle outline where each corner can be rounded or left square.
 * setRoundRect always rounds every corner of the rectangle it gets, so the flags only choose which
 * edges sit flush with the view. The other edges stay outside the view.
 */
package com.rallevel.talk.view.recycler

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

open class RoundCornerViewOutlineProvider : ViewOutlineProvider {

    /**
     * Corner radius passed to setRoundRect; zero or negative leaves the outline as it was handed
     * in.
     */
    private val radius: Float
    private val leftTop: Boolean
    private val rightTop: Boolean
    private val leftBottom: Boolean
    private val rightBottom: Boolean

    /**
     * Rounds all four corners of the view.
     */
    constructor(radius: Float) : this(leftTop = true, rightTop = true, leftBottom = true, rightBottom = true, radius = radius)

    constructor(
            leftTop: Boolean,
            rightTop: Boolean,
            leftBottom: Boolean,
            rightBottom: Boolean,
            radius: Float
    ) : super() {
        this.leftTop = leftTop
        this.rightTop = rightTop
        this.leftBottom = leftBottom
        this.rightBottom = rightBottom
        this.radius = radius
    }

    override fun getOutline(view: View, outline: Outline) {
        if (radius > 0) {
            // Edges start pushed out by the radius so unselected corners fall outside the view.
            var left = -radius.toInt()
            var right = view.width + radius.toInt()
            var top = -radius.toInt()
            var bottom = view.height + radius.toInt()
            // Each flag pulls in both edges meeting at its corner, so diagonal pairs such as
            // leftTop with rightBottom round all four corners.
            if (leftTop) {
                top = 0
                left = 0
            }
            if (rightTop) {
                top = 0
                right = view.width
            }
            if (leftBottom) {
                left = 0
                bottom = view.height
            }
            if (rightBottom) {
                right = view.width
                bottom = view.height
            }

            // Example: a 100 by 40 view, radius 8 and only the top flags give rect 0,0,100,48, so
            // the bottom arcs lie below the view.
            outline.setRoundRect(left, top, right, bottom, radius)
        }
    }
}
