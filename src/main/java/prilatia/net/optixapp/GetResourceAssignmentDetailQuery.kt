/*
 * Builds the GraphQL operation that fetches one assignment by its ID, in the form the Apollo
 * Kotlin runtime expects. The runtime takes the operation text and name from the companion
 * constants and writes assignment_id through the variables adapter. It then parses the reply into
 * Data with the response adapter, and the nested Assignment holds the fields of the shared
 * AssignmentFragment. The root field links the generated selection tree to the schema's Query
 * type.
 */
package prilatia.net.optixapp

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import prilatia.net.optixapp.adapter.GetResourceAssignmentDetailQuery_ResponseAdapter
import prilatia.net.optixapp.adapter.GetResourceAssignmentDetailQuery_VariablesAdapter
import prilatia.net.optixapp.fragment.AssignmentFragment
import prilatia.net.optixapp.selections.GetResourceAssignmentDetailQuerySelections

/**
 * assignment_id is the only variable and is sent as the non-null ID argument $assignment_id, so
 * any String is accepted here and only the server checks its format.
 */
class GetResourceAssignmentDetailQuery(
  val assignment_id: String,
) : Query<GetResourceAssignmentDetailQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  /**
   * Delegates to the generated variables adapter, which reads assignment_id from this instance;
   * the JSON key it writes must match the variable name declared in OPERATION_DOCUMENT.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters): Unit {
    GetResourceAssignmentDetailQuery_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj(false) wraps the generated Data adapter as an object adapter that reads the response as it
   * streams, without buffering it first.
   */
  override fun adapter(): Adapter<Data> = GetResourceAssignmentDetailQuery_ResponseAdapter.Data.obj(false)

  /**
   * The root is named "data" and typed as the schema's Query type, and its generated selections
   * mirror the fields the document requests, so the two must change together.
   */
  override fun rootField(): CompiledField = CompiledField.Builder(
          name = "data",
          type = prilatia.net.optixapp.type.Query.type
      )
      .selections(GetResourceAssignmentDetailQuerySelections.__root)
      .build()

  /**
   * assignment is nullable, so a null assignment in the response yields Data with assignment ==
   * null rather than a parse failure.
   */
  data class Data(
    val assignment: Assignment?,
  ) : Query.Data

  /**
   * __typename is kept beside the fragment because the document requests it on this selection,
   * while the fragment's own fields are grouped into assignmentFragment.
   */
  data class Assignment(
    val __typename: String,
    val assignmentFragment: AssignmentFragment,
  )

  companion object {
    const val OPERATION_ID: String = "5c0c07da7866fe7a923b0560f229f0e5100236822d69a5fe2ff3ec23a4bfec71"

    /**
     * Must equal the operation name written after "query" in OPERATION_DOCUMENT.
     */
    const val OPERATION_NAME: String = "GetResourceAssignmentDetail"

    /**
     * The text defines every fragment that AssignmentFragment reaches, directly or through
     * ResourceFragment, AccountFragment and their nested fragments, because a GraphQL document
     * must define each fragment it spreads; \$ stops Kotlin from treating $assignment_id as a
     * string template.
     */
    val OPERATION_DOCUMENT: String
      get() = "query GetResourceAssignmentDetail(\$assignment_id: ID!) { assignment(assignment_id: \$assignment_id) { __typename ...AssignmentFragment } }  fragment PriceUnitFragment on Unit { __typename unit_id name name_plural type currency_symbol }  fragment PriceFragment on Price { __typename unit { __typename ...PriceUnitFragment } price price_max }  fragment ImageFragment on FileData { url }  fragment ResourceTypeGroupFragment on ResourceTypeGroup { resource_type_group_id name description resource_count main_image { __typename ...ImageFragment } images { __typename ...ImageFragment } }  fragment TimeWithinWeekDaysFragment on TimeWithinWeekDay { name day_of_week start_time end_time }  fragment ResourceTypeFragment on ResourceType { resource_type_id name booking_experience use_custom_service_hours time_selection_type resource_count has_nonspecific_bookings type_groups { __typename ...ResourceTypeGroupFragment } time_within_week_days { __typename ...TimeWithinWeekDaysFragment } }  fragment ResourceFragment on Resource { resource_id name description directions size_sq_meters is_favorite capacity organization_id location { location_id name timezone } prices { __typename ...PriceFragment } booking_policy { is_bookable is_bookable_by_admins_only is_bookable_outside_service_hours can_have_repeat_bookings can_have_invitees min_booking_duration_sec max_booking_duration_sec min_advance_booking_time max_advance_booking_time min_advance_booking_unit max_advance_booking_unit no_return_sec buffer_time_sec editable_before_start_sec } images { __typename ...ImageFragment } amenities { amenity_id name image } type { __typename ...ResourceTypeFragment } type_group { __typename ...ResourceTypeGroupFragment } }  fragment AccountFragment on Account { __typename account_id name type team_id }  fragment AssignmentFragment on Assignment { __typename assignment_id resource { __typename ...ResourceFragment } owner_account { __typename ...AccountFragment } payer_account { __typename ...AccountFragment } price price_frequency price_interval deposit_amount first_occurrence_start_timestamp last_occurrence_end_timestamp recurrence { days_of_week time_of_day } notes status created_timestamp }"
  }
}
