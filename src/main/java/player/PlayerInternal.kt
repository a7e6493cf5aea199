package player

class PlayerException(message: String) : Exception(message)

/** Keeps the payload of each message type it is sent. */
class PlayerInternal {
    val payloads = HashMap<Int, Any?>()

    fun deliver(type: Int, payload: Any?) {
        if (type < 0) throw PlayerException("Unknown message type $type")
        payloads[type] = payload
    }
}

class MessageSender(val target: PlayerInternal, val type: Int, val payload: Any?) {
    var processed = false

    fun markProcessed(value: Boolean) {
        processed = value
    }
}
