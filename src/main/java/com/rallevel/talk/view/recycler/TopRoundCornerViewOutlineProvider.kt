/*
 * Outline provider that rounds only the top-left and top-right corners by radius.
 */
package com.rallevel.talk.view.recycler

class TopRoundCornerViewOutlineProvider(radius: Float) : RoundCornerViewOutlineProvider(true, true, false, false, radius)
