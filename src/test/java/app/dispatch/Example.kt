/*
 * Runs two dispatches and prints their effects. The merge adds new to {old} and then evicts old,
 * printing [new], and the type 7 message is stored for the player and marks its sender processed.
 */
package app.dispatch

import cache.Cache
import cache.Entry
import cache.Merger
import player.MessageSender
import player.PlayerInternal

fun main() {
    val cache = Cache()
    cache.table["old"] = Entry("old", 1)
    DispatchRunnable(14, Merger(cache, listOf("old")).apply { staged.add(Entry("new", 2)) }).run()
    println("cache: keys after merge and eviction ${cache.table.keys}")

    val player = PlayerInternal()
    val sender = MessageSender(player, 7, "volume=0.5")
    DispatchRunnable(player, sender).run()
    println("player: payloads ${player.payloads}, sender processed ${sender.processed}")
}
