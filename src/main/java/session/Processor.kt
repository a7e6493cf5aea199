/*
 * Processor wraps a Semaphore handle, and MediaHolder keeps a streams object that can be replaced.
 */
package session

import java.util.concurrent.Semaphore

class Processor(val handle: Semaphore)

class MediaHolder(var streams: Any?)
