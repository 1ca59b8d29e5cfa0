package com.elsafen.nanbai.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Builds styled text piece by piece, for example
 * SpanBuilder.create().append("Price:¥99", red).size("Price:¥99", 16).into(textView).
 */
class SpanBuilder private constructor() {

    companion object {
        fun create(): SpanBuilder = SpanBuilder()
    }

    private val builder = SpannableStringBuilder()

    /**
     * Appends text, coloured when a colour is given.
     */
    fun append(text: String, color: Int? = null): SpanBuilder {
        val start = builder.length
        builder.append(text)
        if (color != null) {
            builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    /**
     * Sets the size, in sp, of the last appended occurrence of text; absent text changes nothing.
     */
    fun size(text: String, sizeSp: Int): SpanBuilder {
        val start = builder.lastIndexOf(text)
        if (start >= 0) {
            builder.setSpan(AbsoluteSizeSpan(sizeSp, true), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    fun into(textView: TextView?) {
        textView?.text = builder
    }
}
