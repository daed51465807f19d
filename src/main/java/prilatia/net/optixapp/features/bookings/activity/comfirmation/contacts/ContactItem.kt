/*
 * A mutable contact row whose fields start as empty strings and userId -1, so none is ever null.
 */
package prilatia.net.optixapp.features.bookings.activity.comfirmation.contacts

class ContactItem {
    var type: ContactItemType = ContactItemType.PRILATIA_CONTACTS
    var userId: Int = -1
    var firstname: String = ""
    var lastname: String = ""
    var emailAddress: String = ""
    var imagePath: String = ""
    var phoneNumber: String = ""
}
