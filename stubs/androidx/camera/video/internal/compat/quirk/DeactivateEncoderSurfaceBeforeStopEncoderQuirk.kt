// Stand-in for the CameraX quirk of devices that must deactivate the encoder surface first.
package androidx.camera.video.internal.compat.quirk

import android.os.Build

class DeactivateEncoderSurfaceBeforeStopEncoderQuirk {
    companion object {
        fun load() = Build.VERSION.SDK_INT <= 22
    }
}
