package epic.mychart.android.library.images;

/**
 * An image to load from a URL and keep in the image cache.
 */
public interface ImageSource extends ImageRequest {
    /**
     * @return the key the image is cached under
     */
    String getImageKey();
}
