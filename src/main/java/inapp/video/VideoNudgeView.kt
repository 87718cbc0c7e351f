/*
 * Builds an in-app nudge widget that plays a video fetched through the media manager, inside a
 * frame with an overlay of playback and mute controls. createView resolves the video URI, reads
 * its width, height and audio flag with MediaMetadataRetriever, sizes the video view from the
 * campaign style and display mode, then attaches the controller overlay. When the player is
 * prepared the view is resized from the player's own video dimensions, the MediaPlayer is kept,
 * and sound is muted if the file has no audio track. A playback error posts a task that asks the
 * in-app controller to show a nudge for the same campaign.
 */
package inapp.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import controls.ControlIds
import enums.DisplayMode
import enums.ParentOrientation
import exceptions.VideoFetchException
import exceptions.VideoParseException
import java.io.IOException
import listeners.VideoPlaybackListener
import media.MediaManager
import model.InAppWidget
import model.NudgePayload
import model.VideoMeta
import model.ViewCreationMeta
import module.InAppContextProvider
import module.InAppModule
import sdk.LOG_LEVEL_ERROR
import sdk.SdkInstance
import sdk.ViewDimension
import utils.calculateDimension
import video.CustomVideoView

/**
 * One instance owns a single CustomVideoView and, once prepared, its MediaPlayer; createView, the
 * controller's click handlers and setVolume all act on these shared objects.
 */
