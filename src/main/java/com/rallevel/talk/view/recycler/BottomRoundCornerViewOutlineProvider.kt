/*
 * Outline provider that rounds only the bottom-left and bottom-right corners by radius.
 */
package com.rallevel.talk.view.recycler

class BottomRoundCornerViewOutlineProvider(radius: Float) : RoundCornerViewOutlineProvider(false, false, true, true, radius)
