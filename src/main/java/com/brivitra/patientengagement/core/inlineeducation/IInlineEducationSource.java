/*
 * Items that offer education give an ID, a search keyword and their InlineEducationType.
 */
package com.brivitra.patientengagement.core.inlineeducation;

public interface IInlineEducationSource {
    boolean isEducationAvailable();

    String getEducationId();

    InlineEducationContextProvider.InlineEducationType getEducationType();

    String getSearchKeyword();
}
