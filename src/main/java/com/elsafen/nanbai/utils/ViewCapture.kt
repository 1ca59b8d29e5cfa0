package com.elsafen.nanbai.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object ViewCapture {

    /**
     * Draws the view into a bitmap of its size; a view not laid out yet is measured and laid out
     * at its wanted size first.
     */
    fun capture(view: View): Bitmap {
        if (view.width == 0 || view.height == 0) {
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(spec, spec)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
