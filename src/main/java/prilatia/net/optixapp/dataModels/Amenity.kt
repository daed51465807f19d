package prilatia.net.optixapp.dataModels

/**
 * A named amenity with its image URL; all fields are non-null.
 */
data class Amenity(
    val id: Int,
    val name: String,
    val imageUrl: String
)
