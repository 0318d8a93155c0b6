/*
 * Fills a fixed layout of provider picture, name, bubble text and subtext from a
 * ProviderTextBubbleViewModel. Both constructors inflate the layout into this view and look up its
 * children, so setViewModel can be called at any time after construction, and again with another
 * model. Each call sets every child, visibility included, so nothing carries over from the
 * previous model.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

/**
 * Shows a provider's picture and name beside a speech bubble holding a text preview.
 */
public class ProviderTextBubbleControl extends LinearLayout {

    private ImageLoaderImageView providerImage;
    private TextView providerNameText;
    private TextView bubbleText;
    private TextView subtextView;

    public ProviderTextBubbleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProviderTextBubbleControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_provider_text_bubble, this, true);
        providerImage = findViewById(R.id.wp_provider_image);
        providerNameText = findViewById(R.id.wp_provider_name);
        bubbleText = findViewById(R.id.wp_bubble_text);
        subtextView = findViewById(R.id.wp_bubble_subtext);
    }

    public void setViewModel(ProviderTextBubbleViewModel viewModel) {
        providerNameText.setText(viewModel.getProviderName());
        providerImage.loadImage(viewModel.getImageDataSource(), viewModel.getPatientContext(), null, null, null);

        // The bubble is hidden both when the model reports no preview and when its text is blank,
        // so a model that has text but also hasNoPreview true still shows no bubble.
        if (viewModel.hasNoPreview() || StringUtils.isBlank(viewModel.getText())) {
            bubbleText.setVisibility(View.GONE);
        } else {
            bubbleText.setVisibility(View.VISIBLE);
            bubbleText.setText(viewModel.getText());
            bubbleText.setTypeface(viewModel.isBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // A max-lines value of zero or less means no limit. Setting Integer.MAX_VALUE
            // explicitly also lifts a limit left behind by an earlier model on this recycled view.
            if (viewModel.getMaxLines() > 0) {
                bubbleText.setMaxLines(viewModel.getMaxLines());
            } else {
                bubbleText.setMaxLines(Integer.MAX_VALUE);
            }
        }

        if (StringUtils.isBlank(viewModel.getSubtext())) {
            subtextView.setVisibility(View.GONE);
        } else {
            subtextView.setVisibility(View.VISIBLE);
            subtextView.setText(viewModel.getSubtext());
        }

        // Blank accessibility text clears the description rather than keeping the earlier one, so
        // no description from a previous model is left behind.
        if (!StringUtils.isBlank(viewModel.getAccessibilityText())) {
            setContentDescription(viewModel.getAccessibilityText());
        } else {
            setContentDescription(null);
        }
    }
}
