package typeface

import android.content.Context
import android.graphics.Typeface
import fontload.FontInfo

/** Makes a typeface from the first font's file; null when it can't be made. */
class TypefaceFactory {
    fun create(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? =
        runCatching { Typeface.create(Typeface.createFromFile(fonts[0].uri.path), style) }.getOrNull()

    companion object {
        val impl = TypefaceFactory()
    }
}
