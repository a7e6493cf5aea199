/*
 * Pairs a typeface with its font's metadata, held as a ByteBuffer.
 */
package emoji

import android.graphics.Typeface
import java.nio.ByteBuffer

class EmojiRepo(val typeface: Typeface, val metadata: ByteBuffer)
