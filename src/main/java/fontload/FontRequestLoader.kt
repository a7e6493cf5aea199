package fontload

import android.content.Context
import android.net.Uri
import emoji.EmojiRepo
import java.io.File

class FontInfo(val uri: Uri, val resultCode: Int)

interface LoadCallback {
    fun onLoaded(repo: EmojiRepo)
    fun onFailed(error: Throwable)
}

/** Fetches the font of a file uri and reports the result to its callback once. */
class FontRequestLoader(val context: Context, val uri: Uri) {
    val lock = Any()
    var callback: LoadCallback? = null

    fun fetchFonts() = FontInfo(uri, if (File(uri.path ?: "").canRead()) 0 else 1)

    fun finish() = synchronized(lock) { callback = null }
}
