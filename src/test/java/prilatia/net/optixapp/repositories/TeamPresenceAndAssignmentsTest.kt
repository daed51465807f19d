/*
 * Covers three APIs from the component against the test backend: team detail, directory and
 * specialty search; presence reports and the presence answer; and resource assignment listing and
 * detail. The shared measurement is sent as a presence report, and both the stored
 * presence_reports row and the next presence answer are checked against it. Without login, the
 * REST calls map to UNAUTHORIZED and the GraphQL calls to GRAPH_AUTHENTICATION.
 */
package prilatia.net.optixapp.repositories

import com.apollographql.apollo3.rx3.rxSingle
import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.GetResourceAssignmentDetailQuery
import prilatia.net.optixapp.features.teams.model.Specialty
import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.geolocation.model.Presence
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.type.AssignmentOrder
import prilatia.net.optixapp.type.AssignmentOrder.FIRST_OCCURRENCE_START_TIMESTAMP_ASC
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class TeamPresenceAndAssignmentsTest : AppTest() {

    /**
     * The wifi name and battery level of this measurement reappear in the stored report, with the
     * level stored as the string 80.
     */
    private val cuba = Measurements(1_700_000_000, "push-1", 80, "Prilatia-Cuba", null)

    @Test
    fun teamDetailMembershipSpecialitiesAndDirectory() {
        login()
        val api = component.teamApi()
        val team = api.getTeamDetail(301).await()
        assertEquals(listOf("Blue Fin Studio", "A small design studio.", "1"), listOf(team.name, team.description, team.admin))
        assertTrue(api.updateTeamMembership(301, false).await())
        // After opting out of the directory for team 301, the team's member list shows
        // list_on_directory values of 0.0 and 1.0.
        assertEquals(listOf(0.0, 1.0), (table("teams")[0]["members"] as List<Map<String, Any?>>).map { it["list_on_directory"] })
        // A search returns the term itself first and then the matching specialties; an exact term
        // gives a single entry.
        assertEquals(listOf(Specialty("Des", 1), Specialty("Design", 1)), api.searchTeamSpecialities("Des").await())
        assertEquals(listOf(Specialty("Design", 1)), api.searchTeamSpecialities("Design").await())
        assertEquals(listOf("Blue Fin Studio"), api.getTeamDirectory().await().map { it.name })
        val missing = errorOf { api.getTeamDetail(999).await() }
        assertEquals("Not Found" to "Team was not found.", missing.title to missing.message)
    }

    @Test
    fun presenceReportsAreKeptAndWhereamiAnswersFromThem() {
        login()
        val api = component.presenceApi()
        // Before any report is sent, presence reads as location -1, not present, 0.
        assertEquals(Presence(-1, false, 0), api.presence().firstOrError().await())
        assertTrue(api.report(cuba).await())
        val report = table("presence_reports").single()
        // The stored report carries location 102, and the next presence answer gives that same
        // location as present.
        assertEquals(listOf(102.0, "Prilatia-Cuba", "80"), listOf(report["location_id"], report["wifi_name"], report["battery_level"]))
        assertEquals(102 to true, api.presence().firstOrError().await().let { it.locationId to it.present })
    }

    @Test
    fun assignmentListPagesEndedListAndDetail() {
        login()
        val repo = component.resourceAssignmentsRepository()
        val first = repo.getResourceAssignments(true, false, 1, 50, FIRST_OCCURRENCE_START_TIMESTAMP_ASC).await()
        val second = repo.getResourceAssignments(true, false, 2, 50, FIRST_OCCURRENCE_START_TIMESTAMP_ASC).await().data
        // Page 1 holds 50 of the 56 assignments and page 2 the other 6: 50 + 6 = 56.
        assertEquals(listOf(56, 50, 6), listOf(first.total, first.data.size, second.size))
        assertEquals("Mon, Wed, Fri", first.data[0].assignmentShortFragment.recurrence!!.days_of_week)
        val ended = repo.getResourceAssignments(false, true, 1, 50, AssignmentOrder.FIRST_OCCURRENCE_START_TIMESTAMP_DESC).await()
        assertEquals(listOf("Locker 1", "Desk A1"), ended.data.map { it.assignmentShortFragment.resource.name })
        // The detail is fetched by running GetResourceAssignmentDetailQuery directly on the Apollo
        // client as an Rx single, not through a repository.
        val detail = component.apolloClient().query(GetResourceAssignmentDetailQuery("691")).rxSingle().await().data!!.assignment!!.assignmentFragment
        assertEquals(listOf("Desk A1", "Window desk", "Alex Morgan", 450.0), listOf(detail.resource.resourceFragment.name, detail.notes, detail.owner_account.accountFragment.name, detail.price))
    }

    @Test
    fun withoutASessionReportsFailAndWhereamiAndAssignmentsAreRefused() {
        val api = component.presenceApi()
        // Without a session, report returns false instead of failing, while presence fails with
        // UNAUTHORIZED.
        assertEquals(false, api.report(cuba).await())
        val error = errorOf { api.presence().firstOrError().await() }
        assertEquals(ErrorType.UNAUTHORIZED to "Session Expired", error.errorType to error.title)
        val graph = errorOf { component.resourceAssignmentsRepository().getResourceAssignments(true, true, 1, 50, FIRST_OCCURRENCE_START_TIMESTAMP_ASC).await() }
        assertEquals(ErrorType.GRAPH_AUTHENTICATION to "Session Expired", graph.errorType to graph.title)
    }
}
