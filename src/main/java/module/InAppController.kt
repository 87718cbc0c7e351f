package module

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import enums.ParentOrientation
import inapp.video.VideoNudgeView
import media.MediaManager
import model.DeviceInfo
import model.NudgePayload
import model.ViewCreationMeta
import sdk.LOG_LEVEL_ERROR
import sdk.SdkInstance
import sdk.ViewDimension

/** Keeps the nudges waiting to be shown and shows them in the host's container. */
class InAppController(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_InAppController"
    private val waitingNudges = mutableListOf<NudgePayload>()

    /**
     * Adds a nudge to the end of the waiting list.
     *
     * @param payload the nudge campaign.
     */
    fun addNudge(payload: NudgePayload) {
        waitingNudges.add(payload)
    }

    /**
     * Dismisses the campaign the context names, then shows the first waiting nudge in the container.
     *
     * @param context the context views are created in.
     * @param inAppContext names the campaign to dismiss; null when none is showing yet.
     * @param container the host's container.
     */
    fun showNudge(context: Context, inAppContext: InAppContext, container: RelativeLayout) {
        inAppContext.campaignId?.let { campaignId ->
            sdkInstance.logger.log { "$tag showNudge() : dismissing $campaignId" }
            waitingNudges.removeAll { it.campaignId == campaignId }
            container.findViewWithTag<View>(campaignId)?.let { container.removeView(it) }
        }
        val payload = waitingNudges.firstOrNull() ?: return
        try {
            val screen = context.resources.displayMetrics
            val viewCreationMeta = ViewCreationMeta(
                payload.campaignId,
                DeviceInfo(ViewDimension(screen.widthPixels, screen.heightPixels))
            )
            val view = VideoNudgeView(
                context, sdkInstance, viewCreationMeta, payload,
                MediaManager(context, sdkInstance), 1.0f, payload.widget
            ).createView(ParentOrientation.VERTICAL, container, ViewDimension(0, 0))
            view.tag = payload.campaignId
            container.addView(view)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LOG_LEVEL_ERROR, e) { "$tag showNudge() : unable to show ${payload.campaignId}" }
        }
    }
}
