/*
 * Immutable set of the values one provider text bubble needs. The constructor takes all of them at
 * once and each getter hands one back unchanged, so showing a different bubble means building a
 * new instance. Subtext, accessibility text and patient context may be null. The other values
 * carry no null marks.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Values shown in a provider text bubble: the provider's picture and name beside a text preview.
 */
public class ProviderTextBubbleViewModel {

    private final String _text;
    /**
     * Kept apart from _text, so a bubble can flag that no preview exists while still holding text.
     */
    private final boolean _hasNoPreview;
    private final String _providerName;
    private final IProviderImageDataSource _imageDataSource;
    private final int _maxLines;
    private final String _subtext;
    private final boolean _isBold;
    private final String _accessibilityText;
    /**
     * Patient the bubble belongs to. It is null when the caller has none to give, so readers must
     * check it before use.
     */
    private final PatientContext _patientContext;

    /**
     * Stores each argument exactly as passed, with no checks. maxLines is not adjusted either, so
     * 0 and -1 are kept as distinct values, and only -1 is documented as meaning no limit.
     */
    public ProviderTextBubbleViewModel(String text, boolean hasNoPreview, String providerName,
                                       IProviderImageDataSource imageDataSource, int maxLines,
                                       @Nullable String subtext, boolean isBold,
                                       @Nullable String accessibilityText,
                                       @Nullable PatientContext patientContext) {
        _text = text;
        _hasNoPreview = hasNoPreview;
        _providerName = providerName;
        _imageDataSource = imageDataSource;
        _maxLines = maxLines;
        _subtext = subtext;
        _isBold = isBold;
        _accessibilityText = accessibilityText;
        _patientContext = patientContext;
    }

    public String getText() {
        return _text;
    }

    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    public String getProviderName() {
        return _providerName;
    }

    public IProviderImageDataSource getImageDataSource() {
        return _imageDataSource;
    }

    /**
     * @return the most lines the text may take, or -1 for no limit
     */
    public int getMaxLines() {
        return _maxLines;
    }

    @Nullable
    public String getSubtext() {
        return _subtext;
    }

    public boolean isBold() {
        return _isBold;
    }

    @Nullable
    public String getAccessibilityText() {
        return _accessibilityText;
    }

    @Nullable
    public PatientContext getPatientContext() {
        return _patientContext;
    }
}
