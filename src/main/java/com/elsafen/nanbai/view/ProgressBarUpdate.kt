/*
 * Progress bar that draws its own percentage label centred over the bar. setProgress rebuilds the
 * label before passing the value to the bar, and onDraw paints that label over the standard
 * drawing.
 */
package com.elsafen.nanbai.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * 类描述：  自定义webview的logo加载
 */
class ProgressBarUpdate : ProgressBar {
    private var paint: Paint? = null
    private var text: String? =null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaint()
    }

    private fun initPaint() {
        paint = Paint()
        paint!!.color = Color.WHITE
        paint!!.textSize = 28f
    }

    @SuppressLint("DrawAllocation")
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = Rect()
        paint!!.getTextBounds(this.text, 0, this.text!!.length, rect)
        // Text bounds are measured from the baseline origin, so subtracting the bounds' centre
        // centres the text box; for example, height 40 with bounds top -20 and bottom 0 gives
        // centerY -10 and baseline y 30.
        val x = width / 2 - rect.centerX()
        val y = height / 2 - rect.centerY()
        canvas.drawText(this.text, x.toFloat(), y.toFloat(), paint)
    }


    @Synchronized override fun setProgress(progress: Int) {
        setText(progress)
        super.setProgress(progress)
    }

    private fun setText(progress: Int) {
        // Integer division truncates: progress 1 with max 3 gives 33, so the label shows 33%.
        val i = progress * 100 / max
        this.text = "$i%"
    }
}
