package module

import model.ViewCreationMeta
import sdk.SdkInstance

/** The campaign an in-app action is about: the one being dismissed, or null when none is showing yet. */
class InAppContext(val campaignId: String?)

/** Builds the context of a shown campaign's view. */
object InAppContextProvider {

    /**
     * Returns the context of the view's campaign.
     *
     * @param viewCreationMeta what the view was created for.
     * @param sdkInstance the SDK instance the view belongs to.
     */
    fun create(viewCreationMeta: ViewCreationMeta, sdkInstance: SdkInstance): InAppContext {
        sdkInstance.logger.verbose { "InApp_8.6.0_InAppContextProvider create() : ${viewCreationMeta.campaignId}" }
        return InAppContext(viewCreationMeta.campaignId)
    }
}
