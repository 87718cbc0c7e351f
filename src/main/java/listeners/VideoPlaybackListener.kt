package listeners

/** Told when a video's playback starts or pauses. */
interface VideoPlaybackListener {

    /** Called after playback was started. */
    fun onPlaybackStarted()

    /** Called after playback was paused. */
    fun onPlaybackPaused()
}
