/*
 * Carries a context and a callback that receives a true or false result.
 */
package plugin

import android.content.Context

class PhotoCallback(val context: Context, val onResult: (Boolean) -> Unit)
