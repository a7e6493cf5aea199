package encoding

import video.VideoSetup

/** Makes the next setup attempt; setup is done once both request and output are given. */
class SetupTask(val setup: VideoSetup, val request: Any?, val output: Any?, val kind: Int) : Runnable {
    override fun run() {
        setup.attempt++
        if (request != null && output != null) setup.done = true
    }
}
