/*
 * Tests video nudges end to end through InAppController: a queued nudge is shown in a
 * RelativeLayout, and its video is copied into the campaign's folder. The test then checks that
 * the video is sized from its metadata and played with play, pause, mute, unmute and display-mode
 * controls. Robolectric's shadow metadata retriever and media player answer for the decoder, keyed
 * by the cached copy's Uri, so each nudge's metadata is registered before it is shown. Further
 * tests cover a player error handing over to the next waiting nudge and videos that can't be
 * fetched or read.
 */
package inapp.video

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.VideoView
import enums.DisplayMode
import java.io.File
import model.ContainerStyle
import model.InAppWidget
import model.MediaPayload
import model.NudgePayload
import module.InAppContext
import module.InAppModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import sdk.SdkInstance

@RunWith(RobolectricTestRunner::class)
class VideoNudgeViewTest {

    /**
     * Holds the source files the nudges are fetched from; JUnit deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * InAppModule keeps one module per SdkInstance, and a fresh SdkInstance per test gives each
     * test its own controller with an empty waiting list.
     */
    private val controller = InAppModule.getInstance(SdkInstance()).inAppController()
    private val container = RelativeLayout(context)

    /** The Uri of the campaign's cached copy of its video. */
    private fun cachedUri(campaignId: String) = Uri.fromFile(File(File(context.filesDir, campaignId), "$campaignId.mp4"))

    /** A minimised nudge at half the screen's width, whose 1920x1080 video is a file the decoder knows. */
    private fun nudge(campaignId: String, hasAudio: Boolean = true, url: String? = null): NudgePayload {
        // The bytes are never decoded, because the shadows answer by Uri; the file only has to
        // exist so that it can be copied.
        val video = folder.newFile("$campaignId.mp4").apply { writeBytes(ByteArray(64)) }
        // Metadata is keyed by the copy under filesDir/campaignId, named after the URL's last path
        // segment, because playback reads the copy, not the source.
        val source = DataSource.toDataSource(context, cachedUri(campaignId))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        // The has-audio answer decides whether the mute buttons are added and at what volume the
        // video plays.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, if (hasAudio) "yes" else "no")
        // Registers a 1000 ms duration with no preparation delay, so prepare on this Uri succeeds.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
        // A file: URL of the source is used unless a url is given; an empty url makes the fetch
        // fail.
        val payload = MediaPayload(url ?: video.toURI().toString())
        // The style is 50% wide, 30% high, with a 10 px margin, and the nudge starts minimised, so
        // the video is half the screen wide.
        return NudgePayload(campaignId, ContainerStyle(50.0, 30.0, 10), DisplayMode.MINIMISED, InAppWidget(payload))
    }

    private fun show(vararg nudges: NudgePayload) {
        nudges.forEach { controller.addNudge(it) }
        // A context with no campaign dismisses nothing and shows the first waiting nudge.
        controller.showNudge(context, InAppContext(null), container)
    }

    /**
     * The shown nudge is a FrameLayout that holds the video view first and the controls layout
     * second.
     */
    private val shownView get() = container.getChildAt(0) as FrameLayout
    private val videoView get() = shownView.getChildAt(0) as VideoView
    private val controls get() = shownView.getChildAt(1) as FrameLayout

    /** Hands the video view a player prepared for the campaign's video, as the device's decoder would. */
    private fun prepare(campaignId: String): MediaPlayer {
        // Prepares a shadow player on the cached Uri and passes it to the view's prepared
        // listener, as the decoder would when the video is ready.
        val player = MediaPlayer().apply {
            setDataSource(context, cachedUri(campaignId))
            prepare()
        }
        shadowOf(videoView).onPreparedListener.onPrepared(player)
        return player
    }

