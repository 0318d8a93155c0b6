/*
 * Contract for rows of the care team list: a name, role text and sort options, where the role text
 * and sort options are resolved with an Android context.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import java.util.ArrayList;

/**
 * A provider that can be shown as a row of the care team list.
 */
public interface IListableProvider {
    String getName();

    String getRoleText(Context context);

    ArrayList<CareTeamProviderList.ProviderSortOption> getSortOptions(Context context);
}
