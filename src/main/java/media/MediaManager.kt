package media

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URL
import sdk.LOG_LEVEL_ERROR
import sdk.SdkInstance

/** Keeps a campaign's media in the campaign's folder under the app's files. */
class MediaManager(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_MediaManager"

    /**
     * Returns the Uri of the video's copy in the campaign's folder, fetching it from the url when it isn't there yet.
     *
     * @param url where the video is fetched from.
     * @param campaignId the campaign the video belongs to.
     * @return the Uri of the copy, or null when the video can't be had.
     */
    fun getVideoUri(url: String, campaignId: String): Uri? {
        return try {
            val source = URL(url)
            val video = File(File(context.filesDir, campaignId).apply { mkdirs() }, File(source.path).name)
            if (!video.exists()) {
                sdkInstance.logger.log { "$tag getVideoUri() : fetching $url" }
                // Fetched under another name first, so a broken fetch never stands as the copy.
                val part = File(video.path + ".part")
                source.openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(video)
            }
            Uri.fromFile(video)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LOG_LEVEL_ERROR, e) { "$tag getVideoUri() : unable to fetch video from url: $url" }
            null
        }
    }
}
