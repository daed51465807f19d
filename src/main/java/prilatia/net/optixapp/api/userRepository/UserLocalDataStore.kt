/*
 * Caches Organization objects in a ConcurrentHashMap keyed by organizationId, with reads and
 * writes exposed as Flowables. getOrganization can emit only after saveOrganization has run for
 * that id, and entries are never removed.
 */
package prilatia.net.optixapp.api.userRepository

import io.reactivex.rxjava3.core.Flowable
import java.util.concurrent.ConcurrentHashMap
import prilatia.net.optixapp.features.teams.model.Organization

/**
 * Organizations kept in memory by id for the life of the owning repository.
 */
class UserLocalDataStore {

    private val organizations = ConcurrentHashMap<Int, Organization>()

    /**
     * Completes without emitting when the organization is not cached.
     */
    fun getOrganization(teamId: Int): Flowable<Organization> = Flowable.defer {
        val organization = organizations[teamId]
        // ConcurrentHashMap cannot hold null values, so null here can only mean the key is
        // missing.
        if (organization != null) Flowable.just(organization) else Flowable.empty()
    }

    fun saveOrganization(organization: Organization): Flowable<Organization> = Flowable.fromCallable {
        // Saving the same id again replaces the earlier organization. The write happens only on
        // subscription, because fromCallable is lazy.
        organizations[organization.organizationId] = organization
        organization
    }
}
