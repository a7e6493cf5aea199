/*
 * Wraps a Recorder so it can be handed on as a single object.
 */
package recording

import video.Recorder

class RecorderHolder(val recorder: Recorder)
