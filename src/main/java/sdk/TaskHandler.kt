package sdk

import android.os.Handler
import android.os.Looper

/** Runs the SDK's work on the main thread, where views may be touched. */
class TaskHandler {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts the block to the main looper.
     *
     * @param block the work to run.
     */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }
}
