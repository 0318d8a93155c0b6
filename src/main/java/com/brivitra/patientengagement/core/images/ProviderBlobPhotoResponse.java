/*
 * Gson fills the Photo field, and getBitmapDrawable turns it into a drawable, returning null
 * instead of throwing for unusable content.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A provider photo sent by the server as base64 image data.
 */
class ProviderBlobPhotoResponse {

    @SerializedName("Photo")
    private String photo;

    @Nullable
    BitmapDrawable getBitmapDrawable(Context context) {
        // A blank photo means there is no image, so decoding is skipped.
        if (StringUtils.isBlank(photo)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(photo, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null for bytes that are not an image.
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
