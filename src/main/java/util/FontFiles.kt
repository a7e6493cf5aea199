package util

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** Maps a font file read-only; null when it can't be opened. */
object FontFiles {
    fun map(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openFileDescriptor(uri, "r")?.use {
            val channel = FileInputStream(it.fileDescriptor).channel
            channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
        }
    } catch (e: IOException) {
        null
    }
}

/** Finds the `meta` table in an OpenType font's table directory. */
object MetadataReader {
    private const val META = 0x6D657461

    fun read(buffer: ByteBuffer): ByteBuffer {
        val tables = buffer.getShort(4).toInt() and 0xFFFF
        for (i in 0 until tables) {
            val record = 12 + 16 * i
            if (buffer.getInt(record) == META) {
                return buffer.slice(buffer.getInt(record + 8), buffer.getInt(record + 12))
            }
        }
        throw IOException("Cannot read metadata.")
    }
}

/** Cuts a section name to Trace's 127-character limit. */
object TraceSections {
    fun name(s: String) = s.take(127)
}

object Lists {
    fun of(vararg items: Any?): List<Any?> = items.toList()
}
