/*
 * Supplies the disclosure texts shown before runtime permissions are requested, one per kind of
 * sensitive access, and records in shared preferences which ones the user has agreed to.
 * PermissionUtil maps each requested permission string to a constant via findByPermission and asks
 * getProminentDisclosure for its text. It calls markProminentDisclosureAccepted once the user
 * agrees. Each text is a string resource filled with the login message from the MyChartRef
 * component API when that API is registered. After acceptance a disclosure's text is no longer
 * returned, so it is not shown again.
 */
package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.content.Context
import android.os.Build
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

enum class PermissionProminentDisclosure {
    LOCATION {
        override val permissions: Array<String>
            get() = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                arrayOf(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            else
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

        override fun getProminentDisclosureString(context: Context): String {
            // The component API may be absent, and then null is passed as the format argument.
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            return context.resources.getString(
                R.string.wp_permissions_prominent_disclosures_location,
                myChartRefCOMPAPI?.getLoginMessage(context)
            )
        }
    },
    CAMERA {
        override val permissions: Array<String>
            get() = arrayOf(Manifest.permission.CAMERA)

        override fun getProminentDisclosureString(context: Context): String {
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            return context.resources.getString(
                R.string.wp_permissions_prominent_disclosures_camera,
                myChartRefCOMPAPI?.getLoginMessage(context)
            )
        }
    },
    MICROPHONE {
        override val permissions: Array<String>
            get() = arrayOf(Manifest.permission.RECORD_AUDIO)

        override fun getProminentDisclosureString(context: Context): String {
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            return context.resources.getString(
                R.string.wp_permissions_prominent_disclosures_microphone,
                myChartRefCOMPAPI?.getLoginMessage(context)
            )
        }
    },
    STORAGE {
        override val permissions: Array<String>
            get() = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        override fun getProminentDisclosureString(context: Context): String {
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            return context.resources.getString(
                R.string.wp_permissions_prominent_disclosures_storage,
                myChartRefCOMPAPI?.getLoginMessage(context)
            )
        }
    },
    PHONE {
        override val permissions: Array<String>
            get() = arrayOf(Manifest.permission.CALL_PHONE)

        override fun getProminentDisclosureString(context: Context): String {
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            return context.resources.getString(
                R.string.wp_permissions_prominent_disclosures_call_phone,
                myChartRefCOMPAPI?.getLoginMessage(context)
            )
        }
    },
    BLUETOOTH {
        override val permissions: Array<String>
            get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else
                arrayOf(Manifest.permission.BLUETOOTH)

        override fun getProminentDisclosureString(context: Context): String {
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            return context.resources.getString(
                R.string.wp_permissions_prominent_disclosures_bluetooth,
                myChartRefCOMPAPI?.getLoginMessage(context)
            )
        }
    };

    companion object {
        private const val PD_PREFS_KEY = ""
        private const val PD_PREFS_GROUP_KEY = "Group_"

        /**
         * Scans constants in declaration order and returns the first whose array holds the string,
         * or null if none does. For example, ACCESS_COARSE_LOCATION gives LOCATION and
         * RECORD_AUDIO gives MICROPHONE.
         */
        fun findByPermission(permissionString: String): PermissionProminentDisclosure? {
            for (disclosure in values()) {
                if (permissionString in disclosure.permissions) {
                    return disclosure
                }
            }
            return null
        }
    }

    /**
     * Key built per constant, e.g. "Group_CAMERA", so acceptance is tracked per disclosure rather
     * than per permission string.
     */
    private val prefGroupKey: String
        get() = PD_PREFS_GROUP_KEY + name

    abstract val permissions: Array<String>

    /**
     * Returns the text regardless of acceptance; callers that want the text shown only once use
     * getProminentDisclosure.
     */
    abstract fun getProminentDisclosureString(context: Context): String?

    fun getProminentDisclosure(context: Context): String? {
        // Null signals that this disclosure was already accepted, and the caller then leaves its
        // text out of the dialog.
        return if (isAccepted(context)) null else getProminentDisclosureString(context)
    }

    /**
     * A missing key reads as false, so a disclosure stays unaccepted until it is marked.
     */
    private fun isAccepted(context: Context) =
        context.getSharedPreferences(PD_PREFS_KEY, Context.MODE_PRIVATE).getBoolean(prefGroupKey, false)

    fun markProminentDisclosureAccepted(context: Context) {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so a
        // later isAccepted on the same preferences sees true.
        context.getSharedPreferences(PD_PREFS_KEY, Context.MODE_PRIVATE).edit()
            .putBoolean(prefGroupKey, true).apply()
    }
}
