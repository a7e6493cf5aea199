/*
 * Holds a coroutine Job handle that can be replaced or cleared, where null means none.
 */
package app.dispatch

import kotlinx.coroutines.Job

class PendingRequest(var handle: Job?)
