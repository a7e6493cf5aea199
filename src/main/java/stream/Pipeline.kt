package stream

interface Closeable {
    fun close()
}

class StreamEntry {
    var released = false

    fun release() {
        released = true
    }
}

class EntryMap : HashMap<String, StreamEntry>()

/** Hands pending items to the sink, in order, while it is open for output. */
class Pipeline(private val sink: (Any) -> Unit) : Closeable {
    var open = false
    val pending = ArrayDeque<Any>()

    fun flush() {
        while (open && pending.isNotEmpty()) sink(pending.removeFirst())
    }

    override fun close() {
        pending.clear()
        open = false
    }
}
