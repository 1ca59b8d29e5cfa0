package com.elsafen.nanbai.utils

import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import org.xml.sax.Attributes
import org.xml.sax.XMLReader

/**
 * Styles the text inside a custom tag by its color and size attributes, for example
 * <myfont color='red' size='42px'>¥59</myfont> with FontTagHandler("myfont").
 *
 * Html hands a TagHandler no attributes, so they are read from the element the XMLReader (the
 * framework's TagSoup parser) is opening, through its private fields.
 */
class FontTagHandler(private val tag: String) : Html.TagHandler {

    private var start = 0
    private var color: String? = null
    private var size: String? = null

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (!this.tag.equals(tag, ignoreCase = true)) return
        if (opening) {
            start = output.length
            val attributes = readAttributes(xmlReader)
            color = attributes?.getValue("color")
            size = attributes?.getValue("size")
        } else {
            val end = output.length
            if (end <= start) return
            color?.let {
                output.setSpan(ForegroundColorSpan(Color.parseColor(it)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A size such as "42px" is in pixels.
            size?.replace("px", "")?.trim()?.toIntOrNull()?.let {
                output.setSpan(AbsoluteSizeSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun readAttributes(xmlReader: XMLReader): Attributes? {
        return try {
            val elementField = xmlReader.javaClass.getDeclaredField("theNewElement")
            elementField.isAccessible = true
            val element = elementField.get(xmlReader) ?: return null
            val attsField = element.javaClass.getDeclaredField("theAtts")
            attsField.isAccessible = true
            attsField.get(element) as? Attributes
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
