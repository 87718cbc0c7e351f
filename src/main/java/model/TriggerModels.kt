package model

import org.json.JSONObject

/** Whether a node's event must have been tracked (has executed) or must not have been (has not executed). */
enum class ExecutionStatus { HAS_EXECUTED, HAS_NOT_EXECUTED }

/** Whether a node belongs to the primary or the secondary condition of a trigger. */
enum class NodeType { PRIMARY, SECONDARY }

/** What asks for a campaign path: a tracked event or a scheduled job. */
enum class TriggerPoint { TRACKED_EVENT, SCHEDULED_JOB }

/**
 * One event of a campaign path. Not a data class: nodes change while they sit in sets and link to
 * each other, so equality stays identity.
 */
class PathNode(
    val eventName: String,
    val attributes: JSONObject?,
    val status: ExecutionStatus,
    val type: NodeType,
    var isConditionSatisfied: Boolean,
    val nextNodes: MutableSet<PathNode>
)

/** A campaign's path and the wait time, in milliseconds, of its secondary condition. */
class CampaignPathInfo(val paths: Set<PathNode>, val waitTime: Long)

/** An event the app tracked, with its attributes. */
data class TrackedEvent(val name: String, val attributes: JSONObject)
