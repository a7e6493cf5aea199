// Stand-in for lifecycle-process's ProcessLifecycleOwner and its registry (AARs Maven can't put on a class path).
package androidx.lifecycle

class ProcessLifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = false
    var stopSent = false
    val registry = Registry()

    class Registry {
        var state = Lifecycle.State.INITIALIZED

        fun handleLifecycleEvent(event: Lifecycle.Event) {
            state = event.targetState
        }
    }
}
