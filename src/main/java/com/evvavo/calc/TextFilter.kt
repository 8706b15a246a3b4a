package com.evvavo.calc

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a number within integerDigits digits before the point and decimalDigits after it. The
 * grouping commas that the amount's focus-loss formatting writes are not counted. A refused change
 * leaves the text as it was.
 */
class TextFilter(integerDigits: Int, decimalDigits: Int) : InputFilter {

    private val pattern = Regex("\\d{0,$integerDigits}(\\.\\d{0,$decimalDigits})?")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString())
        return if (pattern.matches(result.toString().replace(",", ""))) null else dest.subSequence(dstart, dend)
    }
}
