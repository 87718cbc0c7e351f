package model

import enums.DisplayMode
import sdk.ViewDimension

/** A video's size and whether it has an audio track. */
data class VideoMeta(val dimension: ViewDimension, val hasAudio: Boolean)

/** A container's width and height in percent of the screen, and its margin in pixels on each side. */
data class ContainerStyle(val width: Double, val height: Double, val margin: Int)

/** Where a widget's media is fetched from. */
data class MediaPayload(val url: String?)

/** A widget of a campaign, with its media. */
data class InAppWidget(val payload: MediaPayload)

/** A nudge campaign as the host hands it in. */
data class NudgePayload(
    val campaignId: String,
    val containerStyle: ContainerStyle,
    val displayMode: DisplayMode,
    val widget: InAppWidget
)

/** What a view needs to know of the device. */
data class DeviceInfo(val screenDimension: ViewDimension)

/** What a view is created for: the campaign and the device. */
data class ViewCreationMeta(val campaignId: String, val deviceInfo: DeviceInfo)