internal class VideoNudgeView(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NudgePayload,
    private val mediaManager: MediaManager,
    parentWidthRatio: Float,
    private val inAppWidget: InAppWidget
) : BaseInAppView(sdkInstance, context, viewCreationMeta, payload, parentWidthRatio) {

    /**
     * Assigned only inside the prepared listener, so setVolume must not run before preparation or
     * the lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaPlayer: MediaPlayer
    private val tag = "InApp_8.6.0_VideoNudgeBuilder"
    private val videoView = CustomVideoView(sdkInstance, context)

    override fun createView(
        parentOrientation: ParentOrientation, primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View {
        sdkInstance.logger.log { "$tag createView() : Will create video widget: $inAppWidget" }
        updateParentOrientation(parentOrientation)

        val containerLayout = FrameLayout(context)

        // A null URL is passed on as an empty string; whatever the URL, a null URI from the media
        // manager stops widget creation with VideoFetchException.
        val videoUrl = inAppWidget.payload.url
        val videoUri =
            mediaManager.getVideoUri(url = videoUrl ?: "", campaignId = viewCreationMeta.campaignId)
                ?: throw VideoFetchException("Error while fetching video from url: ${inAppWidget.payload.url}")

        // Returning true marks the error as handled by this listener; the fallback is posted to
        // the task handler rather than run inside the player callback.
        videoView.setOnErrorListener { mediaPlayer, type, extra ->
            sdkInstance.logger.log(LOG_LEVEL_ERROR) {
                "$tag createView(): onErrorListener(): error type:" +
                        "$type, extra: $extra"
            }
            sdkInstance.taskHandler.post {
                displayNudge(primaryContainerLayout)
            }
            return@setOnErrorListener true
        }

        sdkInstance.logger.log { "$tag createView(): videoUri: $videoUri" }
        videoView.setVideoURI(videoUri)
        // Metadata is read up front, before playback, so the layout can be sized immediately; this
        // throws VideoParseException if the file can't be read.
        val videoMeta = videoUri.getVideoMeta()
        val campaignDimension =
            calculateDimension(deviceInfo.screenDimension, containerStyle)
        sdkInstance.logger.log { "$tag createView(): Campaign Dimension: $campaignDimension" }
        sdkInstance.logger.log { "$tag createView(): Video Dimension: ${videoMeta.dimension}" }

        // FULLSCREEN takes the fullscreen width, MINIMISED keeps the style width, and in both the
        // height follows the video's aspect ratio with integer division, e.g. width 1080 and a
        // 1280x720 video give 1080*720/1280 = 607; NONE keeps the style dimension unchanged.
        when (displayMode) {
            DisplayMode.FULLSCREEN -> {
                val fullScreenDimension =
                    fullscreenDimension(containerStyle).also {
                        sdkInstance.logger.log { "$tag createView(): fullScreen dimension: $it" }
                    }
                campaignDimension.width = fullScreenDimension.width
                campaignDimension.height =
                    (campaignDimension.width * videoMeta.dimension.height) / videoMeta.dimension.width
            }

            DisplayMode.MINIMISED -> {
                sdkInstance.logger.log { "$tag createView(): setting displaySize: minimised" }
                campaignDimension.height =
                    (campaignDimension.width * videoMeta.dimension.height) / videoMeta.dimension.width
            }

            DisplayMode.NONE -> {}
        }

        sdkInstance.logger.log { "$tag createView(): final computed dimension: $campaignDimension" }
        // The excluded width is removed only from the initial layout, e.g. 900 minus 40 gives 860.
        campaignDimension.width -= toExclude.width

        val layoutParam =
            FrameLayout.LayoutParams(campaignDimension.width, campaignDimension.height)
        layoutParam.gravity = Gravity.CENTER
        videoView.layoutParams = layoutParam
        containerLayout.addView(videoView)

        val controllerLayout = getVideoController(
            primaryContainerLayout,
            containerLayout,
            videoMeta,
            displayMode
        )

        // Once prepared, sizes are recomputed from the player's reported video width and height
        // rather than from the retriever metadata.
        videoView.setOnPreparedListener { mediaPlayer ->
            sdkInstance.logger.log {
                "$tag createView(): onPrepareListener(): currentPosition=" +
                        " ${mediaPlayer.currentPosition} videoHeight= ${mediaPlayer.videoHeight} " +
                        "videoWidth= ${mediaPlayer.videoWidth} aspectRatio= ${mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight.toFloat()}"
            }
            // Scales to fill the view and crops overflow instead of letterboxing.
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            this.mediaPlayer = mediaPlayer
            // Files without an audio track are muted; files with audio start unmuted, which
            // matches the initial mute-button state set in getVideoController.
            setVolume(!videoMeta.hasAudio)
            controllerLayout.setControllerVisibility(true)
            when (displayMode) {
                DisplayMode.FULLSCREEN -> {
                    val fullscreenDimension = fullscreenDimension(containerStyle)
                    videoView.layoutParams.width = fullscreenDimension.width
                    videoView.layoutParams.height =
                        (mediaPlayer.videoHeight * fullscreenDimension.width) / mediaPlayer.videoWidth
                    sdkInstance.logger.log {
                        "$tag createView(): onPrepareListener(): " +
                                "fullscreen dimensions: $fullscreenDimension"
                    }
                }

                DisplayMode.MINIMISED -> {
                    // Adds back the width subtracted earlier, so the minimised view returns to the
                    // full campaign width that its height was computed from.
                    videoView.layoutParams.width = campaignDimension.width + toExclude.width
                    videoView.layoutParams.height = campaignDimension.height
                    sdkInstance.logger.log {
                        "$tag createView(): " +
                                "onPrepareListener(): minimised dimensions: $campaignDimension"
                    }
                }

                DisplayMode.NONE -> {
                    // do nothing
                }

            }

            // Called after the layout params are changed, so the new width and height are set
            // before it runs.
            videoView.refreshVideo()
        }

        // Tapping anywhere on the container shows the controller overlay again.
        containerLayout.setOnClickListener {
            controllerLayout.setControllerVisibility(true)
        }

        // At the end of playback the player is paused and released, and the controller is hidden.
        videoView.setOnCompletionListener {
            sdkInstance.logger.log { "$tag createView(): setOnCompletion(): " }
            videoView.pause()
            videoView.release()
            controllerLayout.setControllerVisibility(false)
        }

        containerLayout.addView(controllerLayout)

        // These params are LinearLayout params, so the returned container is expected to sit in a
        // LinearLayout, where it takes a 0.9 weight share.
        val containerLayoutParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        containerLayoutParam.weight = 0.9f
        containerLayoutParam.gravity = Gravity.CENTER
        containerLayout.layoutParams = containerLayoutParam

        sdkInstance.logger.log { "$tag createView() : created widget: $inAppWidget" }
        return containerLayout
    }

    /**
     * Runs from the posted error task; every Throwable is caught and logged, so a failure here
     * never propagates out of the task.
     */
    private fun displayNudge(primaryContainerLayout: RelativeLayout) {
        try {
            sdkInstance.logger.log(LOG_LEVEL_ERROR) { "$tag createView(): onErrorListener(): handling error" }
            val inAppModule = InAppModule.getInstance(sdkInstance)
            val inAppController = inAppModule.inAppController()
            val inAppContext = InAppContextProvider.create(
                viewCreationMeta = viewCreationMeta,
                sdkInstance = sdkInstance
            )
            sdkInstance.logger.log {
                "$tag createView(): onErrorListener(): " +
                        "dismiss ${viewCreationMeta.campaignId}"
            }
            inAppController.showNudge(context, inAppContext, primaryContainerLayout)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LOG_LEVEL_ERROR, e) {
                "$tag createView(): onErrorListener(): "
            }
        }
    }

    /**
     * Builds an overlay layout that starts GONE, with play and pause buttons that also start GONE;
     * buttons only appear once playback callbacks or visibility changes reveal them.
     */
    private fun getVideoController(
        primaryContainerLayout: RelativeLayout,
        containerLayout: FrameLayout,
        videoMeta: VideoMeta,
        displayMode: DisplayMode
    ): FrameLayout {

        sdkInstance.logger.log {
            "$tag getVideoController() : " +
                    "Will create video controller"
        }

        val layout = FrameLayout(context)
        val playButton = getImageView(Gravity.CENTER, ControlIds.PLAY)
        playButton.setOnClickListener {
            videoView.start()
        }
        playButton.visibility = View.GONE
        layout.addView(playButton)

        val pauseButton = getImageView(Gravity.CENTER, ControlIds.PAUSE)
        pauseButton.setOnClickListener {
            videoView.pause()
        }
        pauseButton.visibility = View.GONE

        layout.addView(pauseButton)

        // Each callback re-checks isPlaying, so a start or pause callback that no longer matches
        // the player's state leaves the buttons as they are.
        videoView.setVideoPlaybackListener(object : VideoPlaybackListener {
            override fun onPlaybackStarted() {
                if (!videoView.isPlaying) {
                    return
                }
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
            }

            override fun onPlaybackPaused() {
                if (videoView.isPlaying) {
                    return
                }
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            }
        })

        // Mute controls are added only for videos with an audio track; muted videos get no way to
        // unmute.
        if (videoMeta.hasAudio) {
            val muteButton = getImageView(Gravity.START or Gravity.BOTTOM, ControlIds.MUTE)
            val unmuteButton = getImageView(Gravity.START or Gravity.BOTTOM, ControlIds.UNMUTE)
            muteButton.setOnClickListener {
                setVolume(true)
                updateMuteButtons(true, muteButton, unmuteButton)
            }

            unmuteButton.setOnClickListener {
                setVolume(false)
                updateMuteButtons(false, muteButton, unmuteButton)
            }

            layout.addView(muteButton)
            layout.addView(unmuteButton)
            // Starts in the unmuted state, matching setVolume(false) applied for videos with audio
            // on preparation.
            updateMuteButtons(false, muteButton, unmuteButton)
        }
        // The overlay, the video view and the metadata dimensions are handed to addController
        // together with the display mode before the overlay's own params are set.
        addController(
            primaryContainerLayout,
            containerLayout,
            videoMeta.dimension,
            displayMode,
            layout,
            videoView
        )

        val layoutParam = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParam.gravity = Gravity.CENTER
        layout.layoutParams = layoutParam
        layout.visibility = View.GONE
        sdkInstance.logger.log { "$tag getVideoController() : completed" }
        return layout
    }

    /**
     * Any failure inside, including a missing width or height, a non-numeric value or a data
     * source error, is caught and rethrown as one VideoParseException; the retriever is released
     * on every path.
     */
    @Throws(IOException::class, VideoParseException::class)
    private fun Uri.getVideoMeta(): VideoMeta {
        sdkInstance.logger.log { "$tag getVideoMeta() : uri: $this" }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, this)
            val width =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?: throw VideoParseException("unable to parse video width")
            val height =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?: throw VideoParseException("unable to parse video height")
            // The audio flag compares case-insensitively with "yes"; a missing key counts as no
            // audio.
            val isAudioPresent =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                    ?.equals("yes", true) ?: false

            val videoMeta =
                VideoMeta(ViewDimension(width.toInt(), height.toInt()), isAudioPresent)
            sdkInstance.logger.log { "$tag getVideoMeta() : metadata: $videoMeta" }
            return videoMeta
        } catch (e: Throwable) {
            sdkInstance.logger.log(LOG_LEVEL_ERROR, e) { "$tag unable to fetch video dimensions" }
            throw VideoParseException("unable to fetch video dimensions")
        } finally {
            retriever.release()
        }
    }

    /**
     * True sets both channels to 0, false sets both to full volume 1.0; only the MediaPlayer
     * stored at preparation is affected.
     */
    private fun setVolume(isMute: Boolean) {
        sdkInstance.logger.log { "$tag setVolume(): will try to update the media state to isMute=$isMute" }
        if (isMute) {
            mediaPlayer.setVolume(0.0f, 0.0f)
        } else {
            mediaPlayer.setVolume(1.0f, 1.0f)
        }
        sdkInstance.logger.log { "$tag setVolume(): updated media state to isMute=$isMute" }
    }

}
