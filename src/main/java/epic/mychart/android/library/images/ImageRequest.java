/*
 * The smallest contract for a loadable image: a single URL getter.
 */
package epic.mychart.android.library.images;

/**
 * An image to load from a URL.
 */
public interface ImageRequest {
    String getImageUrl();
}
