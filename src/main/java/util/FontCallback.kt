package util

import android.graphics.Typeface

fun interface FontCallback {
    fun onFontRetrieved(typeface: Typeface)
}
