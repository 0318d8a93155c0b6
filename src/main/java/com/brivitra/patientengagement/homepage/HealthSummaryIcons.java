/*
 * Builds the health summary menu icon, giving UiUtil the organization's base image URL path when
 * an organization context and organization exist, and a null base URL otherwise.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class HealthSummaryIcons {

    public static IImageDataSource createHealthSummaryIcon(Context context, String endpoint) {
        String baseUrl = null;
        // createOrganizationContext is called up to three times: twice for the null checks and
        // once for the read.
        if (ContextProvider.getInstance().createOrganizationContext() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            baseUrl = ContextProvider.getInstance().createOrganizationContext().getOrganization().getBaseImageUrlPath();
        }
        return UiUtil.createImageDataSource(context, endpoint, baseUrl,
                "menu_healthsummary",0);
    }

}
