// Stand-in for the audio_service plug-in's media service.
package com.ryanheise.audioservice

import android.app.Notification
import android.app.Service
import android.content.Intent

class AudioService : Service() {
    var notificationCreated = false
    var title: String? = null

    fun buildNotification(): Notification = Notification.Builder(this, "audio_service")
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(title)
        .build()

    /**
     * Binds nothing in this stub; the plug-in's media browser service returns a binder.
     */
    override fun onBind(intent: Intent?) = null
}
