/*
 * Kinds of contact item; its only value is ContactItem's default type.
 */
package prilatia.net.optixapp.features.bookings.activity.comfirmation.contacts

enum class ContactItemType {
    PRILATIA_CONTACTS
}
