package app.campaign.trigger

import sdk.SdkInstance
import model.CampaignPathInfo
import model.ExecutionStatus
import model.NodeType
import model.PathNode
import model.TrackedEvent
import model.TriggerPoint
import org.json.JSONArray
import org.json.JSONObject
import java.util.Stack

/** This class performs operation related to campaign path like marking event, building trigger condition etc */
class CampaignPathManager(private val sdkInstance: SdkInstance) {

    private val logTag = "TriggerEvaluator_1.3.0_CampaignPathManager"

    /** To evaluate and mark the condition when matching event is tracked */
    private val conditionMatcher = ConditionMatcher(sdkInstance)


    /**
     * This function generates the campaign path from a JSONObject representing the campaign trigger.
     * This is used to parse campaign payload and construct path.
     *
     * @param campaignTrigger A JSON object representing the campaign trigger point information.
     * @return A Set of PathNode objects representing the campaign path.
     */
    fun buildCampaignTriggeredPath(campaignTrigger: JSONObject): Set<PathNode> {
        sdkInstance.logger.verbose {
            "$logTag buildCampaignTriggeredPath() : trigger = $campaignTrigger"
        }
        // getJSONObject throws a JSONException when "primary_condition" or its "included_filters"
        // is missing, so the primary condition is required.
        val primaryTrigger = campaignTrigger.getJSONObject("primary_condition")
            .getJSONObject("included_filters")

        val primaryPath = buildPrimaryTriggeredPath(primaryTrigger)

        if (!campaignTrigger.has("secondary_condition")) {
            sdkInstance.logger.verbose {
                "$logTag buildCampaignTriggeredPath() : no secondary condition available"
            }
            return primaryPath
        }

        // The secondary condition is optional, but when it is present it must hold
        // "included_filters" or a JSONException is thrown.
        val secondaryCondition = campaignTrigger.getJSONObject("secondary_condition")
            .getJSONObject("included_filters")

        val secondaryPath = buildSecondaryTriggeredPath(secondaryCondition)

        // Every primary node starts with no next nodes, so each one is a last node and each gets
        // the same secondary root nodes. Later code relies on this by reading only the first
        // primary node's next nodes.
        return appendTwoPathsWithAndOperator(primaryPath, secondaryPath)
    }

    /**
     * This function generates the primary trigger condition from a json object representing the list of eventNodes.
     *
     * @param eventNodes A set of PathNode objects representing the first event nodes.
     * @return A JSONObject containing the built condition.
     */
    fun buildPrimaryTriggeredCondition(eventNodes: Set<PathNode>): JSONObject {
        sdkInstance.logger.verbose { "$logTag buildPrimaryTriggeredCondition() : " }
        val filterArray = JSONArray()

        // An empty node set yields an "or" operator with an empty filters array.
        eventNodes.forEach { eventNode ->
            filterArray.put(getFilterObject(eventNode))
        }

        sdkInstance.logger.verbose {
            "$logTag buildPrimaryTriggeredCondition() : filters = $filterArray"
        }

        return JSONObject()
            .put("filter_operator", "or")
            .put("filters", filterArray)
    }

    /**
     * The function builds the set of PathNode objects representing the campaign path for a primary trigger.
     *
     * @param primaryTrigger A JSONObject representing the campaign primaryTrigger point information.
     * @return A Set of PathNode objects representing the campaign path for the primary trigger.
     */
    fun buildPrimaryTriggeredPath(primaryTrigger: JSONObject): Set<PathNode> {
        sdkInstance.logger.verbose {
            "$logTag buildPrimaryTriggeredPath() : trigger = $primaryTrigger"
        }

        val triggerArray = primaryTrigger.getJSONArray("filters")
        val eventNodes = mutableSetOf<PathNode>()


        for (i in 0 until triggerArray.length()) {
            val event = triggerArray.getJSONObject(i)
            val eventName = event.getString("action_name")
            // The attributes are optional and stay null when absent. "has_condition_satisfied"
            // defaults to false, so a freshly parsed payload starts unmatched.
            val attributeFilter = event.optJSONObject("attributes")
            val executeStatus = CampaignJsonParser.getExecutionStatus(event)
            val isConditionSatisfied =
                event.optBoolean("has_condition_satisfied", false)
            val node = PathNode(
                eventName,
                attributeFilter,
                executeStatus,
                NodeType.PRIMARY,
                isConditionSatisfied,
                mutableSetOf()
            )
            eventNodes.add(node)
        }

        return eventNodes
    }

