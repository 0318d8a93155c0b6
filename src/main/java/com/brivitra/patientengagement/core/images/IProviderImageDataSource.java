/*
 * Supplies the inputs of the stored-photo request (provider ID, its encryption flag and the
 * nullable organization), plus whether a stored image exists.
 */
package com.brivitra.patientengagement.core.images;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * The photo of a provider, either at a URL or stored on the server for the provider ID.
 */
public interface IProviderImageDataSource extends IImageDataSource {

    String getProviderID();

    boolean hasImageOnBlob();

    boolean isProviderIdEncrypted();

    @Nullable
    IOrganizationInfo getOrganization();
}
