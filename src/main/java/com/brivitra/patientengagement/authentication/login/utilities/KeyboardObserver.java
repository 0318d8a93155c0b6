/*
 * Detects when the soft keyboard is shown or hidden by comparing the window's visible frame with
 * the root view's height on every global layout. The constructor registers the observer, so no
 * separate call is needed. The listener hears only transitions, never repeated states.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a root view's layout and reports when the soft keyboard appears or disappears. The
 * keyboard counts as shown when it covers more than a quarter of the root view's height.
 */
public class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Receives keyboard visibility changes.
     */
    public interface IKeyboardListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    private final View _rootView;
    private final IKeyboardListener _listener;
    /**
     * Holds the last reported state and starts as hidden, so a keyboard that is already open when
     * the observer is created is reported on the first layout.
     */
    private boolean _keyboardVisible = false;

    public KeyboardObserver(View rootView, IKeyboardListener listener) {
        _rootView = rootView;
        _listener = listener;
        _rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        _rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = _rootView.getRootView().getHeight();
        // Example: a root height of 2000 and a visible frame bottom of 1200 give 800 covered,
        // which is over 2000 / 4 = 500, so the keyboard counts as visible.
        int coveredHeight = rootHeight - visibleFrame.bottom;
        boolean visible = rootHeight > 0 && coveredHeight > rootHeight / 4;
        if (visible != _keyboardVisible) {
            _keyboardVisible = visible;
            if (_listener != null) {
                _listener.onKeyboardVisibilityChanged(visible);
            }
        }
    }
}
