/*
 * Fragment that shows a PDF from a content Uri as a vertical scroll of page images. refreshView
 * waits for the first layout to learn the width, then a single background thread opens the file
 * with PdfRenderer and draws each page into a bitmap that width. The bitmaps are posted back to
 * the main thread and added as ImageViews. A generation counter shared by both threads discards
 * renders started before a newer refresh or a view teardown. Load results and scroll offsets go to
 * a parent fragment or activity that implements the listener interfaces.
 */
package com.brivitra.patientengagement.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfViewerFragment extends Fragment {

    /**
     * Argument key under which the Uri is stored. Both newInstance and reloadPdfFile write it, and
     * refreshView reads it.
     */
    private static final String KEY_PDF_URI = "com.brivitra.patientengagement.pdfviewer.PdfViewerFragment#uri";
    /**
     * Bytes a PDF file starts with, used only to pick the error code after a render failure.
     */
    private static final String PDF_HEADER = "%PDF-";

    /**
     * A single thread runs renders one at a time, in the order refreshView queues them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScrollView scrollView;
    private LinearLayout pageContainer;
    /**
     * Increased on every refresh and on view teardown. Background work compares its captured value
     * to the current one and drops itself on a mismatch. It is volatile because the worker thread
     * reads it while the main thread writes it.
     */
    private volatile int renderGeneration;

    /**
     * Stores the Uri in the arguments so it is kept with the fragment's saved state.
     */
    public static PdfViewerFragment newInstance(Uri uri) {
        PdfViewerFragment fragment = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PDF_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setFillViewport(true);
        pageContainer = new LinearLayout(context);
        pageContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pageContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Reports only the vertical offset, and only when a listener is found at scroll time.
        scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            IOnPdfScrollChangeListener listener = getScrollChangeListener();
            if (listener != null) {
                listener.onScrollChanged(scrollY);
            }
        });
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first render once the view exists. refreshView itself defers until a width is
        // known.
        refreshView();
    }

    @Override
    public void onDestroyView() {
        // Makes any running or queued render stale, so neither it nor its posted result touches
        // the released views.
        renderGeneration++;
        scrollView = null;
        pageContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupts the running task and drops queued ones. The executor cannot be reused, so
        // this fragment instance cannot render again.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Puts the new Uri into the existing argument bundle when there is one, and only creates and
     * sets a bundle when none exists. It then scrolls back to the top and renders again.
     */
    public void reloadPdfFile(Uri uri) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable(KEY_PDF_URI, uri);
        if (getArguments() == null) {
            setArguments(args);
        }
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
        refreshView();
    }

    public void refreshView() {
        // Reads the current view into a local, so a teardown during this call does not swap views
        // under it.
        final View view = scrollView;
        if (view == null) {
            return;
        }
        // Before the first layout the width is 0. The refresh is posted to run again after layout
        // instead of rendering zero-width pages.
        if (view.getWidth() == 0) {
            view.post(this::refreshView);
            return;
        }
        final Uri uri = getArguments() == null ? null : (Uri) getArguments().getParcelable(KEY_PDF_URI);
        // A missing Uri is reported as a load failure without starting any background work.
        if (uri == null) {
            notifyError(IOnPdfLoadListener.PdfErrorCode.LOAD_FAILED);
            return;
        }
        // The worker keeps only the application context, which stays valid after this fragment is
        // detached.
        final Context context = requireContext().getApplicationContext();
        // Pages fill the width inside the padding. For example, a 1080 pixel wide view with 16
        // pixels of padding on each side renders at 1048.
        final int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // The new generation makes every earlier render stale.
        final int generation = ++renderGeneration;
        executor.execute(() -> renderPages(context, uri, width, generation));
    }

    /**
     * Runs on the executor thread. It always ends by posting a result to the main thread, except
     * when it leaves early because a newer generation has started.
     */
    private void renderPages(Context context, Uri uri, int width, int generation) {
        List<Bitmap> pages = new ArrayList<>();
        IOnPdfLoadListener.PdfErrorCode error = null;
        // The descriptor is closed when this block exits, including after an early return.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) {
                error = IOnPdfLoadListener.PdfErrorCode.LOAD_FAILED;
            } else {
                try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
                    for (int i = 0; i < renderer.getPageCount(); i++) {
                        // Checked before each page, so a stale render stops without drawing the
                        // remaining pages or posting anything.
                        if (generation != renderGeneration) {
                            return;
                        }
                        try (PdfRenderer.Page page = renderer.openPage(i)) {
                            // The height keeps the page's aspect ratio. A 612 by 792 point page at
                            // width 1048 gives 1048 × 792 / 612 ≈ 1356.2, which rounds to 1356.
                            // The max keeps the height at least 1.
                            int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // The background is filled white before rendering, so transparent
                            // areas of a page show as white.
                            bitmap.eraseColor(Color.WHITE);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            pages.add(bitmap);
                        }
                    }
                } catch (IOException | SecurityException e) {
                    // If the file starts with the PDF header but the renderer still failed, the
                    // error is reported as an unsupported version. Otherwise it is a plain load
                    // failure.
                    error = hasPdfHeader(context, uri) ? IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED : IOnPdfLoadListener.PdfErrorCode.LOAD_FAILED;
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            error = IOnPdfLoadListener.PdfErrorCode.LOAD_FAILED;
        } catch (OutOfMemoryError e) {
            pages.clear();
            error = IOnPdfLoadListener.PdfErrorCode.LOAD_FAILED;
        }

        // Copied into a final local because the lambda below cannot capture the reassigned error
        // variable.
        final IOnPdfLoadListener.PdfErrorCode result = error;
        mainHandler.post(() -> showPages(pages, result, generation));
    }

    /**
     * Reads the first five bytes of the stream and compares them to the header. A stream that is
     * missing, shorter than the header, or fails to read gives false.
     */
    private static boolean hasPdfHeader(Context context, Uri uri) {
        byte[] header = new byte[PDF_HEADER.length()];
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return false;
            }
            int read = 0;
            // The loop is needed because a single read may return fewer bytes than requested.
            while (read < header.length) {
                int count = stream.read(header, read, header.length - read);
                if (count < 0) {
                    return false;
                }
                read += count;
            }
        } catch (IOException e) {
            return false;
        }
        return PDF_HEADER.equals(new String(header, StandardCharsets.US_ASCII));
    }

    /**
     * Runs on the main thread. It does nothing if the render is stale, the views are gone, or the
     * fragment is no longer added.
     */
    private void showPages(List<Bitmap> pages, IOnPdfLoadListener.PdfErrorCode error, int generation) {
        if (generation != renderGeneration || pageContainer == null || !isAdded()) {
            return;
        }
        // Old pages are removed before either outcome, so an error leaves the container empty.
        pageContainer.removeAllViews();
        if (error != null) {
            notifyError(error);
            return;
        }
        Context context = pageContainer.getContext();
        // Pages are added in document order. Each one fills the width, and its height follows the
        // bitmap's ratio.
        for (Bitmap bitmap : pages) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmap);
            pageContainer.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // onLoaded is called only after every page view has been added.
        IOnPdfLoadListener listener = getLoadListener();
        if (listener != null) {
            listener.onLoaded();
        }
    }

    private void notifyError(IOnPdfLoadListener.PdfErrorCode error) {
        IOnPdfLoadListener listener = getLoadListener();
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Nullable
    private IOnPdfLoadListener getLoadListener() {
        // A parent fragment that implements the listener takes precedence over the activity. With
        // neither, there is no listener and nothing is called.
        if (getParentFragment() instanceof IOnPdfLoadListener) {
            return (IOnPdfLoadListener) getParentFragment();
        } else if (getActivity() instanceof IOnPdfLoadListener) {
            return (IOnPdfLoadListener) getActivity();
        }
        return null;
    }

    @Nullable
    private IOnPdfScrollChangeListener getScrollChangeListener() {
        // Uses the same lookup order as getLoadListener, applied to the scroll listener.
        if (getParentFragment() instanceof IOnPdfScrollChangeListener) {
            return (IOnPdfScrollChangeListener) getParentFragment();
        } else if (getActivity() instanceof IOnPdfScrollChangeListener) {
            return (IOnPdfScrollChangeListener) getActivity();
        }
        return null;
    }
}
