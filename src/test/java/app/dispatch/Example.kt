package app.dispatch

import cache.Cache
import cache.Entry
import cache.Merger
import player.MessageSender
import player.PlayerInternal
import sequence.Sequencer

fun main() {
    val sequencer = Sequencer()
    sequencer.pending.add(Runnable { println("sequencer: task ran once ready") })
    DispatchRunnable(12, sequencer).run()

    val cache = Cache()
    cache.table["old"] = Entry("old", 1)
    val merger = Merger(cache, listOf("old"))
    merger.staged.add(Entry("new", 2))
    DispatchRunnable(14, merger).run()
    println("cache: keys after merge and eviction ${cache.table.keys}")

    val player = PlayerInternal()
    val sender = MessageSender(player, 7, "volume=0.5")
    DispatchRunnable(player, sender).run()
    println("player: payloads ${player.payloads}, sender processed ${sender.processed}")
}