    /**
     * This function generates the secondary trigger condition from a json object representing the list of eventNodes.
     *
     * @param eventNodes A set of PathNode objects representing the first event nodes.
     * @return A JSONObject containing the built condition.
     */
    fun buildSecondaryTriggeredCondition(eventNodes: Set<PathNode>): JSONObject {
        sdkInstance.logger.verbose {
            "$logTag buildSecondaryTriggeredCondition() : "
        }

        // An empty node set skips this branch and yields an "or" operator with an empty filters
        // array.
        if (eventNodes.size == 1) {
            // With a single node its filters are used as they are, wrapped in an or operator when they have none.
            sdkInstance.logger.verbose {
                "$logTag buildSecondaryTriggeredCondition() : returning single node filters"
            }
            val singleFilters = getSecondaryNodeFilters(eventNodes.first())
            return if (singleFilters.has("filter_operator")) {
                singleFilters
            } else {
                JSONObject().put(
                    "filter_operator",
                    "or"
                ).put(
                    "filters",
                    JSONArray(
                        setOf(
                            singleFilters
                        )
                    )
                )
            }
        }

        val filterArray = JSONArray()

        eventNodes.forEach { node ->
            filterArray.put(getSecondaryNodeFilters(node))
        }

        sdkInstance.logger.verbose {
            "$logTag buildSecondaryTriggeredCondition() : filters = $filterArray"
        }

        return JSONObject().put(
            "filter_operator",
            "or"
        ).put("filters", filterArray)
    }


    /**
     * The function builds the set of PathNode objects representing the campaign path for a secondary trigger.
     *
     * @param secondaryTrigger A JSONObject representing the campaign secondaryTrigger point information.
     * @return A Set of PathNode objects representing the campaign path for the secondary trigger.
     */
    fun buildSecondaryTriggeredPath(secondaryTrigger: JSONObject): Set<PathNode> {
        sdkInstance.logger.verbose {
            "$logTag buildSecondaryTriggeredPath() : trigger = $secondaryTrigger"
        }
        // An object without "filter_operator" is a single event, which becomes one secondary node
        // with no next nodes. Operator objects recurse into their "filters".
        if (!secondaryTrigger.has("filter_operator")) {
            sdkInstance.logger.verbose {
                "$logTag buildSecondaryTriggeredPath() : trigger is of type event"
            }
            val eventName = secondaryTrigger.getString("action_name")
            val attributeFilter: JSONObject? = secondaryTrigger.optJSONObject("attributes")
            val executeStatus = CampaignJsonParser.getExecutionStatus(secondaryTrigger)
            val isConditionSatisfied =
                secondaryTrigger.optBoolean("has_condition_satisfied", false)
            return setOf(PathNode(eventName, attributeFilter, executeStatus, NodeType.SECONDARY, isConditionSatisfied, mutableSetOf()))
        }

        var eventNodes = mutableSetOf<PathNode>()

        val filterOperator = secondaryTrigger.getString("filter_operator")
        val filterArray = secondaryTrigger.getJSONArray("filters")

        sdkInstance.logger.verbose {
            "$logTag buildSecondaryTriggeredPath() : filters = $filterArray, filterOperator = $filterOperator"
        }

        // With "or" the children's nodes are collected side by side. Otherwise each child is
        // chained after the nodes built so far. For example, "and"[X, "or"[Y, Z]] gives {X} with
        // X's next nodes {Y, Z}.
        for (i in 0 until filterArray.length()) {
            val nextEvents = buildSecondaryTriggeredPath(filterArray.getJSONObject(i))

            // Any operator other than "or" is handled as an and operator.
            if (filterOperator == "or") {
                eventNodes.addAll(nextEvents)
            } else if (eventNodes.size == 0) {
                eventNodes.addAll(nextEvents)
            } else {
                // appendTwoPathsWithAndOperator mutates the nodes already collected. The copy only
                // replaces the set that holds them.
                eventNodes = appendTwoPathsWithAndOperator(eventNodes, nextEvents).toMutableSet()
            }
        }

        sdkInstance.logger.verbose {
            "$logTag buildSecondaryTriggeredPath() : path built $eventNodes"
        }
        return eventNodes
    }


