// Stand-in for the photo_manager plug-in.
package com.fluttercandies.photo_manager.core

import android.Manifest
import android.content.pm.PackageManager
import photo.PhotoRequest
import plugin.PhotoCallback

object PhotoManager {
    fun a(request: PhotoRequest) = request.loads.forEach { it.cancel(true) }
}

class PhotoManagerPlugin {
    companion object {
        fun a(callback: PhotoCallback) = callback.onResult(
            callback.context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED,
        )
    }
}
