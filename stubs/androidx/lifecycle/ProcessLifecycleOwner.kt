// Stand-in for lifecycle-process's ProcessLifecycleOwner and its registry (AARs Maven can't put on a class path).
package androidx.lifecycle

class ProcessLifecycleOwner {
    var m = 0
    var n = 0
    var o = false
    var p = false
    val r = Registry()

    class Registry {
        var state = Lifecycle.State.INITIALIZED

        fun handleLifecycleEvent(event: Lifecycle.Event) {
            state = event.targetState
        }
    }
}
