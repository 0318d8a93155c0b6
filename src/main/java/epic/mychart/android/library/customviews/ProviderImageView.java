/*
 * Shows a round avatar for a provider. The initial of the name is drawn at once, and a photo
 * replaces it when the loader returns one. The source of the latest request is kept in a field. A
 * late answer for an earlier source is thrown away, so a view that loadImage is called on again
 * never ends up showing the earlier provider's photo.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * A round provider photo, showing the provider's initial until the photo loads or when there is none.
 */
public class ProviderImageView extends AppCompatImageView {

    /**
     * The source of the latest loadImage call, compared by identity in the load callback.
     */
    private ImageSource2 mSource;

    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return true if the source has what is needed to load a photo
     */
    public static boolean canLoad(ImageSource2 source) {
        return ImageLoader2.isLoadable(source);
    }

    public void setProvider(Provider provider, String name) {
        // The Provider is passed straight to loadImage, so it is itself an image source.
        loadImage(provider, name);
    }

    /**
     * Shows the initial of the name, then the photo of the source once it loads.
     */
    public void loadImage(final ImageSource2 source, final String name) {
        mSource = source;
        // The initial is set before anything else. The view therefore never keeps showing the
        // previous provider while the new photo loads, and a source that cannot load still shows
        // the initial.
        setImageDrawable(AvatarDrawable.createFromString(getContext(), null, name));
        setContentDescription(name);
        if (source == null || !canLoad(source)) {
            return;
        }
        ImageLoader2.loadProviderPhoto(getContext(), source, new ImageLoadListener() {
            @Override
            public void onResponse(BitmapDrawable drawable, ImageRequest request) {
                // This is a reference comparison: if loadImage has since been called with another
                // source, this answer is stale and dropped. A null drawable keeps the initial.
                if (mSource != source || drawable == null) {
                    return;
                }
                Bitmap bitmap = drawable.getBitmap();
                setImageDrawable(AvatarDrawable.createFromString(getContext(), bitmap, name));
            }

            @Override
            public void onError(ImageRequest request) {
            }
        });
    }
}
