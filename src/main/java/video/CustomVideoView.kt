package video

import android.content.Context
import android.widget.VideoView
import listeners.VideoPlaybackListener
import sdk.SdkInstance

/** A VideoView that tells a listener when playback starts or pauses. */
class CustomVideoView(private val sdkInstance: SdkInstance, context: Context) : VideoView(context) {

    private val logTag = "InApp_8.6.0_CustomVideoView"
    private var videoPlaybackListener: VideoPlaybackListener? = null

    /**
     * Sets the listener told after each start and pause.
     *
     * @param listener the listener.
     */
    fun setVideoPlaybackListener(listener: VideoPlaybackListener) {
        videoPlaybackListener = listener
    }

    override fun start() {
        super.start()
        videoPlaybackListener?.onPlaybackStarted()
    }

    override fun pause() {
        super.pause()
        videoPlaybackListener?.onPlaybackPaused()
    }

    /** Lays the view out again and starts playback. */
    fun refreshVideo() {
        sdkInstance.logger.log { "$logTag refreshVideo() : " }
        requestLayout()
        start()
    }

    /** Stops playback and releases the player. */
    fun release() {
        sdkInstance.logger.log { "$logTag release() : " }
        stopPlayback()
    }
}
