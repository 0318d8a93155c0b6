package com.brivitra.patientengagement.core.webservice;

import java.util.List;

/**
 * A response that carries the community organizations its data came from.
 */
public interface IH2GEnabledWebResponse<T> {

    List<T> getOrganizations();

    void setOrganizations(List<T> organizations);
}
