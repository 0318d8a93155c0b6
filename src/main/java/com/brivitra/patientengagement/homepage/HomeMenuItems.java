/*
 * Static factories that each return an anonymous HomeMenuItem with a fixed id, an epichttp launch
 * URI, no synonyms, and a title from either a string resource or a hard-coded literal. The logout,
 * more-menu and switch-organization factories take a Context and read their titles from its
 * resources. Their icons are built from the Context passed to getIcon instead. The sandbox and
 * appointment-monitoring factories need no Context and return a null icon. The COVID status item
 * has a local icon but an empty title.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

/**
 * Container class for static factory methods for creating HomeMenuItem instances
 */
public class HomeMenuItems {

    //region Null Items for Button Sandbox

    /**
     * @return A HomeMenuItem instance wrapping a Log Out action
     */
    public static HomeMenuItem createLogoutItem(final Context context) {
        // The captured context serves only getDisplayText; getIcon's own Context parameter shadows
        // it, so the icon uses whatever Context the caller passes in.
        return new HomeMenuItem() {
            @Override
            public CharSequence getDisplayText() {
                // Resolved from resources on every call rather than cached in the item.
                return context.getResources().getString(R.string.wp_home_header_logout);
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.action_signout);
            }

            @Override
            public String getId() {
                // Id and launch URI are separate strings and need not match; here both happen to
                // end in "logout".
                return "logout";
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://logout";
            }

            @Override
            public String[] getSynonyms() {
                // A new zero-length array on each call, so callers get an empty result rather than
                // null.
                return new String[0];
            }
        };
    }

    /**
     *@return A HomeMenuItem instance wrapping a Button Sandbox Screen
     */
    public static HomeMenuItem createButtonSandboxItem() {
        return new HomeMenuItem() {

            @Override
            public IImageDataSource getIcon(Context context) {
                // null to remove icon
                return null;
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }

            @Override
            public CharSequence getDisplayText() {
                // A literal, not a string resource, so this title is the same in every locale.
                return "Button Sandbox";
            }

            @Override
            public String getId() {
                return "button_sandbox";
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://button_sandbox";
            }
        };
    }

    //endregion

    /**
     * @return A HomeMenuItem instance wrapping a More action
     */
    public static HomeMenuItem createMoreMenuItem(final Context context) {
        return new HomeMenuItem() {
            @Override
            public CharSequence getDisplayText() {
                return context.getResources().getString(R.string.wp_home_menu);
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.action_menu);
            }

            @Override
            public String getId() {
                // The id "more_menu_id" differs from the URI host "menu", so lookups by id and by
                // URI use different strings.
                return "more_menu_id";
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://menu";
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }
        };
    }

    /**
     * @return A HomeMenuItem instance wrapping a Switch Organizations action
     */
    public static HomeMenuItem createSwitchOrgItem(final Context context) {
        return new HomeMenuItem() {
            @Override
            public CharSequence getDisplayText() {
                return context.getResources().getString(R.string.wp_switch_organizations_feature);
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.menu_switchorganizations);
            }

            @Override
            public String getId() {
                return "switchorg";
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://switchorg";
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }
        };
    }

    /**
     *
     * @return A HomeMenuItem instance wrapping the Test Appointment Monitoring screen
     * */
    public static HomeMenuItem createAppointmentMonitoringItem() {
        return new HomeMenuItem() {

            @Override
            public IImageDataSource getIcon(Context context) {
                // A null icon, as in the sandbox item, so callers must handle a missing image.
                return null;
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }

            @Override
            public CharSequence getDisplayText() {
                return "Test Appointment Monitoring";
            }

            @Override
            public String getId() {
                return "internal_appointment_monitoring";
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://internal_appointment_monitoring";
            }
        };
    }


    /**
     * @return A HomeMenuItem instance wrapping the COVID status screen
     */
    public static HomeMenuItem createCovidStatusItem() {
        return new HomeMenuItem() {
            @Override
            public CharSequence getDisplayText() {
                // An empty string rather than null, so the item has an icon but no title text.
                return "";
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.menu_covidstatus);
            }

            @Override
            public String getId() {
                return "covid_status";
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://covidstatus";
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }
        };
    }
}