    /**
     * This function returns the filter object for the provided pathNode.
     *
     * @param node A PathNode object representing an event node.
     * @return A JSONObject containing the filter object for the event node.
     */
    fun getFilterObject(node: PathNode): JSONObject {
        sdkInstance.logger.verbose {
            "$logTag getFilterObject() : "
        }

        // In org.json, putting a null value removes the key, so nodes without attributes are
        // written with no "attributes" key. "executed" is true only for HAS_EXECUTED.
        return JSONObject()
            .put("action_name", node.eventName)
            .put("attributes", node.attributes)
            .put(
                "executed",
                node.status == ExecutionStatus.HAS_EXECUTED
            )
            .put(
                "has_condition_satisfied",
                node.isConditionSatisfied
            )
    }

    /**
     * This function checks whether any node of the provided path is a has-not-executed event.
     *
     * @param campaignPathNodes A Set of PathNode objects representing the campaign path.
     * @return true if a has-not-executed node is found otherwise false.
     */
    fun containsHasNotEvent(campaignPathNodes: Set<PathNode>): Boolean {
        sdkInstance.logger.verbose {
            "$logTag doesContainHasNotEvent() : "
        }
        // This early return only saves the traversal, because an empty stack also ends in false.
        if (campaignPathNodes.isEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag doesContainHasNotEvent() : no nodes available, returning false"
            }
            return false
        }

        val stack: Stack<PathNode> = Stack()

        stack.addAll(campaignPathNodes)
        while (stack.isNotEmpty()) {
            val currNode = stack.pop()
            // Any reachable node counts, primary nodes included. The search stops at the first
            // has-not node it finds.
            if (currNode.status == ExecutionStatus.HAS_NOT_EXECUTED) {
                sdkInstance.logger.verbose {
                    "$logTag doesContainHasNotEvent() : event type hasNot, returning true"
                }
                return true
            }
            stack.addAll(currNode.nextNodes)
        }

        sdkInstance.logger.verbose {
            "$logTag doesContainHasNotEvent() : no hasNot event found"
        }


