package inapp.video

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import controls.ControlIds
import enums.DisplayMode
import enums.ParentOrientation
import model.ContainerStyle
import model.DeviceInfo
import model.NudgePayload
import model.ViewCreationMeta
import sdk.SdkInstance
import sdk.ViewDimension
import utils.calculateDimension

/** What every in-app view shares: the campaign's style and display mode, the device, and the controls. */
internal abstract class BaseInAppView(
    protected val sdkInstance: SdkInstance,
    protected val context: Context,
    protected val viewCreationMeta: ViewCreationMeta,
    payload: NudgePayload,
    parentWidthRatio: Float
) {

    private val tag = "InApp_8.6.0_BaseInAppView"
    protected val containerStyle: ContainerStyle = payload.containerStyle
    protected var displayMode: DisplayMode = payload.displayMode
    protected val deviceInfo: DeviceInfo = viewCreationMeta.deviceInfo
    private var parentOrientation = ParentOrientation.VERTICAL

    /**
     * Creates the view of the campaign.
     *
     * @param parentOrientation how the parent lays out its children.
     * @param primaryContainerLayout the container the view is shown in.
     * @param toExclude the size the view leaves to others.
     * @return the created view.
     */
    abstract fun createView(
        parentOrientation: ParentOrientation, primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View

    /**
     * Keeps how the parent lays out its children.
     *
     * @param orientation the parent's orientation.
     */
    protected fun updateParentOrientation(orientation: ParentOrientation) {
        sdkInstance.logger.log { "$tag updateParentOrientation() : $orientation" }
        parentOrientation = orientation
    }

    /**
     * Returns the fullscreen size: the screen less the style's margin on each side.
     *
     * @param style the container's style.
     */
    protected fun fullscreenDimension(style: ContainerStyle): ViewDimension {
        val screen = deviceInfo.screenDimension
        return ViewDimension(screen.width - 2 * style.margin, screen.height - 2 * style.margin)
    }

    /**
     * Returns an ImageView of the control's drawable, of its own size, placed by the gravity.
     *
     * @param gravity where the control sits in its FrameLayout.
     * @param control the control.
     */
    protected fun getImageView(gravity: Int, control: ControlIds): ImageView {
        val imageView = ImageView(context)
        imageView.setImageResource(control.drawable)
        imageView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            gravity
        )
        return imageView
    }

    /**
     * Shows only the unmute button when muted, and only the mute button otherwise.
     *
     * @param isMute whether the video is muted.
     * @param muteButton the mute button.
     * @param unmuteButton the unmute button.
     */
    protected fun updateMuteButtons(isMute: Boolean, muteButton: View, unmuteButton: View) {
        muteButton.visibility = if (isMute) View.GONE else View.VISIBLE
        unmuteButton.visibility = if (isMute) View.VISIBLE else View.GONE
    }

    /**
     * Shows or hides the controller.
     *
     * @param visible whether the controller shows.
     */
    protected fun FrameLayout.setControllerVisibility(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Adds the control that switches the view between minimised and fullscreen: Full when minimised, Min when
     * fullscreen, none otherwise. A tap switches the display mode and the control and resizes the video view.
     *
     * @param primaryContainer the container the view is shown in.
     * @param container the view's own container.
     * @param videoDimension the video's size, whose ratio the video view keeps.
     * @param displayMode the display mode the view is created in.
     * @param controller the layout the control is added to.
     * @param videoView the video view to resize.
     */
    protected fun addController(
        primaryContainer: RelativeLayout,
        container: FrameLayout,
        videoDimension: ViewDimension,
        displayMode: DisplayMode,
        controller: FrameLayout,
        videoView: View
    ) {
        if (displayMode == DisplayMode.NONE) return
        val control = getImageView(Gravity.END or Gravity.TOP, displayModeControl(displayMode))
        control.setOnClickListener {
            this.displayMode =
                if (this.displayMode == DisplayMode.FULLSCREEN) DisplayMode.MINIMISED else DisplayMode.FULLSCREEN
            sdkInstance.logger.log { "$tag addController() : switched to ${this.displayMode}" }
            control.setImageResource(displayModeControl(this.displayMode).drawable)
            val width = if (this.displayMode == DisplayMode.FULLSCREEN) {
                fullscreenDimension(containerStyle).width
            } else {
                calculateDimension(deviceInfo.screenDimension, containerStyle).width
            }
            videoView.layoutParams.width = width
            videoView.layoutParams.height = (width * videoDimension.height) / videoDimension.width
            videoView.requestLayout()
            container.requestLayout()
            primaryContainer.requestLayout()
        }
        controller.addView(control)
    }

    private fun displayModeControl(displayMode: DisplayMode) =
        if (displayMode == DisplayMode.FULLSCREEN) ControlIds.MINIMISE else ControlIds.FULLSCREEN
}
