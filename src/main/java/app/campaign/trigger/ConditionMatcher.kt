package app.campaign.trigger

import model.TrackedEvent
import org.json.JSONObject
import sdk.SdkInstance

/** Tells whether a tracked event meets a node's condition. */
class ConditionMatcher(private val sdkInstance: SdkInstance) {

    private val logTag = "TriggerEvaluator_1.3.0_ConditionMatcher"

    /**
     * Checks the event against a node's event name and attribute filter.
     *
     * @param event A TrackedEvent object representing the tracked event.
     * @param eventName the node's event name.
     * @param attributes the node's attributes; null or empty asks for none.
     * @return true if the names are equal and every attribute has an equal value in the event, otherwise false.
     */
    fun matches(event: TrackedEvent, eventName: String, attributes: JSONObject?): Boolean {
        val isMatched = event.name == eventName && (attributes == null ||
            attributes.keys().asSequence().all { key -> attributes.get(key) == event.attributes.opt(key) })
        sdkInstance.logger.verbose { "$logTag matches() : eventName = $eventName, isMatched = $isMatched" }
        return isMatched
    }
}