        return false
    }

    /**
     * This function checks if the campaign can be triggered when event has been or has not been tracked.
     *
     * @param triggerPoint TriggerPoint object representing a triggerPoint.
     * @param campaignPaths A set of PathNode object representing an campaign path.
     * @return A Boolean TRUE if the campaign can be triggered FALSE otherwise.
     */
    fun doesPathExistForCampaign(
        triggerPoint: TriggerPoint,
        campaignPaths: Set<PathNode>,
    ): Boolean {
        sdkInstance.logger.verbose {
            "$logTag doesPathExistForCampaign() : triggerPoint = $triggerPoint"
        }

        val stack: Stack<PathNode> = Stack()

        stack.addAll(campaignPaths)
        while (stack.isNotEmpty()) {
            val currentNode = stack.pop()
            // The search is depth-first because a Stack is used, and it returns true on the first
            // leaf reached through nodes that pass their checks. Order only changes which path is
            // found, not the result.
            when (currentNode.type) {
                NodeType.PRIMARY -> {
                    sdkInstance.logger.verbose {
                        "$logTag doesPathExistForCampaign() : processing primary node"
                    }

                    if (!currentNode.isConditionSatisfied) {
                        sdkInstance.logger.verbose {
                            "$logTag doesPathExistForCampaign() : node not matched, continue with next primary node"
                        }
                        continue
                    }

                    sdkInstance.logger.verbose {
                        "$logTag doesPathExistForCampaign() : node matched, checking for next nodes"
                    }

                    if (currentNode.nextNodes.isEmpty()) {
                        sdkInstance.logger.verbose {
                            "$logTag doesPathExistForCampaign() : path found with primary events only"
                        }
                        return true
                    }

                    stack.addAll(currentNode.nextNodes)
                }

                NodeType.SECONDARY -> {
                    sdkInstance.logger.verbose {
                        "$logTag doesPathExistForCampaign() : processing secondary node"
                    }
                    when (currentNode.status) {
                        ExecutionStatus.HAS_EXECUTED -> {
                            sdkInstance.logger.verbose {
                                "$logTag doesPathExistForCampaign() : eventType hasExecuted"
                            }

                            if (!currentNode.isConditionSatisfied) {
                                sdkInstance.logger.verbose {
                                    "$logTag doesPathExistForCampaign() : node not matched checking for other path"
                                }
                                continue
                            }

                            sdkInstance.logger.verbose {
                                "$logTag doesPathExistForCampaign() : node matched, checking for next nodes"
                            }

                            if (currentNode.nextNodes.isEmpty()) {
                                sdkInstance.logger.verbose {
                                    "$logTag doesPathExistForCampaign() : path found for secondary events"
                                }
                                return true
                            }

                            stack.addAll(currentNode.nextNodes)
                        }

                        ExecutionStatus.HAS_NOT_EXECUTED -> {
                            sdkInstance.logger.verbose {
                                "$logTag doesPathExistForCampaign() : eventType hasNotExecuted"
                            }

                            // A satisfied has-not node means the event did happen, so this branch
                            // cannot lead to a path.
                            if (currentNode.isConditionSatisfied) {
                                sdkInstance.logger.verbose {
                                    "$logTag doesPathExistForCampaign() : node matched, checking for other path if any"
                                }
                                continue
                            }

                            // A has-not node whose event was never seen only lets the search
                            // continue when the trigger point is SCHEDULED_JOB. For every other
                            // trigger point this branch ends here without a path.
                            if (triggerPoint == TriggerPoint.SCHEDULED_JOB) {
                                sdkInstance.logger.verbose {
                                    "$logTag doesPathExistForCampaign() : proceeding with next nodes as trigger point is scheduled job"
                                }

                                if (currentNode.nextNodes.isEmpty()) {
                                    sdkInstance.logger.verbose {
                                        "$logTag doesPathExistForCampaign() : path found for secondary events"
                                    }
                                    return true
                                }
                                stack.addAll(currentNode.nextNodes)
                            }
                        }
                    }
                }
            }
        }

        sdkInstance.logger.verbose {
            "$logTag doesPathExistForCampaign() : no path exist"
        }
        return false
    }

    /**
     * Marks the event node as true in provided nodes if the event matches the node's criteria.
     *
     * @param campaignPathNodes A Set of PathNode objects representing the states primary nodes.
     * @param event A TrackedEvent object representing the tracked event.
     * @return true if the event is marked for primary node otherwise false.
     */
    fun markMatchingPrimaryNodesForEvent(campaignPathNodes: Set<PathNode>, event: TrackedEvent): Boolean {
        sdkInstance.logger.verbose {
            "$logTag markMatchingPrimaryNodesForEvent() : event = $event"
        }

        var isNodeMarked = false
        // Only the top-level primary nodes are checked. Every matching node is marked, not just
        // the first one, and none is cleared here.
        campaignPathNodes.forEach { eventNode ->
            if (eventNode.type == NodeType.PRIMARY && conditionMatcher.matches(
                    event,
                    eventNode.eventName,
                    eventNode.attributes
                )
            ) {
                sdkInstance.logger.verbose {
                    "$logTag markMatchingPrimaryNodesForEvent() : node matched"
                }
                eventNode.isConditionSatisfied = true
                isNodeMarked = true
            }
        }

        sdkInstance.logger.verbose {
            "$logTag markMatchingPrimaryNodesForEvent() : isNodeMarked = $isNodeMarked"
        }
        return isNodeMarked
    }

    /**
     * This function marks the campaignPathNodes when the event provided follows the defined path for a campaign.
     *
     * @param campaignPathNodes A Set of PathNode objects representing the states primaryPathNodes.
     * @param event A TrackedEvent object representing the tracked event.
     * @return true if the event is marked for secondary node otherwise false
     */
    fun markMatchingSecondaryNodesForEvent(campaignPathNodes: Set<PathNode>, event: TrackedEvent): Boolean {
        sdkInstance.logger.verbose {
            "$logTag markMatchingSecondaryNodesForEvent() : event = $event"
        }

        if (campaignPathNodes.isEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag markMatchingSecondaryNodesForEvent() : returning node is empty"
            }
            return false
        }

        val stack: Stack<PathNode> = Stack()

        stack.addAll(campaignPathNodes)
        var isNodeMarked = false

        while (stack.isNotEmpty()) {
            val currNode = stack.pop()
            when (currNode.type) {
                NodeType.PRIMARY -> {
                    // Only the next nodes of primary nodes that are already satisfied are
                    // searched, so secondary marking depends on markMatchingPrimaryNodesForEvent
                    // having run first.
                    if (!currNode.isConditionSatisfied) {
                        sdkInstance.logger.verbose {
                            "$logTag markMatchingSecondaryNodesForEvent() : primary node not marked, checking for other primary node if any"
                        }
                        continue
                    }

                    stack.addAll(currNode.nextNodes)
                    sdkInstance.logger.verbose {
                        "$logTag markMatchingSecondaryNodesForEvent() : calling for next nodes"
                    }
                }

                NodeType.SECONDARY -> {

                    // A node that is already satisfied is never re-evaluated and never cleared
                    // here, so it does not count towards the returned flag again.
                    if (!currNode.isConditionSatisfied && conditionMatcher.matches(
                            event,
                            currNode.eventName,
                            currNode.attributes,
                        )
                    ) {
                        currNode.isConditionSatisfied = true
                        isNodeMarked = true
                        sdkInstance.logger.verbose {
                            "$logTag markMatchingSecondaryNodesForEvent() : nodes matched"
                        }
                    }

                    sdkInstance.logger.verbose {
                        "$logTag markMatchingSecondaryNodesForEvent() : calling for next nodes"
                    }

                    // Next nodes are pushed whether or not this node matched. One event can
                    // therefore mark secondary nodes at any depth below a satisfied primary node,
                    // including has-not nodes.
                    stack.addAll(currNode.nextNodes)
                }
            }
        }
        sdkInstance.logger.verbose {
            "$logTag markMatchingSecondaryNodesForEvent() : isNodeMarked = $isNodeMarked"
        }
        return isNodeMarked
    }

    /**
     * This function resets the state of all event nodes to their initial values.
     *
     * @param eventNodes A Set of PathNode objects representing the event nodes.
     */
    fun resetCampaignNodes(eventNodes: Set<PathNode>) {
        sdkInstance.logger.verbose {
            "$logTag resetCampaignNodes() : "
        }

        val stack: Stack<PathNode> = Stack()

        stack.addAll(eventNodes)
        while (stack.isNotEmpty()) {
            val currNode = stack.pop()
            // Only the matched flag is cleared. Node status and the links between nodes stay as
            // they are.
            currNode.isConditionSatisfied = false

            stack.addAll(currNode.nextNodes)
        }
    }

    /**
     * This function resets the state of primary event nodes to its initial values when the provided event is not a match.
     *
     * @param campaignPathNodes A Set of PathNode objects representing the state primary nodes.
     * @param event A TrackedEvent object representing the tracked event.
     */
    fun resetNonMatchingPrimaryEvent(campaignPathNodes: Set<PathNode>, event: TrackedEvent) {
        sdkInstance.logger.verbose {
            "$logTag resetNonMatchingPrimaryEvent() : event = $event"
        }

        for (eventNode in campaignPathNodes) {
            // Only top-level primary nodes the event does not match are cleared. Matching nodes
            // keep their state and secondary nodes are untouched.
            if (eventNode.type == NodeType.PRIMARY && !conditionMatcher.matches(event, eventNode.eventName, eventNode.attributes)) {
                sdkInstance.logger.verbose {
                    "$logTag resetNonMatchingPrimaryEvent() : node matched"
                }
                eventNode.isConditionSatisfied = false
            }
        }
    }

    /**
     * This function returns a set of PathNode objects representing the last nodes in the path for a given set of nodes.
     *
     * @param pathNodes A Set of PathNode objects representing the path.
     * @return A Set of PathNode objects representing the last nodes in the path.
     */
    fun getLastNodesForPath(pathNodes: Set<PathNode>): Set<PathNode> {
        sdkInstance.logger.verbose {
            "$logTag getLastNodesForPath() : pathNode size = ${pathNodes.size}"
        }

        val stack: Stack<PathNode> = Stack()
        stack.addAll(pathNodes)
        val lastNodes = mutableSetOf<PathNode>()

        while (stack.isNotEmpty()) {
            val currNode = stack.pop()

            // Leaves are gathered into a set, so a node shared by several parents is returned once
            // even though its parents push it again.
            if (currNode.nextNodes.isEmpty()) {
                lastNodes.add(currNode)
            } else {
                stack.addAll(currNode.nextNodes)
            }
        }

        sdkInstance.logger.verbose {
            "$logTag getLastNodesForPath() : last size = ${lastNodes.size}"
        }

        return lastNodes
    }

    /**
     * This function returns two path with an and operator.
     *
     * @param pathNodes1 A Set of PathNode objects representing the first path.
     * @param pathNodes2 A Set of PathNode objects representing the second path.
     * @return A Set of PathNode objects representing the combined path.
     */
    fun appendTwoPathsWithAndOperator(pathNodes1: Set<PathNode>, pathNodes2: Set<PathNode>): Set<PathNode> {
        sdkInstance.logger.verbose {
            "$logTag appendTwoPathsWithAndOperator() : "
        }

        // An empty side leaves the other path untouched and returns it as it is, so no node is
        // mutated.
        if (pathNodes2.isEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag appendTwoPathsWithAndOperator() : second path is empty"
            }
            return pathNodes1
        }

        if (pathNodes1.isEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag appendTwoPathsWithAndOperator() : first path is empty"
            }
            return pathNodes2
        }

        val lastNodes = getLastNodesForPath(pathNodes1)

        // The secondary nodes are added as they are, not copied, so when the first path has
        // several last nodes they all share the same next nodes. For example, with last nodes B
        // and C and a second path {D, E}, both B and C point to D and E. Traversals then reach D
        // and E once through each parent.
        lastNodes.forEach { lastNode ->
            pathNodes2.forEach { currentNode ->
                lastNode.nextNodes.add(currentNode)
            }
        }

        // The nodes of the first path are changed in place and the same set instance is returned,
        // so callers holding pathNodes1 see the joined path too.
        return pathNodes1
    }

    /**
     * This function builds the secondary filters for an event node.
     *
     * @param eventNode A PathNode object representing the event node.
     * @return A JSONObject containing the secondary filters for the event node.
     */
    fun getSecondaryNodeFilters(eventNode: PathNode): JSONObject {
        sdkInstance.logger.verbose {
            "$logTag getSecondaryNodeFilters() : "
        }
        // A leaf node is written as a single filter with no operator. Callers tell this case apart
        // by the missing "filter_operator" key.
        if (eventNode.nextNodes.isEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag getSecondaryNodeFilters() : next node is empty, returning filter object"
            }
            return getFilterObject(eventNode)
        }

        val nextNodeObjects = mutableSetOf<JSONObject>()

        eventNode.nextNodes.forEach { node ->
            sdkInstance.logger.verbose {
                "$logTag getSecondaryNodeFilters() : building next nodes filters"
            }
            nextNodeObjects.add(getSecondaryNodeFilters(node))
        }

        val filterObject = getFilterObject(eventNode)

        if (nextNodeObjects.size == 1) {
            sdkInstance.logger.verbose {
                "$logTag getSecondaryNodeFilters() : single next node"
            }
            val lastFilter = nextNodeObjects.first()
            return if (lastFilter.has("filter_operator")) {
                sdkInstance.logger.verbose {
                    "$logTag getSecondaryNodeFilters() : directly appending to last filter operator"
                }
                // The node's own filter is appended to the child's existing filters array,
                // whatever operator that object holds. For example, A→B→C first gives B as
                // "and"[B, C], then A as "and"[B, C, A].
                lastFilter.getJSONArray("filters").put(filterObject)
                lastFilter
            } else {
                sdkInstance.logger.verbose {
                    "$logTag getSecondaryNodeFilters() : no filter operator available, building and operator"
                }
                // For a single leaf child, A→B gives "and"[A, B]. setOf keeps insertion order, so
                // the node's own filter comes first.
                JSONObject()
                    .put(
                        "filter_operator",
                        "and"
                    )
                    .put(
                        "filter_type",
                        "nested_filters"
                    )
                    .put(
                        "filters",
                        JSONArray(setOf(filterObject, lastFilter))
                    )
            }
        }
        sdkInstance.logger.verbose {
            "$logTag getSecondaryNodeFilters() : multi next node, adding or operator"
        }

        // With several next nodes, A→{B, C} gives "and"[A, "or"[B, C]].
        val nextNodeAndFilter = JSONObject()
            .put("filter_operator", "or")
            .put("filter_type", "nested_filters")
            .put("filters", JSONArray(nextNodeObjects))

        return JSONObject()
            .put("filter_operator", "and")
            .put("filter_type", "nested_filters")
            .put(
                "filters",
                JSONArray(setOf(filterObject, nextNodeAndFilter))
            )
    }

    /**
     * This function builds the trigger condition for a given campaign path.
     *
     * Trigger condition is a JSONObject containing the primary and secondary trigger conditions for the campaign.
     * If the campaign path is empty then empty object will be returned.
     * If only primary trigger condition is present then it will be returned.
     * If both primary and secondary conditions are available then both will be returned.
     *
     * Example
     * {
     *   "primary_condition": {
     *     "included_filters": {
     *       "filter_operator": "or",
     *       "filters": [
     *         {
     *           "action_name": "Test_Event",
     *           "attributes": {},
     *           "executed": false,
     *           "has_condition_satisfied": false
     *         }
     *       ]
     *     }
     *   },
     *   "trigger_wait_time": {
     *     "wait_period": 0,
     *     "unit": "seconds"
     *   },
     *   "secondary_condition": {
     *     "included_filters": {
     *       "filter_operator": "or",
     *       "filters": [
     *         {
     *           "action_name": "Test_Event",
     *           "attributes": {},
     *           "executed": false,
     *           "has_condition_satisfied": false
     *         }
     *       ]
     *     }
     *   }
     * }
     *
     * @param campaignPathInfo A CampaignPathInfo object representing the state of the campaign.
     * @return A JSONObject containing the trigger condition for the campaign.
     */
    fun buildTriggerCondition(campaignPathInfo: CampaignPathInfo): JSONObject {
        sdkInstance.logger.verbose {
            "$logTag buildTriggerCondition() : paths = ${campaignPathInfo.paths}"
        }

        // With no paths the result is an empty object with neither condition key.
        if (campaignPathInfo.paths.isEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag buildTriggerCondition() : campaign path is empty returning empty object"
            }
            return JSONObject()
        }

        val primaryCondition = JSONObject().put(
            "primary_condition",
            JSONObject().put(
                "included_filters",
                buildPrimaryTriggeredCondition(campaignPathInfo.paths)
            )
        )

        sdkInstance.logger.verbose {
            "$logTag buildTriggerCondition() : primaryCondition = $primaryCondition"
        }

        // This holds for paths built by buildCampaignTriggeredPath, where all primary nodes share
        // the same next nodes. That is why the first node's set stands for the whole secondary
        // condition here.
        if (campaignPathInfo.paths.first().nextNodes.isNotEmpty()) {
            sdkInstance.logger.verbose {
                "$logTag buildTriggerCondition() : adding secondary condition"
            }

            // The wait time is only written when a secondary condition exists, so a primary-only
            // condition carries neither key.
            primaryCondition.put(
                "trigger_wait_time",
                buildWaitTimeCondition(campaignPathInfo.waitTime)
            )

            primaryCondition.put(
                "secondary_condition",
                JSONObject().put(
                    "included_filters",
                    buildSecondaryTriggeredCondition(campaignPathInfo.paths.first().nextNodes)
                )
            )
        }

        sdkInstance.logger.verbose {
            "$logTag buildTriggerCondition() : built condition $primaryCondition"
        }
        return primaryCondition
    }

    /**
     * This function builds a JSONObject representing the wait time condition.
     *
     * @param waitTime Long value representing the wait time in milliseconds.
     * @return A JSONObject containing the built wait time condition.
     */
    fun buildWaitTimeCondition(waitTime: Long): JSONObject {
        // Integer division truncates the value: 1500 ms becomes 1 second and anything under 1000
        // ms becomes 0.
        return JSONObject()
            .put("wait_period", waitTime / 1000)
            .put("unit", "seconds")
    }
}
