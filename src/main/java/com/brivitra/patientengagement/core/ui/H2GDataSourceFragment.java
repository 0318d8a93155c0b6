/*
 * Shows a dialog listing organizations, each row with a circular logo loaded asynchronously and a
 * name line whose extra text depends on the flags passed in. The three factories chain, each
 * defaulting one more flag to true, and pack the list, title and flags into the arguments bundle.
 * onCreate reads them back into fields, and onCreateDialog builds each row from those fields. In
 * dedup mode a row shows refresh or up-to-date text. Otherwise every row gets a visible error
 * badge, and the inactive-account status has its own badge and message.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class H2GDataSourceFragment extends DialogFragment {
    private static final String ARG_ORGINFO = "ARG_ORGINFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";
    private static final String ARG_SHOULD_SHOW_UPTODATE_STRING = "ARG_SHOULD_SHOW_UPTODATE_STRING";
    private static final String ARG_SHOULD_SHOW_ORG_ERROR_TEXT = "ARG_SHOULD_SHOW_ORG_ERROR_TEXT";

    private List<PEOrganizationInfo> organizations;
    private String title;
    private boolean dedupDataSource;
    private boolean showUpToDateString;
    private boolean showOrgErrorText;

    public H2GDataSourceFragment() {  }

    /**
     * Loads the organization's image through ImageLoader and, on success, wraps the bitmap in a
     * CircularBitmapDrawable with the default portrait background colour passed for both colour
     * arguments; on failure the image view keeps whatever it already showed.
     */
    private void loadOrganizationLogo(PEOrganizationInfo orgInfo, final ImageView output){
        @ColorInt final int MY_DEFAULT_COLOR = getContext().getResources().getColor(R.color.wp_portrait_default_background);
        ImageLoader.loadImage(getContext(), orgInfo, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmapDrawable, IImageDataSource dataSource) {
                CircularBitmapDrawable circular =
                        new CircularBitmapDrawable(getContext(), bitmapDrawable.getBitmap(),
                                ' ', MY_DEFAULT_COLOR, MY_DEFAULT_COLOR, 1);
                output.setImageDrawable(circular);
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {

            }
        });
    }

    /**
     * Shows both the up-to-date string and the organization error text by default.
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organization, String title, boolean dedupDataSource) {
        return newInstanceWithDedup(organization, title, dedupDataSource, true);
    }

    public static H2GDataSourceFragment newInstanceWithDedup(List<PEOrganizationInfo> organization, String title, boolean dedupDataSource, boolean shouldShowUpToDateString) {
        return newInstanceWithOptions(organization, title, dedupDataSource, shouldShowUpToDateString, true);
    }

    public static H2GDataSourceFragment newInstanceWithOptions(List<PEOrganizationInfo> organizations, String title, boolean dedupDataSource, boolean shouldShowUpToDateString, boolean shouldShowOrgErrorText) {
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        Bundle args = new Bundle();
        // The list is stored as a parcelable ArrayList, so the caller must pass an ArrayList of
        // Parcelable elements or this cast fails.
        args.putParcelableArrayList(ARG_ORGINFO, (ArrayList<? extends Parcelable>) organizations);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_DEDUP_DATA_SOURCE, dedupDataSource);
        args.putBoolean(ARG_SHOULD_SHOW_UPTODATE_STRING, shouldShowUpToDateString);
        args.putBoolean(ARG_SHOULD_SHOW_ORG_ERROR_TEXT, shouldShowOrgErrorText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null list and title, and every flag
        // false.
        Bundle args = getArguments();
        if(args != null){
            organizations = args.getParcelableArrayList(ARG_ORGINFO);
            title = args.getString(ARG_TITLE);
            dedupDataSource = args.getBoolean(ARG_DEDUP_DATA_SOURCE);
            showUpToDateString = args.getBoolean(ARG_SHOULD_SHOW_UPTODATE_STRING);
            showOrgErrorText = args.getBoolean(ARG_SHOULD_SHOW_ORG_ERROR_TEXT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog.Builder.setView attaches it later.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_h2g_datasource_fragment, null);
        TextView titleView = (TextView) view.findViewById(R.id.wp_community_datasource_title);
        titleView.setText(title);
        LinearLayout listRoot = (LinearLayout) view.findViewById(R.id.wp_community_datasource_listroot);
        for (PEOrganizationInfo org : organizations) {
            // Each row is inflated against listRoot for its layout params but is only added once
            // it has been filled in.
            LinearLayout row = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.wp_h2g_datasource_item, listRoot, false);
            ImageView imageView = row.findViewById(R.id.wp_community_datasource_logo);
            loadOrganizationLogo(org, imageView);

            TextView nameField = (TextView)row.findViewById(R.id.wp_community_datasource_name);
            String orgName = org.getOrganizationName();
            Date orgRefreshDate = org.getLastRefreshDate();
            if (dedupDataSource) {
                int orgLinkType = org.getOrganizationLinkType();
                String upToDateText;
                // Only organizations of the Dxr link type report freshness: a refresh date is
                // formatted as long month, day and year, and a missing date gives the out-of-date
                // message.
                if (orgLinkType == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue()) {
                    if (orgRefreshDate != null) {
                        upToDateText = getString(R.string.wp_community_organization_last_refresh_date, DateUtil.formatDate(orgRefreshDate, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR));
                    } else {
                        upToDateText = getString(R.string.wp_community_organization_out_of_date_missing);
                    }
                } else {
                    // Other link types show the up-to-date text only when that flag is set;
                    // otherwise the name is followed by a newline and empty text.
                    upToDateText = showUpToDateString ? getString(R.string.wp_community_organization_up_to_date) : "";
                }
                nameField.setText(orgName + "\n" + upToDateText);
            } else {
                int errorRes;
                int errorImageVisibility;
                ImageView errorImageView = (ImageView) row.findViewById(R.id.wp_community_datasource_error_indicator);
                // The inactive-account status, value 1000, replaces the name with the inactive
                // account message and uses the broken-link badge.
                if (org.getLinkStatus() == CommunityLinkStatus.MissingDataDueToInactiveAccount.getValue()) {
                    orgName = getString(R.string.wp_community_inactive_account_error, orgName);
                    errorRes = R.drawable.wp_brokenlink_badge;
                    errorImageVisibility = View.VISIBLE;
                } else {
                    // Any other status gets the yellow badge, and the name is wrapped in the
                    // generic connection error message only when showOrgErrorText is set.
                    errorRes = R.drawable.yield_yellow;
                    errorImageVisibility = View.VISIBLE;
                    if (showOrgErrorText) {
                        orgName = getString(R.string.wp_community_generic_connection_error, orgName);
                    }
                    // For this badge, the error image is anchored to the top of the logo instead
                    // of its bottom.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorImageView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    errorImageView.setLayoutParams(layoutParams);
                }

                errorImageView.setImageResource(errorRes);
                errorImageView.setVisibility(errorImageVisibility);
                nameField.setText(orgName);
            }

            listRoot.addView(row);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button only closes the dialog.
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Numeric link statuses reported per organization; getEnum returns Blank for any value not
     * listed, and this fragment compares only against MissingDataDueToInactiveAccount.
     */
    private enum CommunityLinkStatus
    {
        Blank (0),
        Success (1),
        SessionTokenRequested (2),
        SessionTokenObtained (3),
        SessionTokenFailed (4),
        TicketObtained (5),
        TicketFailed (6),
        DataRequestFailed (7),
        MissingDataDueToInactiveAccount (1000);

        private int _value;
        CommunityLinkStatus(int value) { _value = value; }

        public static CommunityLinkStatus getEnum(int value){
            for (CommunityLinkStatus e : values()){
                if(e._value == value) {
                    return e;
                }
            }
            return Blank;
        }
        public int getValue(){
            return _value;
        }
    }
}
