/*
 * Checks the plans repository against the test backend. It covers account plans split by the
 * active flag, venue plans with and without a filter, and the allowances data for a location. A
 * plan signup is run first as a draft and then committed. A call made without login shows the
 * GraphQL authentication mapping.
 */
package prilatia.net.optixapp.repositories

import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.type.AccountPlanStatus
import prilatia.net.optixapp.type.PlanSignupInput
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class PlansRepositoryTest : AppTest() {

    @Test
    fun accountPlansVenuePlansAndAllowances() {
        login()
        val repo = component.plansRepository()
        val active = repo.getAccountPlans(true).await()
        assertEquals(listOf(Triple("Hot Desk", "8001", AccountPlanStatus.ACTIVE), Triple("Flex 10", "8003", AccountPlanStatus.ACTIVE)),
            active.map { Triple(it.name, it.selectedAccountId, it.status) })
        assertEquals(listOf("Night Owl" to AccountPlanStatus.ENDED), repo.getAccountPlans(false).await().map { it.name to it.status })
        assertEquals(listOf("Hot Desk", "Dedicated Desk"), repo.getVenuePlans(true).await().map { it.name })
        // With false the venue list also includes Flex 10; adding 601 and BOOKING narrows it to
        // that plan alone.
        assertEquals(listOf("Hot Desk", "Dedicated Desk", "Flex 10"), repo.getVenuePlans(false).await().map { it.name })
        assertEquals(listOf("Flex 10"), repo.getVenuePlans(false, "601", "BOOKING").await().map { it.name })
        // The result is a pair of the wallets and a second pair whose second part is nullable,
        // hence the !! on it.
        val (wallets, plansAndPasses) = repo.getAllowancesScreenData(101).await()
        assertEquals(listOf("481", "482", "483", "484"), wallets.map { it.wallet_id })
        assertEquals(listOf(8.0, 20.0, 6.0, 0.0), wallets.map { it.balance })
        assertEquals(3, plansAndPasses.first.size)
        assertEquals(listOf("Passes"), plansAndPasses.second!!.data.map { it.name })
    }

    @Test
    fun signupDraftThenCommitAddsTheAccountPlan() {
        login()
        val repo = component.plansRepository()
        val plan = PlanSignupInput(plan_template_id = "403")
        val invoice = repo.userSignupDraft(plan, null).await().invoices.single()
        // The draft and the commit take the same input; the draft total is 120 plus 15 percent,
        // 138.
        assertEquals(listOf("Flex 10", "120.0", "138.0"), listOf(invoice.items.single().name, "${invoice.subtotal}", "${invoice.total}"))
        val committed = repo.userSignup(plan, null).await()
        assertEquals(AccountPlanStatus.ACTIVE, committed.account_plan!!.status)
        val added = table("account_plans").last()
        // The committed plan appears as the last account_plans row, with the string template id
        // stored as the number 403.0.
        assertEquals(listOf(8001.0, 403.0, "ACTIVE"), listOf(added["account_id"], added["plan_template_id"], added["status"]))
        val error = errorOf { repo.userSignupDraft(PlanSignupInput(plan_template_id = "999"), null).await() }
        assertEquals(ErrorType.GENERIC to "plan_templates 999 was not found.", error.errorType to error.message)
    }

    @Test
    fun withoutASessionPlansAreRefused() {
        val error = errorOf { component.plansRepository().getAccountPlans(true).await() }
        // Without login, this GraphQL call maps to GRAPH_AUTHENTICATION rather than UNAUTHORIZED.
        assertEquals(ErrorType.GRAPH_AUTHENTICATION to "Session Expired", error.errorType to error.title)
    }
}
