package sdk

import android.util.Log

/** Log level of errors. */
const val LOG_LEVEL_ERROR = 1

/** Log level of information, the default. */
const val LOG_LEVEL_INFO = 3

private const val LOG_TAG = "SdkLogger"

/** Writes the SDK's messages through [android.util.Log]; messages are built only when written. */
class Logger {

    /**
     * Writes a verbose message.
     *
     * @param message builds the message.
     */
    fun verbose(message: () -> String) {
        Log.v(LOG_TAG, message())
    }

    /**
     * Writes a message at the given level, as an error for [LOG_LEVEL_ERROR] and as information otherwise.
     *
     * @param logLevel the level of the message.
     * @param throwable the cause written with the message, if any.
     * @param message builds the message.
     */
    fun log(logLevel: Int = LOG_LEVEL_INFO, throwable: Throwable? = null, message: () -> String) {
        if (logLevel == LOG_LEVEL_ERROR) {
            Log.e(LOG_TAG, message(), throwable)
        } else {
            Log.i(LOG_TAG, message(), throwable)
        }
    }
}
