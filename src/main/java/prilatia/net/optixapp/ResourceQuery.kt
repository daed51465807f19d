/*
 * Builds the GraphQL operation that fetches one resource by ID, in the same way as the assignment
 * query. The runtime sends the document and name constants and writes resource_id via the
 * variables adapter. It then parses the reply with the response adapter into Data, whose Resource
 * wraps the fields of ResourceFragment.
 */
package prilatia.net.optixapp

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import prilatia.net.optixapp.adapter.ResourceQuery_ResponseAdapter
import prilatia.net.optixapp.adapter.ResourceQuery_VariablesAdapter
import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.selections.ResourceQuerySelections

/**
 * resource_id is passed as the non-null ID argument $resource_id, and only the server checks its
 * format.
 */
class ResourceQuery(
  val resource_id: String,
) : Query<ResourceQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  /**
   * The generated adapter writes resource_id under the same name the document declares for the
   * variable.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters): Unit {
    ResourceQuery_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * Reads the response without buffering, as in the assignment query.
   */
  override fun adapter(): Adapter<Data> = ResourceQuery_ResponseAdapter.Data.obj(false)

  /**
   * The selections come from ResourceQuerySelections and must stay in step with OPERATION_DOCUMENT
   * whenever fields are added or removed.
   */
  override fun rootField(): CompiledField = CompiledField.Builder(
          name = "data",
          type = prilatia.net.optixapp.type.Query.type
      )
      .selections(ResourceQuerySelections.__root)
      .build()

  /**
   * A null resource in the response gives Data with resource == null.
   */
  data class Data(
    val resource: Resource?,
  ) : Query.Data

  data class Resource(
    val __typename: String,
    val resourceFragment: ResourceFragment,
  )

  companion object {
    const val OPERATION_ID: String = "d0e5518eccd42f0a91e3a894160560c8096da3cdb7b03da14a43201b4ec52a19"

    /**
     * Here the operation name and the class name are the same, and this value must equal the name
     * written after "query" in the document.
     */
    const val OPERATION_NAME: String = "ResourceQuery"

    /**
     * Only the fragments that ResourceFragment reaches are defined, and AccountFragment and
     * AssignmentFragment are left out because this query never spreads them and GraphQL validation
     * rejects unused fragment definitions; \$ keeps $resource_id literal.
     */
    val OPERATION_DOCUMENT: String
      get() = "query ResourceQuery(\$resource_id: ID!) { resource(resource_id: \$resource_id) { __typename ...ResourceFragment } }  fragment PriceUnitFragment on Unit { __typename unit_id name name_plural type currency_symbol }  fragment PriceFragment on Price { __typename unit { __typename ...PriceUnitFragment } price price_max }  fragment ImageFragment on FileData { url }  fragment ResourceTypeGroupFragment on ResourceTypeGroup { resource_type_group_id name description resource_count main_image { __typename ...ImageFragment } images { __typename ...ImageFragment } }  fragment TimeWithinWeekDaysFragment on TimeWithinWeekDay { name day_of_week start_time end_time }  fragment ResourceTypeFragment on ResourceType { resource_type_id name booking_experience use_custom_service_hours time_selection_type resource_count has_nonspecific_bookings type_groups { __typename ...ResourceTypeGroupFragment } time_within_week_days { __typename ...TimeWithinWeekDaysFragment } }  fragment ResourceFragment on Resource { resource_id name description directions size_sq_meters is_favorite capacity organization_id location { location_id name timezone } prices { __typename ...PriceFragment } booking_policy { is_bookable is_bookable_by_admins_only is_bookable_outside_service_hours can_have_repeat_bookings can_have_invitees min_booking_duration_sec max_booking_duration_sec min_advance_booking_time max_advance_booking_time min_advance_booking_unit max_advance_booking_unit no_return_sec buffer_time_sec editable_before_start_sec } images { __typename ...ImageFragment } amenities { amenity_id name image } type { __typename ...ResourceTypeFragment } type_group { __typename ...ResourceTypeGroupFragment } }"
  }
}
