/*
 * Models one appointment request whose fields Gson fills from JSON keys; callers get read-only
 * access because the setters are private. Equality and hashing cover the same six stored fields,
 * including the raw ordered-date text, so equal instances hash alike in sets and maps. The Date
 * form of the ordered date is derived on demand.
 */
package epic.mychart.android.library.appointments.Models

import epic.mychart.android.library.utilities.DateUtil
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * This class holds information about an appointment request, as deserialized by Gson.
 */
class AppointmentRequest {
    @SerializedName("AppointmentRequestName")
    var name: String? = null
        private set

    /**
     * Kept as the raw server string; equality, hashing and toString compare and print this text,
     * not a parsed Date.
     */
    @SerializedName("OrderedDateISO")
    private var orderedDateISO: String? = null

    @SerializedName("AppointmentRequestStatus")
    var status: String? = null
        private set

    @SerializedName("RequestResponsiblePhone")
    var responsiblePhone: String? = null
        private set

    /**
     * This property is filled from the FdiID key.
     */
    @SerializedName("FdiID")
    var fdiID: String? = null
        private set

    @SerializedName("OrderID")
    var orderID: String? = null
        private set

    /**
     * Reparses the stored string on every read; nothing is cached.
     */
    val orderedDate: Date?
        get() = DateUtil.parseIsoDate(orderedDateISO)

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is AppointmentRequest) return false

        val that: AppointmentRequest = o
        // Each check is a null-safe comparison: two nulls match, a null and a non-null differ,
        // otherwise string equality decides.
        if (if (name != null) (name != that.name) else (that.name != null)) return false
        if (if (orderedDateISO != null) (orderedDateISO != that.orderedDateISO) else (null != that.orderedDateISO)) return false
        if (if (status != null) (status != that.status) else (that.status != null)) return false
        if (if (responsiblePhone != null) (responsiblePhone != that.responsiblePhone) else (null != that.responsiblePhone)) return false
        if (if (fdiID != null) (fdiID != that.fdiID) else (null != that.fdiID)) return false
        if (if (orderID != null) (orderID != that.orderID) else (null != that.orderID)) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds each field in with multiplier 31, nulls counting as 0; with only name "A" set, 65
        // is multiplied by 31 five times, giving 1860894815.
        var result: Int = if (name != null) name.hashCode() else 0
        result = 31 * result + (if (orderedDateISO != null) orderedDateISO.hashCode() else 0)
        result = 31 * result + (if (status != null) status.hashCode() else 0)
        result = 31 * result + (if (responsiblePhone != null) responsiblePhone.hashCode() else 0)
        result = 31 * result + (if (fdiID != null) fdiID.hashCode() else 0)
        result = 31 * result + (if (orderID != null) orderID.hashCode() else 0)
        return result
    }

    override fun toString(): String {
        return "AppointmentRequest(name=" + name + ", orderedDateISO=" + orderedDateISO + ", status=" + status + ", responsiblePhone=" + responsiblePhone + ", fdiID=" + fdiID + ", orderID=" + orderID + ")"
    }
}
