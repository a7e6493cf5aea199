// Stand-in for a holder of the support library's media-session build.
package android.support.v4.media.session

class t_2 {
    var p: Any? = null
}
