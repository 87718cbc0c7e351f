package app.campaign.trigger

import model.ExecutionStatus
import org.json.JSONObject

/** Reads the parts of a campaign's trigger JSON that are not plain values. */
object CampaignJsonParser {

    /**
     * Returns the execution status of a filter: "executed" true, or absent, is has-executed, false is has-not-executed.
     *
     * @param json A JSONObject representing one event filter.
     * @return the filter's ExecutionStatus.
     */
    fun getExecutionStatus(json: JSONObject): ExecutionStatus {
        return if (json.optBoolean("executed", true)) {
            ExecutionStatus.HAS_EXECUTED
        } else {
            ExecutionStatus.HAS_NOT_EXECUTED
        }
    }
}
