/*
 * Runs a prominent-disclosure step in front of Android runtime permission requests. Each request
 * entry point passes its permission strings to showProminentDisclosures with a callback:
 * onAccepted launches the system request, and onDeclined either does nothing or reports an empty
 * result. showProminentDisclosures gathers the matching PermissionProminentDisclosure texts and
 * lets the MyChartRef component API take over if it claims the flow. Otherwise it shows one
 * combined dialog. Agreeing persists acceptance for every matched disclosure so it is not
 * repeated.
 */
package com.brivitra.patientengagement.core.permissions

import android.content.Context
import android.content.DialogInterface
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil

class PermissionUtil {
    companion object {

        fun requestPermission(context: Context, permission: PermissionGroup, launcher: ActivityResultLauncher<Array<String>>){
            // A decline does nothing here, so the launcher never fires and no result reaches the
            // caller.
            showProminentDisclosures(context, permission.permissions, false,
                object : IOnProminentDisclosuresCompleted {
                    override fun onAccepted() {
                        launcher.launch(permission.permissions)
                    }

                    override fun onDeclined() {}
                })

        }

        fun <T> requestPermissionForActivity(activity: T, permissions: Array<String>, requestCode: Int) where T: FragmentActivity, T: FileUtil.FileChooserTypeSelectionListener {
            showProminentDisclosures(activity, permissions, false,
                object: IOnProminentDisclosuresCompleted {
                    override fun onDeclined() {
                        // An empty grantResults array is passed so the activity's own result
                        // handler runs even though no system request was made.
                        activity.onRequestPermissionsResult(requestCode, permissions, IntArray(0))
                    }

                    override fun onAccepted() {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode)
                    }
                })
        }

        fun <T> requestPermissionForFragment(fragment: T, permissions: Array<String>, requestCode: Int) where T: Fragment, T: FileUtil.FileChooserTypeSelectionListener {
            // context!! throws if the fragment is not attached to a host.
            showProminentDisclosures(fragment.context!!, permissions, false,
                object: IOnProminentDisclosuresCompleted {
                    override fun onDeclined() {
                        fragment.onRequestPermissionsResult(requestCode, permissions, IntArray(0))
                    }

                    override fun onAccepted() {
                        // Uses the fragment's requestPermissions so the result comes back to this
                        // fragment's onRequestPermissionsResult.
                        fragment.requestPermissions(permissions, requestCode)
                    }
                })
        }

        fun showProminentDisclosures(context: Context,
                                     permissionStrings: Array<String>,
                                     skipDisclosure: Boolean,
                                     callback: IOnProminentDisclosuresCompleted) {
            // disclosers holds each matched disclosure once, accepted or not, while disclosures
            // holds only the texts still to show. For example, VIDEO_VISIT below Q yields CAMERA,
            // MICROPHONE and STORAGE, and LOCATION's fine and coarse strings both map to one
            // LOCATION entry.
            val disclosers = ArrayList<PermissionProminentDisclosure>()
            val disclosures = ArrayList<String>()
            for (permission in permissionStrings) {
                val disc = PermissionProminentDisclosure.findByPermission(permission)
                if (disc != null && !disclosers.contains(disc)) {
                    disclosers.add(disc)
                    val d = disc.getProminentDisclosure(context)
                    if (d != null) {
                        disclosures.add(d)
                    }
                }
            }
            // When the component API's showProminentDisclosures returns true, it owns the flow.
            // The wrapped callback marks every matched disclosure accepted before passing the
            // acceptance on.
            val myChartRefCOMPAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
            )
            if (myChartRefCOMPAPI != null) {
                if (myChartRefCOMPAPI.showProminentDisclosures(
                        context,
                        permissionStrings,
                        object : IOnProminentDisclosuresCompleted {
                            override fun onDeclined() {
                                callback.onDeclined()
                            }

                            override fun onAccepted() {
                                for (disclosure in disclosers) {
                                    disclosure.markProminentDisclosureAccepted(context)
                                }
                                callback.onAccepted()
                            }
                        }
                    )
                ) {
                    //if comp api handles it, then exit
                    return
                }
            }

            //if comp api is not being used, then continue with the dialog
            if (skipDisclosure) {
                // skipDisclosure is honoured only after the component API declines to handle the
                // request, and accepting here persists nothing.
                callback.onAccepted()
                return
            }
            if (disclosures.size > 0) {
                // Joins the texts with a blank line between each pair but none after the last, so
                // two texts give A, blank line, B. The share-info paragraph then follows after
                // another blank line.
                var i = 0
                val prominentDisclosureString = StringBuilder()
                for (item in disclosures) {
                    prominentDisclosureString.append(item)
                    if (i + 1 < disclosures.size) {
                        prominentDisclosureString.append("\n\n")
                    }
                    i++
                }

                val loginMessage = myChartRefCOMPAPI?.getLoginMessage(context)
                val info = "\n\n${
                    context.resources.getString(
                        R.string.wp_permissions_prominent_disclosures_share_info, loginMessage
                    )
                }"
                prominentDisclosureString.append(info)
                val theme = ContextProvider.getInstance().createOrganizationContext()?.organization?.theme
                // The organization theme is used first and the component API's theme is the
                // fallback; the title plural is chosen by the count of unaccepted texts.
                val popup =
                    AlertUtil.newAlertDialog(
                        context,
                        theme ?: myChartRefCOMPAPI?.getPETheme(),
                        context.resources.getQuantityString(
                            R.plurals.wp_permissions_prominent_disclosures_title,
                            disclosures.size,
                            loginMessage
                        ),
                        prominentDisclosureString.toString(),
                        false
                    )
                popup.setPositiveButton(
                    context.resources.getString(R.string.wp_permissions_prominent_disclosures_agree)
                ) { dialog, which ->
                    onProminentDisclosureAgreed(disclosers, context, callback, dialog, which)
                }
                popup.setNegativeButton(
                    context.resources.getString(R.string.wp_permissions_prominent_disclosures_skip)
                ) { dialog, which ->
                    onProminentDisclosureSkipped(callback, dialog, which)
                }
                // show needs a support fragment manager, so only an AppCompatActivity context gets
                // the dialog. Any other context proceeds as accepted without persisting, so the
                // texts stay pending.
                if (context is AppCompatActivity) {
                    popup.show(context.supportFragmentManager, "PD_POPUP")
                } else {
                    callback.onAccepted()
                }
            } else {
                // Nothing is left to disclose, either because every matched disclosure was already
                // accepted or because none matched, so the request proceeds directly.
                callback.onAccepted()
            }
        }

        private fun onProminentDisclosureAgreed(
            disclosers: List<PermissionProminentDisclosure>,
            context: Context,
            callback: IOnProminentDisclosuresCompleted,
            dialogInterface: DialogInterface,
            i: Int
        ) {
            // Marks every matched disclosure, including ones accepted before this dialog.
            for (disclosure in disclosers) {
                disclosure.markProminentDisclosureAccepted(context)
            }
            callback.onAccepted()
        }

        private fun onProminentDisclosureSkipped(
            callback: IOnProminentDisclosuresCompleted,
            dialogInterface: DialogInterface,
            i: Int
        ) {
            // Nothing is persisted, so the same texts appear again on the next request.
            callback.onDeclined()
        }
    }
}