    @Test
    fun showsNudgeThatPlaysOnceReadyWithControls() {
        show(nudge("c1"))

        assertEquals(cachedUri("c1").toString(), shadowOf(videoView).videoURIString)
        // Showing the nudge copied the video into the campaign's folder.
        assertTrue(File(cachedUri("c1").path!!).exists())
        // The minimised width is 50% of the screen, and the height keeps the 1920x1080 ratio by
        // integer division; 720 px gives 360 by 202.
        val width = context.resources.displayMetrics.widthPixels / 2
        assertEquals(width, videoView.layoutParams.width)
        assertEquals(width * 1080 / 1920, videoView.layoutParams.height)
        // The controls stay hidden until the player is prepared.
        assertEquals(View.GONE, controls.visibility)

        val player = prepare("c1")
        // Children 0 to 3 are play, pause, mute and unmute, in that order; the display-mode switch
        // is child 4.
        val (play, pause, mute, unmute) = (0..3).map { controls.getChildAt(it) }
        assertEquals(View.VISIBLE, controls.visibility)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
        // While playing, only pause shows; each tap swaps the pair.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(play.visibility, pause.visibility))
        pause.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(play.visibility, pause.visibility))
        play.performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(play.visibility, pause.visibility))

        // Mute sets the player's volume to 0, and unmute sets it back to 1.
        assertEquals(1.0f, shadowOf(player).leftVolume)
        mute.performClick()
        assertEquals(0.0f, shadowOf(player).leftVolume)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(mute.visibility, unmute.visibility))
        unmute.performClick()
        assertEquals(1.0f, shadowOf(player).leftVolume)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(mute.visibility, unmute.visibility))

        // On completion the controls hide and playback stops; a tap on the nudge shows them again.
        shadowOf(videoView).onCompletionListener.onCompletion(player)
        assertEquals(View.GONE, controls.visibility)
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).currentVideoState)
        shownView.performClick()
        assertEquals(View.VISIBLE, controls.visibility)
    }

    @Test
    fun switchesBetweenMinimisedAndFullscreen() {
        show(nudge("c1"))
        val screenWidth = context.resources.displayMetrics.widthPixels
        val switch = controls.getChildAt(4)

        switch.performClick()
        // Fullscreen is the screen less the 10 px margin on both sides; 720 px gives 700 wide and
        // 700 * 1080 / 1920 = 393 high.
        assertEquals(screenWidth - 20, videoView.layoutParams.width)
        assertEquals((screenWidth - 20) * 1080 / 1920, videoView.layoutParams.height)
        switch.performClick()
        // Back to minimised, the width is half the screen again.
        assertEquals(screenWidth / 2, videoView.layoutParams.width)
        assertEquals(screenWidth / 2 * 1080 / 1920, videoView.layoutParams.height)
    }

    @Test
    fun playerErrorShowsTheNextWaitingNudge() {
        show(nudge("c1"), nudge("c2"))
        assertEquals("c1", shownView.tag)

        // The error listener returns true, so the error counts as handled.
        assertTrue(shadowOf(videoView).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        // Runs the work posted to the main looper, where the switch to the next nudge happens.
        shadowOf(Looper.getMainLooper()).idle()

        // c1 is removed, not only covered: the one remaining child is c2.
        assertEquals(1, container.childCount)
        assertEquals("c2", shownView.tag)
        assertEquals(cachedUri("c2").toString(), shadowOf(videoView).videoURIString)
    }

    @Test
    fun videoThatCannotBeFetchedOrParsedIsNotShown() {
        // An empty url can't be fetched, so no view is added.
        show(nudge("empty", url = ""))
        assertEquals(0, container.childCount)

        // The failed nudge still waits first in the list; dismissing it stops the next show from
        // trying it again.
        controller.showNudge(context, InAppContext("empty"), container)
        // A file with no registered metadata can't be read, so this nudge isn't shown either.
        show(NudgePayload("unknown", ContainerStyle(50.0, 30.0, 10), DisplayMode.MINIMISED,
            InAppWidget(MediaPayload(folder.newFile("unknown.mp4").toURI().toString()))))
        assertEquals(0, container.childCount)
    }

    @Test
    fun videoWithoutAudioHasNoMuteButtons() {
        show(nudge("silent", hasAudio = false))
        val player = prepare("silent")

        // Three controls instead of five: the mute pair is left out.
        assertEquals(3, controls.childCount)
        // A video without audio plays at volume 0.
        assertEquals(0.0f, shadowOf(player).leftVolume)
    }
}
