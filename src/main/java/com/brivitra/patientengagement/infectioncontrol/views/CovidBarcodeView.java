/*
 * Card that shows a barcode image and an optional set-number label. The constructors inflate the
 * layout and cache the image and label views. applyTheme gives the image a bordered background in
 * the theme tint, and setBarcode both fills the view and decides whether it is shown at all.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

public class CovidBarcodeView extends LinearLayout {
    private View mainView;
    private ImageView barcodeImageView;
    private TextView barcodeSetNumber;

    public CovidBarcodeView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public CovidBarcodeView(Context context) {
        super(context);
        initViews(context);
    }

    public CovidBarcodeView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context);
    }

    /**
     * The layout attaches to this view, so the lookups find children inside it.
     */
    private void initViews(Context context) {
        mainView = LayoutInflater.from(context).inflate(R.layout.covid_barcode, this);
        barcodeImageView = mainView.findViewById(R.id.wp_covid_barcode_card_image);
        barcodeSetNumber = mainView.findViewById(R.id.wp_covid_barcode_card_set_number);
    }

    public void setBarcodeDescription(String description) {
        barcodeImageView.setContentDescription(description);
    }

    /**
     * The theme must be non-null. Each call loads the border drawable, sets a 2dp stroke in the
     * theme's tint color and a white fill, and installs it as the image background. If the
     * drawable can't be loaded, the background stays unchanged.
     */
    public void applyTheme(IPETheme theme) {
        GradientDrawable border = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.covid_barcode_border, null);
        if (border != null) {
            border.setStroke(Math.round(UiUtil.dipToPixels(getContext(), 2)),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            border.setColor(getResources().getColor(R.color.wp_White));
            barcodeImageView.setBackground(border);
        }
    }

    /**
     * A null bitmap hides the whole view. A non-null set number fills and shows the label; a null
     * one leaves the label's text and visibility as they were.
     */
    public void setBarcode(Bitmap barcodeImage, String setNumber) {
        if (barcodeImage == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            barcodeImageView.setImageBitmap(barcodeImage);
            if (setNumber != null) {
                barcodeSetNumber.setText(setNumber);
                barcodeSetNumber.setVisibility(VISIBLE);
            }
        }
    }
}
