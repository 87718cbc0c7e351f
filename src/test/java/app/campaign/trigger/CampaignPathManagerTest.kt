/*
 * Tests CampaignPathManager on one trigger: A or B (with k = v) as the primary condition, then C
 * and a has-not D as the secondary. It checks how the JSON becomes linked PathNode sets, how
 * tracked events mark nodes, and when each trigger point counts a path as complete. It also checks
 * resets and the write-back to a trigger condition that parses again to the same shape. The last
 * two tests cover ConditionMatcher's name and attribute comparison and CampaignJsonParser's
 * reading of the executed flag.
 */
package app.campaign.trigger

import model.CampaignPathInfo
import model.ExecutionStatus
import model.PathNode
import model.TrackedEvent
import model.TriggerPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkInstance

/**
 * Runs under Robolectric so that org.json and android.util.Log, which the logger writes through,
 * work in a JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignPathManagerTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own SdkInstance and
     * manager.
     */
    private val sdkInstance = SdkInstance()
    private val manager = CampaignPathManager(sdkInstance)

    /** Two primary events, A or B (with k = v), then an "and" secondary of C and has-not D. */
    private val trigger = """
        {"primary_condition": {"included_filters": {"filter_operator": "or", "filters": [
            {"action_name": "A", "executed": true},
            {"action_name": "B", "executed": true, "attributes": {"k": "v"}}]}},
         "secondary_condition": {"included_filters": {"filter_operator": "and", "filters": [
            {"action_name": "C", "executed": true},
            {"action_name": "D", "executed": false}]}}}
    """

    /**
     * Attributes default to an empty object, so a bare event still matches nodes without an
     * attribute filter, such as A and C.
     */
    private fun event(name: String, attributes: String = "{}") = TrackedEvent(name, JSONObject(attributes))

    /**
     * first throws if no node has the name, which fails the test.
     */
    private fun Set<PathNode>.named(name: String) = first { it.eventName == name }

    /**
     * Parses the trigger again on each call, so a test never sees nodes that another call marked.
     */
    private fun buildPath() = manager.buildCampaignTriggeredPath(JSONObject(trigger))

    @Test
    fun buildsPrimaryNodesJoinedToTheSecondaryChain() {
        val path = buildPath()

        // Both filters of the "or" primary condition become top-level nodes.
        assertEquals(setOf("A", "B"), path.map { it.eventName }.toSet())
        val secondary = path.named("A").nextNodes
        // All primary nodes hold equal secondary sets, so the secondary chain is the same
        // whichever primary event fired.
        assertTrue(path.all { it.nextNodes == secondary })
        // The "and" secondary becomes a chain, C then D, not siblings; single fails if either step
        // branches.
        val c = secondary.single()
        assertEquals("C", c.eventName)
        val d = c.nextNodes.single()
        assertEquals(ExecutionStatus.HAS_NOT_EXECUTED, d.status)
        // Only the chain's end, D, counts as a last node.
        assertEquals(setOf(d), manager.getLastNodesForPath(path))
    }

    @Test
    fun buildsPrimaryOnlyPathAndConditionWithoutSecondaryOrWaitTime() {
        val path = manager.buildCampaignTriggeredPath(JSONObject(trigger).apply { remove("secondary_condition") })

        // Without secondary_condition, the primary nodes have no successors.
        assertTrue(path.all { it.nextNodes.isEmpty() })
        val condition = manager.buildTriggerCondition(CampaignPathInfo(path, 1500))
        // With no secondary nodes, the 1500 ms wait time is not written; only primary_condition
        // appears.
        assertEquals(setOf("primary_condition"), condition.keys().asSequence().toSet())
        // An empty path gives an empty JSON object.
        assertEquals(0, manager.buildTriggerCondition(CampaignPathInfo(emptySet(), 0)).length())
    }

    @Test
    fun writesThePathBackAsTriggerCondition() {
        val path = buildPath()
        manager.markMatchingPrimaryNodesForEvent(path, event("B", """{"k": "v"}"""))

        val condition = manager.buildTriggerCondition(CampaignPathInfo(path, 1500))

        // 1500 ms is written as wait_period 1: whole seconds, with the half second dropped.
        assertEquals(1, condition.getJSONObject("trigger_wait_time").getInt("wait_period"))
        val primary = condition.getJSONObject("primary_condition").getJSONObject("included_filters")
        // Both primary filters are written back, not only the satisfied B.
        assertEquals(2, primary.getJSONArray("filters").length())
        val secondary = condition.getJSONObject("secondary_condition").getJSONObject("included_filters")
        assertEquals("and", secondary.getString("filter_operator"))
        val filters = secondary.getJSONArray("filters")
        assertEquals("C", filters.getJSONObject(0).getString("action_name"))
        // The chain is written as an "and" list in chain order, and D's has-not status becomes
        // executed false.
        assertFalse(filters.getJSONObject(1).getBoolean("executed"))
        // Parsing the written condition keeps B satisfied and A not, and keeps the C to D chain.
        val rebuilt = manager.buildCampaignTriggeredPath(condition)
        assertTrue(rebuilt.named("B").isConditionSatisfied)
        assertFalse(rebuilt.named("A").isConditionSatisfied)
        assertEquals("D", rebuilt.named("A").nextNodes.single().nextNodes.single().eventName)
    }

    @Test
    fun marksMatchingNodesForTrackedEvents() {
        val path = buildPath()

        // C can't be marked while no primary node is satisfied.
        assertFalse(manager.markMatchingSecondaryNodesForEvent(path, event("C")))
        // A differing attribute value fails the match, so nothing is marked.
        assertFalse(manager.markMatchingPrimaryNodesForEvent(path, event("B", """{"k": "other"}""")))
        assertTrue(manager.markMatchingPrimaryNodesForEvent(path, event("B", """{"k": "v"}""")))
        assertTrue(path.named("B").isConditionSatisfied)
        assertFalse(path.named("A").isConditionSatisfied)
        // Once B is satisfied, C is marked through the shared secondary set.
        assertTrue(manager.markMatchingSecondaryNodesForEvent(path, event("C")))
        assertTrue(path.named("A").nextNodes.single().isConditionSatisfied)
        // A second C returns false, so a repeated event is not reported as a new match.
        assertFalse(manager.markMatchingSecondaryNodesForEvent(path, event("C")))
    }

    @Test
    fun hasNotNodesCompleteThePathOnlyForScheduledJobs() {
        val path = buildPath()
        assertTrue(manager.containsHasNotEvent(path))
        manager.markMatchingPrimaryNodesForEvent(path, event("A"))
        // With only A satisfied and C still outstanding, a scheduled job doesn't complete the
        // path.
        assertFalse(manager.doesPathExistForCampaign(TriggerPoint.SCHEDULED_JOB, path))

        manager.markMatchingSecondaryNodesForEvent(path, event("C"))
        // With C done and only has-not D left, a tracked event doesn't complete the path, but a
        // scheduled job does.
        assertFalse(manager.doesPathExistForCampaign(TriggerPoint.TRACKED_EVENT, path))
        assertTrue(manager.doesPathExistForCampaign(TriggerPoint.SCHEDULED_JOB, path))

        manager.markMatchingSecondaryNodesForEvent(path, event("D"))
        // Once D is tracked, the has-not condition is broken and the scheduled job no longer
        // completes the path.
        assertFalse(manager.doesPathExistForCampaign(TriggerPoint.SCHEDULED_JOB, path))
        // A path built from the primary filters alone holds no has-not node.
        assertFalse(manager.containsHasNotEvent(manager.buildPrimaryTriggeredPath(JSONObject(trigger)
            .getJSONObject("primary_condition").getJSONObject("included_filters"))))
    }

    @Test
    fun resetsNodes() {
        val path = buildPath()
        manager.markMatchingPrimaryNodesForEvent(path, event("A"))
        manager.markMatchingPrimaryNodesForEvent(path, event("B", """{"k": "v"}"""))
        manager.markMatchingSecondaryNodesForEvent(path, event("C"))

        // Resetting for A clears B, the satisfied primary node that doesn't match A, and leaves A
        // and the secondary C as they are.
        manager.resetNonMatchingPrimaryEvent(path, event("A"))
        assertTrue(path.named("A").isConditionSatisfied)
        assertFalse(path.named("B").isConditionSatisfied)
        assertTrue(path.named("A").nextNodes.single().isConditionSatisfied)

        // resetCampaignNodes clears primary and secondary nodes alike.
        manager.resetCampaignNodes(path)
        assertFalse(path.named("A").isConditionSatisfied)
        assertFalse(path.named("A").nextNodes.single().isConditionSatisfied)
    }

    @Test
    fun conditionMatcherComparesNameAndEveryAttribute() {
        val matcher = ConditionMatcher(sdkInstance)
        val event = event("E", """{"k": "v", "n": 2}""")

        // Every filter key must equal the event's value; here the string and the number both
        // match.
        assertTrue(matcher.matches(event, "E", JSONObject("""{"k": "v", "n": 2}""")))
        assertFalse(matcher.matches(event, "E", JSONObject("""{"k": "w"}""")))
        // A key the event lacks reads as null through opt, so the match fails.
        assertFalse(matcher.matches(event, "E", JSONObject("""{"missing": "v"}""")))
        // Null and empty filters both match any event of that name.
        assertTrue(matcher.matches(event, "E", null))
        assertTrue(matcher.matches(event, "E", JSONObject()))
        // Without a name match, no attribute filter can make the event match.
        assertFalse(matcher.matches(event, "F", null))
    }

    @Test
    fun executionStatusReadsExecutedFlag() {
        assertEquals(ExecutionStatus.HAS_EXECUTED, CampaignJsonParser.getExecutionStatus(JSONObject("""{"executed": true}""")))
        // A filter without "executed" counts as has-executed.
        assertEquals(ExecutionStatus.HAS_EXECUTED, CampaignJsonParser.getExecutionStatus(JSONObject()))
        assertEquals(ExecutionStatus.HAS_NOT_EXECUTED, CampaignJsonParser.getExecutionStatus(JSONObject("""{"executed": false}""")))
    }
}
