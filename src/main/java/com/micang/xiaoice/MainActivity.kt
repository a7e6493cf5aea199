package com.micang.xiaoice

import android.app.Activity

class MainActivity : Activity() {
    companion object {
        /** Finishes the activity and removes its task. */
        fun finishReferrerAsTemporary(activity: MainActivity) = activity.finishAndRemoveTask()
    }
}
