/*
 * Shows a dialog that lists the people, found among the persons of a user context, whose subject
 * ids were passed in for an organization. Each row shows a circular photo and a nickname, under a
 * title naming the organization. newInstance packs the ids and the organization into the
 * fragment's arguments, and onCreateDialog reads them back. That user context is built from the
 * current organization context and its first user, and each id that matches a person gets one row.
 * Ids with no matching person are skipped without notice, and the single button dismisses the
 * dialog.
 */
package com.brivitra.patientengagement.core.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.UserContext

class ShowSubjectsForH2GOrgFragment : DialogFragment() {

    companion object {
        /**
         * Arguments go through a Bundle so that Android can recreate the fragment with them later.
         */
        fun newInstance(
            subjectIds: ArrayList<String>,
            org: PEOrganizationInfo
        ): ShowSubjectsForH2GOrgFragment {
            val f = ShowSubjectsForH2GOrgFragment()
            val args = Bundle()
            args.putStringArrayList(ARG_SUBJECT_IDS, subjectIds)
            args.putParcelable(ARG_ORG, org)
            f.arguments = args
            return f
        }

        private const val ARG_SUBJECT_IDS = "ARG_SUBJECT_IDS"
        private const val ARG_ORG = "ARG_ORG"
    }

    private fun findPersonBySubjectId(context: UserContext, subjectId: String): IPEPerson? {
        // Returns the first person whose identifier equals the id, so duplicate ids resolve to the
        // earliest person. A null personList gives null.
        return context.personList?.firstOrNull { it.identifier == subjectId }
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        // With no activity, both the builder and the dialog stay null, which leads to the
        // exception at the end.
        val builder = if (activity != null) AlertDialog.Builder(activity!!) else null
        var dialog: AlertDialog? = null
        if (activity != null && builder != null) {
            val inflater = requireActivity().layoutInflater
            val rootView = inflater.inflate(R.layout.wp_h2g_datasource_fragment, null)
            val title = rootView.findViewById<TextView>(R.id.wp_community_datasource_title)!!
            val org = arguments?.getParcelable<PEOrganizationInfo>(ARG_ORG)
            val personSubjectIds = arguments?.getStringArrayList(ARG_SUBJECT_IDS)

            // A missing org leaves the title as the layout sets it. The singular string is used
            // only for exactly one id; zero ids or a missing list fall to the plural form.
            if (org != null) {
                if (personSubjectIds?.size == 1) {
                    title.text = rootView.context.resources.getString(R.string.wp_community_information_for_title_single, org.organizationName)
                } else {
                    title.text = rootView.context.resources.getString(R.string.wp_community_information_for_title, org.organizationName)
                }
            }
            val listRoot = rootView.findViewById<LinearLayout>(R.id.wp_community_datasource_listroot)!!
            val gatherer = ContextProvider.getInstance().createOrganizationContext()
            // Needs both an organization and at least one user. Otherwise userContext is null,
            // every id is skipped, and only the title remains.
            val userContext = gatherer?.organization?.let {
                gatherer.users?.firstOrNull()?.let { user -> ContextProvider.getInstance().createUserContext(it, user) }
            }
            personSubjectIds?.forEach { profileSubjectId ->
                val profile = userContext?.let { findPersonBySubjectId(it, profileSubjectId) }
                // return@forEach acts like continue, so an unmatched id adds no row.
                if (profile == null) return@forEach

                // The row is inflated with listRoot as parent for its layout params but is not
                // attached. addView below attaches it.
                val row = inflater.inflate(R.layout.wp_h2g_datasource_item, listRoot, false) as LinearLayout
                val logo = row.findViewById<ImageView>(R.id.wp_community_datasource_logo)!!
                val textName = row.findViewById<TextView>(R.id.wp_community_datasource_name)!!
                val errorIcon = row.findViewById<ImageView>(R.id.wp_community_datasource_error_indicator)!!
                // getPhoto gets the fragment's context and true, and its result is wrapped so that
                // it draws as a circle.
                val rounded = RoundedBitmapDrawableFactory.create(activity!!.resources, profile.getPhoto(context, true))
                rounded.isCircular = true
                logo.setImageDrawable(rounded)

                textName.text = profile.nickname
                // The error indicator is hidden on every row this dialog builds.
                errorIcon.visibility = View.GONE

                listRoot.addView(row)
            }

            builder.setView(rootView)
            // The handler only dismisses, and which button was pressed is ignored.
            builder.setPositiveButton(R.string.wp_generic_ok) { dialogInterface, i ->
                dismissDialog(dialogInterface, i)
            }
            dialog = builder.create()
        }

        if (dialog != null) {
            return dialog
        } else {
            throw IllegalStateException("Activity cannot be null")
        }
    }

    private fun dismissDialog(dialogMenu: DialogInterface, which: Int) {
        dialogMenu.dismiss()
    }
}
