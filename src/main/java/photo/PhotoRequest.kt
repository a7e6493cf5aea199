/*
 * Holds the pending loads of a photo request as futures that can be cancelled.
 */
package photo

import java.util.concurrent.Future

class PhotoRequest(val loads: List<Future<*>>)
