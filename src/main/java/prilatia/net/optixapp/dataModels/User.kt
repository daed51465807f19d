/*
 * Gson model of the logged-in user, also Parcelable. Every field is mutable and has a default, so
 * partial JSON leaves ids at -1 and strings empty. memberStatus holds a raw Member.MemberStatus
 * value and defaults to the unknown one. The Parcel constructor and writeToParcel use one shared
 * field order.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class User(@SerializedName("user_id") var userId: Int = -1) : Parcelable {
    @SerializedName("member_id") var memberId: Int = -1
    @SerializedName("email") var email: String = ""
    @SerializedName("first_name") var firstname: String = ""
    @SerializedName("last_name") var lastname: String = ""
    @SerializedName("type_id") var typeId: Int = 0
    @SerializedName("title") var title: String = ""
    @SerializedName("city") var city: String = ""
    @SerializedName("company") var company: String = ""
    @SerializedName("phone") var phone: String = ""
    @SerializedName("image_path") var imagePath: String = ""
    @SerializedName("image_lg_path") var imageLgPath: String = ""
    @SerializedName("image_xlg_path") var imageXLgPath: String = ""
    @SerializedName("member_status") var memberStatus: Int = Member.MemberStatus.UNKNOWN_MEMBER.rawValue()
    @SerializedName("status") var status: Int = 0
    @SerializedName("access_token") var accessToken: String = ""

    /**
     * Trimmed so a missing part adds no stray space: "Ann" with an empty last name gives "Ann".
     */
    val fullName: String
        get() = "$firstname $lastname".trim()

    /**
     * userId is read first because it is the primary constructor argument. The rest follow in the
     * exact order writeToParcel writes them, and a null string read back becomes empty.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt()) {
        memberId = parcel.readInt()
        email = parcel.readString() ?: ""
        firstname = parcel.readString() ?: ""
        lastname = parcel.readString() ?: ""
        typeId = parcel.readInt()
        title = parcel.readString() ?: ""
        city = parcel.readString() ?: ""
        company = parcel.readString() ?: ""
        phone = parcel.readString() ?: ""
        imagePath = parcel.readString() ?: ""
        imageLgPath = parcel.readString() ?: ""
        imageXLgPath = parcel.readString() ?: ""
        memberStatus = parcel.readInt()
        status = parcel.readInt()
        accessToken = parcel.readString() ?: ""
    }

    /**
     * A new field must go in at the same position here and in the Parcel constructor, or every
     * later field is read shifted.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeInt(memberId)
        dest.writeString(email)
        dest.writeString(firstname)
        dest.writeString(lastname)
        dest.writeInt(typeId)
        dest.writeString(title)
        dest.writeString(city)
        dest.writeString(company)
        dest.writeString(phone)
        dest.writeString(imagePath)
        dest.writeString(imageLgPath)
        dest.writeString(imageXLgPath)
        dest.writeInt(memberStatus)
        dest.writeInt(status)
        dest.writeString(accessToken)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User = User(source)
            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }
    }
}
