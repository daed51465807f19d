/*
 * Holds the list-level fields of one resource assignment, converted from the GraphQL
 * AssignmentShortFragment. Timestamps are kept as the Int values the fragment provides, with the
 * resource location's timezone kept beside them.
 */
package prilatia.net.optixapp.features.resourceAssignments.model

import prilatia.net.optixapp.fragment.AssignmentShortFragment

/**
 * A resource assigned to the member, as listed. endTimestamp is null for an open-ended assignment.
 */
data class ResourceAssignmentShort(
    val id: String,
    val resName: String,
    val resImgUrls: List<String>,
    val resTimezone: String,
    val startTimestamp: Int,
    val endTimestamp: Int?,
    val recurrenceDaysOfWeek: String?,
    val recurrenceTimeOfDay: String?
) {
    companion object {
        /**
         * Copies fields one to one. Image URLs keep the fragment's order, and with no recurrence
         * both recurrence fields are null.
         */
        fun fromQueryGetResourceAssignments(fragment: AssignmentShortFragment): ResourceAssignmentShort =
            ResourceAssignmentShort(
                fragment.assignment_id,
                fragment.resource.name,
                fragment.resource.images.map { it.imageFragment.url },
                fragment.resource.location.timezone,
                fragment.first_occurrence_start_timestamp,
                fragment.last_occurrence_end_timestamp,
                fragment.recurrence?.days_of_week,
                fragment.recurrence?.time_of_day
            )
    }
}
