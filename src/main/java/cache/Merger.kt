package cache

import java.util.concurrent.ConcurrentHashMap

class Entry(val key: String, val value: Any?)

/** Entries by key, changed under the guard. */
class Cache {
    val guard = Any()
    val table = ConcurrentHashMap<String, Entry>()

    fun remove(entry: Entry?) {
        if (entry != null) table.remove(entry.key, entry)
    }
}

/** Merges staged entries into the cache before the given keys, or all when null, are evicted. */
class Merger(val lock: Cache, val keys: Collection<String>?) {
    val staged = ArrayList<Entry>()

    fun prepare() = synchronized(lock.guard) {
        for (entry in staged) lock.table[entry.key] = entry
        staged.clear()
    }
}
