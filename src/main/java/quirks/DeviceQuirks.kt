/*
 * Looks up this device's quirks by class, and gives null when none matches.
 */
package quirks

import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk

/** The quirks that hold on this device. */
class DeviceQuirks(private val quirks: List<Any>) {
    fun <T> get(type: Class<T>): T? = quirks.filterIsInstance(type).firstOrNull()

    companion object {
        // This list is rebuilt on every read, so it holds the quirk only while load() returns true
        // at that moment.
        val instance
            get() = DeviceQuirks(
                listOf(DeactivateEncoderSurfaceBeforeStopEncoderQuirk()).filter { DeactivateEncoderSurfaceBeforeStopEncoderQuirk.load() },
            )
    }
}
