/*
 * A camera state machine: closeCamera moves the camera to CLOSING and reopen moves it to
 * REOPENING, and the two callbacks only carry a camera.
 */
package camera2

enum class CameraState { PENDING_OPEN, OPENING_WITH_ERROR, OPENED, CLOSING, REOPENING }

class Camera(var state: CameraState) {
    fun closeCamera(abort: Boolean) {
        state = CameraState.CLOSING
    }

    fun reopen() {
        state = CameraState.REOPENING
    }
}

class OpenCallback(val camera: Camera)

class OpenedCallback(val camera: Camera)
